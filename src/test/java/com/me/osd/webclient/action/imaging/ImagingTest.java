/*
 * Exercises image creation, control, deletion and validation end to end. A test agent connects to
 * the webapp over a websocket and answers its requests, and results are read back over HTTP,
 * through the image utility and from files in a temporary share. connectAnAgent starts the webapp,
 * registers the share and a computer named pc1, and connects an agent for it before any test runs.
 * Agent work is asynchronous, so poll rechecks a condition until it holds or times out. Image rows
 * are identified either by their generated ID or, for offline images the agent starts itself, by
 * IMAGE_INITIATED_TIME matching the agent's client ID.
 */
package com.me.osd.webclient.action.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.osd.agent.ImagingAgent;
import com.me.osd.server.scheduler.OSDImageStatusValidation;
import com.me.osd.server.scheduler.OSDglobalTask;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.test.WebApp;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

public class ImagingTest {
	/**
	 * The same persistence singleton the webapp uses, taken from its utility class in this JVM.
	 */
	private static Persistence db;
	/**
	 * Temporary directory registered as the share repository; finished images appear in it as
	 * NAME.osdi.
	 */
	private static File share;
	/**
	 * Keys of the share row and of the pc1 resource, set once before any test.
	 */
	private static Long shareId, resId;

	@BeforeClass
	public static void connectAnAgent() throws Exception {
		// Set before the webapp starts and the first agent connects, so code reading the property
		// sees 300.
		System.setProperty("agent.step.ms", "300");
		WebApp.start();
		db = OSDUtil.getInstance().getPersistence();
		share = Files.createTempDirectory("share").toFile();
		shareId = add("ShareRepository", "SHARE_REPOSITORY_NAME", "images", "STORAGE_LOCATION", share.getPath(), "STATUS", 1);
		resId = add("OSDResource", "COMPUTER_NAME", "pc1", "COMPUTER_DOMAIN_NAME", "WORKGROUP");
		// false here, while the offline-image tests connect with true.
		ImagingAgent.connect("ws://127.0.0.1:" + WebApp.port(), resId, false);
	}

	/**
	 * The returned key column is chosen by table name: SHARE_REPOSITORY_ID, OSD_RESOURCE_ID,
	 * CREDENTIAL_ID, or IMAGE_ID for any other table. That makes it fit only those three tables
	 * and ImageDetails.
	 */
	static Long add(String table, Object... values) throws Exception {
		Row row = new Row(table);
		for (int i = 0; i < values.length; i += 2) {
			row.set((String) values[i], values[i + 1]);
		}
		DataObject dataObject = db.constructDataObject();
		dataObject.addRow(row);
		db.add(dataObject);
		return (Long) row.get(table.equals("ShareRepository") ? "SHARE_REPOSITORY_ID" : table.equals("OSDResource") ? "OSD_RESOURCE_ID" : table.equals("Credential") ? "CREDENTIAL_ID" : "IMAGE_ID");
	}

	/**
	 * Inserts an image row stored in the test share, with both times fixed at 1 so they never
	 * match a real client ID.
	 */
	static Long image(String name, int status, Long resource) throws Exception {
		return add("ImageDetails", "IMAGE_NAME", name, "IMAGE_TYPE", 1, "IMAGE_STATUS", status, "OSD_RESOURCE_ID", resource, "IMAGE_LOCATION_ID", shareId,
				"IMAGE_INITIATED_TIME", 1L, "UPDATED_TIME", 1L);
	}

	static Object value(Long imageId, String column) throws Exception {
		return OSDImagingUtil.getInstance().getImageDO(imageId).getFirstValue("ImageDetails", column);
	}

	/**
	 * Calls done up to 150 times, sleeping 100 ms after each false, so it waits about 15 s plus
	 * call time. If the third call returns true, it has slept twice. The result of the last call
	 * is what gets asserted.
	 */
	static void poll(String what, Callable<Boolean> done) throws Exception {
		boolean ok = false;
		for (int i = 0; i < 150 && !(ok = done.call()); i++) {
			Thread.sleep(100);
		}
		assertTrue(what, ok);
	}

