/*
 * Tests the image repository actions of the share repository endpoint. `credential` creates a
 * credential, `share` re-reads a repository row (null once deleted), `call` posts and requires
 * HTTP 200, and `image` inserts an image that lives in a repository. The first test adds a
 * repository, validates names, changes its credential and reads free space. It then deletes the
 * repository in several ways and checks how each one treats its images. The second test checks
 * that a path already used by a driver repository is refused, and covers a branch office path and
 * a non-admin caller.
 */
package com.me.osd.webclient.action.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.admin.CredentialManager;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.test.WebApp;

import java.util.Properties;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ShareRepositoryActionTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Returns the id that addOrUpdateCredential gives back for the fixed user, password and type.
	 */
	public static Long credential(String name) {
		Properties props = new Properties();
		props.put("CredentialName", name);
		props.put("UserName", "user");
		props.put("PassWord", "secret");
		props.put("CredentialType", "302");
		return new CredentialManager().addOrUpdateCredential(props);
	}

	static Row share(Object id) throws Exception {
		// Yields the first matching row, or null when none matches; the deletion assertions depend
		// on that null.
		return OSDUtil.getInstance().getPersistence().get("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), id, 0)).getFirstRow("ShareRepository");
	}

	/**
	 * Any status other than 200 fails the test; the body is trimmed so that callers can compare
	 * exact strings.
	 */
	static String call(String user, String... params) throws Exception {
		WebApp.Response response = WebApp.post(user, "/shareRepository.do", params);
		assertEquals(200, response.status);
		return response.body.trim();
	}

	@Test
	public void anImageRepositoryIsAddedCheckedModifiedAndDeleted() throws Exception {
		String folder = tmp.newFolder("images").getPath();
		Long cred = credential("share"), other = credential("other");
		JSONObject added = new JSONObject(call("admin", "actionToCall", "addShareRepo", "shareName", "Images", "sharePath", folder, "credentialId", cred.toString()));
		assertTrue(added.getBoolean("ShareRepository"));
		// On success the add reply puts the new repository id under the "Error" key. On failure
		// that same key holds the message, as the second test shows.
		long id = added.getLong("Error");
		assertEquals(OSDConstants.ACTIVE_SHARE_STATUS, share(id).get("STATUS"));
		assertEquals(1L, share(id).get("BRANCH_OFFICE_ID"));

		// "IMAGES " is reported as taken, so the name check ignores case and surrounding spaces.
		// The same name is accepted for the driverRepo type, and "logs" is refused as reserved.
		assertEquals("false", call("admin", "actionToCall", "validateshareName", "shareName", "IMAGES "));
		assertEquals("true", call("admin", "actionToCall", "validateshareName", "shareName", "Images", "shareType", "driverRepo"));
		assertEquals("The share name logs is reserved and cannot be used", call("admin", "actionToCall", "validateshareName", "shareName", "logs"));

		assertEquals("true", call("admin", "actionToCall", "updateShareRepo", "shareID", "" + id, "credentialID", other.toString(), "updateEvent", "true"));
		assertEquals(other, share(id).get("CREDENTIAL_ID"));
		// Switching to credential id 999 is expected to fail with this message.
		assertEquals("The repository credential could not be updated", call("admin", "actionToCall", "updateShareRepo", "shareID", "" + id, "credentialID", "999"));

		JSONObject space = new JSONObject(WebApp.get("admin", "/osdSettings.do?actionToCall=getShareFreeSpace&isImageRepo=true&shareID=" + id).body);
		assertTrue(space.getBoolean("IS_REACHABLE"));
		assertTrue(space.getLong("FREE_SPACE") > 0);
		assertEquals(0, space.getLong("IMAGES_SIZE"));

		assertTrue(WebApp.get("admin", "/shareRepository.do?actionToCall=showShareRepository&tab=admin").body.contains("<h1>AdminImageRepo</h1>"));
		// A delete naming roID 2 is expected to reply with osdError, and the repository must still
		// exist afterwards.
		assertTrue(call("admin", "actionToCall", "deleteRepository", "repositoryID", "" + id, "roID", "2", "deleteImages", "false").contains("osdError"));
		// The image is inserted first so that the later deletes can be judged by what happens to
		// it.
		Row image = image(id);
		assertTrue(call("reader", "actionToCall", "deleteRepository", "repositoryID", "" + id, "roID", "1", "deleteImages", "true").contains("osdNotAuthorized"));
		assertEquals(id, share(id).get("SHARE_REPOSITORY_ID"));
		// Deleting with deleteImages false removes the repository but keeps the image row, and
		// marks it unavailable.
		assertEquals("true", call("admin", "actionToCall", "deleteRepository", "repositoryID", "" + id, "roID", "1", "deleteImages", "false"));
		assertEquals(null, share(id));
		assertEquals(false, db().get("ImageDetails", image).getFirstValue("ImageDetails", "IS_IMAGE_AVAILABLE"));

		// Added through OSDShareRepository instead of the action, reusing the folder freed by the
		// delete above.
		long withImages = OSDShareRepository.getInstance().addShareRepository("WithImages", folder, cred, OSDConstants.STORAGE_TYPE_SHARE, 1L);
		image = image(withImages);
		// With deleteImages true the image row itself is removed.
		assertEquals("true", call("admin", "actionToCall", "deleteRepository", "repositoryID", "" + withImages, "roID", "1", "deleteImages", "true"));
		assertTrue(db().get("ImageDetails", image).isEmpty());
	}

	static Persistence db() throws Exception {
		return OSDUtil.getInstance().getPersistence();
	}

	/**
	 * IMAGE_NAME is built from the repository id, so repository 7 gives "img7". The returned row
	 * is what callers later pass to get to re-read the image.
	 */
	static Row image(long repositoryId) throws Exception {
		DataObject images = db().constructDataObject();
		Row image = new Row("ImageDetails");
		image.set("IMAGE_NAME", "img" + repositoryId);
		image.set("IMAGE_LOCATION_ID", repositoryId);
		image.set("IS_IMAGE_AVAILABLE", true);
		images.addRow(image);
		db().add(images);
		return image;
	}

	@Test
	public void aPathUsedByADriverRepositoryOrAReaderIsRefused() throws Exception {
		String folder = tmp.newFolder("drivers").getPath();
		Long cred = credential("drivers");
		OSDShareRepository.getInstance().addShareRepository("DriverRepo", folder, cred, OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY, 1L);
		// A trailing "/" does not hide the clash with the driver repository's path, and the error
		// names that repository.
		JSONObject local = new JSONObject(call("admin", "actionToCall", "addShareRepo", "shareName", "Img", "sharePath", folder + "/", "credentialId", cred.toString()));
		assertFalse(local.getBoolean("ShareRepository"));
		assertEquals("This share path is already used by DriverRepo", local.getString("Error"));

		// This driver repository belongs to branch office 2. Giving the same path with the host
		// name in upper case is refused, while a different share on the same host is accepted with
		// pending validation status and office 2.
		OSDShareRepository.getInstance().addShareRepository("RoDrivers", "\\\\ro-server\\drivers", cred, OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY, 2L);
		assertFalse(new JSONObject(call("admin", "actionToCall", "addShareRepo", "shareName", "RoImg", "sharePath", "\\\\RO-SERVER\\drivers", "credentialId", cred.toString(), "RO", "2"))
				.getBoolean("ShareRepository"));
		JSONObject remote = new JSONObject(call("admin", "actionToCall", "addShareRepo", "shareName", "RoImg", "sharePath", "\\\\ro-server\\images", "credentialId", cred.toString(), "RO", "2"));
		assertTrue(remote.toString(), remote.getBoolean("ShareRepository"));
		assertEquals(OSDConstants.VALIDATION_PENDING_SHARE_STATUS, share(remote.getLong("Error")).get("STATUS"));
		assertEquals(2L, share(remote.getLong("Error")).get("BRANCH_OFFICE_ID"));

		// The reader user's add is refused.
		assertFalse(new JSONObject(call("reader", "actionToCall", "addShareRepo", "shareName", "R", "sharePath", folder, "credentialId", cred.toString())).getBoolean("ShareRepository"));
	}
}
