// Stand-in for the host framework's persistence service interface.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

public interface Persistence {
	DataObject get(String table, Criteria criteria) throws DataAccessException;

	DataObject get(String table, Row related) throws DataAccessException;

	DataObject get(SelectQuery query) throws DataAccessException;

	void add(DataObject dataObject) throws DataAccessException;

	void update(DataObject dataObject) throws DataAccessException;

	void update(UpdateQuery query) throws DataAccessException;

	void delete(Criteria criteria) throws DataAccessException;

	DataObject constructDataObject();
}
