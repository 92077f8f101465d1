/*
 * Keeps the replication of OS images to remote offices in ImageReplicationDetails and turns it
 * into an instruction file per office for that office's DS. User actions either add rows in
 * addImageReplicationDetails or move one row between statuses in changeStatus. Each then calls
 * writeReplicationJSON, which rebuilds the office's whole file from the database. DS reports
 * arrive in processRemoteOfficeStatusJSON, which updates OSDDSDetails and the rows and rewrites
 * the file, while checkForUnprocessedImageReplications requeues in-progress rows that stopped
 * reporting. The other methods read offices, media and replications into JSON or DataObjects
 * through joined queries built with db and eq from OSDTaskConfigUtil.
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
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Image replication to remote offices. REPLICATION_STATUS of a row: -1 yet to start, 1 replicated,
 * 2 in progress, 3 stopped, 4 paused, 5 deletion pending until the office's distribution server (DS)
 * confirms it. Each office's DS reads its instructions from client-data/osd/ro/<officeId>/replication.json
 * and posts its progress to the osd-img-rep-progress-queue. Policy days are ISO day numbers
 * (1 Monday .. 7 Sunday) separated by commas; window times are HH:mm.
 */
public class OSDRemoteOfficeUtil {
    public static final int YET_TO_START = -1, REPLICATED = 1, IN_PROGRESS = 2, STOPPED = 3, PAUSED = 4, DELETE_PENDING = 5;
    /**
     * 30 minutes in milliseconds (1,800,000); an in-progress row whose UPDATED_TIME is older than
     * this is requeued by checkForUnprocessedImageReplications.
     */
    private static final long NO_PROGRESS_TIMEOUT = 30 * 60 * 1000L;
    private static final String IRD = "ImageReplicationDetails", BO = "BranchOfficeDetails", STATUS = "REPLICATION_STATUS";
    /**
     * One-column key lists for joins on the column of the same name in both tables.
     */
    private static final String[] OFFICE_ID = {"BRANCH_OFFICE_ID"}, IMAGE_ID = {"IMAGE_ID"};
    /**
     * Formats the next window's start as weekday, day, short month, year and 24-hour time, with
     * English names whatever the server locale.
     */
    private static final DateTimeFormatter PERIOD_FORMAT = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm", Locale.ENGLISH);
    private static OSDRemoteOfficeUtil instance;
    private Logger osdLogger = Logger.getLogger("OSDLogger");

    public static synchronized OSDRemoteOfficeUtil getInstance() {
        if (instance == null) {
            instance = new OSDRemoteOfficeUtil();
        }
        return instance;
    }

    public void addOrUpdateTaskToRoMapping(Long deploymentTaskId, JSONArray remoteOffices) throws Exception {
        // The task's office list is replaced, not merged: old mappings are deleted first, so an
        // empty array leaves the task with none.
        db().delete(eq("OSDTaskToBranchOfficeRel", "DEPLOYMENT_TASK_ID", deploymentTaskId));
        DataObject mapping = db().constructDataObject();
        for (int i = 0; i < remoteOffices.length(); i++) {
            Row row = new Row("OSDTaskToBranchOfficeRel");
            row.set("DEPLOYMENT_TASK_ID", deploymentTaskId);
            row.set("BRANCH_OFFICE_ID", remoteOffices.getLong(i));
            mapping.addRow(row);
        }
        db().add(mapping);
    }

