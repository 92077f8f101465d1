// Stand-in for the host framework's on-premise managed-domain util.
package com.me.devicemanagement.onpremise.server.util;

import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.FrameworkDB;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SoMADUtil {
	private static final SoMADUtil INSTANCE = new SoMADUtil();

	public static SoMADUtil getInstance() {
		return INSTANCE;
	}

	/** Names of the customer's managed domains that have no credential. */
	public List getManagedDomainNamesWithoutCredential(Long customerId) throws SyMException {
		try {
			List<Object> names = new ArrayList<>();
			for (Map<String, Object> row : FrameworkDB.query("SELECT R.NAME FROM ManagedDomain M JOIN Resource R ON R.RESOURCE_ID = M.RESOURCE_ID WHERE R.CUSTOMER_ID = ?"
					+ " AND NOT EXISTS (SELECT 1 FROM ManagedDomainCredentialRel L WHERE L.DOMAINRESOURCE_ID = M.RESOURCE_ID)", customerId)) {
				names.add(row.get("NAME"));
			}
			return names;
		} catch (RuntimeException e) {
			throw new SyMException(1, "Could not read the managed domains", e);
		}
	}
}
