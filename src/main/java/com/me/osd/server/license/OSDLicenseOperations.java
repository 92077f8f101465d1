package com.me.osd.server.license;

import java.util.ArrayList;
import java.util.Hashtable;

public class OSDLicenseOperations {
    private static OSDLicenseOperations instance;

    public static synchronized OSDLicenseOperations getInstance() {
        if (instance == null) {
            instance = new OSDLicenseOperations();
        }
        return instance;
    }

    public Hashtable<String, ArrayList<Long>> checkLicenseGrading(Long osdTaskId) throws Exception {
        throw new UnsupportedOperationException();
    }
}
