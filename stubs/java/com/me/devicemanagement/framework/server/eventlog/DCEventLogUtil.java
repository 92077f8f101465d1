// Stand-in for the host framework's event log: one EventLog row per event, with the message rendered from its key and "@@@"-joined arguments.
package com.me.devicemanagement.framework.server.eventlog;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.FrameworkDB;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DCEventLogUtil {
	private static final Logger LOGGER = Logger.getLogger("OSDLogger");
	private static final DCEventLogUtil INSTANCE = new DCEventLogUtil();

	public static DCEventLogUtil getInstance() {
		return INSTANCE;
	}

	public void addEvent(int eventId, String userName, Object resource, String i18nKey, Object i18nArgs, boolean notify) {
		addEvent(eventId, userName, resource, i18nKey, i18nArgs == null ? null : i18nArgs.toString(), notify, CustomerInfoUtil.getInstance().getCustomerId());
	}

	public void addEvent(int eventId, String userName, Object resource, String i18nKey, String i18nArgs, boolean notify, Long customerId) {
		try {
			String remarks = i18nArgs == null ? I18N.getMsg(i18nKey) : I18N.getMsg(i18nKey, (Object[]) i18nArgs.split("@@@", -1));
			FrameworkDB.update("INSERT INTO EventLog (EVENT_ID, USER_NAME, I18N_KEY, I18N_ARGS, EVENT_REMARKS, EVENT_TIME, CUSTOMER_ID) VALUES (?, ?, ?, ?, ?, ?, ?)",
					eventId, userName, i18nKey, i18nArgs, remarks, System.currentTimeMillis(), customerId);
		} catch (RuntimeException e) {
			LOGGER.log(Level.WARNING, "Could not log event " + eventId, e);
		}
	}
}
