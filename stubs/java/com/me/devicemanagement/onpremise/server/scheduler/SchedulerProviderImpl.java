// Stand-in for the host framework's scheduler: schedules kept in the Schedule table, run on the task engine's pools.
// A schedule's ID is also its task ID. Only scheduleType "Once" (onceTime "MM/dd/yyyy, HH:mm") gets a run time.
package com.me.devicemanagement.onpremise.server.scheduler;

import com.adventnet.taskengine.util.PersistenceUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.FrameworkDB;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class SchedulerProviderImpl {
	private static final Logger LOGGER = Logger.getLogger("OSDLogger");
	private static final String ONCE_FORMAT = "MM/dd/yyyy, HH:mm";
	private static final String DEFAULT_POOL = "osdPool";
	private static final Map<Long, ScheduledFuture<?>> PLANS = new ConcurrentHashMap<>();

	/** Adds the schedule, or replaces the one of the same name keeping its ID; returns the ID. */
	public Long createScheduleFromJson(JSONObject json, String operationType, String scheduleName, String taskName, String moduleName,
			String description, String className, Object arg8, Object arg9, Object arg10, Long customerId, Object arg12) {
		Long nextTime = null;
		if ("Once".equalsIgnoreCase(json.optString("scheduleType"))) {
			try {
				nextTime = new SimpleDateFormat(ONCE_FORMAT).parse(json.getString("onceTime")).getTime();
			} catch (ParseException e) {
				throw new IllegalArgumentException("Bad onceTime " + json.optString("onceTime"), e);
			}
		} else {
			LOGGER.log(Level.WARNING, "Schedule type {0} of {1} is stored without a run time", new Object[]{json.optString("scheduleType"), scheduleName});
		}
		boolean enabled = !json.optBoolean("schedulerDisabled", false);
		Object id = FrameworkDB.value("SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = ?", scheduleName);
		if (id == null) {
			id = FrameworkDB.insert("INSERT INTO Schedule (SCHEDULE_NAME, CLASS_NAME, SCHEDULE_JSON, ENABLED, CUSTOMER_ID, NEXT_EXE_TIME) VALUES (?, ?, ?, ?, ?, ?)",
					scheduleName, className, json.toString(), enabled, customerId, nextTime);
		} else {
			FrameworkDB.update("UPDATE Schedule SET CLASS_NAME = ?, SCHEDULE_JSON = ?, ENABLED = ?, CUSTOMER_ID = ?, NEXT_EXE_TIME = ? WHERE SCHEDULE_ID = ?",
					className, json.toString(), enabled, customerId, nextTime, id);
		}
		plan((Long) id, false);
		return (Long) id;
	}

	public Long getTaskIDForSchedule(Long scheduleId) {
		return (Long) FrameworkDB.value("SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_ID = ?", scheduleId);
	}

	public void removeScheduler(String scheduleName) {
		Object id = FrameworkDB.value("SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = ?", scheduleName);
		FrameworkDB.update("DELETE FROM Schedule WHERE SCHEDULE_NAME = ?", scheduleName);
		if (id != null) {
			plan((Long) id, true);
		}
	}

	/** An unknown schedule counts as disabled. */
	public boolean isSchedulerDisabled(String scheduleName) {
		return !Boolean.TRUE.equals(FrameworkDB.value("SELECT ENABLED FROM Schedule WHERE SCHEDULE_NAME = ?", scheduleName));
	}

	public void setSchedulerState(boolean enabled, String scheduleName) {
		FrameworkDB.update("UPDATE Schedule SET ENABLED = ? WHERE SCHEDULE_NAME = ?", enabled, scheduleName);
		Object id = FrameworkDB.value("SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = ?", scheduleName);
		if (id != null) {
			plan((Long) id, true);
		}
	}

	/** Runs className now on the taskInfo "poolName" pool with a copy of userProps (plus "schedulerClassID" = taskInfo "taskID"). */
	public void executeAsynchronously(String className, HashMap taskInfo, Properties userProps) {
		Properties props = new Properties();
		if (userProps != null) {
			props.putAll(userProps);
		}
		if (taskInfo.get("taskID") != null) {
			props.setProperty("schedulerClassID", taskInfo.get("taskID").toString());
		}
		Object pool = taskInfo.get("poolName");
		PersistenceUtil.getExecutor(pool == null ? DEFAULT_POOL : pool.toString()).execute(() -> run(className, props));
	}

	public void addOrUpdateScheduleSpecificInput(Long taskId, String inputName, String inputValue) {
		FrameworkDB.update("MERGE INTO ScheduleSpecificInput (TASK_ID, INPUT_NAME, INPUT_VALUE) KEY (TASK_ID, INPUT_NAME) VALUES (?, ?, ?)", taskId, inputName, inputValue);
	}

	/** Puts each value of the named schedule's JSON (without a name: a "Once" schedule at the current minute) into a request attribute. */
	public void setScheduledValuesInJson(String scheduleName, HttpServletRequest request, boolean arg3, boolean arg4, boolean arg5) {
		Object stored = scheduleName == null ? null : FrameworkDB.value("SELECT SCHEDULE_JSON FROM Schedule WHERE SCHEDULE_NAME = ?", scheduleName);
		JSONObject json = stored != null ? new JSONObject(stored.toString())
				: new JSONObject().put("scheduleType", "Once").put("onceTime", new SimpleDateFormat(ONCE_FORMAT).format(System.currentTimeMillis()));
		for (String key : json.keySet()) {
			request.setAttribute(key, json.get(key));
		}
	}

	/** At start-up: plans every enabled schedule whose run time is still ahead. */
	public void scheduleStoredSchedules() {
		for (Map<String, Object> row : FrameworkDB.query("SELECT SCHEDULE_ID FROM Schedule")) {
			plan((Long) row.get("SCHEDULE_ID"), true);
		}
	}

	/** Replaces the schedule's planned run; a run time already past runs at once unless futureOnly. */
	private void plan(Long id, boolean futureOnly) {
		ScheduledFuture<?> previous = PLANS.remove(id);
		if (previous != null) {
			previous.cancel(false);
		}
		List<Map<String, Object>> rows = FrameworkDB.query("SELECT * FROM Schedule WHERE SCHEDULE_ID = ? AND ENABLED = TRUE AND NEXT_EXE_TIME > ?", id,
				futureOnly ? System.currentTimeMillis() : Long.MIN_VALUE);
		if (rows.isEmpty()) {
			return;
		}
		Map<String, Object> row = rows.get(0);
		Long planned = (Long) row.get("NEXT_EXE_TIME");
		long delay = Math.max(0, planned - System.currentTimeMillis());
		String pool = new JSONObject(row.get("SCHEDULE_JSON").toString()).optString("poolName", DEFAULT_POOL);
		PLANS.put(id, PersistenceUtil.getExecutor(pool).schedule(() -> {
			// A schedule that was removed, disabled or moved since it was planned does not run here.
			List<Map<String, Object>> now = FrameworkDB.query("SELECT CLASS_NAME FROM Schedule WHERE SCHEDULE_ID = ? AND ENABLED = TRUE AND NEXT_EXE_TIME = ?", id, planned);
			if (!now.isEmpty()) {
				Properties props = new Properties();
				props.setProperty("schedulerClassID", id.toString());
				run(now.get(0).get("CLASS_NAME").toString(), props);
			}
		}, delay, TimeUnit.MILLISECONDS));
	}

	private void run(String className, Properties props) {
		try {
			((SchedulerExecutionInterface) Class.forName(className).getDeclaredConstructor().newInstance()).executeTask(props);
		} catch (Throwable e) {
			LOGGER.log(Level.SEVERE, "Scheduled class " + className + " failed", e);
		}
	}
}
