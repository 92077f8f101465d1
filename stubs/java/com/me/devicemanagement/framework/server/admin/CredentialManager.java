// Stand-in for the host framework's credential store: Credential rows (password encrypted with the crypto API) linked to managed domains.
package com.me.devicemanagement.framework.server.admin;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceImpl;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.FrameworkDB;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CredentialManager {
	private static final Logger LOGGER = Logger.getLogger("OSDLogger");

	public DataObject getCredentialDO(Criteria criteria) throws DataAccessException {
		return PersistenceImpl.getInstance().get("Credential", criteria);
	}

	/** Updates the credential of the same name and customer, else adds one (a new one needs "PassWord"). A missing "PassWord" keeps the stored password. Null on failure. */
	public Long addOrUpdateCredential(Properties props) {
		try {
			String name = props.getProperty("CredentialName");
			Long customerId = props.get("CustomerID") == null ? 1L : Long.valueOf(props.get("CustomerID").toString());
			Object idValue = FrameworkDB.value("SELECT CREDENTIAL_ID FROM Credential WHERE CREDENTIAL_NAME = ? AND CUSTOMER_ID = ?", name, customerId);
			String password = props.getProperty("PassWord");
			String encrypted = password == null ? null : ApiFactoryProvider.getCryptoAPI().encrypt(password);
			Integer type = Integer.valueOf(props.getProperty("CredentialType"));
			String domainName = props.getProperty("DomainName");
			String remarks = props.getProperty("Description", "--");
			Long id;
			if (idValue == null) {
				if (password == null) {
					return null;
				}
				id = FrameworkDB.insert("INSERT INTO Credential (CREDENTIAL_NAME, CRD_USERNAME, CRD_PASSWORD, CRD_ENC_TYPE, CREDENTIAL_TYPE, DOMAIN_NAME, REMARKS,"
						+ " CUSTOMER_ID, MODIFIED_TIME) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", name, props.getProperty("UserName"), encrypted,
						ApiFactoryProvider.CryptoAPI.AES_ENC_TYPE, type, domainName, remarks, customerId, System.currentTimeMillis());
			} else {
				id = (Long) idValue;
				FrameworkDB.update("UPDATE Credential SET CRD_USERNAME = ?, CRD_PASSWORD = COALESCE(?, CRD_PASSWORD),"
						+ " CRD_ENC_TYPE = ?, CREDENTIAL_TYPE = ?, DOMAIN_NAME = ?, REMARKS = ?, MODIFIED_TIME = ? WHERE CREDENTIAL_ID = ?", props.getProperty("UserName"),
						encrypted, ApiFactoryProvider.CryptoAPI.AES_ENC_TYPE, type, domainName, remarks, System.currentTimeMillis(), id);
			}
			linkToDomain(id, domainName);
			return id;
		} catch (RuntimeException e) {
			LOGGER.log(Level.WARNING, "Could not add or update credential " + props.getProperty("CredentialName"), e);
			return null;
		}
	}

	/** The credential belongs to the managed domain of that name; it is the domain's root credential when the domain has none yet. */
	private void linkToDomain(Long credentialId, String domainName) {
		FrameworkDB.update("DELETE FROM ManagedDomainCredentialRel WHERE CREDENTIAL_ID = ?", credentialId);
		Object domainId = domainName == null ? null : FrameworkDB.value("SELECT M.RESOURCE_ID FROM ManagedDomain M JOIN Resource R"
				+ " ON R.RESOURCE_ID = M.RESOURCE_ID WHERE UPPER(R.NAME) = UPPER(?)", domainName);
		if (domainId != null) {
			boolean hasRoot = FrameworkDB.value("SELECT CREDENTIAL_ID FROM ManagedDomainCredentialRel WHERE DOMAINRESOURCE_ID = ? AND IS_ROOT = 1", domainId) != null;
			FrameworkDB.update("INSERT INTO ManagedDomainCredentialRel (DOMAINRESOURCE_ID, CREDENTIAL_ID, IS_ROOT) VALUES (?, ?, ?)", domainId, credentialId, hasRoot ? 0 : 1);
		}
	}
}
