/*
 * Runs the server side of a deployment task's run. It picks the OS type from the task's image,
 * creates one scheduled deployment per target and links each to the run, and reserves and releases
 * addresses from a fixed multicast pool. It then has a host program send the image, and keeps the
 * wait for targets. Pausing and resuming share state across two tables:
 * OSDDeploymentTaskStatus.TASK_COMPLETED_AT, where -2 marks a paused run, and the task's single
 * OSDTaskTimeOut row, which holds TIME_LEFT, EXPECTED_END_TIME and TIMEOUT_STATUS. An address
 * taken by getMulticastIP stays reserved until resetMulticastIPUsage releases it.
 */
package com.me.osd.server.util;

import static com.me.osd.server.util.OSDTaskConfigUtil.db;
import static com.me.osd.server.util.OSDTaskConfigUtil.eq;
import static com.me.osd.server.util.OSDTaskConfigUtil.rows;
import static com.me.osd.server.util.OSDTaskConfigUtil.values;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.scheduler.OSDDeploymentTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class OSDTaskProcessUtil {
    /** OSDTaskTimeOut.TIMEOUT_STATUS: waiting for targets, wait over, stopped, paused. */
    static final int TIMEOUT_WAITING = 0;
    /**
     * Only this value makes addUpdatePausedTimeOutValues write TIME_LEFT; every other status
     * writes EXPECTED_END_TIME.
     */
    static final int TIMEOUT_PAUSED = 3;
    private static final String IPS = "OSDMulticastIPs";
    private static final String TIMEOUT = "OSDTaskTimeOut";
    /**
     * removeAndAddMulticastIP appends 1 through MULTICAST_POOL_SIZE to this prefix, so the pool is
     * the 20 addresses ending in 1 to 20.
     */
    private static final String MULTICAST_POOL = "239.255.110.";
    private static final int MULTICAST_POOL_SIZE = 20;
    private static final Logger LOGGER = Logger.getLogger("OSDLogger");
    private static OSDTaskProcessUtil instance;

    /**
     * Synchronized so that concurrent first calls cannot create two instances; getMulticastIP
     * locks on the one shared instance.
     */
    public static synchronized OSDTaskProcessUtil getInstance() {
        if (instance == null) {
            instance = new OSDTaskProcessUtil();
        }
        return instance;
    }

    /** SERVER_OS_STATUS when the image of the task's template captured a server OS, else DESKTOP_OS_STATUS. */
    public int getOSTypeForTask(Long taskId) throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table("OSDDeploymentTaskInfo"));
        query.addJoin(new Join("OSDDeploymentTaskInfo", "DeploymentTemplate", new String[] {"TEMPLATE_ID"}, new String[] {"TEMPLATE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("DeploymentTemplate", "ImageDetails", new String[] {"IMAGE_ID"}, new String[] {"IMAGE_ID"}, Join.INNER_JOIN));
        query.setCriteria(eq("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID", taskId));
        // If the task, its template or its image row is missing, the inner joins return no row and
        // os is null.
        Object os = db().get(query).getFirstValue("ImageDetails", "CAPTURED_OS");
        // The match is a case-insensitive substring test, so any captured OS text containing
        // "server" counts as a server OS; null or other text gives the desktop status.
        return os != null && os.toString().toLowerCase().contains("server") ? OSDConstants.SERVER_OS_STATUS : OSDConstants.DESKTOP_OS_STATUS;
    }

    public List<Long> getDeploymentIdsForTask(Long taskStatusId) throws Exception {
        // Copies the DEPLOYMENT_ID values of the run's mapping rows into a new list, which is
        // empty when the run has no targets.
        return new ArrayList<>(values(db().get("OSDTaskToAuditMapping", eq("OSDTaskToAuditMapping", "TASK_STATUS_ID", taskStatusId)), "OSDTaskToAuditMapping", "DEPLOYMENT_ID"));
    }

    public void updateFailedToConnectTargets(Long taskId, ArrayList<Long> deploymentIds) throws Exception {
        new OSDDeploymentTask().updateFailedToConnectTargets(taskId, deploymentIds);
    }

    public void updateTaskRemarks(Long taskStatusId, String remarks) throws Exception {
        new OSDDeploymentTask().updateTaskRemarks(taskStatusId, remarks);
    }

    /**
     * TASK_COMPLETED_AT also serves as the end of the wait: pauseResumeTaskTimeout writes -2 here
     * on pause and the new end time on resume.
     */
    public void updateTaskCompletionTime(Long taskStatusId, long completionTime) throws Exception {
        UpdateQuery update = new UpdateQueryImpl("OSDDeploymentTaskStatus");
        update.setUpdateColumn("TASK_COMPLETED_AT", completionTime);
        update.setCriteria(eq("OSDDeploymentTaskStatus", "TASK_STATUS_ID", taskStatusId));
        db().update(update);
    }

    /** The value is the time left when pausing, otherwise the expected end of the wait (0 once it is over or stopped). */
    public void addUpdatePausedTimeOutValues(Long taskId, long value, int type) throws Exception {
        DataObject timeOut = db().get(TIMEOUT, eq(TIMEOUT, "DEPLOYMENT_TASK_ID", taskId));
        // Upsert: only one timeout row per task is kept, and a fresh row is built when the task
        // has none.
        Row row = timeOut.isEmpty() ? new Row(TIMEOUT) : timeOut.getFirstRow(TIMEOUT);
        row.set("DEPLOYMENT_TASK_ID", taskId);
        // Only one of the two columns is written per call, so the other keeps whatever an earlier
        // call stored.
        row.set(type == TIMEOUT_PAUSED ? "TIME_LEFT" : "EXPECTED_END_TIME", value);
        row.set("TIMEOUT_STATUS", type);
        timeOut.addRow(row);
        db().update(timeOut);
    }

    /** Reserves a free IP of the multicast pool for the task. */
    public synchronized String getMulticastIP(Long taskId) throws Exception {
        // Takes the first row that has no task. Which free address that is depends on the order of
        // rows returned from the database.
        Row free = db().get(IPS, eq(IPS, "DEPLOYMENT_TASK_ID", null)).getFirstRow(IPS);
        if (free == null) {
            throw new IllegalStateException("No free multicast IP for task " + taskId);
        }
        UpdateQuery update = new UpdateQueryImpl(IPS);
        update.setUpdateColumn("DEPLOYMENT_TASK_ID", taskId);
        update.setUpdateColumn("RESERVED_TIME", System.currentTimeMillis());
        // The update matches the chosen address only, so it marks exactly the row that was read.
        update.setCriteria(eq(IPS, "MULTICAST_IP", free.get("MULTICAST_IP")));
        db().update(update);
        return free.get("MULTICAST_IP").toString();
    }

    /** One deployment per target MAC, scheduled and linked to the run. */
    public ArrayList<Long> addDeploymentTargets(Long taskId, Long taskStatusId, Long templateId) throws Exception {
        ArrayList<Long> deploymentIds = new ArrayList<>();
        // Targets are processed in the order getTaskTargetDetails returns them. With no targets,
        // nothing is written and an empty list comes back.
        for (Row target : rows(OSDTaskConfigUtil.getInstance().getTaskTargetDetails(eq("OSDTaskTargetMachines", "DEPLOYMENT_TASK_ID", taskId)), "OSDTaskTargetMachines")) {
            Row deployment = new Row("DeploymentDetails");
            deployment.set("MAC_ADDRESS_ID", target.get("MAC_ADDRESS_ID"));
            deployment.set("DEPLOYMENT_STATUS", OSDConstants.TASK_TARGET_SCHEDULED);
            DataObject dataObject = db().constructDataObject();
            dataObject.addRow(deployment);
            db().add(dataObject);
            // The mapping is written after the deployment is added because it reads DEPLOYMENT_ID
            // from that same row object.
            Row mapping = new Row("OSDTaskToAuditMapping");
            mapping.set("TASK_STATUS_ID", taskStatusId);
            mapping.set("DEPLOYMENT_ID", deployment.get("DEPLOYMENT_ID"));
            dataObject = db().constructDataObject();
            dataObject.addRow(mapping);
            db().add(dataObject);
            OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(deployment);
            deploymentIds.add((Long) deployment.get("DEPLOYMENT_ID"));
        }
        return deploymentIds;
    }

    /**
     * Hands the template's image to the multicast sender program (osd-multicast-sender in osd.bin.dir: multicast IP,
     * image path, bandwidth, run ID) and waits for its answer; returns the remarks of the transfer.
     */
    public String startMulticastTransfer(Long taskStatusId, Long templateId, String multicastIP, long bandwidth) throws Exception {
        // Every failure is caught, including a missing image or a non-zero exit of the sender, so
        // callers learn the outcome only from the returned remarks.
        try {
            DataObject image = OSDImagingUtil.getInstance().getImageStorageDO(eq("ImageDetails", "IMAGE_ID", OSDDeploymentUtil.getInstance().getImageIDForTemplateID(templateId)));
            if (image.isEmpty()) {
                throw new IllegalStateException("No image for template " + templateId);
            }
            File file = OSDImagingUtil.imageFile(image.getFirstRow("ImageDetails"), image.getFirstRow("ShareRepository"));
            // runHost blocks until the sender exits. A non-zero exit throws IOException, which the
            // catch below turns into MULTICAST_FAILED carrying the program's output.
            OSDUtil.getInstance().runHost("osd-multicast-sender", multicastIP, String.valueOf(file),
                    String.valueOf(bandwidth), String.valueOf(taskStatusId));
            return I18N.getMsg("osd.task.common.MULTICAST_COMPLETED", multicastIP);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Multicast transfer of run " + taskStatusId + " failed", e);
            return I18N.getMsg("osd.task.common.MULTICAST_FAILED", e.getMessage());
        }
    }

    /** Releases the task's multicast IP, or all of its IPs when none is given. */
    public void resetMulticastIPUsage(Long taskId, String multicastIP) throws Exception {
        UpdateQuery update = new UpdateQueryImpl(IPS);
        update.setUpdateColumn("DEPLOYMENT_TASK_ID", null);
        // -1 in RESERVED_TIME marks the address as not reserved, next to the cleared task ID.
        update.setUpdateColumn("RESERVED_TIME", -1L);
        Criteria criteria = eq(IPS, "DEPLOYMENT_TASK_ID", taskId);
        // An empty string counts the same as null. For example, (7, null) frees every address held
        // by task 7, while (7, "x") frees "x" only if task 7 still holds it.
        update.setCriteria(multicastIP == null || multicastIP.isEmpty() ? criteria : criteria.and(eq(IPS, "MULTICAST_IP", multicastIP)));
        db().update(update);
    }

    /** Makes the stored IPs the pool: free IPs outside it are removed, missing ones added; reservations stay. */
    public void removeAndAddMulticastIP() throws Exception {
        List<String> pool = new ArrayList<>();
        for (int i = 1; i <= MULTICAST_POOL_SIZE; i++) {
            pool.add(MULTICAST_POOL + i);
        }
        // Only free addresses outside the pool are deleted. A reserved one stays until it is
        // released, and the next call then removes it.
        db().delete(new Criteria(Column.getColumn(IPS, "MULTICAST_IP"), pool.toArray(), QueryConstants.NOT_IN).and(eq(IPS, "DEPLOYMENT_TASK_ID", null)));
        // The table is read again after the delete, so the check below sees only surviving rows
        // and adds each missing pool address once.
        DataObject stored = db().get(IPS, (Criteria) null);
        DataObject added = db().constructDataObject();
        for (String ip : pool) {
            if (stored.getRow(IPS, eq(IPS, "MULTICAST_IP", ip)) == null) {
                Row row = new Row(IPS);
                row.set("MULTICAST_IP", ip);
                added.addRow(row);
            }
        }
        db().add(added);
    }

    /** TIME_LEFT or EXPECTED_END_TIME of the task's wait, "0" when unknown. */
    public String getTimePauseParamValue(Long taskId, String paramName) throws Exception {
        Object value = db().get(TIMEOUT, eq(TIMEOUT, "DEPLOYMENT_TASK_ID", taskId)).getFirstValue(TIMEOUT, paramName);
        // Returns "0" rather than null so that callers can pass the result straight to
        // Long.parseLong, as pauseResumeTaskTimeout does.
        return value == null ? "0" : value.toString();
    }

    /** The latest run's remarks and, per target MAC, its deployment and status. */
    public JSONObject getCurrentTargetStatuses(Long taskId) throws Exception {
        Long taskStatusId = OSDTaskConfigUtil.getInstance().getLatestTaskStatusID(taskId);
        SelectQuery query = new SelectQueryImpl(new Table("OSDTaskToAuditMapping"));
        // The inner joins drop any deployment that has no MAC row.
        query.addJoin(new Join("OSDTaskToAuditMapping", "DeploymentDetails", new String[] {"DEPLOYMENT_ID"}, new String[] {"DEPLOYMENT_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("DeploymentDetails", "DeployedMACAddresses", new String[] {"MAC_ADDRESS_ID"}, new String[] {"MAC_ADDRESS_ID"}, Join.INNER_JOIN));
        query.setCriteria(eq("OSDTaskToAuditMapping", "TASK_STATUS_ID", taskStatusId));
        DataObject deployments = db().get(query);
        JSONObject targets = new JSONObject();
        for (Row row : rows(deployments, "DeploymentDetails")) {
            // Entries are keyed by MAC text, so if two deployments of one run share a MAC, the
            // later row overwrites the earlier.
            targets.put(deployments.getRow("DeployedMACAddresses", row).get("MAC_ADDRESS").toString(), new JSONObject().put("DEPLOYMENT_ID", row.get("DEPLOYMENT_ID"))
                    .put("DEPLOYMENT_STATUS", row.get("DEPLOYMENT_STATUS")).put("REMARKS", row.get("REMARKS")));
        }
        Row run = OSDTaskConfigUtil.getInstance().getDeploymentTaskStatusDO(eq("OSDDeploymentTaskStatus", "TASK_STATUS_ID", taskStatusId)).getFirstRow("OSDDeploymentTaskStatus");
        JSONObject status = new JSONObject().put("TARGETS", targets).put("TASK_RUNNING", OSDTaskConfigUtil.getInstance().isTaskRunning(taskId));
        // When the latest run has no status row, only TARGETS and TASK_RUNNING are returned.
        return run == null ? status : status.put("TASK_STATUS_ID", taskStatusId).put("TASK_REMARKS", run.get("TASK_REMARKS")).put("TASK_COMPLETED_AT", run.get("TASK_COMPLETED_AT"));
    }

    /** Parameter taskID: pauses the wait of the latest run (TASK_COMPLETED_AT -2, time left kept) or resumes a paused one. */
    public JSONObject pauseResumeTaskTimeout(HttpServletRequest request) throws Exception {
        // A missing or non-numeric taskID parameter makes Long.valueOf throw.
        Long taskId = Long.valueOf(request.getParameter("taskID"));
        Long taskStatusId = OSDTaskConfigUtil.getInstance().getLatestTaskStatusID(taskId);
        Object end = OSDTaskConfigUtil.getInstance().getDeploymentTaskStatusDO(eq("OSDDeploymentTaskStatus", "TASK_STATUS_ID", taskStatusId))
                .getFirstValue("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT");
        long now = System.currentTimeMillis();
        // Resume case. If the run was paused with TIME_LEFT 120000 and is resumed at now =
        // 1000000, the new end is 1120000; it is written to TASK_COMPLETED_AT and as
        // EXPECTED_END_TIME with the waiting status. A missing TIME_LEFT reads as "0", so the wait
        // ends immediately.
        if (end != null && (Long) end == -2L) {
            long newEnd = now + Long.parseLong(getTimePauseParamValue(taskId, "TIME_LEFT"));
            updateTaskCompletionTime(taskStatusId, newEnd);
            addUpdatePausedTimeOutValues(taskId, newEnd, TIMEOUT_WAITING);
            return new JSONObject().put("status", "resumed").put("EXPECTED_END_TIME", newEnd);
        }
        // Pause case, only while the end lies in the future. With end = 1300000 and now = 1000000,
        // TIME_LEFT is 300000 and TASK_COMPLETED_AT becomes -2. A null, 0 or past end falls
        // through to notInTimeOut.
        if (end != null && (Long) end > now) {
            addUpdatePausedTimeOutValues(taskId, (Long) end - now, TIMEOUT_PAUSED);
            updateTaskCompletionTime(taskStatusId, -2L);
            return new JSONObject().put("status", "paused").put("TIME_LEFT", (Long) end - now);
        }
        return new JSONObject().put("status", "notInTimeOut");
    }
}
