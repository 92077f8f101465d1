package com.me.osd.server.license;

public class OSDLicenseImpl {
    public OSDLicenseImpl() {
    }

    public boolean isLicenseLimitReachedOrExceeded() throws Exception {
        throw new UnsupportedOperationException();
    }

    public String getLicensedMachineCount(int osType) throws Exception {
        throw new UnsupportedOperationException();
    }
}