    /** A DS status: {"BRANCH_OFFICE_ID", "DS_STATUS", "REMARKS", "ImageReplicationDetails": [{"IMAGE_ID", "REPLICATION_STATUS", "REPLICATED_PERCENT", "REMARKS"}]}. */
    public void processRemoteOfficeStatusJSON(String statusJSON) throws Exception {
        JSONObject status = new JSONObject(statusJSON);
        Long officeId = status.getLong("BRANCH_OFFICE_ID");
        // DCOSDUtil returns -1 for an office without a DS, and such a report is refused before
        // anything is written.
        Long dsId = DCOSDUtil.getInstance().getDSResourceIDForRemoteOffice(officeId);
        if (dsId == -1L) {
            throw new IllegalArgumentException("Remote office " + officeId + " has no distribution server");
        }
        long now = System.currentTimeMillis();
        // The DS row is created on its first report and updated on later ones.
        DataObject dsDO = getDSDO(eq("OSDDSDetails", "RESOURCE_ID", dsId));
        Row ds = dsDO.getFirstRow("OSDDSDetails");
        if (ds == null) {
            ds = new Row("OSDDSDetails");
            ds.set("RESOURCE_ID", dsId);
            dsDO.addRow(ds);
        }
        ds.set("BRANCH_OFFICE_ID", officeId);
        // A report without DS_STATUS counts as 1, the value the office listings filter on for an
        // installed DS.
        ds.set("DS_STATUS", status.optInt("DS_STATUS", 1));
        ds.set("REMARKS", status.optString("REMARKS", null));
        ds.set("UPDATED_TIME", now);
        db().update(dsDO);
        JSONArray reports = status.optJSONArray(IRD);
        // All of the office's rows load once, and each reported image is looked up among them, so
        // reports for images with no row are ignored.
        DataObject replications = db().get(IRD, eq(IRD, "BRANCH_OFFICE_ID", officeId));
        for (int i = 0; reports != null && i < reports.length(); i++) {
            JSONObject report = reports.getJSONObject(i);
            Row row = replications.getRow(IRD, eq(IRD, "IMAGE_ID", report.getLong("IMAGE_ID")));
            int reported = report.getInt(STATUS);
            // A missing row gives 0, which is no status, so neither branch below matches.
            int current = row == null ? 0 : ((Number) row.get(STATUS)).intValue();
            // Deletion ends here: a row the server set to DELETE_PENDING is removed only once the
            // DS also reports 5 for it.
            if (current == DELETE_PENDING && reported == DELETE_PENDING) {
                db().delete(eq(IRD, "REPLICATION_ID", row.get("REPLICATION_ID")));
            } else if (row != null && current != DELETE_PENDING && current != STOPPED && current != PAUSED
                    && (reported == IN_PROGRESS || reported == REPLICATED || reported == STOPPED)) {
                // A replication the user stopped or paused keeps that status whatever the DS still reports.
                row.set(STATUS, reported);
                // A completed copy is stored as 100 percent whatever the DS sent: status 1 with 97
                // saves 100, while status 2 with 40 saves 40. Reported statuses -1, 4 and 5 change
                // nothing.
                row.set("REPLICATED_PERCENT", reported == REPLICATED ? 100 : report.optInt("REPLICATED_PERCENT", 0));
                row.set("REMARKS", report.optString("REMARKS", null));
                row.set("UPDATED_TIME", now);
                if (reported == REPLICATED) {
                    // Completion ends an on-demand request, so its flag is cleared.
                    row.set("ON_DEMAND", false);
                }
            }
        }
        db().update(replications);
        // The file is rewritten even when no row changed, so the DS sees rows deleted above at
        // once.
        writeReplicationJSON(officeId);
    }

    public void checkForUnprocessedImageReplications() throws Exception {
        // Example: checked at 12:00, a row at status 2 last updated at 11:29 is requeued, while
        // one updated at 11:31 is left alone.
        Criteria stale = eq(IRD, STATUS, IN_PROGRESS).and(new Criteria(Column.getColumn(IRD, "UPDATED_TIME"), System.currentTimeMillis() - NO_PROGRESS_TIMEOUT, QueryConstants.LESS_THAN));
        DataObject replications = db().get(IRD, stale);
        if (replications.isEmpty()) {
            return;
        }
        // Sets the three columns on every loaded row at once, then saves them in one update.
        replications.set(IRD, STATUS, YET_TO_START);
        replications.set(IRD, "REMARKS", I18N.getMsg("osd.ro.imagereplication.REQUEUED"));
        replications.set(IRD, "UPDATED_TIME", System.currentTimeMillis());
        db().update(replications);
        // values returns a set, so each office's file is written once even when several of its
        // rows were requeued.
        for (Long officeId : OSDTaskConfigUtil.<Long>values(replications, IRD, "BRANCH_OFFICE_ID")) {
            writeReplicationJSON(officeId);
        }
    }

