package com.me.osd.server.license;

public class OSDLicenseUtil {
    private static OSDLicenseUtil instance;

    public static synchronized OSDLicenseUtil getInstance() {
        if (instance == null) {
            instance = new OSDLicenseUtil();
        }
        return instance;
    }

    public String getLicenseCacheName(int machineType) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setTrialLicense() throws Exception {
        throw new UnsupportedOperationException();
    }
}