	static String get(String query) throws Exception {
		return WebApp.get("admin", query).body;
	}

	@Test
	public void anOnlineImageIsValidatedForOneComputerAndCreatedByItsAgent() throws Exception {
		assertTrue(get("/imageLibrary.do?actionToCall=createImage&imgType=1&computerSelected=true&computerDetails=" + resId + "/pc1")
				.contains("<td>webSocketConnectionStatus</td><td>true</td>"));
		String progress = get("/imageLibrary.do?actionToCall=validateImageProgress&imageName=Win10&resName=pc1&domainName=WORKGROUP");
		assertTrue(progress, progress.contains("\"IMAGE_NAME_AVAILABLE\":false") && progress.contains("\"IMAGE_INPROGRESS\":false"));
		String validate = get("/imageLibrary.do?actionToCall=validateAgent&resName=pc1&domainName=WORKGROUP&domainCredential=1&installType=7");
		assertTrue(validate, validate.contains("\"OSD_AGENT_VALIDATE_STATUS\":true"));
		// One millisecond before now; this lower bound is passed to the JSON endpoints so they
		// report answers given from here on.
		long start = System.currentTimeMillis() - 1;
		poll("validation answered", () -> get("/imageLibrary.do?actionToCall=getValidateAgentJSON&resID=" + resId + "&validateStartTime=" + start)
				.contains("\"VALIDATE_AGENT_SUCCESS\":true"));
		assertTrue(get("/imageLibrary.do?actionToCall=isWSReachable&resID=" + resId).contains("\"OSD_AGENT_VERSION\":false"));
		get("/imageLibrary.do?actionToCall=sendPartitionRequest&resID=" + resId);
		poll("disk details answered", () -> get("/imageLibrary.do?actionToCall=getComputerDetails&resID=" + resId + "&startTime=" + start)
				.contains("PARTITION_SIZE"));

		// A status 0 image for pc1 is retried: status becomes 2 and creation reports in progress
		// until the agent finishes with status 1 and the file exists.
		Long imageId = image("Win10", 0, resId);
		assertEquals("imageRetrySuccess", WebApp.post("admin", "/imageProcess.do", "actionToCall", "retryImage", "imageID", imageId.toString()).body.trim());
		assertEquals(2, value(imageId, "IMAGE_STATUS"));
		assertEquals("true", get("/imageLibrary.do?actionToCall=isImageCreationInProgress").trim());
		poll("image created", () -> Integer.valueOf(1).equals(value(imageId, "IMAGE_STATUS")));
		assertTrue(new File(share, "Win10.osdi").isFile());
		assertEquals(true, value(imageId, "IS_IMAGE_AVAILABLE"));
		String details = get("/imageDetails.do?actionToCall=showImageDetails&tab=summary&imageID=" + imageId);
		assertTrue(details, details.contains("<td>imageName</td><td>Win10</td>") && details.contains("Win10.osdi"));
		assertTrue(get("/imageDetails.do?actionToCall=refreshImageDetails&imageID=" + imageId).contains("\"imageStatus\":1"));
		assertTrue(get("/deploymentTemplate.do?actionToCall=ListImagePartitions&imageID=" + imageId).contains("PARTITION_SIZE"));
		// Now that an image named Win10 exists, the check reports true for the name in another
		// case, where before creation it reported false.
		assertTrue(get("/imageLibrary.do?actionToCall=validateImageProgress&imageName=WIN10&resName=pc1&domainName=WORKGROUP")
				.contains("\"IMAGE_NAME_AVAILABLE\":true"));
	}

