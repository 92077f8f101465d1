/*
 * Keeps the ShareRepository rows, which are storage locations typed as image share, driver
 * repository or driver library, each owned by an office. Office 1 is also where addShareRepository
 * puts rows with a null office. validateAllShareRepository probes office 1's locations and carries
 * status changes over to driver availability. The delete and credential-update methods act only
 * when both the repository ID and the office match. The path checks reject a location already used
 * by another storage type. Reachability means that the server process sees a readable directory.
 */
package com.me.osd.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OSDShareRepository {
    /**
     * Share status written when a probe fails, alongside ACTIVE_SHARE_STATUS (1) and
     * VALIDATION_PENDING_SHARE_STATUS (2) in OSDConstants.
     */
    public static final int NOT_REACHABLE_SHARE_STATUS = 3;
    private static final Logger LOGGER = Logger.getLogger("OSDLogger");
    private static OSDShareRepository instance;

    public static synchronized OSDShareRepository getInstance() {
        if (instance == null) {
            instance = new OSDShareRepository();
        }
        return instance;
    }

    private static Persistence db() throws Exception {
        return OSDUtil.getInstance().getPersistence();
    }

    private static Criteria crit(String column, Object value, int comparator) {
        return new Criteria(Column.getColumn("ShareRepository", column), value, comparator);
    }

    /**
     * Both the ID and the office must match, so an ID that belongs to another office finds
     * nothing.
     */
    private static Criteria idCrit(Long shareId, Long remoteOfficeId) {
        return crit("SHARE_REPOSITORY_ID", shareId, QueryConstants.EQUAL).and(crit("BRANCH_OFFICE_ID", remoteOfficeId, QueryConstants.EQUAL));
    }

    /**
     * True only for an existing, readable directory. A path string that Paths rejects, or a
     * runtime denial, gives false instead of an exception.
     */
    public static boolean isReachable(String location) {
        try {
            Path path = Paths.get(location);
            return Files.isDirectory(path) && Files.isReadable(path);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Probes every repository of office 1. A null status counts as 0, which never equals 1 or 3,
     * so such a row is always written. Rows whose status stays the same are skipped, which means
     * driver availability changes only on a transition. Validation-pending rows become active or
     * unreachable here.
     */
    public void validateAllShareRepository() throws Exception {
        DataObject shareDO = db().get("ShareRepository", crit("BRANCH_OFFICE_ID", OSDConstants.LONG_ONE, QueryConstants.EQUAL));
        Iterator<Row> rows = shareDO.getRows("ShareRepository");
        while (rows.hasNext()) {
            Row row = rows.next();
            Long shareId = (Long) row.get("SHARE_REPOSITORY_ID");
            int oldStatus = row.get("STATUS") == null ? 0 : ((Number) row.get("STATUS")).intValue();
            boolean reachable = isReachable(String.valueOf(row.get("STORAGE_LOCATION")));
            int status = reachable ? OSDConstants.ACTIVE_SHARE_STATUS : NOT_REACHABLE_SHARE_STATUS;
            if (status == oldStatus) {
                continue;
            }
            LOGGER.log(Level.INFO, "Share repository {0} at {1} is now in status {2}", new Object[]{shareId, row.get("STORAGE_LOCATION"), status});
            // Status changes are collected in shareDO and stored together at the end, while driver
            // availability is updated at once. If a later step throws, the driver tables may be
            // changed while the statuses are not stored.
            row.set("STATUS", status);
            shareDO.updateRow(row);
            // Applies to driver repositories and libraries only. On reachable, every
            // HardwareTargetOSMapping of this library is marked driver-available; on unreachable,
            // OSDDriverRepository marks its drivers unavailable.
            if (((Number) row.get("STORAGE_TYPE")).intValue() != OSDConstants.STORAGE_TYPE_SHARE) {
                if (reachable) {
                    UpdateQuery available = new UpdateQueryImpl("HardwareTargetOSMapping");
                    available.setUpdateColumn("IS_DRIVER_AVAILABLE", true);
                    available.setCriteria(new Criteria(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"), shareId, QueryConstants.EQUAL));
                    db().update(available);
                } else {
                    OSDDriverRepository.getInstance().setDriversAsUnavailable(shareId);
                }
            }
        }
        db().update(shareDO);
    }

    /**
     * Maps each matching repository ID to its LAST_UPDATE_TIME, using -1 when no time is stored.
     */
    public Hashtable<Long, Long> getShareRepositoryHash(Criteria criteria) throws Exception {
        Hashtable<Long, Long> hash = new Hashtable<>();
        Iterator<Row> rows = db().get("ShareRepository", criteria).getRows("ShareRepository");
        while (rows.hasNext()) {
            Row row = rows.next();
            Object updated = row.get("LAST_UPDATE_TIME");
            hash.put((Long) row.get("SHARE_REPOSITORY_ID"), updated == null ? -1L : ((Number) updated).longValue());
        }
        return hash;
    }

    /**
     * Null for a null ID, for an unknown ID, or for a row without a location.
     */
    public String getStorageLocation(Long shareRepositoryId) throws Exception {
        if (shareRepositoryId == null) {
            return null;
        }
        Object location = db().get("ShareRepository", crit("SHARE_REPOSITORY_ID", shareRepositoryId, QueryConstants.EQUAL)).getFirstValue("ShareRepository", "STORAGE_LOCATION");
        return location == null ? null : location.toString();
    }

    // Repositories of the type in the office that are active or wait for validation.
    DataObject getUsableDO(Long remoteOfficeId, int storageType) throws Exception {
        // Office and type must match exactly, and the status must be 1 or 2; unreachable rows (3)
        // are left out.
        return db().get("ShareRepository", crit("BRANCH_OFFICE_ID", remoteOfficeId, QueryConstants.EQUAL).and(crit("STORAGE_TYPE", storageType, QueryConstants.EQUAL))
                .and(crit("STATUS", new int[]{OSDConstants.ACTIVE_SHARE_STATUS, OSDConstants.VALIDATION_PENDING_SHARE_STATUS}, QueryConstants.IN)));
    }

    /**
     * Image-share repositories only, as ID → [name, location] lists.
     */
    public Hashtable<Long, ArrayList<String>> getShareRepositoryHashUI(Long remoteOfficeId) throws Exception {
        Hashtable<Long, ArrayList<String>> hash = new Hashtable<>();
        Iterator<Row> rows = getUsableDO(remoteOfficeId, OSDConstants.STORAGE_TYPE_SHARE).getRows("ShareRepository");
        while (rows.hasNext()) {
            Row row = rows.next();
            hash.put((Long) row.get("SHARE_REPOSITORY_ID"), new ArrayList<>(Arrays.asList((String) row.get("SHARE_REPOSITORY_NAME"), (String) row.get("STORAGE_LOCATION"))));
        }
        return hash;
    }

    /**
     * A null location gives IS_REACHABLE false. The space figures, in bytes, are added only when
     * the location is reachable. IMAGES_SIZE is added only when isImageRepo is TRUE, and a null
     * counts as false. It sums IMAGE_SIZE over the images stored on this share, counting null
     * sizes as 0: sizes 100, null and 50 give 150.
     */
    public JSONObject getShareFreeSpaceInfo(Long shareId, Boolean isImageRepo) throws Exception {
        String location = getStorageLocation(shareId);
        JSONObject info = new JSONObject().put("SHARE_REPOSITORY_ID", shareId).put("IS_REACHABLE", location != null && isReachable(location));
        if (info.getBoolean("IS_REACHABLE")) {
            File folder = new File(location);
            info.put("FREE_SPACE", folder.getUsableSpace()).put("TOTAL_SPACE", folder.getTotalSpace());
        }
        if (Boolean.TRUE.equals(isImageRepo)) {
            long used = 0;
            Iterator<Row> images = db().get("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "IMAGE_LOCATION_ID"), shareId, QueryConstants.EQUAL)).getRows("ImageDetails");
            while (images.hasNext()) {
                Object size = images.next().get("IMAGE_SIZE");
                used += size == null ? 0 : ((Number) size).longValue();
            }
            info.put("IMAGES_SIZE", used);
        }
        return info;
    }

    /**
     * Throws when the repository is not in the given office. With deleteImages, each image is
     * removed from the share first and then all of them from the database in one call. Without it,
     * the images stay but are flagged unavailable. Mappings and driver rows that reference the
     * repository are deleted before the repository row itself.
     */
    public void deleteShareRepository(Long repositoryId, Long remoteOfficeId, boolean deleteImages) throws Exception {
        if (db().get("ShareRepository", idCrit(repositoryId, remoteOfficeId)).isEmpty()) {
            throw new IllegalArgumentException("No repository " + repositoryId + " in office " + remoteOfficeId);
        }
        Criteria imageCrit = new Criteria(Column.getColumn("ImageDetails", "IMAGE_LOCATION_ID"), repositoryId, QueryConstants.EQUAL);
        List<String> imageIds = new ArrayList<>();
        // The IDs are gathered as text for deleteImageFromDB's String array, and turned back into
        // Long for each removal from the share.
        db().get("ImageDetails", imageCrit).get("ImageDetails", "IMAGE_ID").forEachRemaining(id -> imageIds.add(id.toString()));
        if (deleteImages && !imageIds.isEmpty()) {
            for (String imageId : imageIds) {
                OSDImagingUtil.getInstance().deleteImageFromShare(Long.valueOf(imageId));
            }
            OSDImagingUtil.getInstance().deleteImageFromDB(imageIds.toArray(new String[0]));
        } else if (!imageIds.isEmpty()) {
            UpdateQuery unavailable = new UpdateQueryImpl("ImageDetails");
            unavailable.setUpdateColumn("IS_IMAGE_AVAILABLE", false);
            unavailable.setCriteria(imageCrit);
            db().update(unavailable);
        }
        db().delete(new Criteria(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"), repositoryId, QueryConstants.EQUAL));
        db().delete(new Criteria(Column.getColumn("DriverRepository", "SHARE_REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL));
        db().delete(idCrit(repositoryId, remoteOfficeId));
    }

    public DataObject getShareRepositoryDO(Criteria criteria) throws Exception {
        return db().get("ShareRepository", criteria);
    }

    /**
     * Finds repositories at the same location whose storage type differs. The path is trimmed and
     * loses one trailing slash or backslash, unless that is its only character. So " D:\img\ "
     * becomes "D:\img", which then matches "D:\img", "D:\img/" and "D:\img\". A null office
     * searches every office.
     */
    private DataObject getOtherTypeAt(String sharePath, Long remoteOfficeId, int storageType) throws Exception {
        String path = sharePath.trim().replaceAll("(?<=.)[\\\\/]$", "");
        Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_LOCATION"), new String[]{path, path + "/", path + "\\"}, QueryConstants.IN, false)
                .and(crit("STORAGE_TYPE", storageType, QueryConstants.NOT_EQUAL));
        return db().get("ShareRepository", remoteOfficeId == null ? criteria : criteria.and(crit("BRANCH_OFFICE_ID", remoteOfficeId, QueryConstants.EQUAL)));
    }

    /**
     * True when no repository of another type uses the path in that office; a null office checks
     * every office.
     */
    public boolean validateRemoteOfficeSharePath(String sharePath, Long remoteOfficeId, int storageType) throws Exception {
        return getOtherTypeAt(sharePath, remoteOfficeId, storageType).isEmpty();
    }

    public boolean validateSharePathAI(String sharePath, int storageType, boolean isRemoteOfficeShare) throws Exception {
        // A remote-office share always passes. Otherwise the path is checked only against office
        // 1.
        return isRemoteOfficeShare || getOtherTypeAt(sharePath, OSDConstants.LONG_ONE, storageType).isEmpty();
    }

    public Long addShareRepository(String name, String path, Long credentialId, int storageType, Long remoteOfficeId) throws Exception {
        // LONG_ONE is a primitive long, so == unboxes remoteOfficeId and compares values, not
        // references.
        boolean local = remoteOfficeId == null || remoteOfficeId == OSDConstants.LONG_ONE;
        Row row = new Row("ShareRepository");
        row.set("SHARE_REPOSITORY_NAME", name);
        row.set("STORAGE_LOCATION", path.trim());
        row.set("STORAGE_TYPE", storageType);
        row.set("CREDENTIAL_ID", credentialId);
        row.set("BRANCH_OFFICE_ID", local ? OSDConstants.LONG_ONE : remoteOfficeId);
        // Only local paths are probed here, giving active when reachable and pending otherwise.
        // Remote paths always start as pending.
        row.set("STATUS", local && isReachable(path.trim()) ? OSDConstants.ACTIVE_SHARE_STATUS : OSDConstants.VALIDATION_PENDING_SHARE_STATUS);
        DataObject shareDO = db().constructDataObject();
        shareDO.addRow(row);
        db().add(shareDO);
        // The new ID is read back from the row after add.
        return (Long) row.get("SHARE_REPOSITORY_ID");
    }

    public String getShareName(String sharePath, int storageType) throws Exception {
        // Name of a repository of another type at the same path, in any office, or null when there
        // is none.
        Object name = getOtherTypeAt(sharePath, null, storageType).getFirstValue("ShareRepository", "SHARE_REPOSITORY_NAME");
        return name == null ? null : name.toString();
    }

    public boolean updateShareCredential(Long shareId, Long credentialId, boolean isShareAvailable, Long remoteOfficeId) throws Exception {
        DataObject shareDO = db().get("ShareRepository", idCrit(shareId, remoteOfficeId));
        // Returns false and changes nothing when the repository is not in that office or the
        // credential does not exist.
        if (shareDO.isEmpty() || db().get("Credential", new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialId, QueryConstants.EQUAL)).isEmpty()) {
            return false;
        }
        shareDO.set("ShareRepository", "CREDENTIAL_ID", credentialId);
        // Marks the share active only when told it is available; otherwise its status is left as
        // it was.
        if (isShareAvailable) {
            shareDO.set("ShareRepository", "STATUS", OSDConstants.ACTIVE_SHARE_STATUS);
        }
        db().update(shareDO);
        return true;
    }
}
