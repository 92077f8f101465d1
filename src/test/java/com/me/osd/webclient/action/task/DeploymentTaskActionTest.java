/*
 * Tests the deployment-task action through the TaskFixture helpers, with the trial licence reset
 * before each test. The tests cover a task's full lifecycle, reuse of a draft's name, auth code
 * clashes, a saturated thread pool, the licence limit and a read-only user. Scheduled runs and
 * pool work happen on other threads, so those steps poll with `await` instead of asserting at
 * once. Table state is often set or read directly through `set` and `first`, alongside the action
 * replies.
 */
package com.me.osd.webclient.action.task;

import static com.me.osd.webclient.action.task.TaskFixture.add;
import static com.me.osd.webclient.action.task.TaskFixture.await;
import static com.me.osd.webclient.action.task.TaskFixture.create;
import static com.me.osd.webclient.action.task.TaskFixture.draft;
import static com.me.osd.webclient.action.task.TaskFixture.first;
import static com.me.osd.webclient.action.task.TaskFixture.post;
import static com.me.osd.webclient.action.task.TaskFixture.run;
import static com.me.osd.webclient.action.task.TaskFixture.set;
import static com.me.osd.webclient.action.task.TaskFixture.target;
import static com.me.osd.webclient.action.task.TaskFixture.template;
import static com.me.osd.webclient.action.task.TaskFixture.validate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.FrameworkDB;
import com.me.osd.test.WebApp;