	@Test
	public void anOfflineImageStartedWithNoValidateStepShowsItsDetailsWhileItRuns() throws Exception {
		long clientId = System.currentTimeMillis() + 1000;
		// Clears OS_ARCHITECTURE on the resource named after this host, yet the details checked
		// below must still show an architecture of the form NN-bit.
		UpdateQuery noFacts = new UpdateQueryImpl("OSDResource");
		noFacts.setUpdateColumn("OS_ARCHITECTURE", null);
		noFacts.setCriteria(new Criteria(Column.getColumn("OSDResource", "COMPUTER_NAME"), InetAddress.getLocalHost().getHostName(), 0));
		db.update(noFacts);
		// The agent starts the image itself, so the row is found by IMAGE_INITIATED_TIME equal to
		// clientId. The details page is polled until a completion percentage beginning with a
		// digit appears.
		ImagingAgent.connect("ws://127.0.0.1:" + WebApp.port(), clientId, true).startImage(shareId, "Offline2");
		// A one-slot array, because the lambda can only capture effectively final locals; it keeps
		// the last page for the assertion message.
		String[] details = new String[1];
		poll("running image details", () -> (details[0] = get("/imageDetails.do?actionToCall=showImageDetails&tab=summary&imageID="
				+ OSDImagingUtil.getInstance().getImageDO(new Criteria(Column.getColumn("ImageDetails", "IMAGE_INITIATED_TIME"), clientId, 0))
						.getFirstValue("ImageDetails", "IMAGE_ID"))).matches("(?s).*<td>overallCompletedPercent</td><td>\\d.*"));
		assertTrue(details[0], details[0].contains("<td>imageStatus</td><td>2</td>") && details[0].contains("<td>initiatedTime</td><td>Today")
				&& details[0].matches("(?s).*<td>DISK_DRIVE_TYPE</td><td>\\w+</td>.*<td>architecture</td><td>\\d\\d-bit.*"));
		poll("image created", () -> new File(share, "Offline2.osdi").isFile());
	}

	@Test
	public void anOfflineImageIsStoppedRetriedPausedAndResumedThroughItsAgentAndItsLogReadsBack() throws Exception {
		long clientId = System.currentTimeMillis();
		ImagingAgent agent = ImagingAgent.connect("ws://127.0.0.1:" + WebApp.port(), clientId, true);
		agent.startImage(shareId, "Offline1");
		Long[] id = new Long[1];
		poll("offline image row", () -> (id[0] = (Long) OSDImagingUtil.getInstance().getImageDO(new Criteria(
				Column.getColumn("ImageDetails", "IMAGE_INITIATED_TIME"), clientId, 0)).getFirstValue("ImageDetails", "IMAGE_ID")) != null);
		// Action and expected status pairs: pause gives 3, resume 2 and stop -1, each checked
		// right after its POST.
		String[] states = {"pauseImage", "3", "resumeImage", "2", "stopImage", "-1"};
		for (int i = 0; i < states.length; i += 2) {
			WebApp.post("admin", "/imageProcess.do", "actionToCall", states[i], "imageID", id[0].toString());
			assertEquals(states[i], Integer.valueOf(states[i + 1]), value(id[0], "IMAGE_STATUS"));
		}
		poll("log read back", () -> get("/imageLibrary.do?actionToCall=getImagingLogFromAgent&imageId=" + id[0]).contains("Imaging stopped"));
		assertTrue(get("/imageLibrary.do?actionToCall=viewImageLog&imageId=" + id[0]).contains("<td>imageId</td><td>" + id[0] + "</td>"));
		assertEquals(-1, value(id[0], "IMAGE_STATUS"));
		// A stopped image leaves no file in the share.
		assertFalse(new File(share, "Offline1.osdi").exists());
		// A retry restarts the stopped image, which can be paused and resumed again before it
		// completes with status 1 and a completion line in the log.
		assertEquals("imageRetrySuccess", WebApp.post("admin", "/imageProcess.do", "actionToCall", "retryImage", "imageID", id[0].toString()).body.trim());
		WebApp.post("admin", "/imageProcess.do", "actionToCall", "pauseImage", "imageID", id[0].toString());
		assertEquals(3, value(id[0], "IMAGE_STATUS"));
		WebApp.post("admin", "/imageProcess.do", "actionToCall", "resumeImage", "imageID", id[0].toString());
		poll("retried image created and logged", () -> Integer.valueOf(1).equals(value(id[0], "IMAGE_STATUS"))
				&& get("/imageLibrary.do?actionToCall=getImagingLogFromAgent&imageId=" + id[0]).contains("Imaging completed"));

		// After the agent disconnects, a resume request leaves the completed image at status 1.
		agent.close();
		poll("agent gone", () -> get("/imageLibrary.do?actionToCall=isWSReachable&resID=" + clientId).contains("\"webSocketConnectionStatus\":false"));
		WebApp.post("admin", "/imageProcess.do", "actionToCall", "resumeImage", "imageID", id[0].toString());
		assertEquals(1, value(id[0], "IMAGE_STATUS"));
	}

