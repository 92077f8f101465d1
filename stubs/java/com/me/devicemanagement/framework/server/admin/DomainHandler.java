// Stand-in for the host framework's domain handler: a managed domain's names and its (root first) credential from the framework tables.
package com.me.devicemanagement.framework.server.admin;

import com.me.devicemanagement.framework.server.util.FrameworkDB;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public class DomainHandler {
	private static final DomainHandler INSTANCE = new DomainHandler();
	private static final String DOMAIN_QUERY = "SELECT R.RESOURCE_ID, R.NAME, M.DOMAIN_NETBIOS_NAME, M.AD_DOMAIN_NAME, M.DC_NAME, M.IS_AD_DOMAIN,"
			+ " C.CRD_USERNAME AS USER_NAME, C.CRD_PASSWORD AS PASSWORD FROM ManagedDomain M JOIN Resource R ON R.RESOURCE_ID = M.RESOURCE_ID"
			+ " LEFT JOIN ManagedDomainCredentialRel L ON L.DOMAINRESOURCE_ID = M.RESOURCE_ID LEFT JOIN Credential C ON C.CREDENTIAL_ID = L.CREDENTIAL_ID WHERE ";

	public static DomainHandler getInstance() {
		return INSTANCE;
	}

	public Properties getDomainInfo(Long resourceID) {
		return toProps(FrameworkDB.query(DOMAIN_QUERY + "M.RESOURCE_ID = ? ORDER BY L.IS_ROOT DESC", resourceID));
	}

	public Properties getDomainInfo(String domainName) {
		return toProps(FrameworkDB.query(DOMAIN_QUERY + "UPPER(R.NAME) = UPPER(?) ORDER BY L.IS_ROOT DESC", domainName));
	}

	/** Values that are null are left out; PASSWORD is the stored (encrypted) password, never the plain text. Null for an unknown domain. */
	private Properties toProps(List<Map<String, Object>> rows) {
		if (rows.isEmpty()) {
			return null;
		}
		Properties props = new Properties();
		rows.get(0).forEach((key, value) -> {
			if (value != null) {
				props.put(key, value instanceof Boolean ? value.toString() : value);
			}
		});
		return props;
	}

	public String getErrorMessageForErrorID(int errorId) {
		switch (errorId) {
			case 0: return "The credential was verified.";
			case 1: return "The user name or password is incorrect.";
			default: return "The domain could not verify the credential (error " + errorId + ").";
		}
	}
}
