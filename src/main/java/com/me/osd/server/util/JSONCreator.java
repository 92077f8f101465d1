/*
 * Parses JSON text into a JSONArray when the trimmed text starts with "[", and into a JSONObject
 * otherwise; "  [1]" becomes an array. Null text throws NullPointerException.
 */
package com.me.osd.server.util;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONCreator {
    private static JSONCreator instance;

    public static synchronized JSONCreator getInstance() {
        if (instance == null) {
            instance = new JSONCreator();
        }
        return instance;
    }

    public Object getJson(String text) throws Exception {
        String json = text.trim();
        return json.startsWith("[") ? new JSONArray(json) : new JSONObject(json);
    }
}