	@Test
	public void imagesAreDeletedWithTheirFilesAndAFailedShareDeletionKeepsTheImage() throws Exception {
		Long one = image("One", 1, resId), two = image("Two", 1, resId), busy = image("Busy", 1, resId);
		for (String name : new String[] {"One", "Two"}) {
			Files.writeString(new File(share, name + ".osdi").toPath(), "image");
		}
		// Busy.osdi is made a directory holding a file, an image whose file removal fails; its row
		// is kept.
		new File(share, "Busy.osdi").mkdir();
		Files.writeString(new File(share, "Busy.osdi/part").toPath(), "in use");
		assertEquals("imageDeletionSuccess", WebApp.post("admin", "/imageProcess.do", "actionToCall", "deleteImage", "imageID", one.toString()).body.trim());
		assertFalse(new File(share, "One.osdi").exists());
		assertTrue(OSDImagingUtil.getInstance().getImageDO(one).isEmpty());
		assertEquals("imageDeletionFailed", WebApp.post("admin", "/imageProcess.do", "actionToCall", "deleteImage", "imageID", busy.toString()).body.trim());
		assertEquals("Busy", value(busy, "IMAGE_NAME"));
		assertEquals("true", get("/imageProcess.do?actionToCall=isDeleteAlertEnabled").trim());
		// checkBoxSelected with the batch delete also turns the delete alert off. The batch
		// reports failure because Busy still cannot be removed.
		assertEquals("multipleImageDeletionFailed", WebApp.post("admin", "/imageProcess.do", "actionToCall", "deleteMultipleImages", "imageID", two + "," + busy,
				"checkBoxSelected", "true").body.trim());
		assertEquals("false", get("/imageProcess.do?actionToCall=isDeleteAlertEnabled").trim());
		// With the directory emptied, the same batch succeeds and both rows and files go.
		new File(share, "Busy.osdi/part").delete();
		assertEquals("multipleImageDeletionSuccess", WebApp.post("admin", "/imageProcess.do", "actionToCall", "deleteMultipleImages", "imageID", two + "," + busy).body.trim());
		assertTrue(OSDImagingUtil.getInstance().getImageDO(two).isEmpty() && OSDImagingUtil.getInstance().getImageDO(busy).isEmpty());
		assertFalse(new File(share, "Two.osdi").exists());
	}

	@Test
	public void theAgentUninstallsItselfOverItsConnection() throws Exception {
		long start = System.currentTimeMillis() - 1;
		String sent = get("/imageLibrary.do?actionToCall=installOrUninstallAgent&resName=pc1&domainName=WORKGROUP&domainCredential=1&agentInstall=false&installType=7");
		assertTrue(sent, sent.contains("\"AGENT_INSTALLATION_STATUS\":true"));
		poll("uninstalled", () -> get("/imageLibrary.do?actionToCall=getUnInstallAgentJSON&resID=" + resId + "&uninstallStartTime=" + start)
				.contains("\"UNINSTALL_AGENT_SUCCESS\":true"));
	}

