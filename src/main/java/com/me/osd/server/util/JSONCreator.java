package com.me.osd.server.util;

public class JSONCreator {
    private static JSONCreator instance;

    public static synchronized JSONCreator getInstance() {
        if (instance == null) {
            instance = new JSONCreator();
        }
        return instance;
    }

    public Object getJson(String text) throws Exception {
        throw new UnsupportedOperationException();
    }
}
