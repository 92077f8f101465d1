// Stand-in for the host framework's resource lookup: Resource rows.
package com.me.devicemanagement.framework.server.resource;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceImpl;

public class ResourceDataProvider {

	public static DataObject getResourceDO(Criteria criteria) throws DataAccessException {
		return PersistenceImpl.getInstance().get("Resource", criteria);
	}
}
