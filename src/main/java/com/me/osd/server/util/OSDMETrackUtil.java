/*
 * Counts usage events as numeric strings in the OSDMETrackParams table, read and written through
 * OSDUtil's getParam and setParam. Each listener builds counter names from a module prefix and an
 * event suffix and passes them to increment. increment reads the stored value, adds one and writes
 * it back. The driver repository listener can instead store a driver count outright. The class is
 * a lazily created singleton, and increment is synchronized on it so two callers of this instance
 * cannot both read the same old value.
 */
package com.me.osd.server.util;

import static com.me.osd.server.util.OSDTaskConfigUtil.db;
import static com.me.osd.server.util.OSDTaskConfigUtil.eq;

import com.me.osd.server.constants.OSDMETrackConstants;

// Usage counters in OSDMETrackParams, named "<module ID>_<name>" after OSDMETrackConstants.
public class OSDMETrackUtil {
    private static final String TABLE = "OSDMETrackParams";
    private static OSDMETrackUtil instance;

    public static synchronized OSDMETrackUtil getInstance() {
        if (instance == null) {
            instance = new OSDMETrackUtil();
        }
        return instance;
    }

    /**
     * The created counter rises on every call and each true flag adds its own counter; the flags
     * are Boolean objects unboxed in the ifs, so none may be null.
     */
    public void invokeDeploymentTaskMETrackListener(Boolean isWOLEnabled, Boolean isScheduledTask, Boolean isUnicast) throws Exception {
        String module = OSDMETrackConstants.DEPLOYMENT_TASK_MODULE + "_";
        increment(module + OSDMETrackConstants.DEPLOYMENT_TASK_CREATED);
        if (isWOLEnabled) {
            increment(module + OSDMETrackConstants.WOL_ENABLED_TASK_CREATED_COUNT);
        }
        if (isScheduledTask) {
            increment(module + OSDMETrackConstants.SCHEDULED_TASK_CREATED_COUNT);
        }
        if (isUnicast) {
            increment(module + OSDMETrackConstants.UNICAST_TASK_COUNT);
        }
    }

    public void invokeDriverRepositoryMETrackListener(boolean isAdded, boolean isModified, long shareRepositoryId, int driverCount) throws Exception {
        // STORAGE_TYPE 1 picks the manual name part, and any other value picks the automated one;
        // the repository ID is part of the name, so each repository keeps its own counters.
        Object type = db().get("ShareRepository", eq("ShareRepository", "SHARE_REPOSITORY_ID", shareRepositoryId)).getFirstValue("ShareRepository", "STORAGE_TYPE");
        String repository = OSDMETrackConstants.DRIVER_REPOSITORY_MODULE + "_" + OSDMETrackConstants.REPOSITORY
                + (Integer.valueOf(1).equals(type) ? OSDMETrackConstants.MANUAL_REPOSITORY : OSDMETrackConstants.AUTOMATED_REPOSITORY) + shareRepositoryId + "_";
        if (isAdded) {
            // Stores the given count rather than adding to it, so a later call replaces it.
            OSDUtil.getInstance().setParam(TABLE, repository + OSDMETrackConstants.DRIVER_COUNT, String.valueOf(driverCount));
        }
        if (isModified) {
            increment(repository + OSDMETrackConstants.MODIFIED);
        }
    }

    public void invokeAgentInstallationFailedMETrackListener(String status, int errorCode) throws Exception {
        String name = OSDMETrackConstants.AGENT_INSTALLATION_MODULE + "_" + status;
        increment(name);
        // For status "X" and error code 5 this raises "<module>_X" and "<module>_X_" + SEC + "5":
        // one counter for the status and one for the status and code together.
        increment(name + "_" + OSDMETrackConstants.SEC + errorCode);
    }

    /**
     * An absent counter is written as 1; a stored value that is not a whole number makes
     * Long.parseLong throw, and nothing is written.
     */
    synchronized void increment(String name) throws Exception {
        String count = OSDUtil.getInstance().getParam(TABLE, name);
        OSDUtil.getInstance().setParam(TABLE, name, String.valueOf(count == null ? 1 : Long.parseLong(count) + 1));
    }
}
