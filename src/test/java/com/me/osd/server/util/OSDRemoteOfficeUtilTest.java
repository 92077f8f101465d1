/*
 * Tests remote-office image replication through the settings endpoints, the upload queue that
 * carries office progress, the scheduled status check and the replication.json instructions
 * written per office. setUp starts the web app once and creates a shared office linked to a
 * resource through DS_RESOURCE_ID. It also creates a share repository at a path that does not
 * exist, which every image made by image() points at. Helpers post form actions to
 * /osdRoSettings.do, post progress as JSON to the queue, and read REPLICATION_STATUS back, polling
 * where the queue applies it later.
 */
package com.me.osd.server.util;

import static com.me.osd.webclient.action.task.TaskFixture.add;
import static com.me.osd.webclient.action.task.TaskFixture.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.util.FrameworkDB;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.osd.server.scheduler.OSDImageStatusValidation;
import com.me.osd.test.WebApp;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Properties;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class OSDRemoteOfficeUtilTest {
	private static final OSDRemoteOfficeUtil UTIL = OSDRemoteOfficeUtil.getInstance();
	private static Long office, share;

	@BeforeClass
	public static void setUp() throws Exception {
		WebApp.start();
		office = insert("BranchOfficeDetails", "BRANCH_OFFICE_ID", "BRANCH_OFFICE_NAME", "Branch One", "DS_RESOURCE_ID",
				insert("Resource", "RESOURCE_ID", "NAME", "ds-branch", "DOMAIN_NETBIOS_NAME", "CORP"));
		share = insert("ShareRepository", "SHARE_REPOSITORY_ID", "SHARE_REPOSITORY_NAME", "images", "STORAGE_LOCATION", "/no/such/share", "STATUS", 1);
	}

	@Test
	public void anImageIsReplicatedToAnOfficeShownPausedResumedStoppedAndDeleted() throws Exception {
		Long image = image("Lifecycle");
		// replicateImage answers 1 and creates the replication at -1; progress posted with status
		// 2 then makes it 2 once the queue has run.
		assertEquals("1", ro("replicateImage", "REPLICATE_DETAILS", "[{\"BRANCH_OFFICE_ID\":" + office + ",\"ImageReplicationDetails\":[{\"IMAGE_ID\":" + image + "}]}]"));
		Long rep = (Long) db().get("ImageReplicationDetails", eq("IMAGE_ID", image)).getFirstValue("ImageReplicationDetails", "REPLICATION_ID");
		assertEquals(-1, status(rep));
		postStatus(image, 2, 40);
		awaitStatus(rep, 2);
		String page = WebApp.get("admin", "/osdRoSettings.do?action=roDetails&RO=" + office).body;
		assertTrue(page, page.contains("Lifecycle") && page.contains("ds-branch") && page.contains("Branch One"));
		// Each action echoes its type as MESSAGE and sets a status: pause gives 4, resume gives
		// -1, stop gives 3.
		for (String[] step : new String[][] {{"pause", "4"}, {"resume", "-1"}, {"stop", "3"}}) {
			assertEquals(step[0], new JSONObject(action(step[0], rep)).get("MESSAGE"));
			assertEquals(Integer.parseInt(step[1]), status(rep));
		}
		assertEquals(I18N.getMsg("osd.ro.imagereplication.DELETED"), new JSONObject(action("delete", rep)).get("MESSAGE"));
		assertEquals(5, status(rep));
		// After the delete sets 5, the office reporting 5 removes the row, so the awaited status
		// is null.
		postStatus(image, 5, 0);
		awaitStatus(rep, null);
		// Over this lifecycle, four EventLog rows carry the image and office names joined by @@@.
		assertEquals(4L, ((Number) FrameworkDB.value("SELECT COUNT(*) FROM EventLog WHERE I18N_ARGS = 'Lifecycle@@@Branch One'")).longValue());
	}

	@Test
	public void deletionIsRefusedWhileATaskAtTheOfficeUsesTheImage() throws Exception {
		Long image = image("InUse"), rep = replication(image, office, 1);
		Long template = insert("DeploymentTemplate", "TEMPLATE_ID", "TEMPLATE_NAME", "t", "IMAGE_ID", image);
		Long task = insert("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID", "TASK_NAME", "t", "TEMPLATE_ID", template);
		// Mapping the task, which deploys this image through its template, to the same office
		// makes the delete answer with the DEPLOYMENT error and leaves the status at 1.
		UTIL.addOrUpdateTaskToRoMapping(task, new JSONArray().put(office));
		String details = WebApp.get("admin", "/osdRoSettings.do?action=taskDetails&task=" + task).body;
		assertTrue(details, details.contains("Branch One") && details.contains("\"REPLICATION_STATUS\":1"));
		assertEquals(I18N.getMsg("osd.ro.imagereplication.DEPLOYMENT"), new JSONObject(action("delete", rep)).get("ERROR"));
		assertEquals(1, status(rep));
		// Remapping the task to another office lifts the block, so the next delete sets 5.
		UTIL.addOrUpdateTaskToRoMapping(task, new JSONArray().put(insert("BranchOfficeDetails", "BRANCH_OFFICE_ID", "BRANCH_OFFICE_NAME", "Other")));
		action("delete", rep);
		assertEquals(5, status(rep));
	}

	@Test
	public void theReplicationWindowIsOpenOnlyOnThePolicysDaysAndTimes() throws Exception {
		Long withPolicy = insert("BranchOfficeDetails", "BRANCH_OFFICE_ID", "BRANCH_OFFICE_NAME", "Windowed", "DS_RESOURCE_ID",
				insert("Resource", "RESOURCE_ID", "NAME", "ds-windowed"));
		LocalTime now = LocalTime.now();
		// Opens the window on all seven days, from an hour before now to an hour after, written as
		// HH:mm from the first five characters of LocalTime's text.
		Long policy = insert("OSDReplicationPolicy", "POLICY_ID", "POLICY_NAME", "Nightly", "REP_DAYS_OF_WEEK", "1,2,3,4,5,6,7",
				"REP_WINDOW_START_TIME", now.minusHours(1).toString().substring(0, 5), "REP_WINDOW_END_TIME", now.plusHours(1).toString().substring(0, 5));
		insert("OSDPolicyToBranchOfficeRel", "POLICY_ID", "BRANCH_OFFICE_ID", withPolicy, "POLICY_ID", policy);
		assertTrue(dsStatus(withPolicy).getBoolean("REPLICATION_WINDOW_OPEN"));
		LocalDate later = LocalDate.now().plusDays(2);
		// The update has no WHERE clause, so every policy row moves to the single weekday two days
		// ahead (ISO 1 = Monday to 7 = Sunday), from 10:00 to 11:00. The window is then shut, and
		// NEXT_REPLICATION must show that day of month zero-padded and followed by a space, and
		// end with 10:00.
		FrameworkDB.update("UPDATE OSDReplicationPolicy SET REP_DAYS_OF_WEEK = ?, REP_WINDOW_START_TIME = '10:00', REP_WINDOW_END_TIME = '11:00'",
				String.valueOf(later.getDayOfWeek().getValue()));
		JSONObject closed = dsStatus(withPolicy);
		assertFalse(closed.getBoolean("REPLICATION_WINDOW_OPEN"));
		String next = String.format("%02d", later.getDayOfMonth());
		assertTrue(closed.toString(), closed.getString("NEXT_REPLICATION").contains(next + " ") && closed.getString("NEXT_REPLICATION").endsWith("10:00"));
		String page = WebApp.get("admin", "/osdRoSettings.do?action=roDetails&RO=" + withPolicy).body;
		assertTrue(page, page.contains("Nightly") && page.contains(closed.getString("NEXT_REPLICATION")));
		String today = String.valueOf(LocalDate.now().getDayOfWeek().getValue()), yesterday = String.valueOf(LocalDate.now().minusDays(1).getDayOfWeek().getValue());
		// An equal start and end of 00:00 counts as open on a listed day and shut on any other
		// day.
		assertTrue(UTIL.isReplicationPolicyWindowOpen(today, "00:00", "00:00"));
		assertFalse(UTIL.isReplicationPolicyWindowOpen(yesterday, "00:00", "00:00"));
	}

	@Test
	public void progressNeverOverridesAUserHoldAndStalledProgressIsQueuedAgain() throws Exception {
		Long paused = image("Held"), stalled = image("Stalled"), done = image("Done");
		Long held = replication(paused, office, 4), stuck = replication(stalled, office, 2), finished = replication(done, office, -1);
		// UPDATED_TIME 0 makes this replication look stale to the status check run below.
		FrameworkDB.update("UPDATE ImageReplicationDetails SET UPDATED_TIME = 0 WHERE REPLICATION_ID = ?", stuck);
		// Progress for the held replication must not lift its status of 4. The report of 1 at 10
		// percent is stored as status 1 with REPLICATED_PERCENT 100.
		postStatus(paused, 2, 50);
		postStatus(done, 1, 10);
		awaitStatus(finished, 1);
		assertEquals(4, status(held));
		assertEquals(100, db().get("ImageReplicationDetails", eq("REPLICATION_ID", finished)).getFirstValue("ImageReplicationDetails", "REPLICATED_PERCENT"));
		// The check puts the stale 2 back to -1 but leaves the finished 1 as it is.
		new OSDImageStatusValidation().executeTask(new Properties());
		assertEquals(-1, status(stuck));
		assertEquals(1, status(finished));
		// Pausing a finished replication is refused with an osdError reply, and its status does
		// not change.
		String refused = action("pause", finished);
		assertTrue(refused, refused.contains("osdError"));
		assertEquals(1, status(finished));
	}

	@Test
	public void theOfficeCellSummarisesItsReplications() throws Exception {
		Long cells = insert("BranchOfficeDetails", "BRANCH_OFFICE_ID", "BRANCH_OFFICE_NAME", "Cells");
		// Trace of the summary: no replications gives -1; one at 1 gives 0; adding one at 4 gives
		// 3; adding one at -1 gives -1; adding one at 2 gives 2, with one counted as PAUSED.
		assertEquals(-1, UTIL.getImageReplicationStatus(UTIL.getImageReplicationCount(cells)));
		replication(image("C1"), cells, 1);
		assertEquals(0, UTIL.getImageReplicationStatus(UTIL.getImageReplicationCount(cells)));
		replication(image("C2"), cells, 4);
		assertEquals(3, UTIL.getImageReplicationStatus(UTIL.getImageReplicationCount(cells)));
		replication(image("C3"), cells, -1);
		assertEquals(-1, UTIL.getImageReplicationStatus(UTIL.getImageReplicationCount(cells)));
		replication(image("C4"), cells, 2);
		JSONObject count = UTIL.getImageReplicationCount(cells);
		assertEquals(2, UTIL.getImageReplicationStatus(count));
		assertEquals(1, count.getInt("PAUSED"));
	}

	@Test
	public void atStartUnreachableSourcesAreMarkedInTheOfficeInstructionsAndThePXEZipIsBuilt() throws Exception {
		Long image = image("FromShare");
		replication(image, office, -1);
		// The share at /no/such/share is expected among these paths. Marking it sets
		// IS_SERVER_RESTART_REQUIRED and flags the instruction for the image stored there.
		String[] unreachable = WebServerUtil.getNotReachableOSDPaths();
		UTIL.markRestartRequiredShareRepositories(unreachable);
		UTIL.generateRestartMarkedImageReplicationJSON(unreachable);
		assertEquals("true", OSDUtil.getInstance().getOSDParameter("IS_SERVER_RESTART_REQUIRED"));
		assertTrue(instruction(image).getBoolean("RESTART_REQUIRED"));
		UTIL.generatePXEServerZip();
		try (ZipFile zip = new ZipFile(new File(OSDUtil.getInstance().getServerInstallationPath(), "client-data/osd/ro/OSDPXEServer.zip"))) {
			// The zip must hold osd-server-info.json, and its text must start as a JSON object.
			assertTrue(new String(zip.getInputStream(zip.getEntry("osd-server-info.json")).readAllBytes()).startsWith("{"));
		}
	}

	@Test
	public void deletedImagesAndAddedRepositoriesReachTheOfficeInstructions() throws Exception {
		Long image = image("Deleted");
		JSONArray details = new JSONArray("[{\"BRANCH_OFFICE_ID\":" + office + ",\"ImageReplicationDetails\":[{\"IMAGE_ID\":" + image + "}]}]");
		// A new replication enters the instructions at -1; calling again after the status is 1
		// keeps 1 rather than resetting it.
		UTIL.addImageReplicationDetails(details, 1L);
		assertEquals(-1, instruction(image).getInt("REPLICATION_STATUS"));
		FrameworkDB.update("UPDATE ImageReplicationDetails SET REPLICATION_STATUS = 1 WHERE IMAGE_ID = ?", image);
		UTIL.addImageReplicationDetails(details, 1L);
		assertEquals(1, (int) statusOrNull((Long) db().get("ImageReplicationDetails", eq("IMAGE_ID", image)).getFirstValue("ImageReplicationDetails", "REPLICATION_ID")));
		// Deleting the image removes both its replication row and its instruction entry.
		UTIL.deleteReplicatedImages(new String[] {image.toString()});
		assertTrue(db().get("ImageReplicationDetails", eq("IMAGE_ID", image)).isEmpty());
		assertNull(instruction(image));
		insert("ShareRepository", "SHARE_REPOSITORY_ID", "SHARE_REPOSITORY_NAME", "branch", "STORAGE_LOCATION", "/branch/share", "BRANCH_OFFICE_ID", office, "STORAGE_TYPE", 0);
		// A share repository added for the office appears in the instructions' ShareRepository
		// array.
		UTIL.addRepositoryToRO("branch", "/branch/share", 1L, 0, office);
		assertTrue(instructions().getJSONArray("ShareRepository").toString().contains("/branch/share"));
	}

	@Test
	public void theImageDetailsPageShowsReplicationsAndTheAgentStartsTheImageCreator() throws Exception {
		Long image = image("Shown");
		replication(image, office, 2);
		String page = WebApp.get("admin", "/imageDetails.do?actionToCall=showImageDetails&tab=Sync&imageID=" + image).body;
		assertTrue(page, page.contains("Branch One"));
		Long pc = insert("Resource", "RESOURCE_ID", "NAME", "PC1", "DOMAIN_NETBIOS_NAME", "CORP");
		// Name and domain match regardless of case. A known computer gets true and an
		// OSDImageCreator.zip under agent-tasks/<its resource id>, while an unknown one gets
		// false.
		assertEquals("true", WebApp.get("admin", "/imageLibrary.do?actionToCall=checkForDCAgent&resName=pc1&domainName=corp").body.trim());
		assertTrue(new File(OSDUtil.getInstance().getServerInstallationPath(), "agent-tasks/" + pc + "/OSDImageCreator.zip").isFile());
		assertEquals("false", WebApp.get("admin", "/imageLibrary.do?actionToCall=checkForDCAgent&resName=PC9&domainName=CORP").body.trim());
	}

	/**
	 * Reads the replication.json written for the shared office.
	 */
	private static JSONObject instructions() throws Exception {
		return new JSONObject(Files.readString(new File(OSDUtil.getInstance().getServerInstallationPath(), "client-data/osd/ro/" + office + "/replication.json").toPath()));
	}

	/**
	 * Returns the instruction entry whose IMAGE_ID equals image, or null if none matches.
	 */
	private static JSONObject instruction(Long image) throws Exception {
		for (Object entry : instructions().getJSONArray("ImageReplicationDetails")) {
			if (image.equals(((JSONObject) entry).getLong("IMAGE_ID"))) {
				return (JSONObject) entry;
			}
		}
		return null;
	}

	private static JSONObject dsStatus(Long ro) throws Exception {
		return new JSONObject(ro("DsStatus", "RO", ro.toString())).getJSONObject("OSDDSDetails");
	}

	private static String action(String type, Long rep) throws Exception {
		return ro("replicateActions", "REPLICATION", rep.toString(), "RO", office.toString(), "type", type);
	}

	/**
	 * Prepends the action pair to the given name/value pairs, so params must come in pairs; the
	 * reply body is trimmed.
	 */
	private static String ro(String action, String... params) throws Exception {
		String[] all = new String[params.length + 2];
		all[0] = "action";
		all[1] = action;
		System.arraycopy(params, 0, all, 2, params.length);
		return WebApp.post("admin", "/osdRoSettings.do", all).body.trim();
	}

	private static void postStatus(Long image, int status, int percent) throws Exception {
		String json = "{\"BRANCH_OFFICE_ID\":" + office + ",\"ImageReplicationDetails\":[{\"IMAGE_ID\":" + image + ",\"REPLICATION_STATUS\":" + status
				+ ",\"REPLICATED_PERCENT\":" + percent + "}]}";
		assertEquals(200, WebApp.call(null, "POST", "/dcupload?queue=osd-img-rep-progress-queue&fileName=ds.json", json).status);
	}

	/**
	 * Polls up to 100 × 50 ms = 5 s because the queue applies progress after the upload returns;
	 * Objects.equals lets a null expected value mean the row is gone.
	 */
	private static void awaitStatus(Long rep, Integer expected) throws Exception {
		for (int i = 0; i < 100 && !java.util.Objects.equals(expected, statusOrNull(rep)); i++) {
			Thread.sleep(50);
		}
		assertEquals(expected, statusOrNull(rep));
	}

	/**
	 * Unboxing throws NullPointerException once the row is gone; statusOrNull covers that case.
	 */
	private static int status(Long rep) throws Exception {
		return statusOrNull(rep);
	}

	private static Integer statusOrNull(Long rep) throws Exception {
		return (Integer) db().get("ImageReplicationDetails", eq("REPLICATION_ID", rep)).getFirstValue("ImageReplicationDetails", "REPLICATION_STATUS");
	}

	private static Long image(String name) throws Exception {
		return insert("ImageDetails", "IMAGE_ID", "IMAGE_NAME", name, "IMAGE_STATUS", 1, "STATUS", 1, "IS_IMAGE_AVAILABLE", true, "IMAGE_LOCATION_ID", share);
	}

	private static Long replication(Long image, Long ro, int status) throws Exception {
		return insert("ImageReplicationDetails", "REPLICATION_ID", "IMAGE_ID", image, "BRANCH_OFFICE_ID", ro, "REPLICATION_STATUS", status, "UPDATED_TIME", System.currentTimeMillis());
	}

	/**
	 * Adds a row from name/value pairs and returns the generated value under key.
	 */
	private static Long insert(String table, String key, Object... values) throws Exception {
		return (Long) add(table, values).get(key);
	}

	/**
	 * Always builds the criterion on an ImageReplicationDetails column, whichever table the caller
	 * queries.
	 */
	private static Criteria eq(String column, Object value) {
		return new Criteria(Column.getColumn("ImageReplicationDetails", column), value, 0);
	}
}
