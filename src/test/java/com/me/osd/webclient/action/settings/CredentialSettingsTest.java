/*
 * Exercises the credential settings actions end to end as the admin user. `domain` inserts a
 * Resource row and its ManagedDomain row, and `save` posts credential JSON to the settings action.
 * The test first saves a credential with a wrong password, then saves two correct ones and
 * modifies one of them by ID. It then checks the credential manager's count and status check and
 * reads the details pages. Finally it rewrites every stored username so that the status check
 * reports the change.
 */
package com.me.osd.webclient.action.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.osd.server.admin.OSDCredentialManager;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.test.WebApp;

import org.json.JSONObject;
import org.junit.Test;

public class CredentialSettingsTest {

	/**
	 * Needs two separate adds because the ManagedDomain row takes the RESOURCE_ID that the first
	 * add assigns to the Resource row. The id returned is read back from that same Resource row.
	 * The AD domain name is the lowercased name plus ".local", so "CORP" gives "corp.local".
	 */
	static Long domain(String name, String dcName) throws Exception {
		Persistence db = OSDUtil.getInstance().getPersistence();
		DataObject dataObject = db.constructDataObject();
		Row resource = new Row("Resource");
		resource.set("NAME", name);
		dataObject.addRow(resource);
		db.add(dataObject);
		dataObject = db.constructDataObject();
		Row domain = new Row("ManagedDomain");
		domain.set("RESOURCE_ID", resource.get("RESOURCE_ID"));
		domain.set("AD_DOMAIN_NAME", name.toLowerCase() + ".local");
		domain.set("DC_NAME", dcName);
		dataObject.addRow(domain);
		db.add(dataObject);
		return (Long) resource.get("RESOURCE_ID");
	}

	/**
	 * Sends the string as the CredentialData parameter without changing it, and parses the
	 * response body as JSON, so a body that is not JSON throws here.
	 */
	static JSONObject save(String credentialData) throws Exception {
		return new JSONObject(WebApp.post("admin", "/osdSettings.do", "actionToCall", "addOrModifyCredential", "CredentialData", credentialData).body);
	}

	@Test
	public void credentialsAreAddedModifiedAndUsedByADomain() throws Exception {
		Long corp = domain("CORP", "dc1");
		// Password "guess" is expected to be refused, and the directory's message is passed
		// through as displayMessage.
		JSONObject wrong = save("{CREDENTIALNAME:'corp-root',USERNAME:'admin',PASSWORD:'guess',CREDENTIALTYPE:'AD',DOMAINNAME:'CORP'}");
		assertFalse(wrong.getBoolean("isSuccess"));
		assertEquals("The user name or password is incorrect.", wrong.getString("displayMessage"));
		JSONObject root = save("{CREDENTIALNAME:'corp-root',USERNAME:'admin',PASSWORD:'secret',CREDENTIALTYPE:'AD',DOMAINNAME:'CORP'}");
		assertTrue(root.getBoolean("isSuccess"));
		String rootId = root.getString("credentialID");
		JSONObject ad = save("{CREDENTIALNAME:'corp-ad',USERNAME:'admin',PASSWORD:'secret',CREDENTIALTYPE:'AD',DOMAINNAME:'CORP',DESCRIPTION:'AD user'}");
		assertTrue(ad.getBoolean("isSuccess"));
		// Passing CREDENTIALID turns the save into a modification of the corp-ad credential; no
		// PASSWORD is sent, and the reply is still expected to report success.
		JSONObject modified = save("{CREDENTIALID:" + ad.getString("credentialID") + ",CREDENTIALNAME:'corp-ad',USERNAME:'admin',CREDENTIALTYPE:'AD',DOMAINNAME:'CORP',DESCRIPTION:'changed'}");
		assertEquals("Credential corp-ad updated successfully", modified.getString("displayMessage"));
		// Two entries are expected under key 1L, the same as the number of saves that succeeded.
		assertEquals(2, new OSDCredentialManager().getDomainUserCredentialDOJSON(1L).length());
		// While the stored usernames are unchanged, the status check is expected to return false.
		assertFalse(new OSDCredentialManager().updateADDomainCredentialsStatus());

		// The details page renders name/value pairs as table cells, so each assertion matches
		// exact cell text.
		String page = WebApp.get("admin", "/osdSettings.do?actionToCall=showCredentialDetails&credential_id=" + rootId).body;
		assertTrue(page, page.contains("<td>SelectedDomain</td><td>CORP</td>"));
		assertTrue(page.contains("<td>rootAccCred</td><td>true</td>"));
		assertTrue(page.contains("<td>REMARKS</td><td>changed</td>"));
		String details = WebApp.get("admin", "/osdSettings.do?actionToCall=getDomainDetails&RESOURCE_ID=" + corp).body;
		assertTrue(details, details.contains("editAndSelectComputers"));

		// The UpdateQuery has no criteria, so it sets CRD_USERNAME to "nobody" on every Credential
		// row. After that the status check is expected to return true.
		UpdateQuery directoryForgetsTheUser = new UpdateQueryImpl("Credential");
		directoryForgetsTheUser.setUpdateColumn("CRD_USERNAME", "nobody");
		OSDUtil.getInstance().getPersistence().update(directoryForgetsTheUser);
		assertTrue(new OSDCredentialManager().updateADDomainCredentialsStatus());
	}
}
