package com.me.osd.winaccess;

import java.util.ArrayList;

public class DriverRepositoryHandler {
    private static DriverRepositoryHandler instance;

    public static synchronized DriverRepositoryHandler getInstance() {
        if (instance == null) {
            instance = new DriverRepositoryHandler();
        }
        return instance;
    }

    public ArrayList<String> ScanDriverRepository(String saveLocation, String computerName, String domainName, String name, String description, boolean isADDomain, String outputFolder, int scanType, String sinceTime) throws Exception {
        throw new UnsupportedOperationException();
    }
}
