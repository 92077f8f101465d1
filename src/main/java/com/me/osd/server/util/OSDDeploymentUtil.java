/*
 * Keeps deployment records. DeployedMACAddresses holds each machine's licence state.
 * DeploymentDetails holds per-run status, mirrored into OSDCurrentDeploymentTargets while a run is
 * unfinished and removed once its status is in FINISHED. Timed sweeps select stale current rows
 * and end them through endDeployments, which updates DeploymentDetails and deletes those rows.
 * Templates are versioned: a modification adds a row pointing to the first version through
 * BASE_TEMPLATE_ID and hides the older ones with STATUS 0. The class also serves deployment user
 * accounts and branch office lookups.
 */
package com.me.osd.server.util;

import static com.me.osd.server.util.OSDTaskConfigUtil.db;
import static com.me.osd.server.util.OSDTaskConfigUtil.eq;
import static com.me.osd.server.util.OSDTaskConfigUtil.values;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.osd.server.admin.OSDPackage;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.license.OSDLicenseImpl;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OSDDeploymentUtil {
    private static final Logger LOGGER = Logger.getLogger("OSDLogger");
    private static final String DT = "DeploymentTemplate", DD = "DeploymentDetails", CDT = "OSDCurrentDeploymentTargets", MACS = "DeployedMACAddresses";
    private static final String TI = "OSDDeploymentTaskInfo", TS = "OSDDeploymentTaskStatus", AUDIT = "OSDTaskToAuditMapping", TTM = "OSDTaskTargetMachines";
    private static final String USERS = "OSDDeploymentUsers", BO = "BranchOfficeDetails";
    /**
     * Child tables of a template; addOrModifyTemplate copies their JSON rows and gives each the
     * new TEMPLATE_ID.
     */
    private static final String[] TEMPLATE_CHILDREN = {"DeploymentPartitions", "TemplateDiskSettings", "PostDeploymentSettings", "TemplatePackageRel"};
    /**
     * A deployment with any of these statuses is done: addOrUpdateOSDCurrentDeploymentTargets
     * drops its current row and endDeployments leaves its status alone.
     */
    private static final Integer[] FINISHED = {-3, -2, 0, 1, 5, 6, 7, 8, 9, 10, 11, 12, 13, 15, 17, 19, 20};
    // Target statuses this class sets or reads besides OSDConstants: -3 never connected, -2 terminated while unresponsive,
    // 16 post-deployment running, 19 post-deployment timed out. MAC LIVE_STATUS: 1 deployed (licensed), 2 retired.
    private static final int FAILED_TO_CONNECT = -3, TERMINATED = -2, POST_DEPLOYMENT = 16, POST_DEPLOYMENT_TIMED_OUT = 19, MAC_DEPLOYED = 1, MAC_RETIRED = 2;
    /**
     * 30 minutes is 1,800,000 ms and 4 hours is 14,400,000 ms.
     */
    private static final long NON_RESPONSIVE_MS = 30 * 60000L, POST_DEPLOYMENT_MS = 4 * 3600000L;
    private static OSDDeploymentUtil instance;

    public static synchronized OSDDeploymentUtil getInstance() {
        if (instance == null) {
            instance = new OSDDeploymentUtil();
        }
        return instance;
    }

    private static Criteria crit(String table, String column, Object value, int comparator) {
        return new Criteria(Column.getColumn(table, column), value, comparator);
    }

    private static Criteria like(String table, String column, String value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL, false);
    }

    /**
     * Joins on a column of the same name in both tables.
     */
    private static Join join(String base, String ref, String column, int type) {
        return new Join(base, ref, new String[] {column}, new String[] {column}, type);
    }

    /**
     * Criteria may be null, as getDeploymentUsersDOProps passes; the sort is optional and joins
     * are added in the order given.
     */
    private static SelectQuery query(String table, Criteria criteria, SortColumn sort, Join... joins) {
        SelectQuery query = new SelectQueryImpl(Table.getTable(table));
        for (Join join : joins) {
            query.addJoin(join);
        }
        query.setCriteria(criteria);
        if (sort != null) {
            query.addSortColumn(sort);
        }
        return query;
    }

    /**
     * Null rows are skipped, so props(null) is empty; a later row overwrites keys it shares with
     * an earlier one.
     */
    private static Properties props(Row... rows) {
        Properties props = new Properties();
        for (Row row : rows) {
            if (row != null) {
                props.putAll(SyMUtil.getRowAsProp(row));
            }
        }
        return props;
    }

    private static List<Properties> propsList(DataObject dataObject, String table) {
        List<Properties> list = new ArrayList<>();
        // Each row is merged with the ImagePartitions row the data object links to it, when there
        // is one.
        dataObject.getRows(table).forEachRemaining(row -> list.add(props(row, dataObject.getRow("ImagePartitions", row))));
        return list;
    }

    public DataObject getDeploymentDetailsDO(Long macAddressId, Long timestamp, Long deploymentId) throws Exception {
        // A deploymentId of -1 asks for runs started at or before timestamp. The descending sort
        // on DEPLOYMENT_ID puts the newest run first. deploymentId must not be null, since it is
        // unboxed.
        Criteria criteria = eq(DD, "MAC_ADDRESS_ID", macAddressId).and(deploymentId != -1L ? eq(DD, "DEPLOYMENT_ID", deploymentId)
                : crit(DD, "STARTED_TIME", timestamp, QueryConstants.LESS_EQUAL));
        return db().get(query(DD, criteria, new SortColumn(DD, "DEPLOYMENT_ID", false)));
    }

    public DataObject getDeploymentDetailsDO(Criteria criteria) throws Exception {
        return db().get(DD, criteria);
    }

    public void updateDeployedMACAddressStatus(String macAddress, int status) throws Exception {
        DataObject macDO = db().get(MACS, like(MACS, "MAC_ADDRESS", macAddress));
        Row row = macDO.getFirstRow(MACS);
        // An unknown MAC gets a new row with its ADDED_TIME before the status is set.
        if (row == null) {
            row = new Row(MACS);
            row.set("MAC_ADDRESS", macAddress);
            row.set("ADDED_TIME", System.currentTimeMillis());
        }
        row.set("LIVE_STATUS", status);
        macDO.updateRow(row);
        db().update(macDO);
    }

    /**
     * Returns -1 on any query error. checkAppliedLicenseCount then caches null, getAppliedCount
     * throws and spaceEnoughForTaskTargetSet answers false.
     */
    public int getDeployedMACCount(int osType) {
        try {
            // values gives a Set, so the count is of distinct MAC_ADDRESS_IDs with LIVE_STATUS 1.
            return values(db().get(MACS, eq(MACS, "OS_TYPE", osType).and(eq(MACS, "LIVE_STATUS", MAC_DEPLOYED))), MACS, "MAC_ADDRESS_ID").size();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while counting deployed MAC addresses", e);
            return -1;
        }
    }

    /**
     * An unlimited licence or an already deployed MAC always fits. Otherwise the machine fits only
     * if the deployed count plus the task's other undeployed targets is below the limit. With the
     * "0" given outside the trial, it fails even with no other targets, since 0 + 0 < 0 is false.
     */
    public boolean spaceEnoughForTaskTargetSet(Long taskId, Long macAddressId) throws Exception {
        int osType = OSDTaskProcessUtil.getInstance().getOSTypeForTask(taskId);
        String limit = new OSDLicenseImpl().getLicensedMachineCount(osType);
        if (limit.equalsIgnoreCase("unlimited")
                || !db().get(MACS, eq(MACS, "MAC_ADDRESS_ID", macAddressId).and(eq(MACS, "LIVE_STATUS", MAC_DEPLOYED))).isEmpty()) {
            return true;
        }
        // The machine under test is left out of the pending count; a null ID is replaced by -1 so
        // that NOT_EQUAL has a value.
        Criteria others = eq(TTM, "DEPLOYMENT_TASK_ID", taskId).and(crit(TTM, "MAC_ADDRESS_ID", macAddressId == null ? -1L : macAddressId, QueryConstants.NOT_EQUAL));
        DataObject targets = db().get(query(TTM, others, null, join(TTM, MACS, "MAC_ADDRESS_ID", Join.LEFT_JOIN)));
        int pending = 0;
        for (Iterator<Row> it = targets.getRows(TTM); it.hasNext();) {
            Row mac = targets.getRow(MACS, it.next());
            // Thanks to the left join, a target with no MAC row counts as pending, like one whose
            // LIVE_STATUS is not deployed.
            pending += mac != null && Integer.valueOf(MAC_DEPLOYED).equals(mac.get("LIVE_STATUS")) ? 0 : 1;
        }
        int deployed = getDeployedMACCount(osType);
        // A failed count (-1) answers false.
        return deployed >= 0 && deployed + pending < Integer.parseInt(limit.trim());
    }

    public boolean spaceEnoughForTaskTargetSet(Long taskId, String macAddress) throws Exception {
        // An unknown MAC text gives a null ID to the overload above.
        return spaceEnoughForTaskTargetSet(taskId, (Long) db().get(MACS, like(MACS, "MAC_ADDRESS", macAddress)).getFirstValue(MACS, "MAC_ADDRESS_ID"));
    }

    public boolean isMACAddressesRetired(String macAddress) throws Exception {
        return !db().get(MACS, like(MACS, "MAC_ADDRESS", macAddress).and(eq(MACS, "LIVE_STATUS", MAC_RETIRED))).isEmpty();
    }

    public void addOrUpdateOSDCurrentDeploymentTargets(Row deploymentDetailsRow) throws Exception {
        Object deploymentId = deploymentDetailsRow.get("DEPLOYMENT_ID");
        Object status = deploymentDetailsRow.get("DEPLOYMENT_STATUS");
        // A finished status removes the current row; otherwise the row is created or updated from
        // the details row.
        if (status != null && List.of(FINISHED).contains(Integer.parseInt(status.toString()))) {
            db().delete(eq(CDT, "DEPLOYMENT_ID", deploymentId));
            return;
        }
        DataObject currentDO = db().get(CDT, eq(CDT, "DEPLOYMENT_ID", deploymentId));
        Row row = currentDO.getFirstRow(CDT);
        if (row == null) {
            row = new Row(CDT);
            row.set("DEPLOYMENT_ID", deploymentId);
        }
        for (String column : new String[] {"MAC_ADDRESS_ID", "DEPLOYMENT_STATUS", "COMPLETED_TIME"}) {
            row.set(column, deploymentDetailsRow.get(column));
        }
        // UPDATED_TIME is reset on each call; endStaleDeployments treats a row left unchanged for
        // longer than its window as stale.
        row.set("UPDATED_TIME", System.currentTimeMillis());
        currentDO.updateRow(row);
        db().update(currentDO);
    }

    // Ends the unfinished deployments among the IDs: awaiting licence approval -> denied, never connected -> failed to
    // connect, any other -> the given status; they leave the current targets.
    private void endDeployments(Collection<?> deploymentIds, int status) throws Exception {
        if (deploymentIds.isEmpty()) {
            return;
        }
        // All given IDs are read, but the NOT_IN filter updates just the unfinished ones, so
        // finished runs keep their status and completion time.
        Criteria ids = crit(DD, "DEPLOYMENT_ID", deploymentIds.toArray(), QueryConstants.IN);
        DataObject deploymentDO = db().get(DD, ids.and(crit(DD, "DEPLOYMENT_STATUS", FINISHED, QueryConstants.NOT_IN)));
        for (Iterator<Row> it = deploymentDO.getRows(DD); it.hasNext();) {
            Row row = it.next();
            // DEPLOYMENT_STATUS must hold an Integer, since it is cast and unboxed.
            int current = (Integer) row.get("DEPLOYMENT_STATUS");
            // Example: a run waiting for approval becomes denied, a scheduled run becomes -3, and
            // a run at 16 ended with TERMINATED becomes -2.
            row.set("DEPLOYMENT_STATUS", current == OSDConstants.LICENSE_APPROVAL_WAITING_STATUS ? OSDConstants.LICENSE_APPROVAL_DENIED_STATUS
                    : current == OSDConstants.TASK_TARGET_SCHEDULED ? FAILED_TO_CONNECT : status);
            row.set("COMPLETED_TIME", System.currentTimeMillis());
            deploymentDO.updateRow(row);
        }
        db().update(deploymentDO);
        // Current rows are deleted for every given ID, including those already finished.
        db().delete(crit(CDT, "DEPLOYMENT_ID", deploymentIds.toArray(), QueryConstants.IN));
    }

    private void endStaleDeployments(Criteria statuses, long silentMs, int status) throws Exception {
        // Cutoff is now minus silentMs: with 30 minutes, rows last updated more than 30 minutes
        // ago are ended.
        Criteria stale = statuses.and(crit(CDT, "UPDATED_TIME", System.currentTimeMillis() - silentMs, QueryConstants.LESS_THAN));
        endDeployments(values(db().get(CDT, stale), CDT, "DEPLOYMENT_ID"), status);
    }

    public void checkAndUpdatePostDeploymentTimeOut() throws Exception {
        // Post-deployment runs silent for over 4 hours get status 19.
        endStaleDeployments(eq(CDT, "DEPLOYMENT_STATUS", POST_DEPLOYMENT), POST_DEPLOYMENT_MS, POST_DEPLOYMENT_TIMED_OUT);
    }

    public void terminateNonResponsiveDeployments() throws Exception {
        Integer[] waiting = {OSDConstants.TASK_TARGET_SCHEDULED, OSDConstants.LICENSE_APPROVAL_WAITING_STATUS, POST_DEPLOYMENT};
        // Waiting states are excluded here: scheduled and approval-waiting runs are ended by
        // updateFailedToConnectTask, and post-deployment runs by the 4-hour timeout.
        endStaleDeployments(crit(CDT, "DEPLOYMENT_STATUS", waiting, QueryConstants.NOT_IN), NON_RESPONSIVE_MS, TERMINATED);
    }

    // Targets still awaiting connection whose run's connection window has passed; at server start also those of runs
    // begun before this server process, whose waits ended with it.
    public void updateFailedToConnectTask(boolean isServerStart) throws Exception {
        long now = System.currentTimeMillis();
        // The task's TASK_COMPLETED_AT must be positive and already past; a value of 0 is never
        // matched.
        Criteria ended = crit(TS, "TASK_COMPLETED_AT", 0L, QueryConstants.GREATER_THAN).and(crit(TS, "TASK_COMPLETED_AT", now, QueryConstants.LESS_THAN));
        if (isServerStart) {
            // The JVM start time marks the start of this server process.
            ended = ended.or(crit(TS, "TASK_INITIATED_AT", ManagementFactory.getRuntimeMXBean().getStartTime(), QueryConstants.LESS_THAN));
        }
        Integer[] waiting = {OSDConstants.TASK_TARGET_SCHEDULED, OSDConstants.LICENSE_APPROVAL_WAITING_STATUS};
        Criteria criteria = crit(CDT, "DEPLOYMENT_STATUS", waiting, QueryConstants.IN).and(ended);
        // The inner joins reach the task's times through the audit mapping; a current row without
        // one is not selected.
        DataObject waitingDO = db().get(query(CDT, criteria, null, join(CDT, AUDIT, "DEPLOYMENT_ID", Join.INNER_JOIN), join(AUDIT, TS, "TASK_STATUS_ID", Join.INNER_JOIN)));
        // endDeployments turns approval-waiting runs into denied ones rather than -3.
        endDeployments(values(waitingDO, CDT, "DEPLOYMENT_ID"), FAILED_TO_CONNECT);
    }

    public void terminateNonResponsiveTargets(ArrayList<Long> deploymentIds) throws Exception {
        // The given runs are ended whether or not they have been silent.
        endDeployments(deploymentIds, TERMINATED);
    }

    public ArrayList<String> getIPAddressesForAutoFilling(Long deploymentTaskId) throws Exception {
        DataObject targets = db().get(query(TTM, eq(TTM, "DEPLOYMENT_TASK_ID", deploymentTaskId), null,
                join(TTM, "MACAddressToIPAddress", "MAC_ADDRESS_ID", Join.INNER_JOIN)));
        ArrayList<String> ips = new ArrayList<>();
        for (Object ip : values(targets, "MACAddressToIPAddress", "IP_ADDRESS")) {
            // Null, blank, "--" and repeated addresses are skipped, and the rest are kept trimmed
            // in first-seen order.
            if (ip != null && !ip.toString().trim().isEmpty() && !"--".equals(ip) && !ips.contains(ip.toString().trim())) {
                ips.add(ip.toString().trim());
            }
        }
        return ips;
    }

    public DataObject getDeploymentTemplateDO(Criteria criteria) throws Exception {
        // Sorted by TEMPLATE_ID descending, so the newest template comes first.
        return db().get(query(DT, criteria, new SortColumn(DT, "TEMPLATE_ID", false)));
    }

    public Long getImageIDForTemplateID(Long templateId) throws Exception {
        // Null when no template has this ID.
        return (Long) db().get(DT, eq(DT, "TEMPLATE_ID", templateId)).getFirstValue(DT, "IMAGE_ID");
    }

    public boolean anyTaskAwaitingConn() throws Exception {
        return !db().get(CDT, eq(CDT, "DEPLOYMENT_STATUS", OSDConstants.TASK_TARGET_SCHEDULED)).isEmpty();
    }

    private List<Properties> remoteOffices(String table, Criteria criteria, String remoteOfficeName, Join... joins) throws Exception {
        // A null name lists every office the joins reach.
        if (remoteOfficeName != null) {
            criteria = criteria.and(like(BO, "BRANCH_OFFICE_NAME", remoteOfficeName));
        }
        // Offices are listed by name ascending, one Properties per BranchOfficeDetails row in the
        // result.
        DataObject offices = db().get(query(table, criteria, new SortColumn(BO, "BRANCH_OFFICE_NAME", true), joins));
        List<Properties> list = new ArrayList<>();
        offices.getRows(BO).forEachRemaining(row -> list.add(props(row)));
        return list;
    }

    public List<Properties> getTasksAssociatedRoDetails(String remoteOfficeName) throws Exception {
        return remoteOffices(TI, eq(TI, "COMMITTED", OSDConstants.TASK_COMMITTED), remoteOfficeName,
                join(TI, "OSDTaskToBranchOfficeRel", "DEPLOYMENT_TASK_ID", Join.INNER_JOIN), join("OSDTaskToBranchOfficeRel", BO, "BRANCH_OFFICE_ID", Join.INNER_JOIN));
    }

    public List<Properties> getTemplatesAssociatedRoDetails(String remoteOfficeName) throws Exception {
        // Active templates whose image is replicated to the office.
        return remoteOffices(DT, eq(DT, "STATUS", 1).and(eq("ImageReplicationDetails", "REPLICATION_STATUS", OSDRemoteOfficeUtil.REPLICATED)), remoteOfficeName,
                join(DT, "ImageReplicationDetails", "IMAGE_ID", Join.INNER_JOIN), join("ImageReplicationDetails", BO, "BRANCH_OFFICE_ID", Join.INNER_JOIN));
    }

    public DataObject getAllDeploymentTemplates() throws Exception {
        return db().get(DT, eq(DT, "STATUS", 1));
    }

    public List<Properties> getDeploymentUsersDOProps() throws Exception {
        List<Properties> users = new ArrayList<>();
        db().get(query(USERS, null, new SortColumn(USERS, "USER_NAME", true))).getRows(USERS).forEachRemaining(row -> {
            Properties user = props(row);
            // The encrypted password column is removed from each entry; ENC_TYPE stays.
            user.remove("PASSWORD");
            users.add(user);
        });
        return users;
    }

    // A local account may not take the name of a group either.
    public boolean validateUserAccount(String userName, String groupName) throws Exception {
        // The name must also be unused by any deployment user.
        return !userName.equalsIgnoreCase(groupName) && db().get(USERS, like(USERS, "USER_NAME", userName)).isEmpty();
    }

    public String addDeploymentUser(String userName, String password, String groupName, boolean isComplexPassword) throws Exception {
        Row user = new Row(USERS);
        user.set("USER_NAME", userName);
        // The password is stored encrypted together with its ENC_TYPE.
        user.set("PASSWORD", ApiFactoryProvider.getCryptoAPI().encrypt(password));
        user.set("ENC_TYPE", ApiFactoryProvider.CryptoAPI.AES_ENC_TYPE);
        user.set("GROUP_NAME", groupName);
        user.set("IS_COMPLEX_PASSWORD", isComplexPassword);
        user.set("CREATED_TIME", System.currentTimeMillis());
        DataObject userDO = db().constructDataObject();
        userDO.addRow(user);
        db().add(userDO);
        // Returns "true" on every completed add; failures arrive as exceptions.
        return Boolean.TRUE.toString();
    }

    public void deleteDeploymentUser(Long userId) throws Exception {
        db().delete(eq(USERS, "USER_ID", userId));
    }

    public int getDeploymentTemplateCount() throws Exception {
        return values(getAllDeploymentTemplates(), DT, "TEMPLATE_ID").size();
    }

    public Properties getTemplateCreatedCount(Long messageViewTiming, Long loginId) throws Exception {
        Properties created = new Properties();
        // Without both arguments the result is empty.
        if (messageViewTiming == null || loginId == null) {
            return created;
        }
        // Counts first versions made by this login within the last messageViewTiming ms: 60000
        // means the past minute. Modified versions (VERSION above 1) are left out.
        Criteria recent = eq(DT, "CREATED_BY", loginId).and(eq(DT, "VERSION", 1))
                .and(crit(DT, "CREATED_TIME", System.currentTimeMillis() - messageViewTiming, QueryConstants.GREATER_EQUAL));
        DataObject templates = db().get(query(DT, recent, new SortColumn(DT, "CREATED_TIME", false)));
        if (!templates.isEmpty()) {
            created.put("TEMPLATE_COUNT", values(templates, DT, "TEMPLATE_ID").size());
            // With the descending sort, the name is that of the newest template found.
            created.put("TEMPLATE_NAME", templates.getFirstValue(DT, "TEMPLATE_NAME"));
        }
        return created;
    }

    public DataObject getCompleteDeploymentTemplateDO(Long templateId) throws Exception {
        // Left joins still return a template that has no child rows, and packages come in
        // ascending INSTALL_ORDER.
        return db().get(query(DT, eq(DT, "TEMPLATE_ID", templateId), new SortColumn("TemplatePackageRel", "INSTALL_ORDER", true),
                join(DT, "TemplateDiskSettings", "TEMPLATE_ID", Join.LEFT_JOIN), join(DT, "PostDeploymentSettings", "TEMPLATE_ID", Join.LEFT_JOIN),
                join(DT, "TemplatePackageRel", "TEMPLATE_ID", Join.LEFT_JOIN)));
    }

    public DataObject getDeploymentPartitionsDO(Long templateId) throws Exception {
        return db().get(query("DeploymentPartitions", eq("DeploymentPartitions", "TEMPLATE_ID", templateId), null,
                join("DeploymentPartitions", "ImagePartitions", "PARTITION_ID", Join.LEFT_JOIN)));
    }

    private static JSONArray rows(JSONObject json, String table) {
        Object rows = json.opt(table);
        // A table given as a single object is wrapped in an array and a missing one becomes empty,
        // so callers can iterate either way.
        return rows instanceof JSONArray ? (JSONArray) rows : rows instanceof JSONObject ? new JSONArray().put(rows) : new JSONArray();
    }

    // templateJSON has the shape Do2JsonConverter gives: {"DeploymentTemplate":[{TEMPLATE_NAME, IMAGE_ID, ...}],
    // "DeploymentPartitions":[...], "TemplateDiskSettings":[...], "PostDeploymentSettings":[...], "TemplatePackageRel":[...]};
    // a modification names the TEMPLATE_ID it changes and becomes its newest version.
    public void addOrModifyTemplate(String templateJSON, Long customerId, String userName, boolean isModify) throws Exception {
        JSONObject json = new JSONObject(templateJSON);
        // Throws when the DeploymentTemplate entry has no row or no TEMPLATE_NAME.
        JSONObject fields = rows(json, DT).getJSONObject(0);
        String name = fields.getString("TEMPLATE_NAME").trim();
        Object imageId = fields.get("IMAGE_ID");
        // For a modification these are all versions of the template being changed, ascending; the
        // first is the base.
        List<Long> versions = isModify ? getAllTemplateVersions(fields.getLong("TEMPLATE_ID")) : new ArrayList<>();
        // The name may repeat only among this template's own versions; any other active template
        // with the name blocks the save.
        Criteria nameTaken = like(DT, "TEMPLATE_NAME", name).and(eq(DT, "STATUS", 1)).and(crit(DT, "TEMPLATE_ID", versions.toArray(), QueryConstants.NOT_IN));
        if (name.isEmpty() || (isModify && versions.isEmpty()) || !db().get(DT, nameTaken).isEmpty()) {
            throw new IllegalArgumentException("Template name missing or taken, or no template to modify: " + name);
        }
        List<Object> partitionIds = new ArrayList<>();
        rows(json, "DeploymentPartitions").forEach(p -> partitionIds.add(((JSONObject) p).get("PARTITION_ID")));
        Criteria imagePartitions = eq("ImagePartitions", "IMAGE_ID", imageId).and(crit("ImagePartitions", "PARTITION_ID", partitionIds.toArray(), QueryConstants.IN));
        // The image must have IMAGE_SUCCESS and every listed partition must belong to it. values
        // returns a Set, so a list repeating an ID, e.g. [5,5], yields 1 against 2 and is
        // rejected.
        if (db().get("ImageDetails", eq("ImageDetails", "IMAGE_ID", imageId).and(eq("ImageDetails", "IMAGE_STATUS", OSDImagingUtil.IMAGE_SUCCESS))).isEmpty()
                || values(db().get("ImagePartitions", imagePartitions), "ImagePartitions", "PARTITION_ID").size() != partitionIds.size()) {
            throw new IllegalArgumentException("No successful image " + imageId + " with partitions " + partitionIds);
        }
        Row template = new Row(DT);
        // These optional columns are copied only when given.
        for (String column : new String[] {"DEPLOYMENT_TYPE", "DRIVER_REPOSITORY_ID", "DELETE_EXISITING_USERS"}) {
            if (fields.has(column)) {
                template.set(column, fields.get(column));
            }
        }
        template.set("TEMPLATE_NAME", name);
        template.set("IMAGE_ID", imageId);
        template.set("STATUS", 1);
        template.set("CREATED_BY", ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID());
        template.set("CREATED_TIME", System.currentTimeMillis());
        // The new row points to the first version and counts on from the existing ones: versions
        // [4,9] give BASE_TEMPLATE_ID 4 and VERSION 3.
        template.set("BASE_TEMPLATE_ID", isModify ? versions.get(0) : null);
        template.set("VERSION", versions.size() + 1);
        DataObject templateDO = db().constructDataObject();
        templateDO.addRow(template);
        db().add(templateDO);
        // The new TEMPLATE_ID is read from the added row and given to each child row.
        Object templateId = template.get("TEMPLATE_ID");
        DataObject children = db().constructDataObject();
        for (String table : TEMPLATE_CHILDREN) {
            for (Object item : rows(json, table)) {
                Row row = new Row(table);
                ((JSONObject) item).keySet().forEach(column -> row.set(column, ((JSONObject) item).get(column)));
                row.set("TEMPLATE_ID", templateId);
                children.addRow(row);
            }
        }
        try {
            db().add(children);
        } catch (Exception e) {
            // If the children cannot be added, the new template row is deleted and the error
            // rethrown; the older versions stay visible because hiding comes later.
            db().delete(eq(DT, "TEMPLATE_ID", templateId));
            throw e;
        }
        // Older versions are hidden only once the new version is complete.
        if (isModify) {
            UpdateQuery hide = new UpdateQueryImpl(DT);
            hide.setUpdateColumn("STATUS", 0);
            hide.setCriteria(crit(DT, "TEMPLATE_ID", versions.toArray(), QueryConstants.IN));
            db().update(hide);
        }
        DCEventLogUtil.getInstance().addEvent(isModify ? 10008 : 10006, userName, null,
                isModify ? "osd.deployment.template.TEMPLATE_MODIFIED_EVENT" : "osd.deployment.template.TEMPLATE_CREATED_EVENT", name, false);
    }

    public boolean isTemplateNameExists(String templateName) throws Exception {
        // The name is trimmed and checked against active templates only.
        return !db().get(DT, like(DT, "TEMPLATE_NAME", templateName.trim()).and(eq(DT, "STATUS", 1))).isEmpty();
    }

    public Hashtable<String, Object> getTemplateDetailsUI(Long templateId) throws Exception {
        DataObject templateDO = getCompleteDeploymentTemplateDO(templateId);
        Row template = templateDO.getRow(DT);
        if (template == null) {
            throw new IllegalArgumentException("No deployment template " + templateId);
        }
        Row image = db().get("ImageDetails", eq("ImageDetails", "IMAGE_ID", template.get("IMAGE_ID"))).getFirstRow("ImageDetails");
        Object driverRepository = db().get("DriverRepository", eq("DriverRepository", "DRIVER_REPOSITORY_ID", template.get("DRIVER_REPOSITORY_ID")))
                .getFirstValue("DriverRepository", "DRIVER_REPOSITORY_NAME");
        Hashtable<String, Object> details = new Hashtable<>();
        Object[] pairs = {"TEMPLATE_NAME", template.get("TEMPLATE_NAME"), "DEPLOYMENT_TYPE", template.get("DEPLOYMENT_TYPE"),
            "DELETE_EXISITING_USERS", template.get("DELETE_EXISITING_USERS"), "IMAGE_NAME", image == null ? null : image.get("IMAGE_NAME"),
            "CAPTURED_OS", image == null ? null : image.get("CAPTURED_OS"), "DRIVER_REPOSITORY_NAME", driverRepository};
        for (int i = 0; i < pairs.length; i += 2) {
            // Null values become "--", since a Hashtable refuses nulls.
            details.put((String) pairs[i], pairs[i + 1] == null ? "--" : pairs[i + 1]);
        }
        // False when the image row is missing.
        details.put("isImageAvailable", image != null && Boolean.TRUE.equals(image.get("IS_IMAGE_AVAILABLE")));
        Properties disk = props(image);
        // Only the four disk keys are kept; a missing image gives an empty Properties.
        disk.keySet().retainAll(List.of("HARD_DISK_SIZE", "DISK_STYLE", "BIOS_MODE", "SECURE_BOOT"));
        details.put("DISK_INFO", disk);
        details.put("PostDeploymentSettings", props(templateDO.getRow("PostDeploymentSettings")));
        details.put("TargetDiskSettings", propsList(templateDO, "TemplateDiskSettings"));
        details.put("STORAGE_DETAILS", propsList(getDeploymentPartitionsDO(templateId), "DeploymentPartitions"));
        List<Object> packages = new ArrayList<>();
        Set<Object> packageIds = values(templateDO, "TemplatePackageRel", "PACKAGE_ID");
        // Package names are fetched only when there are packages; an ID without a name is shown as
        // its number text.
        Hashtable<Long, String> packageNames = packageIds.isEmpty() ? new Hashtable<>() : OSDPackage.getInstance().fetchAllOSDPackagesUI();
        packageIds.forEach(id -> packages.add(packageNames.getOrDefault(id, String.valueOf(id))));
        details.put("OSDPackages", packages);
        return details;
    }

    public List<Long> getAllTemplateVersions(Long templateId) throws Exception {
        // A first version has no BASE_TEMPLATE_ID and is its own base. Example: template 9 with
        // base 4 gives versions [4, 7, 9] ascending. An unknown ID yields an empty list, which
        // addOrModifyTemplate rejects.
        Object base = db().get(DT, eq(DT, "TEMPLATE_ID", templateId)).getFirstValue(DT, "BASE_TEMPLATE_ID");
        base = base == null ? templateId : base;
        DataObject versions = db().get(query(DT, eq(DT, "TEMPLATE_ID", base).or(eq(DT, "BASE_TEMPLATE_ID", base)), new SortColumn(DT, "TEMPLATE_ID", true)));
        return new ArrayList<>(values(versions, DT, "TEMPLATE_ID"));
    }

    // 500: a task using a version is deploying now, so none can go; 501: committed tasks use a version, so all are hidden;
    // 0: the versions may be deleted.
    public int getTemplateConfiguredStatus(Long templateId, List<Long> templateVersions) throws Exception {
        // Only committed tasks count; uncommitted tasks using a version still give 0.
        Criteria used = crit(TI, "TEMPLATE_ID", templateVersions.toArray(), QueryConstants.IN).and(eq(TI, "COMMITTED", OSDConstants.TASK_COMMITTED));
        if (db().get(TI, used).isEmpty()) {
            return 0;
        }
        // The joins reach OSDCurrentDeploymentTargets, so a match means a task on one of the
        // versions has a run that is not finished.
        DataObject deploying = db().get(query(TI, used, null, join(TI, TS, "DEPLOYMENT_TASK_ID", Join.INNER_JOIN),
                join(TS, AUDIT, "TASK_STATUS_ID", Join.INNER_JOIN), join(AUDIT, CDT, "DEPLOYMENT_ID", Join.INNER_JOIN)));
        return deploying.isEmpty() ? 501 : 500;
    }
}