    /** Zips what a remote office's PXE server needs from this server: its address and the PXE media. */
    public void generatePXEServerZip() throws Exception {
        // Server info and the hosted media with PE_MEDIA_TYPE 1 are merged into one JSON object
        // keyed by table name; a table name present in both keeps the media's value.
        JSONObject info = Do2JsonConverter.getJsonObject(db().get("OSDServerInfo", (Criteria) null));
        JSONObject media = Do2JsonConverter.getJsonObject(pxeMedia(eq("PEMediaDetails", "PE_MEDIA_TYPE", 1)));
        media.keySet().forEach(table -> info.put(table, media.get(table)));
        File zip = new File(OSDUtil.getInstance().getServerInstallationPath(), "client-data/osd/ro/OSDPXEServer.zip");
        zip.getParentFile().mkdirs();
        // FileOutputStream truncates, so each call replaces the previous zip, which holds the
        // single osd-server-info.json entry.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("osd-server-info.json"));
            out.write(info.toString().getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
    }

    public void markRestartRequiredShareRepositories(String[] notReachableRepoNames) throws Exception {
        DataObject repositories = db().get("ShareRepository", (Criteria) null);
        Iterator<Row> rows = repositories.getRows("ShareRepository");
        while (rows.hasNext()) {
            Row row = rows.next();
            // Every repository is rewritten: those in the list get true and all others false, so a
            // repository that is reachable again loses its flag.
            row.set("RESTART_REQUIRED", Arrays.asList(notReachableRepoNames).contains(row.get("STORAGE_LOCATION")));
        }
        db().update(repositories);
        // The server-wide restart parameter is set only for a non-empty list; this method does not
        // reset it.
        if (notReachableRepoNames.length > 0) {
            OSDUtil.getInstance().updateOSDParameter("IS_SERVER_RESTART_REQUIRED", "true");
        }
    }

    public void generateRestartMarkedImageReplicationJSON(String[] notReachableRepoNames) throws Exception {
        if (notReachableRepoNames.length == 0) {
            return;
        }
        // Call after markRestartRequiredShareRepositories: the files take RESTART_REQUIRED from
        // the ShareRepository rows, so each office with a replication whose image source is listed
        // gets a file carrying the new flag.
        SelectQuery query = replicationQuery(new Criteria(Column.getColumn("ShareRepository", "STORAGE_LOCATION"), notReachableRepoNames, QueryConstants.IN));
        for (Long officeId : OSDTaskConfigUtil.<Long>values(db().get(query), IRD, "BRANCH_OFFICE_ID")) {
            writeReplicationJSON(officeId);
        }
    }

    public boolean isReplicationPolicyWindowOpen(String repDaysOfWeek, String repWindowStart, String repWindowEnd) throws Exception {
        Set<DayOfWeek> days = days(repDaysOfWeek);
        LocalDateTime now = LocalDateTime.now();
        // Times parse as ISO local times such as "09:00"; malformed text throws
        // DateTimeParseException.
        LocalTime time = now.toLocalTime(), start = LocalTime.parse(repWindowStart), end = LocalTime.parse(repWindowEnd);
        // Overnight example, days "1" and 22:00 to 02:00: Monday 23:00 is open through today,
        // Tuesday 01:00 through the previous day, Tuesday 23:00 is closed. With start equal to
        // end, say 08:00, each listed day opens at 08:00 and closes at 08:00 the next day.
        boolean today = days.contains(now.getDayOfWeek()) && !time.isBefore(start);
        // The end time is exclusive: with days "1,3" and 09:00 to 17:00, Monday 12:00 is open,
        // while Monday 17:00 and Tuesday 12:00 are closed.
        if (start.isBefore(end)) {
            return today && time.isBefore(end);
        }
        // The window runs past midnight (a whole day when start equals end).
        return today || days.contains(now.getDayOfWeek().minus(1)) && time.isBefore(end);
    }

    public String getNextReplicationPeriod(String repDaysOfWeek, String repWindowStart) throws Exception {
        Set<DayOfWeek> days = days(repDaysOfWeek);
        LocalDateTime now = LocalDateTime.now();
        // Eight candidates, today through the same weekday next week: with days "1", start 09:00
        // and a Monday check at 10:00, today's start has passed and i = 7 gives next Monday 09:00.
        for (int i = 0; i <= 7; i++) {
            LocalDateTime next = now.toLocalDate().plusDays(i).atTime(LocalTime.parse(repWindowStart));
            if (days.contains(next.getDayOfWeek()) && next.isAfter(now)) {
                return next.format(PERIOD_FORMAT);
            }
        }
        // Reached only when no day is listed, such as for an empty days string.
        return "--";
    }

    /** Number of the office's replications per status name, only the statuses that occur. */
    public JSONObject getImageReplicationCount(Long remoteOfficeId) throws Exception {
        // JSONObject.increment starts a missing key at 1, so rows with statuses 1, 1 and 2 give
        // {"COMPLETED": 2, "INPROGRESS": 1}.
        JSONObject count = new JSONObject();
        Iterator<Row> rows = db().get(IRD, eq(IRD, "BRANCH_OFFICE_ID", remoteOfficeId)).getRows(IRD);
        while (rows.hasNext()) {
            count.increment(statusName(((Number) rows.next().get(STATUS)).intValue()));
        }
        return count;
    }

    /** The office's state: 2 something in progress, -1 something yet to start (or nothing), 3 something stopped or paused, 0 all replicated. */
    public int getImageReplicationStatus(JSONObject replicationCount) throws Exception {
        // Checked in priority order: {"COMPLETED": 3, "PAUSED": 1} gives 3, adding "INPROGRESS"
        // gives 2, and an office with only deletions pending gives -1.
        if (replicationCount.has(statusName(IN_PROGRESS))) {
            return 2;
        } else if (replicationCount.has(statusName(YET_TO_START))) {
            return -1;
        } else if (replicationCount.has(statusName(STOPPED)) || replicationCount.has(statusName(PAUSED))) {
            return 3;
        }
        return replicationCount.has(statusName(REPLICATED)) ? 0 : -1;
    }

    public JSONArray getImageReplicationStatus(Long imageId, Long remoteOfficeId, Criteria replicationStatusCrit) throws Exception {
        // Null IDs drop out through and(), so with both IDs and the status criterion null every
        // replication is returned.
        Criteria criteria = and(imageId == null ? null : eq(IRD, "IMAGE_ID", imageId), remoteOfficeId == null ? null : eq(IRD, "BRANCH_OFFICE_ID", remoteOfficeId));
        SelectQuery query = replicationQuery(and(criteria, replicationStatusCrit));
        // The inner join leaves out replications whose office row is missing; results sort by
        // image name, then office name.
        query.addJoin(new Join(IRD, BO, OFFICE_ID, OFFICE_ID, Join.INNER_JOIN));
        query.addSortColumn(new SortColumn("ImageDetails", "IMAGE_NAME", true));
        query.addSortColumn(new SortColumn(BO, "BRANCH_OFFICE_NAME", true));
        DataObject replications = db().get(query);
        JSONArray result = new JSONArray();
        Iterator<Row> rows = replications.getRows(IRD);
        while (rows.hasNext()) {
            Row row = rows.next();
            JSONObject json = copy(new JSONObject(), row, "REPLICATION_ID", "IMAGE_ID", "BRANCH_OFFICE_ID", STATUS, "REPLICATED_PERCENT", "UPDATED_TIME", "REMARKS", "ON_DEMAND");
            // Both extra rows come from the joined tables in the same DataObject, and a null row
            // adds nothing.
            copy(json, replications.getRow("ImageDetails", row), "IMAGE_NAME");
            result.put(copy(json, replications.getRow(BO, row), "BRANCH_OFFICE_NAME"));
        }
        return result;
    }

    public JSONArray getAllRemoteOffices() throws Exception {
        JSONArray offices = new JSONArray();
        Iterator<Row> rows = DCOSDUtil.getInstance().getRemoteOfficeDetailsDO(null).getRows(BO);
        while (rows.hasNext()) {
            offices.put(copy(new JSONObject(), rows.next(), "BRANCH_OFFICE_ID", "BRANCH_OFFICE_NAME"));
        }
        return offices;
    }

    /** With an image, only offices whose DS is installed, each with that image's replication there. */
    public JSONArray getRemoteOfficeDetails(Long remoteOfficeId, Long imageId) throws Exception {
        // With an image, requiring DS_STATUS 1 on the left-joined OSDDSDetails leaves out offices
        // whose DS has never reported; without an image, offices are listed whatever their DS
        // state.
        Criteria criteria = remoteOfficeId == null ? null : eq(BO, "BRANCH_OFFICE_ID", remoteOfficeId);
        return offices(imageId == null ? criteria : and(criteria, eq("OSDDSDetails", "DS_STATUS", 1)), imageId);
    }

    public DataObject getDSDO(Criteria criteria) throws Exception {
        return db().get("OSDDSDetails", criteria);
    }

    public JSONArray getRemoteOfficeDetailsJSON(String remoteOfficeName) throws Exception {
        // A null or empty name lists every office.
        return offices(nameLike(remoteOfficeName), null);
    }

    /** Each element: {"BRANCH_OFFICE_ID": id, "ImageReplicationDetails": [{"IMAGE_ID": id}, ...]}. */
    public void addImageReplicationDetails(JSONArray remoteOffices, Long userId) throws Exception {
        // One timestamp is shared by every row, and nothing is saved until the loop ends, so an
        // office without a DS fails the whole request with no rows written.
        long now = System.currentTimeMillis();
        // A sorted set, so each changed office's file is written once, in ascending ID order.
        Set<Long> changed = new TreeSet<>();
        DataObject replications = db().constructDataObject();
        for (int i = 0; i < remoteOffices.length(); i++) {
            Long officeId = remoteOffices.getJSONObject(i).getLong("BRANCH_OFFICE_ID");
            if (DCOSDUtil.getInstance().getDSResourceIDForRemoteOffice(officeId) == -1L) {
                throw new IllegalArgumentException("Remote office " + officeId + " has no distribution server");
            }
            JSONArray images = remoteOffices.getJSONObject(i).getJSONArray(IRD);
            for (int j = 0; j < images.length(); j++) {
                Long imageId = images.getJSONObject(j).getLong("IMAGE_ID");
                DataObject existing = db().get(IRD, eq(IRD, "IMAGE_ID", imageId).and(eq(IRD, "BRANCH_OFFICE_ID", officeId)));
                Row row = existing.getFirstRow(IRD);
                // An image already at the office is only queued again when it was stopped or is being deleted.
                if (row == null) {
                    row = new Row(IRD);
                    row.set("IMAGE_ID", imageId);
                    row.set("BRANCH_OFFICE_ID", officeId);
                    row.set("ADDED_BY", userId);
                } else if (!List.of(STOPPED, DELETE_PENDING).contains(((Number) row.get(STATUS)).intValue())) {
                    continue;
                }
                // New and requeued rows alike restart at -1 with 0 percent; requeued rows keep
                // their ADDED_BY.
                row.set(STATUS, YET_TO_START);
                row.set("REPLICATED_PERCENT", 0);
                row.set("UPDATED_TIME", now);
                replications.addRow(row);
                changed.add(officeId);
            }
        }
        db().update(replications);
        for (Long officeId : changed) {
            writeReplicationJSON(officeId);
        }
    }

    /** The PE media hosted on the PXE server of the office's DS. */
    public DataObject getRoPXEMediaDO(Long remoteOfficeId) throws Exception {
        // An office without a DS gives -1, which matches no Resource row and yields an empty
        // DataObject.
        Object dsName = db().get("Resource", eq("Resource", "RESOURCE_ID", DCOSDUtil.getInstance().getDSResourceIDForRemoteOffice(remoteOfficeId))).getFirstValue("Resource", "NAME");
        if (dsName == null) {
            return db().constructDataObject();
        }
        // Media are matched by the DS name against PXE_SERVER_NAME, and pxeMedia keeps only hosted
        // media.
        return pxeMedia(new Criteria(Column.getColumn("PXEPEMedia", "PXE_SERVER_NAME"), dsName, QueryConstants.EQUAL, false));
    }

    public JSONObject getOSDDsStatus(Long remoteOfficeId) throws Exception {
        Row ds = getDSDO(eq("OSDDSDetails", "BRANCH_OFFICE_ID", remoteOfficeId)).getFirstRow("OSDDSDetails");
        // Without a DS row the status is 0; REMARKS and UPDATED_TIME are copied only when the row
        // exists.
        JSONObject status = ds == null ? new JSONObject().put("DS_STATUS", 0) : copy(new JSONObject(), ds, "DS_STATUS", "REMARKS", "UPDATED_TIME");
        Object policyId = getROPolicyDO(remoteOfficeId).getFirstValue("OSDPolicyToBranchOfficeRel", "POLICY_ID");
        if (policyId != null) {
            // The window fields are added only when a policy is mapped to the office.
            Hashtable<String, Object> policy = DCOSDUtil.getInstance().getReplicationPolicyDetails((Long) policyId);
            String days = policy.get("REP_DAYS_OF_WEEK").toString(), start = policy.get("REP_WINDOW_START_TIME").toString();
            status.put("REPLICATION_WINDOW_OPEN", isReplicationPolicyWindowOpen(days, start, policy.get("REP_WINDOW_END_TIME").toString()));
            status.put("NEXT_REPLICATION", getNextReplicationPeriod(days, start));
        }
        return status;
    }

    public boolean isReplicatedImageUsedForDeployment(Long remoteOfficeId, Long replicationId) throws Exception {
        // An unknown replication gives a null image, and the method then returns false without
        // running the query.
        Object imageId = getImageReplicationDO(replicationId).getFirstValue(IRD, "IMAGE_ID");
        String[] task = {"DEPLOYMENT_TASK_ID"}, template = {"TEMPLATE_ID"};
        SelectQuery query = new SelectQueryImpl(Table.getTable("OSDTaskToBranchOfficeRel"));
        query.addJoin(new Join("OSDTaskToBranchOfficeRel", "OSDDeploymentTaskInfo", task, task, Join.INNER_JOIN));
        query.addJoin(new Join("OSDDeploymentTaskInfo", "DeploymentTemplate", template, template, Join.INNER_JOIN));
        // Matches any deployment task mapped to this office whose template uses the replication's
        // image.
        query.setCriteria(eq("OSDTaskToBranchOfficeRel", "BRANCH_OFFICE_ID", remoteOfficeId).and(eq("DeploymentTemplate", "IMAGE_ID", imageId)));
        return imageId != null && !db().get(query).isEmpty();
    }

    /** The row stays until the DS reports the copy deleted, so the caller can still read it. */
    public void deleteImageReplication(Long remoteOfficeId, Long replicationId) throws Exception {
        // Allowed from every status except 5, so the same deletion cannot be requested twice.
        changeStatus(remoteOfficeId, replicationId, DELETE_PENDING, false, YET_TO_START, REPLICATED, IN_PROGRESS, STOPPED, PAUSED);
    }

    public void stopImageReplication(Long remoteOfficeId, Long replicationId) throws Exception {
        // Only unfinished work can be stopped: statuses -1, 2 or 4.
        changeStatus(remoteOfficeId, replicationId, STOPPED, false, YET_TO_START, IN_PROGRESS, PAUSED);
    }

    public void pauseImageReplication(Long remoteOfficeId, Long replicationId) throws Exception {
        // Pausing is allowed only from -1 or 2.
        changeStatus(remoteOfficeId, replicationId, PAUSED, false, YET_TO_START, IN_PROGRESS);
    }

    public void resumeImageReplication(Long remoteOfficeId, Long replicationId) throws Exception {
        // Resuming puts a paused row back in the queue at -1, not straight to 2.
        changeStatus(remoteOfficeId, replicationId, YET_TO_START, false, PAUSED);
    }

    /** Queues the image again for the DS to copy at once, outside the policy's window. */
    public void invokeOnDemandImageReplication(Long remoteOfficeId, Long replicationId) throws Exception {
        // Allowed from every status but 2 and 5; the row is requeued at -1 with ON_DEMAND set and
        // its percent reset.
        changeStatus(remoteOfficeId, replicationId, YET_TO_START, true, YET_TO_START, REPLICATED, STOPPED, PAUSED);
    }

    public DataObject getImageReplicationDO(Long replicationId) throws Exception {
        return db().get(IRD, eq(IRD, "REPLICATION_ID", replicationId));
    }

    public DataObject getImageReplicationDO(Criteria criteria) throws Exception {
        // Rows come with their ImageDetails and source ShareRepository rows.
        return db().get(replicationQuery(criteria));
    }

    public DataObject getROPolicyDO(Long remoteOfficeId) throws Exception {
        return db().get("OSDPolicyToBranchOfficeRel", eq("OSDPolicyToBranchOfficeRel", "BRANCH_OFFICE_ID", remoteOfficeId));
    }

    public List<Properties> getPeMediaForRO(Long remoteOfficeId) throws Exception {
        List<Properties> media = new ArrayList<>();
        DataObject mediaDO = getRoPXEMediaDO(remoteOfficeId);
        Iterator<Row> rows = mediaDO.getRows("PEMediaDetails");
        while (rows.hasNext()) {
            Row row = rows.next();
            Properties props = SyMUtil.getRowAsProp(row);
            // Each hosted media row is merged with its PXEPEMedia row, whose values replace
            // same-named ones.
            props.putAll(SyMUtil.getRowAsProp(mediaDO.getRow("PXEPEMedia", row)));
            media.add(props);
        }
        return media;
    }

    /** Offices whose DS is installed, by name when given, each with the image's replication there when given. */
    public JSONArray getRoDetailsForSearch(Long imageId, String remoteOfficeName) throws Exception {
        return offices(and(nameLike(remoteOfficeName), eq("OSDDSDetails", "DS_STATUS", 1)), imageId);
    }

    public JSONArray getTaskRemoteOfficeDetails(Long imageId, Long taskId) throws Exception {
        // The offices are those mapped to the task in OSDTaskToBranchOfficeRel.
        Set<Long> officeIds = values(db().get("OSDTaskToBranchOfficeRel", eq("OSDTaskToBranchOfficeRel", "DEPLOYMENT_TASK_ID", taskId)), "OSDTaskToBranchOfficeRel", "BRANCH_OFFICE_ID");
        return offices(new Criteria(Column.getColumn(BO, "BRANCH_OFFICE_ID"), officeIds.toArray(), QueryConstants.IN), imageId);
    }

    /** Drops every replication of the images; a DS removes the copies its instructions no longer list. */
    public void deleteReplicatedImages(String[] imageIds) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn(IRD, "IMAGE_ID"), imageIds, QueryConstants.IN);
        // Rows are deleted outright, not set to 5; the office IDs are read before the delete so
        // their files can still be rewritten.
        Set<Long> officeIds = values(db().get(IRD, criteria), IRD, "BRANCH_OFFICE_ID");
        db().delete(criteria);
        for (Long officeId : officeIds) {
            writeReplicationJSON(officeId);
        }
    }

    /** Hands the office's new repository to its DS through the office's instructions. */
    public void addRepositoryToRO(String shareName, String sharePath, Long credentialId, int storageType, Long remoteOfficeId) throws Exception {
        Criteria criteria = eq("ShareRepository", "STORAGE_LOCATION", sharePath).and(eq("ShareRepository", "BRANCH_OFFICE_ID", remoteOfficeId)).and(eq("ShareRepository", "STORAGE_TYPE", storageType));
        // The repository must already be stored with this location, office and type; the file
        // written next lists all the office's ShareRepository rows, which is how the DS learns of
        // it.
        if (db().get("ShareRepository", criteria).isEmpty()) {
            throw new IllegalStateException("Repository " + shareName + " is not stored for remote office " + remoteOfficeId);
        }
        writeReplicationJSON(remoteOfficeId);
        osdLogger.log(Level.INFO, "Repository {0} ({1}) handed to remote office {2}", new Object[] {shareName, sharePath, remoteOfficeId});
    }

    private void changeStatus(Long remoteOfficeId, Long replicationId, int status, boolean onDemand, int... allowedFrom) throws Exception {
        // Matching both IDs makes a replication of another office fail like a missing one.
        DataObject replication = db().get(IRD, eq(IRD, "REPLICATION_ID", replicationId).and(eq(IRD, "BRANCH_OFFICE_ID", remoteOfficeId)));
        Row row = replication.getFirstRow(IRD);
        // Example: pausing passes allowedFrom -1 and 2, so a row at 3 throws and nothing is
        // written.
        if (row == null || IntStream.of(allowedFrom).noneMatch(s -> s == ((Number) row.get(STATUS)).intValue())) {
            throw new IllegalStateException("Replication " + replicationId + " of remote office " + remoteOfficeId + " cannot change to status " + status);
        }
        row.set(STATUS, status);
        // A manual change clears the last DS remark.
        row.set("REMARKS", null);
        row.set("UPDATED_TIME", System.currentTimeMillis());
        if (onDemand) {
            row.set("ON_DEMAND", true);
            // An on-demand request restarts the copy from 0 percent.
            row.set("REPLICATED_PERCENT", 0);
        }
        db().update(replication);
        // The file is rewritten after the update so the DS sees the new status.
        writeReplicationJSON(remoteOfficeId);
    }

    /** Writes the office's instructions for its DS: policy, repositories and replications. */
    private void writeReplicationJSON(Long remoteOfficeId) throws Exception {
        JSONObject json = new JSONObject().put("BRANCH_OFFICE_ID", remoteOfficeId);
        Object policyId = getROPolicyDO(remoteOfficeId).getFirstValue("OSDPolicyToBranchOfficeRel", "POLICY_ID");
        if (policyId != null) {
            // The policy is embedded only when the office has one.
            json.put("OSDReplicationPolicy", new JSONObject(DCOSDUtil.getInstance().getReplicationPolicyDetails((Long) policyId)));
        }
        // optJSONArray falls back to an empty array when the office has no repositories.
        json.put("ShareRepository", Do2JsonConverter.getJsonObject(db().get("ShareRepository", eq("ShareRepository", "BRANCH_OFFICE_ID", remoteOfficeId))).optJSONArray("ShareRepository", new JSONArray()));
        DataObject replications = db().get(replicationQuery(eq(IRD, "BRANCH_OFFICE_ID", remoteOfficeId)));
        JSONArray list = new JSONArray();
        Iterator<Row> rows = replications.getRows(IRD);
        while (rows.hasNext()) {
            Row row = rows.next();
            JSONObject entry = copy(new JSONObject(), row, "REPLICATION_ID", "IMAGE_ID", STATUS, "ON_DEMAND");
            copy(entry, replications.getRow("ImageDetails", row), "IMAGE_NAME");
            Row source = replications.getRow("ShareRepository", row);
            // The left join can leave the source row null, and since org.json drops keys put with
            // null, SOURCE_LOCATION is then left out.
            entry.put("SOURCE_LOCATION", source == null ? null : source.get("STORAGE_LOCATION"));
            // RESTART_REQUIRED is true only for a stored Boolean true; a missing source or a null
            // flag gives false.
            list.put(entry.put("RESTART_REQUIRED", source != null && Boolean.TRUE.equals(source.get("RESTART_REQUIRED"))));
        }
        json.put(IRD, list);
        File file = new File(OSDUtil.getInstance().getServerInstallationPath(), "client-data/osd/ro/" + remoteOfficeId + "/replication.json");
        file.getParentFile().mkdirs();
        // Files.writeString replaces earlier content, so each write is a full snapshot of the
        // office's rows.
        Files.writeString(file.toPath(), json.toString(2));
    }

    /** Replications with their image and the image's source repository. */
    private SelectQuery replicationQuery(Criteria criteria) {
        SelectQuery query = new SelectQueryImpl(Table.getTable(IRD));
        // The inner join drops replications whose image row is gone; the left join keeps those
        // whose source repository is missing.
        query.addJoin(new Join(IRD, "ImageDetails", IMAGE_ID, IMAGE_ID, Join.INNER_JOIN));
        query.addJoin(new Join("ImageDetails", "ShareRepository", new String[] {"IMAGE_LOCATION_ID"}, new String[] {"SHARE_REPOSITORY_ID"}, Join.LEFT_JOIN));
        query.setCriteria(criteria);
        return query;
    }

    private JSONArray offices(Criteria criteria, Long imageId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(BO));
        // All joins are left joins, so offices without a DS, DS details or policy still appear.
        query.addJoin(new Join(BO, "Resource", new String[] {"DS_RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join(BO, "OSDDSDetails", OFFICE_ID, OFFICE_ID, Join.LEFT_JOIN));
        query.addJoin(new Join(BO, "OSDPolicyToBranchOfficeRel", OFFICE_ID, OFFICE_ID, Join.LEFT_JOIN));
        query.addJoin(new Join("OSDPolicyToBranchOfficeRel", "OSDReplicationPolicy", new String[] {"POLICY_ID"}, new String[] {"POLICY_ID"}, Join.LEFT_JOIN));
        query.setCriteria(criteria);
        query.addSortColumn(new SortColumn(BO, "BRANCH_OFFICE_NAME", true));
        DataObject officesDO = db().get(query);
        Map<Object, Row> replications = new HashMap<>();
        if (imageId != null) {
            // If several rows share an office for this image, the last one read wins.
            db().get(IRD, eq(IRD, "IMAGE_ID", imageId)).getRows(IRD).forEachRemaining(r -> replications.put(r.get("BRANCH_OFFICE_ID"), r));
        }
        JSONArray result = new JSONArray();
        Iterator<Row> rows = officesDO.getRows(BO);
        while (rows.hasNext()) {
            Row office = rows.next();
            JSONObject json = copy(new JSONObject(), office, "BRANCH_OFFICE_ID", "BRANCH_OFFICE_NAME");
            Row ds = officesDO.getRow("Resource", office), dsDetails = officesDO.getRow("OSDDSDetails", office);
            json.put("DS_NAME", ds == null ? null : ds.get("NAME"));
            // An office with no DS details reports DS_STATUS 0, as in getOSDDsStatus.
            json.put("DS_STATUS", dsDetails == null ? 0 : dsDetails.get("DS_STATUS"));
            json.put("DS_REMARKS", dsDetails == null ? null : dsDetails.get("REMARKS"));
            copy(json, officesDO.getRow("OSDReplicationPolicy", office), "POLICY_ID", "POLICY_NAME");
            // copy with a null row adds no keys, so offices without this image's replication carry
            // no replication fields.
            result.put(copy(json, replications.get(office.get("BRANCH_OFFICE_ID")), "REPLICATION_ID", STATUS, "REPLICATED_PERCENT"));
        }
        return result;
    }

    private DataObject pxeMedia(Criteria criteria) throws Exception {
        String[] media = {"PE_MEDIA_ID"};
        SelectQuery query = new SelectQueryImpl(Table.getTable("PEMediaDetails"));
        query.addJoin(new Join("PEMediaDetails", "PXEPEMedia", media, media, Join.INNER_JOIN));
        // Only media with IS_HOSTED true; a null criterion leaves just that condition.
        query.setCriteria(and(criteria, eq("PXEPEMedia", "IS_HOSTED", true)));
        return db().get(query);
    }

    private static Set<DayOfWeek> days(String repDaysOfWeek) {
        Set<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);
        // Example: "1, 3,,7" gives Monday, Wednesday and Sunday; blank pieces are skipped, and
        // numbers outside 1 to 7 throw from DayOfWeek.of.
        for (String day : repDaysOfWeek.split(",")) {
            if (!day.isBlank()) {
                days.add(DayOfWeek.of(Integer.parseInt(day.trim())));
            }
        }
        return days;
    }

    /**
     * These names are the keys of getImageReplicationCount; the default branch also names any
     * unknown status.
     */
    private static String statusName(int status) {
        switch (status) {
            case YET_TO_START: return "YET_TO_START";
            case REPLICATED: return "COMPLETED";
            case IN_PROGRESS: return "INPROGRESS";
            case STOPPED: return "STOPPED";
            case PAUSED: return "PAUSED";
            default: return "DELETE_PENDING";
        }
    }

    private static JSONObject copy(JSONObject json, Row row, String... columns) {
        for (int i = 0; row != null && i < columns.length; i++) {
            // org.json removes a key when put receives null, so null columns leave no key rather
            // than a JSON null.
            json.put(columns[i], row.get(columns[i]));
        }
        return json;
    }

    private static Criteria nameLike(String remoteOfficeName) {
        // Wraps the text in % for a substring LIKE; null or empty text means no filter.
        return remoteOfficeName == null || remoteOfficeName.isEmpty() ? null : new Criteria(Column.getColumn(BO, "BRANCH_OFFICE_NAME"), "%" + remoteOfficeName + "%", QueryConstants.LIKE, false);
    }

    private static Criteria and(Criteria first, Criteria second) {
        // Either side may be null; both null gives null, which the queries take as no filter.
        return first == null ? second : second == null ? first : first.and(second);
    }
}
