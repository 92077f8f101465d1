// Stand-in for the host framework's data object: the rows of one or more tables.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import java.util.Iterator;
import java.util.List;

public interface DataObject {
	boolean isEmpty();

	List<String> getTableNames();

	Object getFirstValue(String table, String column);

	Iterator<Row> getRows(String table);

	Iterator<Row> getRows(String table, Criteria criteria);

	Row getRow(String table);

	Row getRow(String table, Criteria criteria);

	Row getRow(String table, Row related);

	Row getFirstRow(String table);

	Iterator get(String table, String column);

	void set(String table, String column, Object value);

	void updateRow(Row row);

	void addRow(Row row);

	boolean containsTable(String table);
}
