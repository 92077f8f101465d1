package com.me.osd.winaccess;

import java.util.ArrayList;

public class OSDWinAccessProvider {
    private static OSDWinAccessProvider instance;

    public static synchronized OSDWinAccessProvider getInstance() {
        if (instance == null) {
            instance = new OSDWinAccessProvider();
        }
        return instance;
    }

    public ArrayList<String> isFilesExisting(String computerName, String domainName, String name, String description, boolean isADDomain, String[] paths) throws Exception {
        throw new UnsupportedOperationException();
    }

    public boolean copyReport(String computerName, String destFilePath, String userName, String domainName, String password) throws Exception {
        throw new UnsupportedOperationException();
    }
}
