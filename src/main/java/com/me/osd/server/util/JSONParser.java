/*
 * Turns org.json trees into Hashtables and Lists. parseJson walks the keys of an object, and
 * convert recurses into nested objects and arrays, turning JSON null into Java null.
 */
package com.me.osd.server.util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class JSONParser {
    private static JSONParser instance;

    public static synchronized JSONParser getInstance() {
        if (instance == null) {
            instance = new JSONParser();
        }
        return instance;
    }

    // Puts the members of a JSON object (or its text) into target: objects become Hashtables, arrays Lists; nulls are left out.
    public Hashtable<String, Object> parseJson(Object json, Hashtable<String, Object> target) throws Exception {
        // Anything other than a JSONObject is parsed from its toString text, so JSON text strings
        // are accepted.
        JSONObject object = json instanceof JSONObject ? (JSONObject) json : new JSONObject(json.toString());
        for (String key : object.keySet()) {
            Object value = convert(object.get(key));
            // JSON nulls are skipped here because a Hashtable refuses null values;
            // {"a":null,"b":1} gives {b=1}.
            if (value != null) {
                target.put(key, value);
            }
        }
        return target;
    }

    private Object convert(Object value) throws Exception {
        if (value instanceof JSONObject) {
            return parseJson(value, new Hashtable<>());
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object item : (JSONArray) value) {
                // Inside arrays the nulls are kept, since ArrayList accepts them: [1,null] gives
                // [1, null].
                list.add(convert(item));
            }
            return list;
        }
        return JSONObject.NULL.equals(value) ? null : value;
    }
}
