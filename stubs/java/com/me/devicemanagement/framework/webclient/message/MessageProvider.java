// Stand-in for the host framework's message boxes: per-customer MessageDetails rows with a hidden flag.
package com.me.devicemanagement.framework.webclient.message;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.util.FrameworkDB;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class MessageProvider {
	private static final MessageProvider INSTANCE = new MessageProvider();

	public static MessageProvider getInstance() {
		return INSTANCE;
	}

	public void unhideMessage(String msgName, Long customerId) {
		FrameworkDB.update("MERGE INTO MessageDetails (MSG_NAME, CUSTOMER_ID, IS_HIDDEN) KEY (MSG_NAME, CUSTOMER_ID) VALUES (?, ?, FALSE)", msgName, customerId);
	}

	/** MSG_NAME, MSG_TITLE (when stored) and MSG_CONTENT (stored, else the message of key msgName); null when hidden or unknown. */
	public Properties getPropertiesList(String msgName, Object filter, Long customerId, HttpServletRequest request) {
		List<Map<String, Object>> rows = FrameworkDB.query("SELECT MSG_TITLE, MSG_CONTENT FROM MessageDetails WHERE MSG_NAME = ? AND CUSTOMER_ID = ?"
				+ " AND IS_HIDDEN = FALSE", msgName, customerId);
		if (rows.isEmpty()) {
			return null;
		}
		Properties props = new Properties();
		props.put("MSG_NAME", msgName);
		if (rows.get(0).get("MSG_TITLE") != null) {
			props.put("MSG_TITLE", rows.get(0).get("MSG_TITLE"));
		}
		Object content = rows.get(0).get("MSG_CONTENT");
		props.put("MSG_CONTENT", content != null ? content : I18N.getMsg(msgName));
		return props;
	}
}
