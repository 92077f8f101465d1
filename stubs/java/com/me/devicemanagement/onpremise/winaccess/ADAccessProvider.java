// Stand-in for the host framework's directory access: a user and password are valid when they match a stored credential of that domain.
package com.me.devicemanagement.onpremise.winaccess;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.FrameworkDB;

import java.util.Map;

public class ADAccessProvider {
	private static final ADAccessProvider INSTANCE = new ADAccessProvider();

	public static ADAccessProvider getInstance() {
		return INSTANCE;
	}

	/** 0 when valid, 1 when the user name or password is incorrect. */
	public int validatePasswordWithErrorCode(String domainName, String adDomainName, String dcName, String userName, String password, Boolean ssl, Integer port) {
		for (Map<String, Object> row : FrameworkDB.query("SELECT CRD_PASSWORD, CRD_ENC_TYPE FROM Credential WHERE UPPER(CRD_USERNAME) = UPPER(?)"
				+ " AND (UPPER(DOMAIN_NAME) = UPPER(?) OR UPPER(DOMAIN_NAME) = UPPER(?))", userName, domainName, adDomainName)) {
			if (row.get("CRD_PASSWORD") != null && ApiFactoryProvider.getCryptoAPI().decrypt(row.get("CRD_PASSWORD").toString(),
					((Number) row.get("CRD_ENC_TYPE")).intValue()).equals(password)) {
				return 0;
			}
		}
		return 1;
	}
}
