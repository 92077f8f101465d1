package com.me.osd.server.util;

public class OSDPEMediaUtil {
    private static OSDPEMediaUtil instance;

    public static synchronized OSDPEMediaUtil getInstance() {
        if (instance == null) {
            instance = new OSDPEMediaUtil();
        }
        return instance;
    }

    public void checkAndUpdatePeToolsPath() throws Exception {
        throw new UnsupportedOperationException();
    }

    public void stopMediaCreationProgress() throws Exception {
        throw new UnsupportedOperationException();
    }

    public void triggerPeMediaRecreate() throws Exception {
        throw new UnsupportedOperationException();
    }

    public void deleteToolInstallationFiles() throws Exception {
        throw new UnsupportedOperationException();
    }

    public int getMediaSuccessCount() throws Exception {
        throw new UnsupportedOperationException();
    }
}
