// Stand-in for the host framework's DataObject to JSON converter: {"Table":[{"COLUMN":value,...},...],...}.
package com.adventnet.persistence.json;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONObject;

public class Do2JsonConverter {
	public static JSONObject getJsonObject(DataObject dataObject) {
		JSONObject json = new JSONObject();
		for (String table : dataObject.getTableNames()) {
			JSONArray rows = new JSONArray();
			Iterator<Row> iterator = dataObject.getRows(table);
			while (iterator.hasNext()) {
				Row row = iterator.next();
				JSONObject rowJson = new JSONObject();
				for (String column : row.getColumns()) {
					rowJson.put(column, row.get(column));
				}
				rows.put(rowJson);
			}
			json.put(table, rows);
		}
		return json;
	}

	public static String getJsonString(DataObject dataObject) {
		return getJsonObject(dataObject).toString();
	}

	public static String getSerializedJsonString(DataObject dataObject) {
		return getJsonString(dataObject);
	}
}