import java.text.SimpleDateFormat;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class DeploymentTaskActionTest {

	@Before
	public void trial() throws Exception {
		// Puts the trial expiry 30 days ahead so that targets can be added; the licence test moves
		// it into the past later.
		TaskFixture.trial(30);
	}

	/**
	 * The query is appended after "actionToCall=", and a status other than 200 fails the test with
	 * the body as its message.
	 */
	private static String page(String query) throws Exception {
		WebApp.Response response = WebApp.get("admin", "/deploymentTask.do?actionToCall=" + query);
		assertEquals(response.body, 200, response.status);
		return response.body;
	}

	@Test
	public void aTaskIsCreatedScheduledStartedReadStoppedAndRemoved() throws Exception {
		// The draft's id comes from name validation; the task stays a draft until CreateTask
		// succeeds.
		long task = draft("Lab", template("Win11"));
		assertTrue(target(task, "00:11:22:33:44:01", "127.0.0.11", "255.255.255.0").getBoolean("status"));
		assertTrue(target(task, "00:11:22:33:44:02", "127.0.0.12", "255.255.255.0").getBoolean("status"));
		// Formats a time 86400000 ms (one day) ahead in the console's "MM/dd/yyyy, HH:mm" pattern,
		// so the Once schedule does not fire during these checks.
		String tomorrow = new SimpleDateFormat("MM/dd/yyyy, HH:mm").format(System.currentTimeMillis() + 86400000L);
		// Creates the task with auth code 482913, broadcast 1 and an initiation wait of 1 minute.
		assertEquals("true", create(task, "482913", 1, 1, "{\"scheduleType\":\"Once\",\"onceTime\":\"" + tomorrow + "\"}"));
		set("OSDTaskSettings", "DEPLOYMENT_TASK_ID", task, "WAKE_ON_LAN", false);
		assertTrue(page("viewTask&TASK_ID=" + task).contains("482913"));
		assertTrue(page("modifyTaskProcess&TASK_ID=" + task).contains("127.0.0.12"));
		assertTrue(page("getTaskTargets&taskID=" + task).contains("00:11:22:33:44:02"));
		assertTrue(page("getTaskWOLSettings&taskID=" + task).contains("255.255.255.0"));
		assertTrue(page("Listasks").contains("taskCreated"));
		assertTrue(page("addTask").contains("TASK_AUTH_CODE"));
		assertTrue(page("howItWorks").contains("templateCreated"));
		// Editing a target with its unchanged mask keeps the WOL entry that its IP supplies.
		JSONObject edited = new JSONObject(post("actionToCall", "updateTarget", "taskID", "" + task, "mac", "00:11:22:33:44:01", "ip", "127.0.0.11",
				"description", "bench 1", "computerName", "", "subnetMask", "255.255.255.0"));
		assertEquals("Target already exists", edited.get("msg"));
		assertTrue(page("getTaskWOLSettings&taskID=" + task).contains("127.0.0.11"));
		// Each selectedTargetIdsIps entry is a MAC and an IP joined by "_", and exactly one target
		// is expected to be copied.
		JSONObject copied = new JSONObject(post("actionToCall", "addTargetFromTaskIDs", "taskID", "" + task, "selectedTargetIdsIps", "00:11:22:33:44:03_127.0.0.13"));
		assertEquals(1, copied.getInt("target_successful"));
		// The copied target's id is found through the MAC_ADDRESS_ID of its DeployedMACAddresses
		// row.
		Object copy = first("OSDTaskTargetMachines", "MAC_ADDRESS_ID", first("DeployedMACAddresses", "MAC_ADDRESS", "00:11:22:33:44:03").get("MAC_ADDRESS_ID"))
				.get("TARGET_MACHINE_ID");
		assertEquals("deleted", post("actionToCall", "deleteTargets", "targetIDs", copy.toString()));

		// The schedule falls due: the scheduler runs the task it maps back to.
		FrameworkDB.update("UPDATE Schedule SET NEXT_EXE_TIME = ? WHERE SCHEDULE_NAME = ?", System.currentTimeMillis() + 200, "Lab");
		// The Schedule row's next run was moved to 200 ms from now, and reloading the stored
		// schedules lets it fire inside the await window.
		ApiFactoryProvider.getSchedulerAPI().scheduleStoredSchedules();
		// Polls until a current run exists; its TASK_STATUS_ID is kept so that the later manual
		// run can be told apart from it.
		Row scheduled = await(() -> run(task));
		// Starting a task that is already running is expected to give this reply instead of
		// starting a second run.
		assertEquals("The task is running", post("actionToCall", "startTaskImmediately", "taskId", "" + task));
		JSONObject status = new JSONObject(post("actionToCall", "getTaskStatus", "taskId", "" + task));
		assertTrue(status.getBoolean("TASK_RUNNING"));
		assertEquals(-1, status.getJSONObject("TARGETS").getJSONObject("00:11:22:33:44:01").getInt("DEPLOYMENT_STATUS"));
		assertEquals("false", post("actionToCall", "checkTaskFree", "taskID", "" + task));
		assertEquals("true", post("actionToCall", "checkRunningTask", "TASK_ID", "" + task));
		assertEquals("true", post("actionToCall", "isDeploymentInProgressForTask", "taskID", "" + task));
		assertEquals("true", post("actionToCall", "approveLicenseDowngrade", "taskID", "" + task));
		// pauseResume toggles: the first call pauses and leaves TASK_COMPLETED_AT at -2, and the
		// second call resumes.
		assertEquals("paused", new JSONObject(post("actionToCall", "pauseResume", "taskID", "" + task)).get("status"));
		assertEquals(-2L, run(task).get("TASK_COMPLETED_AT"));
		assertEquals("resumed", new JSONObject(post("actionToCall", "pauseResume", "taskID", "" + task)).get("status"));

		// After the stop, the status reports the task as not running, with remarks "Task stopped"
		// and status 5 for the second target.
		assertEquals("true", post("actionToCall", "stopDeployment", "taskID", "" + task));
		status = new JSONObject(post("actionToCall", "getTaskStatus", "taskId", "" + task));
		assertFalse(status.getBoolean("TASK_RUNNING"));
		assertEquals("Task stopped", status.get("TASK_REMARKS"));
		assertEquals(5, status.getJSONObject("TARGETS").getJSONObject("00:11:22:33:44:02").getInt("DEPLOYMENT_STATUS"));

		assertEquals("Task started successfully", post("actionToCall", "startTaskImmediately", "taskId", "" + task));
		// Waits for a current run whose TASK_STATUS_ID differs from the scheduled run's, which
		// proves that a new run row was made.
		Row now = await(() -> run(task) != null && !run(task).get("TASK_STATUS_ID").equals(scheduled.get("TASK_STATUS_ID")) ? run(task) : null);
		// await returns the text only once the remarks match it, so this assertion mainly
		// documents the value being awaited.
		assertEquals("Connecting to the target devices", await(() -> run(task).get("TASK_REMARKS").equals("Connecting to the target devices") ? "Connecting to the target devices" : null));
		// Removing the task must delete its info row, its targets, its current run row and the
		// Schedule row named after it.
		assertEquals("true", post("actionToCall", "RemoveTask", "TASK_ID", "" + task));
		assertNull(first("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID", task));
		assertNull(first("OSDTaskTargetMachines", "DEPLOYMENT_TASK_ID", task));
		assertNull(first("OSDDeploymentTaskStatus", "TASK_STATUS_ID", now.get("TASK_STATUS_ID")));
		assertNull(FrameworkDB.value("SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = ?", "Lab"));
	}

	@Test
	public void aDraftNameIsReusedWithItsNewTemplateWhileACommittedNameIsTaken() throws Exception {
		long first = template("First"), second = template("Second");
		long task = draft("Reuse", first);
		// Validating the same uncommitted name against the second template returns the existing
		// task id and rewrites that task's TEMPLATE_ID.
		JSONObject again = validate(second, "Reuse");
		assertEquals("true", again.get("ValidTaskName"));
		assertEquals(task, again.getLong("taskID"));
		assertEquals(second, first("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID", task).get("TEMPLATE_ID"));
		set("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID", task, "COMMITTED", 0);
		// In these tables COMMITTED 0 marks a saved task and -1 a draft (see the auth code test),
		// so once the name is committed it is taken.
		assertEquals("A task with this name already exists", validate(first, "Reuse").get("ValidTaskName"));
		// With taskID 0 the name check reports the holder's template name under the key
		// "ExisitingWithTemplate", spelled as the action sends it.
		JSONObject name = new JSONObject(post("actionToCall", "checkTaskName", "taskName", "Reuse", "description", "", "taskID", "0"));
		assertEquals("Second", name.get("ExisitingWithTemplate"));
	}

	@Test
	public void anAuthCodeOfAnotherCommittedTaskIsRefused() throws Exception {
		// Inserted directly as a committed task that already holds auth code 777777.
		add("OSDDeploymentTaskInfo", "TASK_NAME", "Other", "COMMITTED", 0, "TASK_AUTH_CODE", "777777");
		long task = draft("Mine", template("Win10"));
		// The clashing code is refused and the task stays a draft (-1). The next code is accepted,
		// and with the scheduler disabled the stored SCHEDULE_TYPE is 0 even though the details
		// sent 2.
		assertEquals("false", create(task, "777777", 1, 0, "{\"schedulerDisabled\":true}"));
		assertEquals(-1, first("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID", task).get("COMMITTED"));
		assertEquals("true", create(task, "777778", 1, 0, "{\"schedulerDisabled\":true}"));
		Row saved = first("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID", task);
		assertEquals(0, saved.get("COMMITTED"));
		assertEquals(0, saved.get("SCHEDULE_TYPE"));
		// passCode is expected to return exactly six digits.
		assertTrue(post("actionToCall", "passCode").matches("\\d{6}"));
	}

	@Test
	public void aFullPoolStartsNothing() throws Exception {
		Object task = add("OSDDeploymentTaskInfo", "TASK_NAME", "Busy", "COMMITTED", 0).get("DEPLOYMENT_TASK_ID");
		ScheduledThreadPoolExecutor pool = PersistenceUtil.getExecutor("osdPool");
		CountDownLatch release = new CountDownLatch(1);
		try {
			// Submits one task per core thread of osdPool, each blocking on the latch, so that the
			// pool has no free thread.
			for (int i = 0; i < pool.getCorePoolSize(); i++) {
				pool.execute(() -> {
					try {
						release.await();
					} catch (InterruptedException e) {
					}
				});
			}
			// await treats false as not yet reached, so it keeps polling until every core thread
			// is busy.
			await(() -> pool.getActiveCount() == pool.getCorePoolSize());
			assertEquals("true", post("actionToCall", "checkThreadLimit"));
			// The start is refused with "failed", and no run row is created.
			assertEquals("failed", post("actionToCall", "startTaskImmediately", "taskId", task.toString()));
			assertNull(run((Long) task));
		} finally {
			// Released in finally so that the blocked threads end even when an assertion fails and
			// the pool is not left full.
			release.countDown();
		}
		// Polls until the pool frees up and checkThreadLimit reports "false" again.
		assertEquals("false", await(() -> post("actionToCall", "checkThreadLimit").equals("false") ? "false" : null));
	}

	@Test
	public void withoutLicenceRoomATargetIsRefusedAndARunGradesItsTargets() throws Exception {
		long task = draft("Graded", template("Win7"));
		assertTrue(target(task, "00:11:22:33:44:07", "127.0.0.17", "255.255.255.0").getBoolean("status"));
		assertEquals("true", create(task, "246810", 1, 0, "{\"schedulerDisabled\":true}"));
		set("OSDTaskSettings", "DEPLOYMENT_TASK_ID", task, "WAKE_ON_LAN", false);
		// Moves the trial expiry to yesterday, so further targets exceed the licence while the
		// existing target stays usable.
		TaskFixture.trial(-1);
		JSONObject refused = target(task, "00:11:22:33:44:08", "127.0.0.18", "255.255.255.0");
		assertFalse(refused.getBoolean("status"));
		assertEquals("License limit exceeded", refused.get("msg"));
		assertEquals("Task started successfully", post("actionToCall", "startTaskImmediately", "taskId", "" + task));
		// A task whose target was added under the licence still starts after the trial lapses.
		await(() -> run(task) != null && "Connecting to the target devices".equals(run(task).get("TASK_REMARKS")));
		JSONObject status = new JSONObject(post("actionToCall", "getTaskStatus", "taskId", "" + task));
		// Once connecting, the licensed target is expected to show status 17.
		assertEquals(17, status.getJSONObject("TARGETS").getJSONObject("00:11:22:33:44:07").getInt("DEPLOYMENT_STATUS"));
		assertNotEquals(-1L, status.getLong("TASK_STATUS_ID"));
	}

	@Test
	public void aReaderViewsATaskButChangesStartsStopsAndRemovesNothing() throws Exception {
		long template = template("Win8");
		long task = draft("Guarded", template);
		String id = "" + task;
		assertTrue(target(task, "00:11:22:33:44:09", "127.0.0.19", "255.255.255.0").getBoolean("status"));
		assertEquals("true", create(task, "135790", 1, 1, "{\"schedulerDisabled\":true}"));
		set("OSDTaskSettings", "DEPLOYMENT_TASK_ID", task, "WAKE_ON_LAN", false);
		Object target = first("OSDTaskTargetMachines", "DEPLOYMENT_TASK_ID", task).get("TARGET_MACHINE_ID");
		// Each entry is a full parameter list for a change request. Every one is posted as the
		// reader, and each reply must contain osdNotAuthorized.
		String[][] writes = {{"actionToCall", "startTaskImmediately", "taskId", id},
				{"actionToCall", "CreateTask", "scheduler", "{}", "isModification", "true", "taskDetails", new JSONObject().put("TASK_ID", task).toString()},
				{"actionToCall", "validateTaskDetails", "templateName", "" + template, "taskName", "Unasked", "description", ""},
				{"actionToCall", "checkTaskName", "taskName", "Renamed", "description", "", "taskID", id},
				{"actionToCall", "addNewTarget", "taskID", id, "mac", "00:11:22:33:44:10", "ip", "127.0.0.20", "description", "", "computerName", "", "subnetMask", ""},
				{"actionToCall", "addTargetFromTaskIDs", "taskID", id, "selectedTargetIdsIps", "00:11:22:33:44:11_127.0.0.21"},
				{"actionToCall", "deleteTargets", "targetIDs", target.toString()}, {"actionToCall", "approveLicenseDowngrade", "taskID", id},
				{"actionToCall", "RemoveTask", "TASK_ID", id}};
		for (String[] write : writes) {
			assertTrue(write[1], WebApp.post("reader", "/deploymentTask.do", write).body.contains("osdNotAuthorized"));
		}
		// The following checks confirm that none of the refused requests changed anything: no run,
		// no rename, no new task, no moved or added targets.
		assertNull(run(task));
		assertEquals("Guarded", first("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID", task).get("TASK_NAME"));
		assertNull(first("OSDDeploymentTaskInfo", "TASK_NAME", "Unasked"));
		assertEquals(task, first("OSDTaskTargetMachines", "TARGET_MACHINE_ID", target).get("DEPLOYMENT_TASK_ID"));
		assertNull(first("DeployedMACAddresses", "MAC_ADDRESS", "00:11:22:33:44:10"));
		assertNull(first("DeployedMACAddresses", "MAC_ADDRESS", "00:11:22:33:44:11"));
		assertTrue(WebApp.get("reader", "/deploymentTask.do?actionToCall=viewTask&TASK_ID=" + id).body.contains("135790"));
		assertTrue(WebApp.get("reader", "/deploymentTask.do?actionToCall=getTaskTargets&taskID=" + id).body.contains("00:11:22:33:44:09"));

		// Started as admin so that the reader's pause and stop can be tried against a running
		// task.
		assertEquals("Task started successfully", post("actionToCall", "startTaskImmediately", "taskId", id));
		await(() -> run(task) != null && "Connecting to the target devices".equals(run(task).get("TASK_REMARKS")));
		for (String[] write : new String[][] {{"actionToCall", "pauseResume", "taskID", id}, {"actionToCall", "stopDeployment", "taskID", id}}) {
			assertTrue(write[1], WebApp.post("reader", "/deploymentTask.do", write).body.contains("osdNotAuthorized"));
		}
		// The unchanged remarks show that neither the reader's pause nor the stop took effect.
		assertEquals("Connecting to the target devices", run(task).get("TASK_REMARKS"));
		assertEquals("true", post("actionToCall", "RemoveTask", "TASK_ID", id));
		assertNull(first("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID", task));
	}
}
