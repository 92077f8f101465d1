/*
 * Reads and writes OSD deployment task records (task info, settings, targets, status runs,
 * scheduler mapping and multicast IP rows) through the persistence layer, and turns query results
 * into sets, lists and JSON through small static helpers. One lazily created instance serves all
 * callers. The row of OSDDeploymentTaskStatus whose CURRENT_EXECUTION is true is treated as a
 * task's latest run, and resetLastExecution is what moves that flag. Most counts and availability
 * checks look only at committed tasks. Stopping tasks and releasing multicast IPs are handed to
 * OSDDeploymentActionTasks and OSDTaskProcessUtil.
 */
package com.me.osd.server.util;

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
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.osd.server.admin.OSDDeploymentActionTasks;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.scheduler.OSDDeploymentTask;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class OSDTaskConfigUtil {
    private static final String INFO = "OSDDeploymentTaskInfo";
    private static final String STATUS = "OSDDeploymentTaskStatus";
    private static final String MAPPING = "OSDTaskSchedulerMapping";
    /**
     * Created on the first getInstance call and kept for the life of the class.
     */
    private static OSDTaskConfigUtil instance;
    /**
     * Shared by every generateAuthCode call on the single instance.
     */
    private final SecureRandom random = new SecureRandom();

    /**
     * Synchronized so that two threads making the first call at once still end up with one
     * instance.
     */
    public static synchronized OSDTaskConfigUtil getInstance() {
        if (instance == null) {
            instance = new OSDTaskConfigUtil();
        }
        return instance;
    }

    /**
     * Every query in this class fetches the persistence handle anew through this method.
     */
    static Persistence db() throws Exception {
        return OSDUtil.getInstance().getPersistence();
    }

    /**
     * Builds one equality test on table.column; multi-column filters chain several of these with
     * and().
     */
    static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /**
     * Copies the row iterator into a list so callers can take its size or loop over it more than
     * once.
     */
    static List<Row> rows(DataObject dataObject, String table) {
        List<Row> rows = new ArrayList<>();
        dataObject.getRows(table).forEachRemaining(rows::add);
        return rows;
    }

    @SuppressWarnings("unchecked")
    static <T> Set<T> values(DataObject dataObject, String table, String column) {
        Set<T> values = new LinkedHashSet<>();
        dataObject.get(table, column).forEachRemaining(v -> values.add((T) v));
        return values;
    }

    /**
     * Null columns are written as JSONObject.NULL because org.json's put with a null value removes
     * the key, and the key should stay present.
     */
    static JSONObject json(Row row) {
        JSONObject json = new JSONObject();
        for (String column : row.getColumns()) {
            json.put(column, row.get(column) == null ? JSONObject.NULL : row.get(column));
        }
        return json;
    }

    private Criteria committed() {
        return eq(INFO, "COMMITTED", OSDConstants.TASK_COMMITTED);
    }

    /**
     * Null when no run of the task is flagged current; if several are flagged, the first row
     * returned is used.
     */
    private Row currentRun(Long taskId) throws Exception {
        return getDeploymentTaskStatusDO(eq(STATUS, "DEPLOYMENT_TASK_ID", taskId).and(eq(STATUS, "CURRENT_EXECUTION", true))).getFirstRow(STATUS);
    }

    private Object templateName(Object templateId) throws Exception {
        // A missing template gives "" rather than null, so the key survives a JSONObject put.
        Object name = db().get("DeploymentTemplate", eq("DeploymentTemplate", "TEMPLATE_ID", templateId)).getFirstValue("DeploymentTemplate", "TEMPLATE_NAME");
        return name == null ? "" : name;
    }

    /** Tasks holding a multicast IP. */
    private Set<Long> multicastTasks() throws Exception {
        // The NOT_EQUAL-null criteria skips IP rows that no task holds, and the set collapses a
        // task holding several IPs to one entry.
        return values(db().get("OSDMulticastIPs", new Criteria(Column.getColumn("OSDMulticastIPs", "DEPLOYMENT_TASK_ID"), null, QueryConstants.NOT_EQUAL)), "OSDMulticastIPs", "DEPLOYMENT_TASK_ID");
    }

    public DataObject getTaskInfoDO(Long taskId) throws Exception {
        return getTaskInfoDetails(eq(INFO, "DEPLOYMENT_TASK_ID", taskId));
    }

    public DataObject getOSDTaskSettingsDetails(Criteria criteria) throws Exception {
        return db().get("OSDTaskSettings", criteria);
    }

    public DataObject getTaskSchedulerDetails(Criteria criteria) throws Exception {
        return db().get(MAPPING, criteria);
    }

    public JSONObject getTaskTargetJSON(Long taskId) throws Exception {
        // Gives {"MAC_ADDRESS_ID":[...]} with duplicate ids removed and an empty array when the
        // task has no targets.
        return new JSONObject().put("MAC_ADDRESS_ID", new JSONArray(values(getTaskTargetDetails(eq("OSDTaskTargetMachines", "DEPLOYMENT_TASK_ID", taskId)), "OSDTaskTargetMachines", "MAC_ADDRESS_ID")));
    }

    public DataObject getTaskInfoDetails(Criteria criteria) throws Exception {
        return db().get(INFO, criteria);
    }

    /** A committed task of that name comes before a draft. */
    public JSONObject getTaskNameDetails(String taskName) throws Exception {
        JSONObject details = new JSONObject().put("taskNameExists", "false");
        Row task = null;
        // The first row is always taken, then replaced by each committed row met; drafts A then
        // committed B gives B, and with several committed rows the last one wins.
        for (Row row : rows(getTaskInfoDetails(eq(INFO, "TASK_NAME", taskName)), INFO)) {
            if (task == null || row.get("COMMITTED").equals(OSDConstants.TASK_COMMITTED)) {
                task = row;
            }
        }
        if (task != null) {
            // COMMITTED and TEMPLATE_ID are stored as strings, while taskID keeps its raw value.
            details.put("taskNameExists", "true").put("committed", String.valueOf(task.get("COMMITTED")))
                    .put("templateID", String.valueOf(task.get("TEMPLATE_ID"))).put("taskID", task.get("DEPLOYMENT_TASK_ID"));
        }
        return details;
    }

    /** Running while its latest run waits for targets (TASK_COMPLETED_AT ahead or -2 when paused) or sends by multicast. */
    public boolean isTaskRunning(Long taskId) throws Exception {
        Row run = currentRun(taskId);
        // The remarks are compared with the localized message text, so a run counts as in progress
        // only if its remarks were stored with that same text.
        return run != null && (inTimeOut(run) || I18N.getMsg("osd.task.common.IN_PROGRESS").equals(run.get("TASK_REMARKS")));
    }

    public boolean isTaskInTimeOut(Long taskId) throws Exception {
        Row run = currentRun(taskId);
        return run != null && inTimeOut(run);
    }

    private static boolean inTimeOut(Row run) {
        // Unboxing requires TASK_COMPLETED_AT to be set. An end ten minutes after now gives true,
        // and an end already past gives false unless it is -2.
        long end = (Long) run.get("TASK_COMPLETED_AT");
        return end == -2L || end > System.currentTimeMillis();
    }

    public Hashtable<String, Object> getSchedulerDetails(Long taskId) throws Exception {
        Hashtable<String, Object> details = new Hashtable<>();
        // Hashtable rejects null values, so the task must have an info row for this put to
        // succeed.
        details.put("SCHEDULE_NAME", getTaskInfoDO(taskId).getFirstValue(INFO, "TASK_NAME"));
        Row mapping = getTaskSchedulerDetails(eq(MAPPING, "DEPLOYMENT_TASK_ID", taskId)).getFirstRow(MAPPING);
        Object next = null;
        if (mapping != null) {
            details.put("SCHEDULED_TASK_ID", mapping.get("SCHEDULED_TASK_ID"));
            next = db().get("Schedule", eq("Schedule", "SCHEDULE_ID", mapping.get("SCHEDULED_TASK_ID"))).getFirstValue("Schedule", "NEXT_EXE_TIME");
        }
        // -1 stands for no next run, whether the mapping row or the Schedule row is missing.
        details.put("NEXT_EXE_TIME", next == null ? -1L : next);
        return details;
    }

    /** Registers an unknown MAC (not deployed, of the task's OS type) and keeps its IP; "--" stands for an unknown IP. */
    public JSONObject addOrUpdateIPAddress(Long macAddressId, String macAddress, String ipAddress, int osType) throws Exception {
        String mac = macAddress.trim();
        // A blank or null IP becomes "--"; the MAC itself must be non-null.
        String ip = ipAddress == null || ipAddress.trim().isEmpty() ? "--" : ipAddress.trim();
        // Requires six hex pairs joined by ':' or '-'; separators may be mixed, so
        // "00:1A-2B:3C-4D:5E" passes.
        if (!mac.matches("([0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}")) {
            throw new IllegalArgumentException("Invalid MAC address " + mac);
        }
        // An id of -1 means look the MAC up by its text; any other id looks it up by key.
        DataObject macDO = db().get("DeployedMACAddresses", macAddressId == -1L
                ? new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS"), mac, QueryConstants.EQUAL, false) : eq("DeployedMACAddresses", "MAC_ADDRESS_ID", macAddressId));
        if (macDO.isEmpty()) {
            Row row = new Row("DeployedMACAddresses");
            row.set("MAC_ADDRESS", mac);
            row.set("LIVE_STATUS", OSDConstants.TARGET_NOT_DEPLOYED_STATUS);
            row.set("OS_TYPE", osType);
            row.set("ADDED_TIME", System.currentTimeMillis());
            macDO.addRow(row);
            db().add(macDO);
        }
        // macDO now holds either the row found or the one just added, so the id comes from it in
        // both cases.
        Object id = macDO.getFirstValue("DeployedMACAddresses", "MAC_ADDRESS_ID");
        DataObject ipDO = db().get("MACAddressToIPAddress", eq("MACAddressToIPAddress", "MAC_ADDRESS_ID", id));
        Row ipRow = ipDO.getFirstRow("MACAddressToIPAddress");
        // An update happens when no IP row exists yet, even to store "--", or when a real IP
        // differs from the stored one; with stored IP A, a new "--" leaves A, while a new IP B
        // replaces it.
        boolean changed = ipRow == null || !"--".equals(ip) && !ip.equals(ipRow.get("IP_ADDRESS"));
        if (changed) {
            ipRow = ipRow == null ? new Row("MACAddressToIPAddress") : ipRow;
            ipRow.set("MAC_ADDRESS_ID", id);
            ipRow.set("IP_ADDRESS", ip);
            ipDO.addRow(ipRow);
            db().update(ipDO);
        }
        return new JSONObject().put("ip_status", I18N.getMsg(changed ? "osd.task.target.IP_ADDRESS_UPDATED" : "osd.task.target.IP_ADDRESS_NOT_CHANGED"));
    }

    public DataObject getTaskTargetDetails(Criteria criteria) throws Exception {
        return db().get("OSDTaskTargetMachines", criteria);
    }

    public JSONObject getAddTargetJSON(String taskId, String macAddress, String ipAddress, String description, String computerName) throws Exception {
        // taskId must be numeric text or Long.valueOf throws; null text fields become "".
        return new JSONObject().put("DEPLOYMENT_TASK_ID", Long.valueOf(taskId.trim())).put("MAC_ADDRESS", macAddress == null ? "" : macAddress.trim())
                .put("IP_ADDRESS", ipAddress == null ? "" : ipAddress.trim()).put("DESCRIPTION", description == null ? "" : description.trim())
                .put("COMPUTER_NAME_ASSIGNED", computerName == null ? "" : computerName.trim());
    }

    /** The current run's TASK_STATUS_ID, -1 when the task never ran. */
    public Long getLatestTaskStatusID(Long taskId) throws Exception {
        Row run = currentRun(taskId);
        return run == null ? -1L : (Long) run.get("TASK_STATUS_ID");
    }

    /** Releases the multicast IPs of tasks no longer running. */
    public void getPastMultiCastData() throws Exception {
        for (Long taskId : multicastTasks()) {
            // Only tasks that are neither waiting nor marked in progress lose their multicast IPs.
            if (!isTaskRunning(taskId)) {
                OSDTaskProcessUtil.getInstance().resetMulticastIPUsage(taskId, null);
            }
        }
    }

    /** 0 when no task has that schedule. */
    public Long getOSDTaskID(Long scheduleTaskId) throws Exception {
        Object taskId = getTaskSchedulerDetails(eq(MAPPING, "SCHEDULED_TASK_ID", scheduleTaskId)).getFirstValue(MAPPING, "DEPLOYMENT_TASK_ID");
        return taskId == null ? 0L : (Long) taskId;
    }

    public boolean isTaskAvailable(Long taskId) throws Exception {
        // A draft with this id counts as not available.
        return !getTaskInfoDetails(eq(INFO, "DEPLOYMENT_TASK_ID", taskId).and(committed())).isEmpty();
    }

    /** A new run waiting for its targets until now plus INITIATION_WAIT_TIME minutes. */
    public Long addTaskStatus(Long taskId, String remarks) throws Exception {
        long now = System.currentTimeMillis();
        // A missing INITIATION_WAIT_TIME makes getLong throw JSONException; a wait of 5 gives an
        // end of now + 300000 ms.
        long end = now + getOSDTaskSettingsJson(taskId).getLong("INITIATION_WAIT_TIME") * 60000L;
        Row run = new Row(STATUS);
        run.set("DEPLOYMENT_TASK_ID", taskId);
        run.set("TASK_REMARKS", remarks);
        run.set("TASK_INITIATED_AT", now);
        run.set("TASK_COMPLETED_AT", end);
        DataObject runDO = db().constructDataObject();
        runDO.addRow(run);
        db().add(runDO);
        // The timeout entry gets the same end time as the run row, so both agree on when waiting
        // stops.
        OSDTaskProcessUtil.getInstance().addUpdatePausedTimeOutValues(taskId, end, OSDTaskProcessUtil.TIMEOUT_WAITING);
        return (Long) run.get("TASK_STATUS_ID");
    }

    /**
     * Clearing every run of the task first and then flagging one leaves exactly that run current;
     * the reverse order would clear the new flag again. The second update does not check that
     * taskStatusId belongs to taskId.
     */
    public void resetLastExecution(Long taskId, Long taskStatusId) throws Exception {
        UpdateQuery update = new UpdateQueryImpl(STATUS);
        update.setUpdateColumn("CURRENT_EXECUTION", false);
        update.setCriteria(eq(STATUS, "DEPLOYMENT_TASK_ID", taskId));
        db().update(update);
        update = new UpdateQueryImpl(STATUS);
        update.setUpdateColumn("CURRENT_EXECUTION", true);
        update.setCriteria(eq(STATUS, "TASK_STATUS_ID", taskStatusId));
        db().update(update);
    }

    public JSONObject getTaskInfoJSON(Long taskId) throws Exception {
        Row task = getTaskInfoDO(taskId).getFirstRow(INFO);
        return task == null ? new JSONObject() : json(task);
    }

    public JSONObject getOSDTaskSettingsJson(Long taskId) throws Exception {
        Row settings = getOSDTaskSettingsDetails(eq("OSDTaskSettings", "DEPLOYMENT_TASK_ID", taskId)).getFirstRow("OSDTaskSettings");
        return settings == null ? new JSONObject() : json(settings);
    }

    /** A restart ends the thread of a bulkcast run: such runs are stopped and every multicast IP released. */
    public void handleServerRestartTask() throws Exception {
        // Running tasks are stopped before their IPs are released; tasks not running are released
        // as well.
        for (Long taskId : multicastTasks()) {
            if (isTaskRunning(taskId)) {
                OSDDeploymentActionTasks.getInstance().stopTask(taskId);
            }
            OSDTaskProcessUtil.getInstance().resetMulticastIPUsage(taskId, null);
        }
    }

    public boolean isTaskCreatedCheck() throws Exception {
        // True when at least one committed task exists, whatever its state.
        return !getTaskInfoDetails(committed()).isEmpty();
    }

    public boolean isTemplateCreatedCheck() throws Exception {
        return !db().get("DeploymentTemplate", eq("DeploymentTemplate", "STATUS", 1)).isEmpty();
    }

    /** A committed task with an enabled schedule still ahead. */
    public boolean isAnyTaskWaitingForSchedule() throws Exception {
        // Inner joins drop tasks with no scheduler mapping or no Schedule row, so only scheduled
        // tasks can match.
        SelectQuery query = new SelectQueryImpl(new Table(INFO));
        query.addJoin(new Join(INFO, MAPPING, new String[] {"DEPLOYMENT_TASK_ID"}, new String[] {"DEPLOYMENT_TASK_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join(MAPPING, "Schedule", new String[] {"SCHEDULED_TASK_ID"}, new String[] {"SCHEDULE_ID"}, Join.INNER_JOIN));
        query.setCriteria(committed().and(eq(INFO, "SCHEDULE_TYPE", 2)).and(eq("Schedule", "ENABLED", true))
                .and(Column.getColumn("Schedule", "NEXT_EXE_TIME"), System.currentTimeMillis(), QueryConstants.GREATER_THAN));
        return !db().get(query).isEmpty();
    }

    /** A six-digit code that no committed task uses. */
    public String generateAuthCode() throws Exception {
        String code;
        do {
            // nextInt(900000) yields 0..899999, so the code lies in 100000..999999 and always has
            // six digits. The loop repeats only while a committed task holds the code; drafts may
            // share it.
            code = String.valueOf(100000 + random.nextInt(900000));
        } while (!getTaskInfoDetails(eq(INFO, "TASK_AUTH_CODE", code).and(committed())).isEmpty());
        return code;
    }

    /** The task as CreateTask sends it, with its template name, targets and latest run. */
    public JSONObject getTaskJSON(Long taskId) throws Exception {
        JSONObject task = getTaskInfoJSON(taskId);
        JSONObject settings = getOSDTaskSettingsJson(taskId);
        // opt gives null for missing settings, and putting null removes the key, so absent
        // settings leave their keys out of the nested objects.
        task.put("TASK_ID", taskId).put("TEMPLATE_NAME", templateName(task.opt("TEMPLATE_ID"))).put("WAKE_ON_LAN", settings.opt("WAKE_ON_LAN"))
                .put("NETWORK_SETTINGS", new JSONObject().put("BROADCAST", settings.opt("BROADCAST")).put("BANDWIDTH", settings.opt("BANDWIDTH")))
                .put("ADVANCED_OPTIONS", new JSONObject().put("INITIATION_WAIT_TIME", settings.opt("INITIATION_WAIT_TIME")))
                .put("TARGETS", new JSONArray(OSDDeploymentActionTasks.getInstance().getTaskTargetsView(taskId)));
        Row run = currentRun(taskId);
        // LAST_EXECUTION is added only when a run is flagged current.
        return run == null ? task : task.put("LAST_EXECUTION", json(run));
    }

    public DataObject getDeploymentTaskStatusDO(Criteria criteria) throws Exception {
        return db().get(STATUS, criteria);
    }

    /** True while a deployment of the latest run is outside the finished statuses. */
    public boolean isDeploymentInProgressForTask(Long taskId) throws Exception {
        // getLatestTaskStatusID gives -1 for a task that never ran; the result is the negation of
        // what stopDeploymentTask returns with the false flag.
        ArrayList<Long> deploymentIds = (ArrayList<Long>) OSDTaskProcessUtil.getInstance().getDeploymentIdsForTask(getLatestTaskStatusID(taskId));
        return !new OSDDeploymentTask().stopDeploymentTask(taskId, deploymentIds, false);
    }

    /** Removes the tasks with their settings, targets, runs and schedules; deployments stay as the MACs' history. */
    public void deleteTask(String[] taskIds) throws Exception {
        for (String id : taskIds) {
            Long taskId = Long.valueOf(id.trim());
            // The name is read before the info row is deleted, because the scheduler is removed by
            // task name.
            Object taskName = getTaskInfoDO(taskId).getFirstValue(INFO, "TASK_NAME");
            if (taskName != null) {
                ApiFactoryProvider.getSchedulerAPI().removeScheduler(taskName.toString());
            }
            OSDTaskProcessUtil.getInstance().resetMulticastIPUsage(taskId, null);
            // Run ids are collected before the status rows go, since the audit mapping can only be
            // matched through them.
            Set<Object> runs = values(getDeploymentTaskStatusDO(eq(STATUS, "DEPLOYMENT_TASK_ID", taskId)), STATUS, "TASK_STATUS_ID");
            db().delete(new Criteria(Column.getColumn("OSDTaskToAuditMapping", "TASK_STATUS_ID"), runs.toArray(), QueryConstants.IN));
            // INFO is deleted last, after every table keyed by the task's id.
            for (String table : new String[] {"OSDTaskSettings", MAPPING, "OSDTaskTargetMachines", "WOLTaskTargets", "OSDTaskToBranchOfficeRel", "OSDTaskTimeOut", STATUS, INFO}) {
                db().delete(eq(table, "DEPLOYMENT_TASK_ID", taskId));
            }
        }
    }

    public String getTemplateName(String taskName) throws Exception {
        JSONObject task = getTaskNameDetails(taskName);
        // Uses the same committed-before-draft choice as getTaskNameDetails, and gives "" when no
        // task has the name.
        return "true".equals(task.get("taskNameExists")) ? templateName(task.get("templateID")).toString() : "";
    }

    public int getTaskCount() throws Exception {
        // Loads every committed info row just to count them.
        return rows(getTaskInfoDetails(committed()), INFO).size();
    }
}
