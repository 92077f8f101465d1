/*
 * Exercises how rows in DeploymentDetails and their mirror in OSDCurrentDeploymentTargets change
 * together as tasks are approved, stopped, timed out or checked by the schedulers, and how an
 * agent log reaches a per-deployment file. The deployment helper links each new row to a task run
 * and mirrors it into the current targets. The status and current helpers read DEPLOYMENT_STATUS
 * back from each table, so a test can compare both sides.
 */
package com.me.osd.server.util;

import static com.me.osd.webclient.action.task.TaskFixture.add;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.FrameworkDB;
import com.me.osd.server.admin.OSDDeploymentActionTasks;
import com.me.osd.server.scheduler.OSDDeploymentTask;
import com.me.osd.server.scheduler.OSDImageStatusValidation;
import com.me.osd.server.scheduler.OSDglobalTask;
import com.me.osd.test.WebApp;
import com.me.osd.webclient.action.task.TaskFixture;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Test;

public class DeploymentTargetsTest {
	private static final OSDDeploymentUtil UTIL = OSDDeploymentUtil.getInstance();

	/**
	 * Inserts a deployment started at 1000, ties it to the run taskStatusId through
	 * OSDTaskToAuditMapping, then mirrors it into the current targets; each call in this class
	 * passes its own mac value.
	 */
	private static Long deployment(long mac, int status, long taskStatusId) throws Exception {
		Row row = add("DeploymentDetails", "MAC_ADDRESS_ID", mac, "DEPLOYMENT_STATUS", status, "STARTED_TIME", 1000L);
		add("OSDTaskToAuditMapping", "TASK_STATUS_ID", taskStatusId, "DEPLOYMENT_ID", row.get("DEPLOYMENT_ID"));
		UTIL.addOrUpdateOSDCurrentDeploymentTargets(row);
		return (Long) row.get("DEPLOYMENT_ID");
	}

	private static Object status(Long deploymentId) throws Exception {
		return FrameworkDB.value("SELECT DEPLOYMENT_STATUS FROM DeploymentDetails WHERE DEPLOYMENT_ID = ?", deploymentId);
	}

	/**
	 * The tests expect null here once a deployment has been removed from the current targets.
	 */
	private static Object current(Long deploymentId) throws Exception {
		return FrameworkDB.value("SELECT DEPLOYMENT_STATUS FROM OSDCurrentDeploymentTargets WHERE DEPLOYMENT_ID = ?", deploymentId);
	}

	@Test
	public void aTasksDeploymentsAndTheCurrentTargetsMoveInStep() throws Exception {
		// Emptied first so that anyTaskAwaitingConn sees only the rows this test makes.
		FrameworkDB.update("DELETE FROM OSDCurrentDeploymentTargets");
		Long task = (Long) add("OSDDeploymentTaskInfo", "TASK_NAME", "lab", "COMMITTED", 0).get("DEPLOYMENT_TASK_ID");
		Long run = (Long) add("OSDDeploymentTaskStatus", "DEPLOYMENT_TASK_ID", task, "TASK_INITIATED_AT", System.currentTimeMillis()).get("TASK_STATUS_ID");
		Long mac = (Long) add("DeployedMACAddresses", "MAC_ADDRESS", "00:0A:0B:0C:0D:0E").get("MAC_ADDRESS_ID");
		Long waiting = deployment(mac, 14, run);
		assertEquals(14, current(waiting));
		assertFalse(UTIL.anyTaskAwaitingConn());

		// Approval moves the target at 14 to -1 in both tables, and from then on a target counts
		// as awaiting connection.
		OSDDeploymentActionTasks.getInstance().approveLicenseDowngradeTargets(task);
		assertEquals(-1, status(waiting));
		assertEquals(-1, current(waiting));
		assertTrue(UTIL.anyTaskAwaitingConn());
		ArrayList<Long> ids = new ArrayList<>(List.of(waiting));
		// With false the stop call returns false; the same call with true returns true, sets -3
		// and removes the target from the current targets.
		assertFalse(new OSDDeploymentTask().stopDeploymentTask(task, ids, false));

		assertTrue(new OSDDeploymentTask().stopDeploymentTask(task, ids, true));
		assertEquals("never connected", -3, status(waiting));
		assertEquals(null, current(waiting));
		assertFalse(UTIL.anyTaskAwaitingConn());
	}

	@Test
	public void aTargetAddedAndUpdatedWithoutASubnetMaskIsStoredWithAnEmptyOne() throws Exception {
		TaskFixture.trial(30);
		long task = TaskFixture.draft("NoMask", TaskFixture.template("Win10"));
		// Name/value pairs for the posted form: index 1 holds the action and index 9 the
		// description, and no subnet mask key is sent at all.
		String[] target = {"actionToCall", "addNewTarget", "taskID", "" + task, "mac", "00:0A:0B:0C:0D:1F", "ip", "10.0.0.31", "description", "", "computerName", ""};
		assertEquals("New target added", new JSONObject(TaskFixture.post(target)).get("msg"));
		target[1] = "updateTarget";
		target[9] = "lab";
		assertTrue(new JSONObject(TaskFixture.post(target)).getBoolean("status"));
		assertEquals("", FrameworkDB.value("SELECT SUBNET_MASK FROM OSDTaskTargetMachines WHERE DEPLOYMENT_TASK_ID = ?", task));
		assertEquals("lab", FrameworkDB.value("SELECT DESCRIPTION FROM OSDTaskTargetMachines WHERE DEPLOYMENT_TASK_ID = ?", task));
	}

