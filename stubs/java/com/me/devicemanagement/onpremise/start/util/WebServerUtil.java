// Stand-in for the host framework's web-server util: storage locations of ShareRepository rows whose folder this machine cannot open.
package com.me.devicemanagement.onpremise.start.util;

import com.me.devicemanagement.framework.server.util.FrameworkDB;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WebServerUtil {

	public static String[] getNotReachableOSDPaths() {
		List<String> paths = new ArrayList<>();
		for (Map<String, Object> row : FrameworkDB.query("SELECT STORAGE_LOCATION FROM ShareRepository WHERE STORAGE_LOCATION IS NOT NULL")) {
			String path = row.get("STORAGE_LOCATION").toString();
			if (!new File(path).isDirectory()) {
				paths.add(path);
			}
		}
		return paths.toArray(new String[0]);
	}
}