	@Test
	public void withoutTheImagingRolesNoAgentIsInstalledAndNoImageIsChangedOrShown() throws Exception {
		Long imageId = image("Kept", 1, resId);
		for (String user : new String[] {"reader", "guest"}) {
			for (String action : new String[] {"copyAgent", "installOrUninstallAgent&agentInstall=true&installType=1", "installAgent", "checkForDCAgent"}) {
				assertTrue(user + " " + action, WebApp.get(user, "/imageLibrary.do?actionToCall=" + action + "&resName=pc1&domainName=WORKGROUP&domainCredential=1").body
						.contains("osdNotAuthorized"));
			}
			assertTrue(user, WebApp.get(user, "/imageDetails.do?actionToCall=validateImageRepo&imageID=" + imageId + "&shareID=" + shareId).body.contains("osdNotAuthorized"));
			assertTrue(user, WebApp.post(user, "/imageProcess.do", "actionToCall", "deleteImage", "imageID", imageId.toString()).body.contains("osdNotAuthorized"));
		}
		assertEquals("Kept", value(imageId, "IMAGE_NAME"));
		assertTrue(WebApp.get("reader", "/imageDetails.do?actionToCall=refreshImageDetails&imageID=" + imageId).body.contains("\"imageStatus\":1"));
		assertTrue(WebApp.get("guest", "/imageDetails.do?actionToCall=refreshImageDetails&imageID=" + imageId).body.contains("osdNotAuthorized"));
		assertTrue(WebApp.get("guest", "/imageDetails.do?actionToCall=replicateStatus&imageID=" + imageId).body.contains("osdNotAuthorized"));
	}

	@Test
	public void aShrinkRequestIsAnsweredByTheAgent() throws Exception {
		WebApp.post("admin", "/imageLibrary.do", "actionToCall", "isShrinkAvailable", "res", resId.toString(), "SHRINK", "{\"Partitions\":[1]}");
		// Polls until the agent's answer lands in the cache under the resource ID plus
		// _SHRINK_PARTITION_CACHE.
		poll("shrink data", () -> ApiFactoryProvider.getCacheAccessAPI().getCache(resId + "_SHRINK_PARTITION_CACHE") != null);
		assertTrue(get("/imageLibrary.do?actionToCall=shrinkStatus&res=" + resId).contains("SHRINKABLE_SIZE"));
		WebApp.post("admin", "/imageLibrary.do", "actionToCall", "initiateShrink", "resID", resId.toString(), "shrink", "{\"Partitions\":[1]}");
		poll("shrunk", () -> ApiFactoryProvider.getCacheAccessAPI().getCache(resId + "_SHRINK_PARTITION_CACHE") != null);
		assertTrue(get("/imageLibrary.do?actionToCall=shrinkStatus&res=" + resId).contains("Partitions shrunk"));
		// type=1 makes the status request return partition sizes instead of the shrink result.
		assertTrue(get("/imageLibrary.do?actionToCall=shrinkStatus&type=1&res=" + resId).contains("PARTITION_SIZE"));
	}

	@Test
	public void withoutItsAgentAComputerFailsValidationRetryAndStop() throws Exception {
		// pc2 has no agent connected, so validation fails with code 80001.
		Long offlineRes = add("OSDResource", "COMPUTER_NAME", "pc2", "COMPUTER_DOMAIN_NAME", "WORKGROUP");
		String validate = get("/imageLibrary.do?actionToCall=validateAgent&resName=pc2&domainName=WORKGROUP&domainCredential=1&installType=7");
		assertTrue(validate, validate.contains("\"OSD_AGENT_VALIDATE_STATUS\":false") && validate.contains("\"OSD_AGENT_VALIDATE_CODE\":80001"));
		File report = new File(OSDUtil.getInstance().getServerInstallationPath(), "computers/pc2/Report.json");
		report.getParentFile().mkdirs();
		// Report.json under computers/pc2 in the install path is what the JSON endpoints read;
		// start times 7 s back fall before it was written.
		Files.writeString(report.toPath(), "{\"OSD_TASK_ID\":3,\"OSD_ERROR_CODE\":1603,\"OSD_ERROR_MESSAGE\":\"Validation failed\"}");
		// The password is stored encrypted through the crypto API.
		Long credential = add("Credential", "CREDENTIAL_NAME", "c", "CRD_USERNAME", "u", "CRD_PASSWORD", ApiFactoryProvider.getCryptoAPI().encrypt("p"));
		String answer = get("/imageLibrary.do?actionToCall=getValidateAgentJSON&resID=" + offlineRes + "&validateStartTime=" + (System.currentTimeMillis() - 7000)
				+ "&credentialID=" + credential);
		assertTrue(answer, answer.contains("\"AGENT_ERROR_JSON_WRITTEN\":true") && answer.contains("\"VALIDATE_AGENT_SUCCESS\":false") && answer.contains("Validation failed"));
		// With error code 0 in the report, the installation answer reports no error JSON written.
		Files.writeString(report.toPath(), "{\"OSD_TASK_ID\":3,\"OSD_ERROR_CODE\":0,\"OSD_ERROR_MESSAGE\":\"Agent validated\"}");
		String install = get("/imageLibrary.do?actionToCall=getInstallationJSON&resID=" + offlineRes + "&agentStartTime=" + (System.currentTimeMillis() - 7000)
				+ "&credentialID=" + credential);
		assertTrue(install, install.contains("\"AGENT_ERROR_JSON_WRITTEN\":false"));
		// Without an agent, retry fails with a not connected remark, and neither retry nor pause
		// moves the image out of status 0.
		Long imageId = image("NoAgent", 0, offlineRes);
		assertEquals("imageRetryFailed", WebApp.post("admin", "/imageProcess.do", "actionToCall", "retryImage", "imageID", imageId.toString()).body.trim());
		assertEquals(0, value(imageId, "IMAGE_STATUS"));
		assertTrue(value(imageId, "REMARKS").toString().contains("not connected"));
		WebApp.post("admin", "/imageProcess.do", "actionToCall", "pauseImage", "imageID", imageId.toString());
		assertEquals(0, value(imageId, "IMAGE_STATUS"));
	}

