// Stand-in for the host framework's managed-domain util: ManagedDomain rows joined to their Resource rows.
package com.me.devicemanagement.framework.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class SoMADUtil {
	private static final SoMADUtil INSTANCE = new SoMADUtil();
	private volatile Properties currentDomainDetails;

	public static SoMADUtil getInstance() {
		return INSTANCE;
	}

	public DataObject getManagedDomainsDO(Criteria criteria) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDomain"));
		query.addJoin(new Join("ManagedDomain", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.setCriteria(criteria);
		return PersistenceImpl.getInstance().get(query);
	}

	/** Names of all managed domains. */
	public Object getAllManagedDomains(Object filter) {
		List<Object> names = new ArrayList<>();
		for (Map<String, Object> row : FrameworkDB.query("SELECT R.NAME FROM ManagedDomain M JOIN Resource R ON R.RESOURCE_ID = M.RESOURCE_ID ORDER BY R.NAME")) {
			names.add(row.get("NAME"));
		}
		return names;
	}

	/** IS_AD_DOMAIN, AD_DOMAIN_NAME, DC_NAME, USE_SSL, PORT_NO of the domain (matched by name, ignoring case), or null. */
	public Properties getManagedDomainInfo(String domainName) {
		List<Map<String, Object>> rows = FrameworkDB.query("SELECT M.* FROM ManagedDomain M JOIN Resource R ON R.RESOURCE_ID = M.RESOURCE_ID"
				+ " WHERE UPPER(R.NAME) = UPPER(?) OR UPPER(M.DOMAIN_NETBIOS_NAME) = UPPER(?)", domainName, domainName);
		if (rows.isEmpty()) {
			return null;
		}
		Map<String, Object> row = rows.get(0);
		Properties props = new Properties();
		props.put("IS_AD_DOMAIN", Boolean.TRUE.equals(row.get("IS_AD_DOMAIN")));
		props.put("USE_SSL", Boolean.TRUE.equals(row.get("USE_SSL")));
		props.put("PORT_NO", row.get("PORT_NO") == null ? 389 : row.get("PORT_NO"));
		for (String key : new String[]{"AD_DOMAIN_NAME", "DC_NAME"}) {
			if (row.get(key) != null) {
				props.put(key, row.get(key));
			}
		}
		return props;
	}

	public void setCurrentDomainDetails(Properties props) {
		currentDomainDetails = props;
	}
}
