// Stand-in for the host framework's module switches: the OSD module state is the FrameworkParams flag OSD_ENABLED (default true).
package com.me.devicemanagement.framework.server.common;

import com.me.devicemanagement.framework.server.util.FrameworkDB;

public class DMModuleHandler {

	public static boolean isOSDEnabled() {
		Object value = FrameworkDB.value("SELECT PARAM_VALUE FROM FrameworkParams WHERE PARAM_NAME = ?", "OSD_ENABLED");
		return value == null || Boolean.parseBoolean(value.toString());
	}

	public static void setOSDEnabled(boolean enabled) {
		FrameworkDB.update("MERGE INTO FrameworkParams (PARAM_NAME, PARAM_VALUE) KEY (PARAM_NAME) VALUES (?, ?)", "OSD_ENABLED", String.valueOf(enabled));
	}
}
