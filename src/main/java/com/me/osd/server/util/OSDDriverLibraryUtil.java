/*
 * Reads repository storage and credential details and records driver catalogue entries against an
 * image repository in the database. getStorageDetailsAsJSON turns a ShareRepository row and its
 * optional Credential row into a flat JSON object. updateDriversInDB uses findOrAdd to reuse or
 * create DriverLibraryPath and DriverLibraryDetails rows for each driver. It then replaces that
 * driver's HardwareTargetOSMapping row for the repository. getDriverCount reads back the number of
 * mapping rows per repository.
 */
package com.me.osd.server.util;

import static com.me.osd.server.util.OSDTaskConfigUtil.db;
import static com.me.osd.server.util.OSDTaskConfigUtil.eq;
import static com.me.osd.server.util.OSDTaskConfigUtil.rows;
import static com.me.osd.server.util.OSDTaskConfigUtil.values;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.osd.server.admin.OSDShareRepository;

import java.net.InetAddress;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single shared instance with no fields of its own; all database access goes through the
 * statically imported db() helper.
 */
public class OSDDriverLibraryUtil {
    private static OSDDriverLibraryUtil instance;

    /**
     * Lazily creates the instance; synchronized so two first callers cannot create two instances.
     */
    public static synchronized OSDDriverLibraryUtil getInstance() {
        if (instance == null) {
            instance = new OSDDriverLibraryUtil();
        }
        return instance;
    }

    /**
     * Throws SyMException when the repository row is missing or its STORAGE_LOCATION fails the
     * isReachable check; the flag argument does not affect the result.
     */
    public JSONObject getStorageDetailsAsJSON(long shareRepositoryId, boolean flag) throws Exception {
        Row share = db().get("ShareRepository", eq("ShareRepository", "SHARE_REPOSITORY_ID", shareRepositoryId)).getFirstRow("ShareRepository");
        if (share == null || !OSDShareRepository.isReachable(String.valueOf(share.get("STORAGE_LOCATION")))) {
            throw new SyMException(1, "Repository " + shareRepositoryId + " is unknown or its folder cannot be opened", null);
        }
        String location = share.get("STORAGE_LOCATION").toString();
        // A UNC-style location yields its host segment, so "\\srv\share" or "//srv/share" gives
        // "srv"; a local path such as "D:\images" falls back to this server's own host name.
        String computer = location.matches("^(\\\\\\\\|//)[^\\\\/]+.*") ? location.substring(2).split("[\\\\/]")[0] : InetAddress.getLocalHost().getHostName();
        // Credential fields start as empty strings and false, so a repository without a credential
        // still returns every key.
        JSONObject details = new JSONObject().put("SAVE_LOCATION", location).put("COMPUTER_NAME", computer)
                .put("DOMAIN_NAME", "").put("NAME", "").put("DESCRIPTION", "").put("IS_AD_DOMAIN", false);
        Row credential = share.get("CREDENTIAL_ID") == null ? null
                : db().get("Credential", eq("Credential", "CREDENTIAL_ID", share.get("CREDENTIAL_ID"))).getFirstRow("Credential");
        if (credential != null) {
            Object password = credential.get("CRD_PASSWORD");
            // IS_AD_DOMAIN is true only when CREDENTIAL_TYPE equals the Integer 301; DESCRIPTION
            // carries the password decrypted with the row's CRD_ENC_TYPE, or "" when no password
            // is stored.
            details.put("DOMAIN_NAME", String.valueOf(credential.get("DOMAIN_NAME"))).put("NAME", String.valueOf(credential.get("CRD_USERNAME")))
                    .put("IS_AD_DOMAIN", Integer.valueOf(301).equals(credential.get("CREDENTIAL_TYPE")))
                    .put("DESCRIPTION", password == null ? "" : ApiFactoryProvider.getCryptoAPI().decrypt(password.toString(), ((Number) credential.get("CRD_ENC_TYPE")).intValue()));
        }
        return details;
    }