	@Test
	public void targetsStillAwaitingConnectionFailOnceTheirRunsWindowHasPassed() throws Exception {
		long now = System.currentTimeMillis();
		// Three runs: passed ended a millisecond ago, open ends 600000 ms (ten minutes) from now,
		// and paused has an initiation time of 5 and a completion time of -2.
		Long passed = (Long) add("OSDDeploymentTaskStatus", "DEPLOYMENT_TASK_ID", 1L, "TASK_INITIATED_AT", now, "TASK_COMPLETED_AT", now - 1).get("TASK_STATUS_ID");
		Long open = (Long) add("OSDDeploymentTaskStatus", "DEPLOYMENT_TASK_ID", 2L, "TASK_INITIATED_AT", now, "TASK_COMPLETED_AT", now + 600000).get("TASK_STATUS_ID");
		Long paused = (Long) add("OSDDeploymentTaskStatus", "DEPLOYMENT_TASK_ID", 3L, "TASK_INITIATED_AT", 5L, "TASK_COMPLETED_AT", -2L).get("TASK_STATUS_ID");
		Long scheduled = deployment(11, -1, passed), licence = deployment(12, 14, passed), running = deployment(13, 2, passed);
		Long waitingOpen = deployment(14, -1, open), waitingPaused = deployment(15, -1, paused);

		// With false, only targets of the passed run change: its -1 target becomes -3 and leaves
		// the current targets, its 14 becomes 15, and its 2 stays. The true call then also fails
		// the paused run's -1 target, while the open run's target is left alone.
		UTIL.updateFailedToConnectTask(false);
		assertEquals(-3, status(scheduled));
		assertEquals("licence approval never came", 15, status(licence));
		assertEquals(2, status(running));
		assertEquals(-1, status(waitingOpen));
		assertEquals(-1, status(waitingPaused));
		assertEquals(null, current(scheduled));

		UTIL.updateFailedToConnectTask(true);
		assertEquals("its run began before this server", -3, status(waitingPaused));
		assertEquals(-1, status(waitingOpen));
	}

	@Test
	public void theScheduledChecksEndSilentDeploymentsAndPostDeployments() throws Exception {
		Long silent = deployment(21, 2, 0L), busy = deployment(22, 2, 0L), post = deployment(23, 16, 0L), awaiting = deployment(24, -1, 0L);
		// Five hours back (5 × 3600000 = 18000000 ms); busy keeps a fresh UPDATED_TIME, so only
		// the other three look stale.
		long old = System.currentTimeMillis() - 5 * 3600000L;
		FrameworkDB.update("UPDATE OSDCurrentDeploymentTargets SET UPDATED_TIME = ? WHERE DEPLOYMENT_ID IN (?, ?, ?)", old, silent, post, awaiting);
		// The image-status check ends only the stale target at 2, making it -2. The stale targets
		// at 16 and -1 are left alone, and OSDglobalTask later moves the 16 to 19.
		new OSDImageStatusValidation().executeTask(new Properties());
		assertEquals(-2, status(silent));
		assertEquals(null, current(silent));
		assertEquals(2, status(busy));
		assertEquals(16, status(post));
		assertEquals(-1, status(awaiting));

		new OSDglobalTask().executeTask(new Properties());
		assertEquals(19, status(post));
		assertEquals(null, current(post));
	}

	@Test
	public void aDeploymentLogOfTask5GoesToItsDeploymentsRotatingFiles() throws Exception {
		// Removed first so that read sees only files written by this test.
		FileUtils.deleteDirectory(new File(OSDUtil.getInstance().getServerInstallationPath(), "logs/osDeployer/deploymentLogs"));
		Long mac = (Long) add("DeployedMACAddresses", "MAC_ADDRESS", "00:50:56:AA:BB:CC").get("MAC_ADDRESS_ID");
		Long first = (Long) add("DeploymentDetails", "MAC_ADDRESS_ID", mac, "DEPLOYMENT_STATUS", 1, "STARTED_TIME", 1000L).get("DEPLOYMENT_ID");
		Long second = (Long) add("DeploymentDetails", "MAC_ADDRESS_ID", mac, "DEPLOYMENT_STATUS", 2, "STARTED_TIME", 5000L).get("DEPLOYMENT_ID");
		// This log has no DEPLOYMENT_ID, so TIMESTAMP 3000 picks the deployment started at 1000
		// rather than the one started at 5000. The next log names its deployment and goes there,
		// although its timestamp of 1 precedes both.
		post("{\"AgentLog\":{\"TASK_ID\":5,\"MAC_ADDRESS\":\"00:50:56:AA:BB:CC\",\"TIMESTAMP\":3000,\"LOG_MSG\":\"applying image\"}}");
		post("{\"AgentLog\":{\"TASK_ID\":5,\"MAC_ADDRESS\":\"00:50:56:AA:BB:CC\",\"TIMESTAMP\":1,\"DEPLOYMENT_ID\":" + second + ",\"LOG_MSG\":\"joined domain\"}}");
		assertEquals("applying image", read(first));
		assertEquals("joined domain", read(second));
	}

	private static void post(String json) throws Exception {
		assertEquals(200, WebApp.call(null, "POST", "/dcupload?queue=osd-client-log-queue&fileName=deployment.log", json).status);
	}

	private static String read(Long deploymentId) throws Exception {
		File log = new File(OSDUtil.getInstance().getServerInstallationPath(), "logs/osDeployer/deploymentLogs/" + deploymentId + "/deployment0.log");
		// Waits up to 50 × 100 ms = 5 s because the write can land after the upload returns;
		// File.length gives 0 while the file is missing, so this also waits for the file to
		// appear.
		for (int i = 0; i < 50 && log.length() == 0; i++) {
			Thread.sleep(100);
		}
		return Files.readString(log.toPath());
	}
}
