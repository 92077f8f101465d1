package com.me.osd.server.admin;

public class OSDDriverLibrary {
    private static OSDDriverLibrary instance;

    public static synchronized OSDDriverLibrary getInstance() {
        if (instance == null) {
            instance = new OSDDriverLibrary();
        }
        return instance;
    }

    public boolean isShareConfigured() throws Exception {
        throw new UnsupportedOperationException();
    }

    public void collectDriversByDCAgent() throws Exception {
        throw new UnsupportedOperationException();
    }
}