    /**
     * Returns the id of the first row matching criteria in the table of the given row, or adds
     * that row and returns the id column read from it after the add, so the add must fill that
     * column in.
     */
    private static Long findOrAdd(Row row, String idColumn, Criteria criteria) throws Exception {
        Row found = db().get(row.getTableName(), criteria).getFirstRow(row.getTableName());
        if (found == null) {
            DataObject dataObject = db().constructDataObject();
            dataObject.addRow(row);
            db().add(dataObject);
            found = row;
        }
        return (Long) found.get(idColumn);
    }

    /**
     * Each entry of the DRIVERS array is processed independently, and a missing INF_FILE_NAME,
     * PATH, HARDWARE_IDS or CREATED_TIME throws from the JSON getters part way through the array.
     */
    public void updateDriversInDB(JSONObject serverDBResponse, long shareRepositoryId, Object option) throws Exception {
        JSONArray drivers = serverDBResponse.getJSONArray("DRIVERS");
        for (int i = 0; i < drivers.length(); i++) {
            JSONObject driver = drivers.getJSONObject(i);
            String infName = driver.getString("INF_FILE_NAME");
            Row pathRow = new Row("DriverLibraryPath");
            pathRow.set("DRIVER_LIBRARY_PATH", driver.getString("PATH"));
            Long pathId = findOrAdd(pathRow, "DRIVER_LIBRARY_PATH_ID", eq("DriverLibraryPath", "DRIVER_LIBRARY_PATH", driver.getString("PATH")));
            Row details = new Row("DriverLibraryDetails");
            // Details rows are matched on INF name plus class, provider, version and architecture;
            // HARDWARE_IDS is not part of the match, so a matching existing row keeps its stored
            // hardware ids.
            Criteria same = eq("DriverLibraryDetails", "DRIVER_INF_FILE_NAME", infName);
            for (String[] key : new String[][]{{"DRIVER_CLASS", "CLASS"}, {"DRIVER_PROVIDER", "PROVIDER"}, {"DRIVER_VERSION", "VERSION"}, {"DRIVER_ARCHITECTURE", "ARCHITECTURE"}}) {
                details.set(key[0], driver.optString(key[1]));
                same = same.and(eq("DriverLibraryDetails", key[0], driver.optString(key[1])));
            }
            details.set("DRIVER_INF_FILE_NAME", infName);
            // Hardware ids are stored as one comma-joined string, so ["A","B"] becomes "A,B".
            details.set("HARDWARE_IDS", String.join(",", driver.getJSONArray("HARDWARE_IDS").toList().toArray(new String[0])));
            Long detailsId = findOrAdd(details, "DRIVER_DETAILS_ID", same);
            // Collects every details id that shares this INF name, whatever its version or other
            // fields, so the delete below can drop older entries of the same INF.
            Set<Object> sameInf = values(db().get("DriverLibraryDetails", new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"), infName, QueryConstants.EQUAL, false)),
                    "DriverLibraryDetails", "DRIVER_DETAILS_ID");
            // Removing this repository's mappings for the same path and INF before inserting means
            // a re-import replaces rather than duplicates the driver, and a newer version
            // supersedes the older one.
            db().delete(eq("HardwareTargetOSMapping", "LIBRARY_ID", shareRepositoryId).and(eq("HardwareTargetOSMapping", "DRIVER_PATH", pathId))
                    .and(new Criteria(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"), sameInf.toArray(), QueryConstants.IN)));
            Row mapping = new Row("HardwareTargetOSMapping");
            mapping.set("LIBRARY_ID", shareRepositoryId);
            mapping.set("DRIVER_DETAILS_ID", detailsId);
            mapping.set("DRIVER_PATH", pathId);
            mapping.set("DRIVER_CREATED_TIME", driver.getLong("CREATED_TIME"));
            mapping.set("IS_DRIVER_AVAILABLE", true);
            DataObject mappingDO = db().constructDataObject();
            mappingDO.addRow(mapping);
            db().add(mappingDO);
        }
    }

    /**
     * Counts mapping rows, one per driver entry recorded for the repository, not distinct hardware
     * ids.
     */
    public int getDriverCount(long shareRepositoryId) throws Exception {
        return rows(db().get("HardwareTargetOSMapping", eq("HardwareTargetOSMapping", "LIBRARY_ID", shareRepositoryId)), "HardwareTargetOSMapping").size();
    }
}
