package com.me.osd.server.util;

import org.json.JSONObject;

public class OSDDriverLibraryUtil {
    private static OSDDriverLibraryUtil instance;

    public static synchronized OSDDriverLibraryUtil getInstance() {
        if (instance == null) {
            instance = new OSDDriverLibraryUtil();
        }
        return instance;
    }

    public JSONObject getStorageDetailsAsJSON(long shareRepositoryId, boolean flag) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void updateDriversInDB(JSONObject serverDBResponse, long shareRepositoryId, Object option) throws Exception {
        throw new UnsupportedOperationException();
    }

    public int getDriverCount(long shareRepositoryId) throws Exception {
        throw new UnsupportedOperationException();
    }
}
