// Stand-in for the host framework's date utils.
package com.me.devicemanagement.framework.server.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class Utils {

	/** "today" or "yesterday": startDate (00:00:00.000) and endDate (23:59:59.999) of that day in ms. */
	public static Map<String, Long> getStartAndEndDates(String period) {
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		if ("yesterday".equalsIgnoreCase(period)) {
			day.add(Calendar.DATE, -1);
		}
		Map<String, Long> dates = new HashMap<>();
		dates.put("startDate", day.getTimeInMillis());
		day.add(Calendar.DATE, 1);
		dates.put("endDate", day.getTimeInMillis() - 1);
		return dates;
	}

	public static String getTime(Long millis, String pattern) {
		return new SimpleDateFormat(pattern).format(millis);
	}

	public static String getEventTime(Long millis) {
		return getTime(millis, "MMM dd, yyyy hh:mm a");
	}
}
