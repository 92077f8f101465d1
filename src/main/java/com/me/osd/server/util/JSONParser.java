package com.me.osd.server.util;

import java.util.Hashtable;

public class JSONParser {
    private static JSONParser instance;

    public static synchronized JSONParser getInstance() {
        if (instance == null) {
            instance = new JSONParser();
        }
        return instance;
    }

    public Hashtable<String, Object> parseJson(Object json, Hashtable<String, Object> target) throws Exception {
        throw new UnsupportedOperationException();
    }
}
