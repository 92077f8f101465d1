/*
 * Drives the deployment-user actions of the settings endpoint as admin. `add` posts a user with a
 * fixed password, a group and the complex-password flag. The first test checks that a duplicate
 * name is refused regardless of case, that the password is absent from the list page and from the
 * stored row, and that a user can be deleted and then re-added. The second test expects a user
 * name equal to a group name, in any case, to be refused like a duplicate.
 */
package com.me.osd.webclient.action.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.persistence.PersistenceImpl;
import com.me.osd.test.WebApp;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

public class DeploymentUsersTest {
	private static WebApp.Response add(String name, String group) throws Exception {
		return WebApp.post("admin", "/osdSettings.do", "actionToCall", "addNewUser", "userName", name, "password", "S3cret!",
				"groupName", group, "complexPassword", "true");
	}

	@Test
	public void aDeploymentUserIsAddedRefusedWhenTheNameExistsAndDeleted() throws Exception {
		assertEquals("true", add("deployer", "Administrators").body);
		assertEquals("The user name already exists", add("DEPLOYER", "Users").body);
		String list = WebApp.get("admin", "/osdSettings.do?actionToCall=showAddUser").body;
		assertTrue(list, list.contains("deployer") && list.contains("Administrators") && !list.contains("S3cret!"));
		long id;
		// The add action returns only "true", so the new USER_ID is read over JDBC. Only the first
		// row is read, which assumes the table holds just this user.
		try (Connection c = PersistenceImpl.getInstance().getConnection();
				ResultSet rs = c.createStatement().executeQuery("SELECT USER_ID, PASSWORD FROM OSDDeploymentUsers")) {
			assertTrue(rs.next());
			id = rs.getLong(1);
			assertFalse("stored encrypted", rs.getString(2).contains("S3cret!"));
		}
		assertEquals("true", WebApp.get("admin", "/osdSettings.do?actionToCall=deleteUser&userID=" + id).body);
		assertFalse(WebApp.get("admin", "/osdSettings.do?actionToCall=showAddUser").body.contains("deployer"));
		// Re-adding the same name must succeed, which shows that the delete also removed the name
		// from the duplicate check.
		assertEquals("true", add("deployer", "Administrators").body);
	}

	@Test
	public void aUserNamedLikeItsGroupIsRefused() throws Exception {
		assertEquals("The user name already exists", add("Guests", "guests").body);
	}
}
