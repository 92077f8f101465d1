/*
 * Helpers build deployment-task fixtures in three layers: direct table access (`add`, `first`,
 * `set`), posting actions as admin (`post`, `validate`, `target`, `create`), and the steps the
 * tests chain together. A task is normally made with `draft`, given targets with `target`, and
 * saved with `create`. `run` and `await` then follow what the server does asynchronously. All of
 * them go through the same persistence instance from OSDUtil.
 */
package com.me.osd.webclient.action.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.test.WebApp;

import java.time.LocalDate;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/** Deployment-task steps as the console sends them, and the rows they rest on. */
public class TaskFixture {

	/**
	 * Looked up on every call instead of being cached in a field.
	 */
	public static Persistence db() throws Exception {
		return OSDUtil.getInstance().getPersistence();
	}

	/**
	 * nameValues alternates column and value, so ("TASK_NAME", "Busy", "COMMITTED", 0) sets two
	 * columns, and an odd count throws ArrayIndexOutOfBoundsException. The added row object itself
	 * is returned, and callers read generated ids from it, for example TEMPLATE_ID.
	 */
	public static Row add(String table, Object... nameValues) throws Exception {
		Row row = new Row(table);
		for (int i = 0; i < nameValues.length; i += 2) {
			row.set(nameValues[i].toString(), nameValues[i + 1]);
		}
		DataObject dataObject = db().constructDataObject();
		dataObject.addRow(row);
		db().add(dataObject);
		return row;
	}

	/**
	 * Returns the first row whose column matches the value, or null when none does; tests use that
	 * null to prove deletions.
	 */
	public static Row first(String table, String column, Object value) throws Exception {
		return db().get(table, new Criteria(Column.getColumn(table, column), value, 0)).getFirstRow(table);
	}

	/**
	 * Sets the column on every row whose key column matches; when no row matches, nothing changes
	 * and no error is raised.
	 */
	public static void set(String table, String keyColumn, Object key, String column, Object value) throws Exception {
		UpdateQuery update = new UpdateQueryImpl(table);
		update.setUpdateColumn(column, value);
		update.setCriteria(new Criteria(Column.getColumn(table, keyColumn), key, 0));
		db().update(update);
	}

	/** The trial licenses machines while its expiry date is ahead. */
	public static void trial(int daysLeft) throws Exception {
		// Creates the parameter with an empty value first so that the update below always has a
		// row to change. The value is written in LocalDate's ISO form, and a negative daysLeft
		// gives a past date.
		if (first("OSDParams", "PARAM_NAME", "OSD_TRIAL_EXPIRY_DATE") == null) {
			add("OSDParams", "PARAM_NAME", "OSD_TRIAL_EXPIRY_DATE", "PARAM_VALUE", "");
		}
		set("OSDParams", "PARAM_NAME", "OSD_TRIAL_EXPIRY_DATE", "PARAM_VALUE", LocalDate.now().plusDays(daysLeft).toString());
	}

	public static long template(String name) throws Exception {
		// The template needs an image row, so one is added with status 1 and an OS name, and the
		// template links to its IMAGE_ID.
		Row image = add("ImageDetails", "IMAGE_NAME", name + ".wim", "IMAGE_STATUS", 1, "CAPTURED_OS", "Windows 11 Pro");
		return (Long) add("DeploymentTemplate", "TEMPLATE_NAME", name, "IMAGE_ID", image.get("IMAGE_ID")).get("TEMPLATE_ID");
	}

	/**
	 * Posts as admin every time, and trims the body so that callers can compare exact strings.
	 */
	public static String post(String... nameValues) throws Exception {
		return WebApp.post("admin", "/deploymentTask.do", nameValues).body.trim();
	}

	public static JSONObject validate(long templateId, String taskName) throws Exception {
		return new JSONObject(post("actionToCall", "validateTaskDetails", "templateName", "" + templateId, "taskName", taskName, "description", ""));
	}

	/**
	 * A draft is simply the taskID that name validation returns for a name that is still free or
	 * reusable.
	 */
	public static long draft(String taskName, long templateId) throws Exception {
		return validate(templateId, taskName).getLong("taskID");
	}

	public static JSONObject target(long taskId, String mac, String ip, String subnetMask) throws Exception {
		return new JSONObject(post("actionToCall", "addNewTarget", "taskID", "" + taskId, "mac", mac, "ip", ip, "description", "", "computerName", "",
				"subnetMask", subnetMask));
	}

	/**
	 * Fixes TARGET_TYPE 0, SCHEDULE_TYPE 2 and bandwidth 100. broadcast and waitMinutes go into
	 * the nested network and advanced objects, and the raw reply is returned.
	 */
	public static String create(long taskId, String authCode, int broadcast, int waitMinutes, String scheduler) throws Exception {
		JSONObject details = new JSONObject().put("TASK_ID", taskId).put("TARGET_TYPE", 0).put("TASK_AUTH_CODE", authCode).put("SCHEDULE_TYPE", 2)
				.put("NETWORK_SETTINGS", new JSONObject().put("BROADCAST", broadcast).put("BANDWIDTH", 100))
				.put("ADVANCED_OPTIONS", new JSONObject().put("INITIATION_WAIT_TIME", waitMinutes));
		return post("actionToCall", "CreateTask", "scheduler", scheduler, "isModification", "false", "taskDetails", details.toString());
	}

	/** The task's current run. */
	public static Row run(long taskId) throws Exception {
		// Both conditions must hold, the task id and CURRENT_EXECUTION true, so an earlier
		// finished run is not picked; null when no run exists.
		return db().get("OSDDeploymentTaskStatus", new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "DEPLOYMENT_TASK_ID"), taskId, 0)
				.and(Column.getColumn("OSDDeploymentTaskStatus", "CURRENT_EXECUTION"), true, 0)).getFirstRow("OSDDeploymentTaskStatus");
	}

	/**
	 * Polls every 50 ms for up to 30 s, about 600 tries. null and Boolean.FALSE mean keep polling,
	 * and any other value is returned. An exception from the callable ends the wait at once.
	 */
	public static <T> T await(Callable<T> found) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			T value = found.call();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
		}
		// Thrown as AssertionError so that a timeout fails the test like a failed assertion.
		throw new AssertionError("Not reached in 30 s");
	}
}
