package com.me.osd.server.admin;

import java.util.Hashtable;
import org.json.JSONObject;

public class OSDPackage {
    private static OSDPackage instance;

    public static synchronized OSDPackage getInstance() {
        if (instance == null) {
            instance = new OSDPackage();
        }
        return instance;
    }

    public Hashtable<Long, String> fetchAllOSDPackagesUI() throws Exception {
        throw new UnsupportedOperationException();
    }

    public JSONObject deletePackage(String packageId, String loginUserName) throws Exception {
        throw new UnsupportedOperationException();
    }

    public JSONObject fetchModifyOSDPackage(long packageId) throws Exception {
        throw new UnsupportedOperationException();
    }
}
