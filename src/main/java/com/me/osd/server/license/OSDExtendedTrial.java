package com.me.osd.server.license;

public class OSDExtendedTrial {
    private static OSDExtendedTrial instance;

    public static synchronized OSDExtendedTrial getInstance() {
        if (instance == null) {
            instance = new OSDExtendedTrial();
        }
        return instance;
    }

    public void checkAppliedLicenseCount() throws Exception {
        throw new UnsupportedOperationException();
    }

    public void updateExtendedTrialLicense() throws Exception {
        throw new UnsupportedOperationException();
    }

    public void sendSupportMail(long timeMillis) throws Exception {
        throw new UnsupportedOperationException();
    }
}