	@Test
	public void theScheduledChecksMarkMissingImagesAndFailSilentImagingOfAbsentComputers() throws Exception {
		// Moved is first marked available with its file absent from the share. Silent is in
		// progress for resource 999, which has no agent, while Busy2's pc3 agent is connected.
		Long moved = image("Moved", 1, resId);
		db.update(updateAvailable(moved));
		Long busyRes = add("OSDResource", "COMPUTER_NAME", "pc3", "COMPUTER_DOMAIN_NAME", "WORKGROUP");
		ImagingAgent.connect("ws://127.0.0.1:" + WebApp.port(), busyRes, false);
		Long silent = image("Silent", 2, 999L), connected = image("Busy2", 2, busyRes);
		// Status validation fails only the image whose computer has no agent; the global task then
		// marks Moved unavailable.
		new OSDImageStatusValidation().executeTask(new Properties());
		assertEquals(0, value(silent, "IMAGE_STATUS"));
		assertEquals(2, value(connected, "IMAGE_STATUS"));
		new OSDglobalTask().executeTask(new Properties());
		assertEquals(false, value(moved, "IS_IMAGE_AVAILABLE"));
		File other = Files.createTempDirectory("other").toFile();
		Files.writeString(new File(other, "Moved.osdi").toPath(), "image");
		Long otherId = add("ShareRepository", "SHARE_REPOSITORY_NAME", "other", "STORAGE_LOCATION", other.getPath(), "STATUS", 1);
		// Validating Moved against the share that holds its file reports it available, moves its
		// location to that share and sets it available again.
		assertTrue(get("/imageDetails.do?actionToCall=validateImageRepo&imageID=" + moved + "&shareID=" + shareId).contains("\"IMAGE_AVAILABLE\":false"));
		assertTrue(get("/imageDetails.do?actionToCall=validateImageRepo&imageID=" + moved + "&shareID=" + otherId).contains("\"IMAGE_AVAILABLE\":true"));
		assertEquals(otherId, value(moved, "IMAGE_LOCATION_ID"));
		assertEquals(true, value(moved, "IS_IMAGE_AVAILABLE"));
	}

	/**
	 * Only changes the fetched data object; the caller must pass it to db.update to store the
	 * change.
	 */
	private static DataObject updateAvailable(Long imageId) throws Exception {
		DataObject imageDO = OSDImagingUtil.getInstance().getImageDO(imageId);
		imageDO.set("ImageDetails", "IS_IMAGE_AVAILABLE", true);
		return imageDO;
	}
}
