package com.me.osd.server.util;

public class OSDMETrackUtil {
    private static OSDMETrackUtil instance;

    public static synchronized OSDMETrackUtil getInstance() {
        if (instance == null) {
            instance = new OSDMETrackUtil();
        }
        return instance;
    }

    public void invokeDeploymentTaskMETrackListener(Boolean isWOLEnabled, Boolean isScheduledTask, Boolean isUnicast) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void invokeDriverRepositoryMETrackListener(boolean isAdded, boolean isModified, long shareRepositoryId, int driverCount) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void invokeAgentInstallationFailedMETrackListener(String status, int errorCode) throws Exception {
        throw new UnsupportedOperationException();
    }
}
