// Stand-in for the host framework's on-premise util: user parameters (UserParams), the persistence, row and JSON conversions.
package com.me.devicemanagement.onpremise.server.util;

import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceImpl;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.FrameworkDB;

import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public class SyMUtil {

	public static void updateUserParameter(Long userId, String name, String value) {
		FrameworkDB.update("MERGE INTO UserParams (USER_ID, PARAM_NAME, PARAM_VALUE) KEY (USER_ID, PARAM_NAME) VALUES (?, ?, ?)", userId, name, value);
	}

	public static String getUserParameter(Long userId, String name) {
		Object value = FrameworkDB.value("SELECT PARAM_VALUE FROM UserParams WHERE USER_ID = ? AND PARAM_NAME = ?", userId, name);
		return value == null ? null : value.toString();
	}

	public static Persistence getPersistence() {
		return PersistenceImpl.getInstance();
	}

	/** Column name -> value of every non-null column. */
	public static Properties getRowAsProp(Row row) {
		Properties props = new Properties();
		for (String column : row.getColumns()) {
			if (row.get(column) != null) {
				props.put(column, row.get(column));
			}
		}
		return props;
	}

	public static Map<String, Object> jsonToMap(JSONObject json) {
		return json.toMap();
	}
}
