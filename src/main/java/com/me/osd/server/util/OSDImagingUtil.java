/*
 * Tracks disk image captures in the database and drives their life cycle with the imaging agents.
 * processImageDetails creates or resets an ImageDetails row, stores it as in progress and forwards
 * the request to the connected client. processImagingResponse then applies each agent report:
 * metadata, partitions, progress, errors and final status. Periodic checks fail stale in-progress
 * images whose client is gone and refresh the availability flag from the ".osdi" file in the
 * image's repository. The remaining methods query, list, validate and delete images, send shrink
 * requests and rebuild a re-creation payload from the stored rows.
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
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.osd.server.websocket.ImageCreationClientManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OSDImagingUtil {
    /**
     * Status codes stored in IMAGE_STATUS; their order matters because setStatus maps a code to a
     * log label by indexing with code + 1.
     */
    public static final int IMAGE_STOPPED = -1, IMAGE_FAILED = 0, IMAGE_SUCCESS = 1, IMAGE_IN_PROGRESS = 2, IMAGE_PAUSED = 3;
    /**
     * Thirty minutes, 30 * 60 * 1000 = 1,800,000 ms, without an update before an in-progress image
     * is treated as unresponsive.
     */
    private static final long NO_RESPONSE_TIMEOUT = 30 * 60 * 1000L;
    /**
     * Keys copied from each entry of a response's Partitions array into ImagePartitions rows.
     */
    private static final String[] PARTITION_COLUMNS = {"DISK_NUMBER", "PARTITION_NUMBER", "PARTITION_NAME", "DRIVE_LETTER", "FILE_SYSTEM", "PARTITION_TYPE", "PARTITION_SIZE", "USED_SIZE", "IS_SYSTEM_PARTITION"};
    private static OSDImagingUtil instance;
    private Logger logger = Logger.getLogger("OSDLogger");

    public static synchronized OSDImagingUtil getInstance() {
        if (instance == null) {
            instance = new OSDImagingUtil();
        }
        return instance;
    }

    /**
     * Builds a select on ImageDetails with one left join per group of four strings: source table,
     * target table, source column, target column; the argument count must be a multiple of four or
     * the loop indexes past the end.
     */
    private static SelectQuery query(Criteria criteria, String... joins) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ImageDetails"));
        for (int i = 0; i < joins.length; i += 4) {
            query.addJoin(new Join(joins[i], joins[i + 1], new String[] {joins[i + 2]}, new String[] {joins[i + 3]}, Join.LEFT_JOIN));
        }
        query.setCriteria(criteria);
        return query;
    }

    /**
     * Image files live directly in the repository folder as IMAGE_NAME plus ".osdi", so location
     * "\\srv\img" and name "Win10" give "\\srv\img\Win10.osdi"; null means no repository or no
     * location.
     */
    static File imageFile(Row image, Row share) {
        return share == null || share.get("STORAGE_LOCATION") == null ? null : new File(share.get("STORAGE_LOCATION").toString(), image.get("IMAGE_NAME") + ".osdi");
    }

    /**
     * Type 1 images are keyed to a client by their OSD_RESOURCE_ID; for other types
     * processImageDetails stored the client id in IMAGE_INITIATED_TIME, so that column is read
     * back instead.
     */
    private static Long clientId(Row image) {
        return (Long) image.get(Integer.valueOf(1).equals(image.get("IMAGE_TYPE")) ? "OSD_RESOURCE_ID" : "IMAGE_INITIATED_TIME");
    }

    /**
     * Creates the folder under the server installation path when it does not yet exist and returns
     * its path either way.
     */
    public String getOSDClientDataDir() throws Exception {
        File dir = new File(OSDUtil.getInstance().getServerInstallationPath(), "client-data");
        dir.mkdirs();
        return dir.getPath();
    }

    /**
     * Only successful images are checked; a row is changed only when file presence differs from
     * the stored flag, and a stored null counts as different, then all rows are written in one
     * update.
     */
    public void validateAllImages() throws Exception {
        DataObject imagesDO = getImageStorageDO(eq("ImageDetails", "IMAGE_STATUS", IMAGE_SUCCESS));
        Iterator<Row> images = imagesDO.getRows("ImageDetails");
        while (images.hasNext()) {
            Row image = images.next();
            File file = imageFile(image, imagesDO.getRow("ShareRepository", image));
            Boolean available = file != null && file.isFile();
            if (!available.equals(image.get("IS_IMAGE_AVAILABLE"))) {
                logger.log(Level.INFO, "Image {0} available: {1}", new Object[] {image.get("IMAGE_NAME"), available});
                image.set("IS_IMAGE_AVAILABLE", available);
            }
        }
        db().update(imagesDO);
    }

    /**
     * Fails in-progress images whose last update is older than the timeout and whose client is no
     * longer connected; with now at 10,000,000 ms the cutoff is 8,200,000 ms. Connected clients
     * keep their images in progress however old.
     */
    public void checkForUnprocessedImages() throws Exception {
        Criteria stale = eq("ImageDetails", "IMAGE_STATUS", IMAGE_IN_PROGRESS)
                .and(new Criteria(Column.getColumn("ImageDetails", "UPDATED_TIME"), System.currentTimeMillis() - NO_RESPONSE_TIMEOUT, QueryConstants.LESS_THAN));
        DataObject imagesDO = getImageDO(stale);
        Iterator<Row> images = imagesDO.getRows("ImageDetails");
        while (images.hasNext()) {
            Row image = images.next();
            if (!ImageCreationClientManager.isClientAvailable(clientId(image))) {
                setStatus(image, IMAGE_FAILED, I18N.getMsg("osd.imaging.NO_RESPONSE"));
            }
        }
        db().update(imagesDO);
    }

    /**
     * Changes only the in-memory row and writes the log entry; the caller must persist the row's
     * DataObject afterwards.
     */
    private void setStatus(Row image, int status, String remarks) throws Exception {
        image.set("IMAGE_STATUS", status);
        image.set("REMARKS", remarks);
        image.set("UPDATED_TIME", System.currentTimeMillis());
        logImageCreation(image, new String[] {"STOPPED", "FAILED", "SUCCESS", "IN_PROGRESS", "PAUSED"}[status + 1], remarks);
    }

    private void logImageCreation(Row image, String status, String remarks) throws Exception {
        // The computer name comes from the image's OSD resource, falling back to "--" when none is
        // recorded.
        Object computerName = OSDUtil.getInstance().getOSDResourceDO((Long) image.get("OSD_RESOURCE_ID")).getFirstValue("OSDResource", "COMPUTER_NAME");
        OSDLogUtil.getInstance().logImageCreation((Long) image.get("IMAGE_ID"), (String) image.get("IMAGE_NAME"), computerName == null ? "--" : computerName.toString(), System.currentTimeMillis(), status, remarks);
    }

    /**
     * Returns false both for an unknown image and for an image whose flag is not exactly TRUE.
     */
    public boolean getImageAvailableStatus(Long imageId) throws Exception {
        return Boolean.TRUE.equals(getImageDO(imageId).getFirstValue("ImageDetails", "IS_IMAGE_AVAILABLE"));
    }

    public DataObject getImageStorageDO(Criteria criteria) throws Exception {
        // Left join keeps images whose repository row is gone, so callers get a null
        // ShareRepository row for them.
        return db().get(query(criteria, "ImageDetails", "ShareRepository", "IMAGE_LOCATION_ID", "SHARE_REPOSITORY_ID"));
    }

    public String getImageName(Long imageId) throws Exception {
        Object name = getImageDO(imageId).getFirstValue("ImageDetails", "IMAGE_NAME");
        return name == null ? null : name.toString();
    }

    public DataObject getImageDO(Criteria criteria) throws Exception {
        return db().get("ImageDetails", criteria);
    }

    public DataObject getImageDO(Long imageId) throws Exception {
        return getImageDO(eq("ImageDetails", "IMAGE_ID", imageId));
    }

    /**
     * Lists images ready for replication to an office: successful, STATUS 1, file available, and
     * not already in ImageReplicationDetails for that office. A blank name applies no filter,
     * while "win" becomes the pattern "%win%".
     */
    public JSONArray getImages(Long remoteOfficeId, String imageName) throws Exception {
        Criteria criteria = eq("ImageDetails", "IMAGE_STATUS", IMAGE_SUCCESS).and(eq("ImageDetails", "STATUS", 1)).and(eq("ImageDetails", "IS_IMAGE_AVAILABLE", true));
        if (imageName != null && !imageName.trim().isEmpty()) {
            criteria = criteria.and(new Criteria(Column.getColumn("ImageDetails", "IMAGE_NAME"), "%" + imageName.trim() + "%", QueryConstants.LIKE, false));
        }
        Set<Object> replicated = values(db().get("ImageReplicationDetails", eq("ImageReplicationDetails", "BRANCH_OFFICE_ID", remoteOfficeId)), "ImageReplicationDetails", "IMAGE_ID");
        JSONArray images = new JSONArray();
        Iterator<Row> rows = getImageDO(criteria).getRows("ImageDetails");
        while (rows.hasNext()) {
            Row row = rows.next();
            if (!replicated.contains(row.get("IMAGE_ID"))) {
                images.put(new JSONObject().put("IMAGE_ID", row.get("IMAGE_ID")).put("IMAGE_NAME", row.get("IMAGE_NAME"))
                        .put("IMAGE_SIZE", row.get("IMAGE_SIZE")).put("CAPTURED_OS", row.get("CAPTURED_OS")));
            }
        }
        return images;
    }

    /**
     * TreeSet removes duplicate OS names and sorts them in natural string order; null values are
     * skipped.
     */
    public List<String> getOSList() throws Exception {
        Set<String> osList = new TreeSet<>();
        getImageDO(eq("ImageDetails", "IMAGE_STATUS", IMAGE_SUCCESS)).get("ImageDetails", "CAPTURED_OS").forEachRemaining(os -> {
            if (os != null) {
                osList.add(os.toString());
            }
        });
        return new ArrayList<>(osList);
    }

    /**
     * The inner join limits the list to offices with at least one image replication row; a null
     * name returns every such office.
     */
    public List<Properties> getImagedRoList(String remoteOfficeName) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
        query.addJoin(new Join("BranchOfficeDetails", "ImageReplicationDetails", new String[] {"BRANCH_OFFICE_ID"}, new String[] {"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(new Column("BranchOfficeDetails", "*"));
        if (remoteOfficeName != null) {
            query.setCriteria(new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), remoteOfficeName, QueryConstants.EQUAL, false));
        }
        List<Properties> offices = new ArrayList<>();
        Iterator<Row> rows = db().get(query).getRows("BranchOfficeDetails");
        while (rows.hasNext()) {
            Row row = rows.next();
            Properties office = new Properties();
            office.put("BRANCH_OFFICE_ID", row.get("BRANCH_OFFICE_ID"));
            office.put("BRANCH_OFFICE_NAME", row.get("BRANCH_OFFICE_NAME"));
            offices.add(office);
        }
        return offices;
    }

    public boolean isImageCreationInProgress() throws Exception {
        return !getImageDO(eq("ImageDetails", "IMAGE_STATUS", IMAGE_IN_PROGRESS)).isEmpty();
    }

    /**
     * True when no other image than excludeImageId already uses the trimmed name; a null imageName
     * throws.
     */
    public boolean validateImageName(String imageName, Long excludeImageId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_NAME"), imageName.trim(), QueryConstants.EQUAL, false);
        return getImageDO(criteria.and(new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), excludeImageId, QueryConstants.NOT_EQUAL))).isEmpty();
    }

    /**
     * Both shrink requests wrap the same details under the "ShrinkDetails" key and differ only in
     * the request code sent to the agent.
     */
    public void sendGetShrinkDataRequest(Long osdResourceId, JSONObject shrinkDetails) throws Exception {
        OSDAgentUtil.getInstance().sendDataToAgent(osdResourceId, OSDAgentUtil.request(OSDAgentUtil.SHRINK_DATA, "ShrinkDetails", shrinkDetails));
    }

    public void sendDoShrinkRequest(Long osdResourceId, JSONObject shrinkDetails) throws Exception {
        OSDAgentUtil.getInstance().sendDataToAgent(osdResourceId, OSDAgentUtil.request(OSDAgentUtil.DO_SHRINK, "ShrinkDetails", shrinkDetails));
    }

    /**
     * Joins the image to its resource, manufacturer, model, repository, error code and imaging
     * attributes, six left joins from 24 strings.
     */
    public DataObject getCompleteImageDO(Criteria criteria) throws Exception {
        return db().get(query(criteria, "ImageDetails", "OSDResource", "OSD_RESOURCE_ID", "OSD_RESOURCE_ID", "OSDResource", "Manufacturer", "MANUFACTURER_ID", "MANUFACTURER_ID",
                "OSDResource", "Model", "MODEL_ID", "MODEL_ID", "ImageDetails", "ShareRepository", "IMAGE_LOCATION_ID", "SHARE_REPOSITORY_ID",
                "ImageDetails", "ImageErrorCode", "IMAGE_ID", "IMAGE_ID", "ImageDetails", "OSImagingAttributes", "IMAGE_ID", "IMAGE_ID"));
    }

    /**
     * When the image file exists in the given repository, the image is repointed to that
     * repository and marked available. Otherwise the result carries an error message naming the
     * file, or the image id when no file path could be built, and the location, or the repository
     * id when the repository is unknown.
     */
    public JSONObject validateImageRepository(Long imageId, Long shareRepositoryId) throws Exception {
        DataObject imageDO = getImageDO(imageId);
        Row image = imageDO.getFirstRow("ImageDetails");
        Row share = db().get("ShareRepository", eq("ShareRepository", "SHARE_REPOSITORY_ID", shareRepositoryId)).getFirstRow("ShareRepository");
        File file = image == null ? null : imageFile(image, share);
        boolean found = file != null && file.isFile();
        JSONObject result = new JSONObject().put("IMAGE_AVAILABLE", found);
        if (found) {
            image.set("IMAGE_LOCATION_ID", shareRepositoryId);
            image.set("IS_IMAGE_AVAILABLE", true);
            db().update(imageDO);
        } else {
            result.put("OSD_ERROR_MESSAGE", I18N.getMsg("osd.imaging.IMAGE_NOT_FOUND", file == null ? imageId : file.getName(), share == null ? shareRepositoryId : share.get("STORAGE_LOCATION")));
        }
        return result;
    }

    /**
     * Does nothing for an unknown image or one without a repository location, and no error is
     * raised when the file is already absent.
     */
    public void deleteImageFromShare(Long imageId) throws Exception {
        DataObject imageDO = getImageStorageDO(eq("ImageDetails", "IMAGE_ID", imageId));
        Row image = imageDO.getFirstRow("ImageDetails");
        File file = image == null ? null : imageFile(image, imageDO.getRow("ShareRepository", image));
        if (file != null) {
            Files.deleteIfExists(file.toPath());
        }
    }

    /**
     * Shrink details are removed through the partition ids first, and the dependent tables before
     * ImageDetails, so child rows are gone before the image rows they belong to.
     */
    public void deleteImageFromDB(String[] imageIds) throws Exception {
        Set<Object> partitionIds = values(getImagePartitionDO(new Criteria(Column.getColumn("ImagePartitions", "IMAGE_ID"), imageIds, QueryConstants.IN)), "ImagePartitions", "PARTITION_ID");
        db().delete(new Criteria(Column.getColumn("ShrinkPartitionDetails", "PARTITION_ID"), partitionIds.toArray(), QueryConstants.IN));
        for (String table : new String[] {"ImagePartitions", "ImageInProgress", "ImageErrorCode", "OSImagingAttributes", "ImageDetails"}) {
            db().delete(new Criteria(Column.getColumn(table, "IMAGE_ID"), imageIds, QueryConstants.IN));
        }
    }

    public void processImageDetails(String requestJSON, Long osdResourceId, Long clientId) throws Exception {
        JSONObject request = new JSONObject(requestJSON);
        JSONObject creation = request.getJSONObject("OSDRequest").getJSONObject("ImageCreation");
        int requestType = request.getJSONObject("OSDRequest").getInt("REQUEST_TYPE");
        // The connected-client check comes before any database write, so an offline client leaves
        // the image untouched.
        if (!ImageCreationClientManager.isClientAvailable(clientId)) {
            throw new IllegalStateException("The agent of client " + clientId + " is not connected");
        }
        // A missing IMAGE_ID defaults to -1 and the lookup then finds no row, so a new image row
        // is built.
        DataObject imageDO = getImageDO(creation.optLong("IMAGE_ID", -1L));
        Row image = imageDO.getFirstRow("ImageDetails");
        long now = System.currentTimeMillis();
        if (image == null) {
            image = new Row("ImageDetails");
            image.set("IMAGE_NAME", creation.getString("IMAGE_NAME"));
            image.set("OSD_RESOURCE_ID", osdResourceId);
            // Without a resource id the image is type 2 and IMAGE_INITIATED_TIME holds the client
            // id, which clientId() later reads back; with one it is type 1 and holds the start
            // time.
            image.set("IMAGE_TYPE", osdResourceId == null ? 2 : 1);
            image.set("IMAGE_INITIATED_TIME", osdResourceId == null ? clientId : now);
            image.set("IMAGE_LOCATION_ID", creation.getLong("IMAGE_LOCATION_ID"));
            image.set("IMAGE_CREATED_BY", creation.optString("COMPUTER_NAME", null));
            if (osdResourceId == null && creation.has("COMPUTER_NAME")) {
                // A type 2 request that names its computer is tied to that computer's OSD
                // resource, with the domain defaulting to "WORKGROUP".
                image.set("OSD_RESOURCE_ID", OSDUtil.getInstance().getOSDResourceRow(creation.getString("COMPUTER_NAME"), creation.optString("COMPUTER_DOMAIN_NAME", "WORKGROUP")).get("OSD_RESOURCE_ID"));
            }
            imageDO.addRow(image);
        } else if (Integer.valueOf(1).equals(image.get("IMAGE_TYPE"))) {
            image.set("IMAGE_INITIATED_TIME", now);
        }
        if (creation.has("DISK_DRIVE_NAME")) {
            image.set("DISK_DRIVE_TYPE", diskDriveTypeId(creation.getString("DISK_DRIVE_NAME")));
        }
        if (request.getJSONObject("OSDRequest").has("AgentInfo") && image.get("OSD_RESOURCE_ID") != null) {
            OSDAgentUtil.getInstance().updateResourceFacts((Long) image.get("OSD_RESOURCE_ID"), request.getJSONObject("OSDRequest").getJSONObject("AgentInfo"));
        }
        Object location = db().get("ShareRepository", eq("ShareRepository", "SHARE_REPOSITORY_ID", image.get("IMAGE_LOCATION_ID"))).getFirstValue("ShareRepository", "STORAGE_LOCATION");
        // Throwing here happens before db().update, so a new image row is not saved when its
        // repository does not exist.
        if (location == null) {
            throw new IllegalStateException("The image repository " + image.get("IMAGE_LOCATION_ID") + " does not exist");
        }
        // Every run resets the image to in progress and unavailable, with created time -1 until a
        // successful response stamps it; remarks use the request type, so type 1 reads
        // "osd.imaging.REQUEST_TYPE_1".
        image.set("IMAGE_CREATED_TIME", -1L);
        image.set("IS_IMAGE_AVAILABLE", false);
        image.set("IMAGE_STATUS", IMAGE_IN_PROGRESS);
        image.set("REMARKS", I18N.getMsg("osd.imaging.REQUEST_TYPE_" + requestType));
        image.set("UPDATED_TIME", now);
        db().update(imageDO);
        // The id is read after the update, which is where a newly added row receives it.
        Long imageId = (Long) image.get("IMAGE_ID");
        // Imaging attributes are written only once per image; later runs keep the first
        // compression and memory settings.
        if (creation.has("COMPRESSION_TYPE") && db().get("OSImagingAttributes", eq("OSImagingAttributes", "IMAGE_ID", imageId)).isEmpty()) {
            Row attributes = new Row("OSImagingAttributes");
            attributes.set("IMAGE_ID", imageId);
            attributes.set("COMPRESSION_TYPE", creation.get("COMPRESSION_TYPE"));
            attributes.set("MEMORY_USAGE_LEVEL", creation.opt("MEMORY_USAGE_LEVEL"));
            DataObject attributesDO = db().constructDataObject();
            attributesDO.addRow(attributes);
            db().add(attributesDO);
        }
        // Progress and error rows from an earlier run are cleared so the new run starts without
        // stale values.
        db().delete(eq("ImageInProgress", "IMAGE_ID", imageId));
        db().delete(eq("ImageErrorCode", "IMAGE_ID", imageId));
        // The original request is forwarded to the client with the id, final name and repository
        // location filled in.
        creation.put("IMAGE_ID", imageId).put("IMAGE_NAME", image.get("IMAGE_NAME")).put("STORAGE_LOCATION", location);
        OSDAgentUtil.getInstance().sendDataToAgent(clientId, request.toString());
        logImageCreation(image, "INITIATED", null);
    }

    /**
     * Responses for unknown image ids are ignored. A missing IMAGE_STATUS counts as in progress,
     * and only keys present in the response overwrite stored columns.
     */
    public void processImagingResponse(JSONObject response) throws Exception {
        DataObject imageDO = getImageStorageDO(eq("ImageDetails", "IMAGE_ID", response.getLong("IMAGE_ID")));
        Row image = imageDO.getFirstRow("ImageDetails");
        if (image == null) {
            return;
        }
        Long imageId = (Long) image.get("IMAGE_ID");
        int status = response.optInt("IMAGE_STATUS", IMAGE_IN_PROGRESS);
        long now = System.currentTimeMillis();
        image.set("UPDATED_TIME", now);
        copy(response, image, "CAPTURED_OS", "BIOS_MODE", "SECURE_BOOT", "DISK_STYLE", "HARD_DISK_SIZE", "IMAGE_SIZE", "AVERAGE_SPEED");
        if (response.has("DISK_DRIVE_NAME")) {
            image.set("DISK_DRIVE_TYPE", diskDriveTypeId(response.getString("DISK_DRIVE_NAME")));
        }
        if (response.has("AgentInfo") && image.get("OSD_RESOURCE_ID") != null) {
            OSDAgentUtil.getInstance().updateResourceFacts((Long) image.get("OSD_RESOURCE_ID"), response.getJSONObject("AgentInfo"));
        }
        // The file is checked before marking success, so a success report whose file cannot be
        // found leaves the image unavailable.
        if (status == IMAGE_SUCCESS) {
            File file = imageFile(image, imageDO.getRow("ShareRepository", image));
            image.set("IMAGE_CREATED_TIME", now);
            image.set("IS_IMAGE_AVAILABLE", file != null && file.isFile());
        }
        // Only success and failure are written to IMAGE_STATUS here; stopped and paused reports
        // change progress rows but leave the status to updateImageStatusForRequestSent.
        if (status == IMAGE_SUCCESS || status == IMAGE_FAILED) {
            setStatus(image, status, response.optString("REMARKS", ""));
        }
        db().update(imageDO);
        // A Partitions array replaces the stored partitions completely, deleting shrink details of
        // the old partitions before the partitions themselves.
        if (response.has("Partitions")) {
            Set<Object> oldIds = values(getImagePartitionDO(eq("ImagePartitions", "IMAGE_ID", imageId)), "ImagePartitions", "PARTITION_ID");
            db().delete(new Criteria(Column.getColumn("ShrinkPartitionDetails", "PARTITION_ID"), oldIds.toArray(), QueryConstants.IN));
            db().delete(eq("ImagePartitions", "IMAGE_ID", imageId));
            DataObject partitionsDO = db().constructDataObject();
            JSONArray partitions = response.getJSONArray("Partitions");
            for (int i = 0; i < partitions.length(); i++) {
                Row partition = new Row("ImagePartitions");
                partition.set("IMAGE_ID", imageId);
                copy(partitions.getJSONObject(i), partition, PARTITION_COLUMNS);
                partitionsDO.addRow(partition);
            }
            db().add(partitionsDO);
        }
        // Overall progress lives in a single row per image with PARTITION_ID -1, created on the
        // first progress report and updated afterwards.
        if (status == IMAGE_IN_PROGRESS && response.has("COMPLETED_PERCENT")) {
            DataObject progressDO = db().get("ImageInProgress", eq("ImageInProgress", "IMAGE_ID", imageId).and(eq("ImageInProgress", "PARTITION_ID", -1L)));
            Row progress = progressDO.getFirstRow("ImageInProgress");
            if (progress == null) {
                progress = new Row("ImageInProgress");
                progress.set("IMAGE_ID", imageId);
                progress.set("PARTITION_ID", -1L);
                progressDO.addRow(progress);
            }
            copy(response, progress, "IMAGE_SIZE", "COMPLETED_SIZE", "COMPLETED_PERCENT", "ESTIMATED_TIME", "SPEED");
            db().update(progressDO);
        } else if (status == IMAGE_SUCCESS || status == IMAGE_FAILED || status == IMAGE_STOPPED) {
            db().delete(eq("ImageInProgress", "IMAGE_ID", imageId));
        }
        // At most one error row is kept per image; a new failure with an error code replaces the
        // previous one.
        if (status == IMAGE_FAILED && response.has("OSD_ERROR_CODE")) {
            db().delete(eq("ImageErrorCode", "IMAGE_ID", imageId));
            Row error = new Row("ImageErrorCode");
            error.set("IMAGE_ID", imageId);
            error.set("SYSTEM_ERROR_CODE", response.get("OSD_ERROR_CODE"));
            error.set("ERROR_MESSAGE", response.optString("REMARKS", null));
            DataObject errorDO = db().constructDataObject();
            errorDO.addRow(error);
            db().add(errorDO);
        }
    }

    /**
     * Finds or inserts the drive type by name and returns its id; synchronized so concurrent
     * responses cannot insert the same name twice.
     */
    private static synchronized Object diskDriveTypeId(String name) throws Exception {
        DataObject typeDO = db().get("DiskDriveType", eq("DiskDriveType", "DISK_DRIVE_NAME", name));
        if (typeDO.isEmpty()) {
            Row type = new Row("DiskDriveType");
            type.set("DISK_DRIVE_NAME", name);
            typeDO.addRow(type);
            db().add(typeDO);
        }
        return typeDO.getFirstValue("DiskDriveType", "DISK_DRIVE_TYPE_ID");
    }

    /**
     * Keys absent from the source leave the column's current value unchanged.
     */
    private static void copy(JSONObject from, Row to, String... columns) {
        for (String column : columns) {
            if (from.has(column)) {
                to.set(column, from.get(column));
            }
        }
    }

    /**
     * Request type 2 maps to stopped, 3 to paused and any other value to in progress. This writes
     * straight to the table without the log entry that setStatus adds.
     */
    public void updateImageStatusForRequestSent(Long imageId, int requestType) throws Exception {
        updateStatus(imageId, requestType == 2 ? IMAGE_STOPPED : requestType == 3 ? IMAGE_PAUSED : IMAGE_IN_PROGRESS, I18N.getMsg("osd.imaging.REQUEST_TYPE_" + requestType));
    }

    public void updateImageReCreationFailed(Long imageId) throws Exception {
        updateStatus(imageId, IMAGE_FAILED, I18N.getMsg("osd.imaging.RECREATION_FAILED"));
    }

    private void updateStatus(Long imageId, int status, String remarks) throws Exception {
        UpdateQuery update = new UpdateQueryImpl("ImageDetails");
        update.setUpdateColumn("IMAGE_STATUS", status);
        update.setUpdateColumn("REMARKS", remarks);
        update.setUpdateColumn("UPDATED_TIME", System.currentTimeMillis());
        update.setCriteria(eq("ImageDetails", "IMAGE_ID", imageId));
        db().update(update);
    }

    /**
     * Loads the image with its imaging attributes and partitions, the rows getImageReCreationJSON
     * reads.
     */
    public DataObject getReCreateImageDO(Long imageId) throws Exception {
        return db().get(query(eq("ImageDetails", "IMAGE_ID", imageId), "ImageDetails", "OSImagingAttributes", "IMAGE_ID", "IMAGE_ID", "ImageDetails", "ImagePartitions", "IMAGE_ID", "IMAGE_ID"));
    }

    /**
     * Rebuilds a creation request from stored rows; compression settings are included only when an
     * attributes row exists, and each partition is reduced to its disk and partition numbers.
     */
    public JSONObject getImageReCreationJSON(DataObject reCreateImageDO) throws Exception {
        Row image = reCreateImageDO.getFirstRow("ImageDetails");
        JSONObject creation = new JSONObject();
        for (String column : new String[] {"IMAGE_ID", "IMAGE_NAME", "IMAGE_TYPE", "IMAGE_LOCATION_ID"}) {
            creation.put(column, image.get(column));
        }
        Row attributes = reCreateImageDO.getFirstRow("OSImagingAttributes");
        if (attributes != null) {
            creation.put("COMPRESSION_TYPE", attributes.get("COMPRESSION_TYPE")).put("MEMORY_USAGE_LEVEL", attributes.get("MEMORY_USAGE_LEVEL"));
        }
        JSONArray partitions = new JSONArray();
        Iterator<Row> rows = reCreateImageDO.getRows("ImagePartitions");
        while (rows.hasNext()) {
            Row row = rows.next();
            partitions.put(new JSONObject().put("DISK_NUMBER", row.get("DISK_NUMBER")).put("PARTITION_NUMBER", row.get("PARTITION_NUMBER")));
        }
        return creation.put("Partitions", partitions);
    }

    /**
     * Counts distinct ids of successful images.
     */
    public int getImageSuccessCount() throws Exception {
        return values(getImageDO(eq("ImageDetails", "IMAGE_STATUS", IMAGE_SUCCESS)), "ImageDetails", "IMAGE_ID").size();
    }

    /**
     * Maps id to name for successful images with STATUS 1; unlike getImages, the file-availability
     * flag is not required.
     */
    public Hashtable<Long, String> getImageHash() throws Exception {
        Hashtable<Long, String> images = new Hashtable<>();
        Iterator<Row> rows = getImageDO(eq("ImageDetails", "IMAGE_STATUS", IMAGE_SUCCESS).and(eq("ImageDetails", "STATUS", 1))).getRows("ImageDetails");
        while (rows.hasNext()) {
            Row row = rows.next();
            images.put((Long) row.get("IMAGE_ID"), row.get("IMAGE_NAME").toString());
        }
        return images;
    }

    public DataObject getImagePartitionDO(Criteria criteria) throws Exception {
        return db().get("ImagePartitions", criteria);
    }
}
