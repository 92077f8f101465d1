/*
 * Fills the head office's driver library with drivers taken from computers and then has
 * OSDDriverRepository rescan that library. The library is the usable ShareRepository row of type
 * STORAGE_TYPE_DRIVER_LIBRARY in office 1, found through OSDShareRepository.getUsableDO.
 * collectDriversByDCAgent sends every OSDResource computer to DriverCollectionAgent and then runs
 * the rescan. The single instance is created lazily under a lock.
 */
package com.me.osd.server.admin;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.onpremise.server.agent.DriverCollectionAgent;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDUtil;

import java.io.File;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDDriverLibrary {
    private static final Logger LOGGER = Logger.getLogger("OSDLogger");
    private static OSDDriverLibrary instance;

    public static synchronized OSDDriverLibrary getInstance() {
        if (instance == null) {
            instance = new OSDDriverLibrary();
        }
        return instance;
    }

    private DataObject getLibraryDO() throws Exception {
        return OSDShareRepository.getInstance().getUsableDO(OSDConstants.LONG_ONE, OSDConstants.STORAGE_TYPE_DRIVER_LIBRARY);
    }

    /**
     * True when office 1 has a driver library in active or validation-pending status.
     */
    public boolean isShareConfigured() throws Exception {
        return !getLibraryDO().isEmpty();
    }

    /**
     * Call isShareConfigured first; with no usable library there is no row to read. When several
     * libraries qualify, only the first is filled.
     */
    public void collectDriversByDCAgent() throws Exception {
        Row library = getLibraryDO().getFirstRow("ShareRepository");
        Long libraryId = (Long) library.get("SHARE_REPOSITORY_ID");
        int collected = 0;
        Iterator<Row> computers = OSDUtil.getInstance().getPersistence().get("OSDResource", (Criteria) null).getRows("OSDResource");
        while (computers.hasNext()) {
            Object name = computers.next().get("COMPUTER_NAME");
            // Each computer's drivers go into a subfolder named after it, so the location "D:\lib"
            // and the computer "PC1" give "D:\lib\PC1" on Windows. Computers without a name are
            // skipped, and only successful collections are counted.
            if (name != null && DriverCollectionAgent.getInstance().collectDrivers(name.toString(), library.get("STORAGE_LOCATION") + File.separator + name)) {
                collected++;
            }
        }
        // The rescan receives the library's stored LAST_UPDATE_TIME. A false result is logged as a
        // warning with the count of collected computers.
        boolean scanned = OSDDriverRepository.getInstance().updateDriversInDB(libraryId, ((Number) library.get("LAST_UPDATE_TIME")).longValue());
        LOGGER.log(scanned ? Level.INFO : Level.WARNING, "Drivers collected from {0} computers into library {1}; scanned: {2}", new Object[]{collected, libraryId, scanned});
    }
}
