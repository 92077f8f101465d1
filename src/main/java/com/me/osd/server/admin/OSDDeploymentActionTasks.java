/*
 * Handles the admin actions for OS deployment tasks: committing a drafted task with its network
 * settings and schedule, checking names and creating draft task rows, adding or removing target
 * machines and their Wake-on-LAN subnet entries, starting or stopping a run, and checking task
 * auth codes. One shared instance from getInstance serves every caller, and each method reaches
 * the database through OSDUtil's persistence handle and the OSDTaskConfigUtil, OSDTaskProcessUtil
 * and OSDDeploymentUtil helpers. A target request flows from the two-argument
 * addUpdateTargetAction through a license check, then the one-argument addUpdateTargetAction, then
 * addOrUpdateTarget, and finally addUpdateWOLValues when a subnet mask was sent. Most methods
 * catch, log and return an empty or default result; addTask and updateTaskName rethrow.
 */
package com.me.osd.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.license.OSDLicenseUtil;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDTaskConfigUtil;
import com.me.osd.server.util.OSDTaskProcessUtil;
import com.me.osd.server.util.OSDUtil;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lazily created singleton that keeps no per-request data; its only fields are the shared instance
 * and the logger, so calls from different requests do not carry values between each other.
 */
public class OSDDeploymentActionTasks {
    /**
     * Stays null until the first getInstance call creates the object.
     */
    private static OSDDeploymentActionTasks osdDeploymentActionTasks = null;
    private Logger osdLogger = Logger.getLogger("OSDLogger");
    
    /**
     * The method is synchronized, so two threads making the first call at once still end up
     * sharing a single object.
     */
    public static synchronized OSDDeploymentActionTasks getInstance()
    {
        if(osdDeploymentActionTasks == null)
        {
            osdDeploymentActionTasks = new OSDDeploymentActionTasks();
        }
        return osdDeploymentActionTasks;
    }
    
    /**
     * Deletes the task's OSDTaskSettings rows and its OSDTaskSchedulerMapping rows, then removes
     * the scheduler registered under the task name. TASK_ID and TASK_NAME must both be present; a
     * missing key throws a JSONException, which the catch turns into false. Any exception,
     * including one raised after the deletes have already run, gives false, so a false result does
     * not mean that nothing was removed.
     */
    public Boolean deleteOldTaskEntries(JSONObject taskDetails)
    {
        try {
            Long taskID = taskDetails.getLong("TASK_ID");
            String taskName = taskDetails.getString("TASK_NAME");
            Criteria configCriteria = new Criteria(Column.getColumn("OSDTaskSettings", "DEPLOYMENT_TASK_ID"),taskID,QueryConstants.EQUAL);
            OSDUtil.getInstance().getPersistence().delete(configCriteria);
            Criteria schedulerMappingCrit = new Criteria(Column.getColumn("OSDTaskSchedulerMapping", "DEPLOYMENT_TASK_ID"),taskID,QueryConstants.EQUAL);
            OSDUtil.getInstance().getPersistence().delete(schedulerMappingCrit);
            // Schedulers are looked up by the task name, the same name addTask passes to
            // createScheduleFromJson.
            ApiFactoryProvider.getSchedulerAPI().removeScheduler(taskName);
			return true;
		} catch (Exception e) {
		    osdLogger.log(Level.INFO, "EXception in deleteing old entries of the task");
		    return false;
		}
		
	}
	/**
	 * Commits a drafted task. It checks that the auth code is unused, marks the task row
	 * committed, writes or updates OSDTaskSettings, optionally builds a schedule and its mapping,
	 * logs an event, resets either the target rows or the deployed-MAC license count, and saves
	 * the task row and its remote-office mapping. The outcome reaches the caller as true or false
	 * printed to the response, while the returned String is null on every normal return. On an
	 * exception it prints false, logs, and rethrows, so the caller sees both the response and the
	 * exception.
	 */
	public String addTask( JSONObject taskDetails, String schedulerStr, HttpServletResponse response, String loginName ) throws Exception{
		try {
			Long taskID = taskDetails.getLong("TASK_ID");
			int targetType = taskDetails.getInt("TARGET_TYPE");
			String taskAuthCode = taskDetails.getString("TASK_AUTH_CODE");
			// The code may not match another committed task; on a clash false is printed and the
			// method returns before anything is written.
			Boolean valid = getInstance().validateTaskAuthCodeEntered(taskID,taskAuthCode);
			if(!valid) {
			    response.getWriter().print(false);
			    return null;
			}
			int scheduleType = taskDetails.getInt("SCHEDULE_TYPE");
			// Changes to the task info row build up in memory across the method and are only saved
			// by the update near the end, after the settings, schedule and target work is done.
			DataObject taskInfoDO = OSDTaskConfigUtil.getInstance().getTaskInfoDO(taskID);
						
			Row updatetaskInfoRow = taskInfoDO.getRow("OSDDeploymentTaskInfo");
			updatetaskInfoRow.set("COMMITTED", OSDConstants.TASK_COMMITTED);
			updatetaskInfoRow.set("TASK_AUTH_CODE", taskAuthCode);
			String taskName = updatetaskInfoRow.get("TASK_NAME").toString();

			// Collects only brand-new rows: a settings row when none exists and a scheduler
			// mapping when none exists. These are inserted together by one add call, while rows
			// that already exist are updated on the spot.
			DataObject taskDetailsDO = OSDUtil.getInstance().getPersistence().constructDataObject();
			JSONObject networkSettings = (JSONObject) taskDetails.get("NETWORK_SETTINGS");
			JSONObject advancedOptions = (JSONObject) taskDetails.get("ADVANCED_OPTIONS");
			Integer broadcastVal = Integer.parseInt(networkSettings.get("BROADCAST").toString());
			
			// Starts as a fresh row and is swapped for the stored row when one exists, so the same
			// set calls below serve both insert and update.
			Row osdTaskSettingsRow = new Row("OSDTaskSettings");
			DataObject targetSettingsDO  = OSDTaskConfigUtil.getInstance().getOSDTaskSettingsDetails(new Criteria(Column.getColumn("OSDTaskSettings", "DEPLOYMENT_TASK_ID"),taskID,QueryConstants.EQUAL));
			if(!targetSettingsDO.isEmpty()) {
			    osdTaskSettingsRow = targetSettingsDO.getFirstRow("OSDTaskSettings");
			}
			osdTaskSettingsRow.set("BANDWIDTH", networkSettings.get("BANDWIDTH"));
			// Wake-on-LAN is switched on only for target type 0; type 1 instead clears the task's
			// machine list further down.
			osdTaskSettingsRow.set("WAKE_ON_LAN", targetType == 0);
			osdTaskSettingsRow.set("INITIATION_WAIT_TIME", advancedOptions.get("INITIATION_WAIT_TIME"));
			// The initiation count goes back to 0 every time the task is committed, including a
			// recommit of an existing task.
			osdTaskSettingsRow.set("INITIATION_COUNT", 0);
			osdTaskSettingsRow.set("BROADCAST", networkSettings.get("BROADCAST"));
			osdTaskSettingsRow.set("DEPLOYMENT_TASK_ID", taskID);
			if(!targetSettingsDO.isEmpty()) {
			    targetSettingsDO.updateRow(osdTaskSettingsRow);
			    OSDUtil.getInstance().getPersistence().update(targetSettingsDO);
			}else {
			    taskDetailsDO.addRow(osdTaskSettingsRow);
			}
			
			Boolean isWOLEnable = Boolean.FALSE;
			if(targetType == 0){
			    isWOLEnable = Boolean.TRUE;
			}
			// Unicast here means a BROADCAST value of exactly 1; the flag is only passed on to the
			// tracking call at the end.
			Boolean isUnicast = (networkSettings.getInt("BROADCAST") == 1);
			osdLogger.log(Level.INFO, "ScheduleType: {0} ", scheduleType);
			// Stays true when no scheduler string is sent at all; only a disabled-scheduler
			// request sets it false.
			Boolean isScheduledTask = true;
			String jsonString ="";
			// The scheduler arrives URL-encoded as UTF-8 JSON. When it is null no schedule is
			// created and SCHEDULE_TYPE on the task row stays as it was.
			if(schedulerStr !=null){
				 jsonString = URLDecoder.decode(schedulerStr,"UTF-8");
				osdLogger.log(Level.INFO, "schedulerStr is : " + schedulerStr );
				Integer operationType = OSDConstants.OSD_TASK_TYPE;
				JSONObject schedulerJson = new JSONObject(jsonString);
				// The mere presence of the schedulerDisabled key, whatever its value, turns the
				// request into a one-off schedule set to the current time in MM/dd/yyyy, HH:mm
				// form and stored as SCHEDULE_TYPE 0. Any other request is stored as SCHEDULE_TYPE
				// 2. setScheduler later acts only on tasks whose type is not 0.
				if(schedulerJson.has("schedulerDisabled")){
				    schedulerJson.put("scheduleType", "Once");
				    schedulerJson.put("onceTime", new SimpleDateFormat("MM/dd/yyyy, HH:mm").format(System.currentTimeMillis()));
				    schedulerJson.put("schedulerDisabled", true);
				    schedulerJson.put("removeScheduleReq",false);
				    updatetaskInfoRow.set("SCHEDULE_TYPE", 0);
				    isScheduledTask = false;
				}else {
				    updatetaskInfoRow.set("SCHEDULE_TYPE", 2);
				}
				// The task name serves as the schedule name and related labels, and the job class
				// is the same OSDDeploymentTask class that startDeploymentTaskImmediately runs
				// directly.
				Long taskScheduleID = ApiFactoryProvider.getSchedulerAPI().createScheduleFromJson(schedulerJson,operationType.toString(),
                        taskName, taskName, "OSDeployer", taskName,
                        "com.me.osd.server.scheduler.OSDDeploymentTask", null, null, null, CustomerInfoUtil.getInstance().getCustomerId(), null);
               // After the one-off schedule is created, it is switched off if the scheduler does
               // not already report it disabled, so a disabled request never stays armed.
               if(schedulerJson.has("schedulerDisabled") && !ApiFactoryProvider.getSchedulerAPI().isSchedulerDisabled(taskName)){
        		     ApiFactoryProvider.getSchedulerAPI().setSchedulerState(false, taskName);
        		}
				osdLogger.log(Level.INFO, "Schedule_ID : {0}",taskScheduleID);
               DataObject taskSchedulerMapDO = OSDTaskConfigUtil.getInstance().getTaskSchedulerDetails(new Criteria(Column.getColumn("OSDTaskSchedulerMapping", "DEPLOYMENT_TASK_ID"),taskID,QueryConstants.EQUAL));
               // An existing mapping for the task is updated in place; otherwise a new row linking
               // the returned schedule ID to the task is queued in taskDetailsDO.
               if(!taskSchedulerMapDO.isEmpty()) {
        			Row taskSchedulerRow = taskSchedulerMapDO.getFirstRow("OSDTaskSchedulerMapping");
        			taskSchedulerRow.set("DEPLOYMENT_TASK_ID", taskID);
        			taskSchedulerMapDO.updateRow(taskSchedulerRow);
        			OSDUtil.getInstance().getPersistence().update(taskSchedulerMapDO);
               }else {
        			Row taskSchedulerRow = new Row("OSDTaskSchedulerMapping");
        			taskSchedulerRow.set("SCHEDULED_TASK_ID", taskScheduleID);
        			taskSchedulerRow.set("DEPLOYMENT_TASK_ID", taskID);
        			taskDetailsDO.addRow(taskSchedulerRow);
               }
			}
			// A single insert for everything queued above; if nothing was queued the DataObject
			// passed is empty.
			OSDUtil.getInstance().getPersistence().add(taskDetailsDO);
            // Records the creation in the event log under the login name, with the task name as
            // the message argument.
            DCEventLogUtil.getInstance().addEvent(10021, loginName, null, "osd.task.TASK_CREATED_EVENT", taskName, false);
			
			// For target type 1 the task's stored target machines are deleted, since that type
			// does not use a per-task machine list.
			if(targetType == 1){
			    if(taskInfoDO == null || taskInfoDO.isEmpty()){
			        // nothing to clear
			    } else{
			        Criteria deleteTargetsCrit = new Criteria(Column.getColumn("OSDTaskTargetMachines", "DEPLOYMENT_TASK_ID"),taskID,QueryConstants.EQUAL);
			        OSDUtil.getInstance().getPersistence().delete(deleteTargetsCrit);
			    }
			} else{
				// For other target types, each listed MAC that checkMACAddressDeployed finds
				// nothing for is marked not deployed. The license cache for the task's OS type is
				// then refreshed with the new deployed-MAC count, so license checks made later see
				// the change.
				JSONObject targetSettings = OSDTaskConfigUtil.getInstance().getTaskTargetJSON(taskID);
				JSONArray targetJSON = (JSONArray) targetSettings.get("MAC_ADDRESS_ID");
				for(int i=0;i<targetJSON.length();i++){
					Long macAddressId = targetJSON.getLong(i);
					if(OSDUtil.getInstance().checkMACAddressDeployed(macAddressId).isEmpty()){
						OSDDeploymentUtil.getInstance().updateDeployedMACAddressStatus(OSDUtil.getInstance().getMACAddressFromId(macAddressId), OSDConstants.TARGET_NOT_DEPLOYED_STATUS);
					}
				}
				int machineType = OSDTaskProcessUtil.getInstance().getOSTypeForTask(taskID);
				String cacheName = OSDLicenseUtil.getInstance().getLicenseCacheName(machineType);
				OSDUtil.getInstance().addToCache(cacheName, OSDDeploymentUtil.getInstance().getDeployedMACCount(machineType));
			}
			// TARGET_TYPE, COMMITTED, TASK_AUTH_CODE and SCHEDULE_TYPE all reach the database in
			// this one update of the task row.
			updatetaskInfoRow.set("TARGET_TYPE", targetType);
			taskInfoDO.updateRow(updatetaskInfoRow);
			OSDUtil.getInstance().getPersistence().update(taskInfoDO);
			// RO holds a JSON array given as a string; an empty array leaves the remote-office
			// mapping untouched.
			if (taskDetails.has("RO")) {
                String roDetails = taskDetails.getString("RO");
                JSONArray remoteOffices = new JSONArray(roDetails);
                if (remoteOffices.length() > 0) {
                    OSDRemoteOfficeUtil.getInstance()
                            .addOrUpdateTaskToRoMapping((Long) updatetaskInfoRow.get("DEPLOYMENT_TASK_ID"), remoteOffices);
                }
            }
            // Reports the Wake-on-LAN, scheduled and unicast flags worked out above to the
            // tracking listener.
            OSDMETrackUtil.getInstance().invokeDeploymentTaskMETrackListener(isWOLEnable, isScheduledTask, isUnicast);
			response.getWriter().print(true);
		} catch (Exception ex) {
            response.getWriter().print(false);
			osdLogger.log(Level.SEVERE, "Exception caught in adding Task : " + ex);
            throw ex;
		} 
		return null;
	}
	
	/**
	 * Returns true when at least one of the IDs is not free according to isTaskFree; the loop
	 * checks every ID even after a hit. A non-numeric ID throws inside the loop, and the catch
	 * returns whatever was found before it, leaving the remaining IDs unchecked. Because
	 * isTaskFree returns false on its own errors, a lookup failure counts here as a task in
	 * progress.
	 */
	public Boolean checkInprogressTask(String[] taskIDs){
		Boolean response = false;
		try{
			for(String taskID:taskIDs){
				if(!getInstance().isTaskFree(Long.parseLong(taskID))){
					response = true;
				}
			}
		}
		catch(Exception e){
			osdLogger.log(Level.SEVERE, "in finding task is running",e);
		}
		return response;
	}
	
	/**
	 * Builds one map per deployed MAC linked to the task, holding MAC_ADDRESS, IP_ADDRESS and
	 * SUBNET_MASK. The query left-joins the task's target rows to DeployedMACAddresses and then to
	 * MACAddressToIPAddress, but the loop walks only DeployedMACAddresses rows, so a target with
	 * no deployed-MAC row yields no entry. An error partway through returns the entries collected
	 * so far.
	 */
	public ArrayList<Hashtable<String, String>> getTaskTargetsView(Long osdTaskId) {
		ArrayList<Hashtable<String, String>> taskTargetsView =  new ArrayList<Hashtable<String, String>>();
		Hashtable<String, String>  taskTarget = null;
		try {
			SelectQuery targetQuery = new SelectQueryImpl(new Table("OSDTaskTargetMachines"));
			targetQuery.addJoin(new Join("OSDTaskTargetMachines", "DeployedMACAddresses", new String[] { "MAC_ADDRESS_ID" }, new String[] { "MAC_ADDRESS_ID" }, Join.LEFT_JOIN));
			targetQuery.addJoin(new Join("DeployedMACAddresses", "MACAddressToIPAddress", new String[] { "MAC_ADDRESS_ID" }, new String[] { "MAC_ADDRESS_ID" }, Join.LEFT_JOIN));
			targetQuery.setCriteria(new Criteria(Column.getColumn("OSDTaskTargetMachines", "DEPLOYMENT_TASK_ID"), osdTaskId, QueryConstants.EQUAL));
			targetQuery.addSelectColumn(Column.getColumn(null, "*"));
			DataObject targetDO = OSDUtil.getInstance().getPersistence().get(targetQuery);
			if(!targetDO.isEmpty()){
				Iterator<Row> iterator = targetDO.getRows("DeployedMACAddresses");
				while(iterator.hasNext()){
					taskTarget = new Hashtable<String, String>();
					Row deployedMacRow = iterator.next();
					String macaddr = deployedMacRow.get("MAC_ADDRESS").toString();
					taskTarget.put("MAC_ADDRESS", macaddr);
					// getRow with a reference row picks the joined IP row that belongs to this MAC
					// row; a MAC with no recorded IP gets an empty IP string.
					Row ipRow = targetDO.getRow("MACAddressToIPAddress",deployedMacRow);
                    String ipAddr = "";
					if(ipRow != null){
						ipAddr = ipRow.get("IP_ADDRESS").toString();
					    if(ipAddr == null){
					       ipAddr = "";
					    }
					}
					taskTarget.put("IP_ADDRESS", ipAddr);
                    // The subnet mask comes from the task's own target row, found by the same
                    // relation lookup.
                    Row subnetRow = targetDO.getRow("OSDTaskTargetMachines",deployedMacRow);
                    if(subnetRow != null){
                       ipAddr = subnetRow.get("SUBNET_MASK").toString();
                       if(ipAddr == null){
                           ipAddr = "";
                       }
                    }
                    taskTarget.put("SUBNET_MASK", ipAddr);
					taskTargetsView.add(taskTarget);
				}
			}
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "exception in getting tak targets",e);
		}
		return taskTargetsView;
	}
	
    /**
     * Returns one map per WOLTaskTargets row of the task with its IP_ADDRESS and SUBNET_MASK.
     * Calling toString on a null column throws, and the catch then returns the entries gathered so
     * far; a task with no rows gives an empty list.
     */
    public ArrayList<Hashtable<String, String>> getTaskWOLTargetSettings(Long osdTaskId) {
        ArrayList<Hashtable<String, String>> taskTargetsView =  new ArrayList<Hashtable<String, String>>();
        Hashtable<String, String>  taskTarget = null;
        try {
            Criteria wolTargetCriteria = new Criteria(Column.getColumn("WOLTaskTargets", "DEPLOYMENT_TASK_ID"), osdTaskId, QueryConstants.EQUAL);
            DataObject targetDO = OSDUtil.getInstance().getPersistence().get("WOLTaskTargets", wolTargetCriteria);
            if(!targetDO.isEmpty()){
                Iterator<Row> iterator = targetDO.getRows("WOLTaskTargets");
                while(iterator.hasNext()){
                    taskTarget = new Hashtable<String, String>();
                    Row wolTargetrow = iterator.next();
                    String ipAddress = wolTargetrow.get("IP_ADDRESS").toString();
                    String subNetMask = wolTargetrow.get("SUBNET_MASK").toString();
                    taskTarget.put("IP_ADDRESS", ipAddress);
                    taskTarget.put("SUBNET_MASK", subNetMask);
                    taskTargetsView.add(taskTarget);
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "exception in getting tak targets",e);
        }
        return taskTargetsView;
    }
	
	/**
	 * A taskID of 0 means no task exists yet, so only the name lookup from getTaskNameDetails is
	 * returned. For a stored task, the name and description are overwritten and taskNameExists is
	 * reported as "false" without any duplicate-name check. An ID that is not found falls back to
	 * the name lookup. Exceptions are logged with the name and rethrown.
	 */
	public JSONObject updateTaskName(String taskName, Long taskID, String description) throws Exception {
		try {
			JSONObject taskNameJSON = new JSONObject();
			if (taskID != 0L) {
				Criteria taskInfoCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
				DataObject taskDO = OSDTaskConfigUtil.getInstance().getTaskInfoDetails(taskInfoCriteria);
				if (!taskDO.isEmpty()) {
					Row taskInfoRow = taskDO.getFirstRow("OSDDeploymentTaskInfo");
					taskInfoRow.set("TASK_NAME", taskName);
					taskInfoRow.set("DESCRIPTION", description);
					taskDO.updateRow(taskInfoRow);
					OSDUtil.getInstance().getPersistence().update(taskDO);
					taskNameJSON.put("taskNameExists", "false");
				} else
					taskNameJSON = OSDTaskConfigUtil.getInstance().getTaskNameDetails(taskName);
			} else {
				taskNameJSON = OSDTaskConfigUtil.getInstance().getTaskNameDetails(taskName);
			}
			return taskNameJSON;
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception in getting updateTaskName : {0}", taskName);
			throw ex;
		}
	}
	
	/**
	 * Checks the template choice and task name, and creates or reuses a draft task row marked
	 * COMMITTED -1 with an empty auth code. A template counts as chosen when it is not blank and
	 * not "-1". For the name, an unknown name gets a new draft when a template is chosen;
	 * committed "0" reports the name as taken; committed "-1" reuses that draft and swaps its
	 * template if it differs; any other committed value gets another draft row with the same name.
	 * Errors are logged and whatever has been filled so far is returned.
	 */
	public JSONObject validateTaskDetails(String templateId, String taskName, String description) {
		JSONObject JSONResponse = new JSONObject();
		try {
			boolean templateExists = false;
			if (templateId != null && !templateId.trim().isEmpty()) {
				if (!templateId.equals("-1")) {
					templateExists = true;
					JSONResponse.put("ValidTemplateName", "true");
				} else {
					JSONResponse.put("ValidTemplateName", I18N.getMsg("osd.deployment.template.NO_TEMPLATE_SELECTED"));
				}
			} else {
				JSONResponse.put("ValidTemplateName", I18N.getMsg("osd.deployment.template.EMPTY_TEMPLATE_NAME"));
			}
			if (taskName != null && !taskName.trim().isEmpty()) {
				JSONObject taskNameDetails = OSDTaskConfigUtil.getInstance().getTaskNameDetails(taskName);
				// taskNameDetails is expected to carry taskNameExists, committed, templateID and
				// taskID; a missing key throws and ends validation through the catch.
				if (taskNameDetails.get("taskNameExists").toString().equals("false")) {
					JSONResponse.put("ValidTaskName", "true");
					if (templateExists) {
						Row newTaskRow = new Row("OSDDeploymentTaskInfo");
						newTaskRow.set("TASK_NAME", taskName);
						newTaskRow.set("TEMPLATE_ID", templateId);
						if (description != null && !description.equals("")) {
							newTaskRow.set("DESCRIPTION", description);
						}
						newTaskRow.set("COMMITTED", -1);
						newTaskRow.set("TASK_AUTH_CODE", "");
						DataObject taskDO = OSDUtil.getInstance().getPersistence().constructDataObject();
						taskDO.addRow(newTaskRow);
						OSDUtil.getInstance().getPersistence().add(taskDO);
						// The new task ID is read back from the same DataObject after add, relying
						// on add to put the generated key into it.
						JSONResponse.put("taskID", taskDO.getFirstValue("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"));
					}
				} else if (taskNameDetails.get("committed").toString().equals("0"))
					JSONResponse.put("ValidTaskName", I18N.getMsg("osd.task.common.TASK_NAME_EXISTS"));
				else if (taskNameDetails.get("committed").toString().equals("-1")) {
					JSONResponse.put("ValidTaskName", "true");
					// The template is compared ignoring case, so a difference only in case counts
					// as the same template and is not rewritten.
					if (templateExists && !taskNameDetails.getString("templateID").equalsIgnoreCase(templateId)) {
						Criteria taskNameCrit = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TASK_NAME"), taskName, QueryConstants.EQUAL);
						DataObject taskIdDO = OSDUtil.getInstance().getPersistence().get("OSDDeploymentTaskInfo", taskNameCrit);
						Row updateTaskTemplate = taskIdDO.getFirstRow("OSDDeploymentTaskInfo");
						updateTaskTemplate.set("TEMPLATE_ID", templateId);
						taskIdDO.updateRow(updateTaskTemplate);
						OSDUtil.getInstance().getPersistence().update(taskIdDO);
					}
					JSONResponse.put("taskID", taskNameDetails.get("taskID"));
				} else {
					JSONResponse.put("ValidTaskName", "true");
					if (templateExists) {
						Row newTaskRow = new Row("OSDDeploymentTaskInfo");
						newTaskRow.set("TASK_NAME", taskName);
						newTaskRow.set("TEMPLATE_ID", templateId);
						if (description != null && !description.equals("")) {
							newTaskRow.set("DESCRIPTION", description);
						}
						newTaskRow.set("COMMITTED", -1);
						newTaskRow.set("TASK_AUTH_CODE", "");
						DataObject newTaskDO = OSDUtil.getInstance().getPersistence().constructDataObject();
						newTaskDO.addRow(newTaskRow);
						OSDUtil.getInstance().getPersistence().add(newTaskDO);
						JSONResponse.put("taskID", newTaskDO.getFirstValue("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"));
					}
				}
			} else
				JSONResponse.put("ValidTaskName", I18N.getMsg("osd.task.common.EMPTY_TASK_NAME"));
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "exception in validating taskNAme", e);
		}
		return JSONResponse;
	}
	
	/**
	 * Runs a task now, outside its schedule. A running task gets the running message. Otherwise
	 * the task-info map carries the schedule name, the current time as schedulerTime, the
	 * scheduled task ID and the pool "osdPool", and userProps carries the deployment task ID for
	 * the job. When the pool is full the literal "failed" is returned. Any exception leaves the
	 * response as an empty string.
	 */
	public String startDeploymentTaskImmediately(Long osdTaskId) {
		String response = "";
		Boolean result = Boolean.FALSE;
		try {
			if (OSDTaskConfigUtil.getInstance().isTaskRunning(osdTaskId)) {
				response = I18N.getMsg("osd.task.target.TASK_RUNNING");
			} else {
				Hashtable schedulerDetails = OSDTaskConfigUtil.getInstance().getSchedulerDetails(osdTaskId);
				List taskIds = new ArrayList();
				taskIds.add(osdTaskId);
				// The schedule's next run time is read before launching. After the job is queued
				// it is stored back as the task's schedulerTime input, so the schedulerTime of now
				// placed in the job's own map is not kept for later.
				String originalNextExecutionTime = schedulerDetails.get("NEXT_EXE_TIME").toString();
				HashMap taskInfoMap = new HashMap();
				taskInfoMap.put("taskName", schedulerDetails.get("SCHEDULE_NAME"));
				taskInfoMap.put("schedulerTime", System.currentTimeMillis());
				taskInfoMap.put("taskID", schedulerDetails.get("SCHEDULED_TASK_ID"));
				taskInfoMap.put("poolName", "osdPool");
				Properties userProps = new Properties();
				userProps.put("taskID", osdTaskId);
				if (isThreadPoolLimitReached("osdPool")) {
					response = "failed";
				} else {
					ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.osd.server.scheduler.OSDDeploymentTask", taskInfoMap, userProps);
					ApiFactoryProvider.getSchedulerAPI().addOrUpdateScheduleSpecificInput(osdTaskId, "schedulerTime", originalNextExecutionTime);
					response = I18N.getMsg("osd.task.target.TASK_STARTED_SUCCESSFULLY");
				}
			}
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "exception in in starting task immediately", e);
		}
		return response;
	}
	
	/**
	 * The pool counts as full only when its core size is positive and the active thread count
	 * equals it. For example, core 4 with 4 active gives true, core 4 with 3 active gives false,
	 * and core 0 always gives false. Any error, such as no executor under that name, gives true,
	 * so callers take the safer path and do not start work.
	 */
	public Boolean isThreadPoolLimitReached(String poolName) {
		try {
			ScheduledThreadPoolExecutor executor = PersistenceUtil.getExecutor(poolName);
			int activeThreadcount = executor.getActiveCount();
			int poolSize = executor.getCorePoolSize();
			if (poolSize > 0 && poolSize == activeThreadcount) {
				osdLogger.log(Level.INFO, " -- THREAD POOL LIMIT REACHED FOR --" + poolName);
				return Boolean.TRUE;
			}
			return Boolean.FALSE;
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "Exception in threadPoolLimitCheck: ", e);
			return Boolean.TRUE;
		}
	}
	
	/**
	 * Adds a machine to a task or updates its stored details, and returns a status JSON whose
	 * target_status holds a localized message the callers compare against. First the MAC-to-IP
	 * record is added or updated, and a license-limit result from that step is returned at once.
	 * The method then either updates the existing target row or inserts a new one when there is
	 * room. Keys set by addOrUpdateIPAddress, such as ip_status, stay in the returned object.
	 */
	public JSONObject addOrUpdateTarget(JSONObject targetDetails, int osType) throws Exception {  
		JSONObject status = new JSONObject();
		try {
			Persistence persistence = OSDUtil.getInstance().getPersistence();
			String macAddress = targetDetails.get("MAC_ADDRESS").toString();
			// -1 marks an unknown MAC ID and is passed on as such to addOrUpdateIPAddress.
			Long macAddressId = -1L;
			if(targetDetails.has("MAC_ADDRESS_ID")){
				macAddressId = targetDetails.getLong("MAC_ADDRESS_ID");
			}
			status = OSDTaskConfigUtil.getInstance().addOrUpdateIPAddress(macAddressId,targetDetails.get("MAC_ADDRESS").toString(),targetDetails.get("IP_ADDRESS").toString(), osType);
			if(status.has("target_status") && status.getString("target_status").equalsIgnoreCase(I18N.getMsg("osd.task.target.LICENSE_LIMIT_EXCEEDED"))) {
			    return status;
			}
			// The ID is looked up only after addOrUpdateIPAddress has run, so a MAC stored for the
			// first time by that call can be found.
			if(macAddressId == -1L){
				macAddressId = OSDUtil.getInstance().getMACAddressID(macAddress);
			}
			Criteria taskCriteria = new Criteria(Column.getColumn("OSDTaskTargetMachines","DEPLOYMENT_TASK_ID"),targetDetails.get("DEPLOYMENT_TASK_ID"),QueryConstants.EQUAL);
			taskCriteria = taskCriteria.and(new Criteria(Column.getColumn("OSDTaskTargetMachines","MAC_ADDRESS_ID"),macAddressId,QueryConstants.EQUAL));
			DataObject existsDO = OSDTaskConfigUtil.getInstance().getTaskTargetDetails(taskCriteria);
			// The update path rewrites the trimmed description and computer name. A
			// DataAccessException while saving is reported as a computer name that already exists,
			// and the method returns straight away.
			if(!existsDO.isEmpty()){
				try{
				Row updateTargetRow = existsDO.getRow("OSDTaskTargetMachines");
                    String newDescription = targetDetails.get("DESCRIPTION").toString().trim();
                    String newComputerName = targetDetails.get("COMPUTER_NAME_ASSIGNED").toString().trim();
                    if(newComputerName == null) {
                        newComputerName = "";
                    }
                    // A subnet mask that is present and differs from the stored one is saved, and
                    // the Wake-on-LAN entry that uses this request's IP is passed to
                    // updateExistingWOLIpAddress to be reassigned or removed.
                    if(targetDetails.opt("SUBNET_MASK") != null && !targetDetails.get("SUBNET_MASK").equals(updateTargetRow.get("SUBNET_MASK"))) {
                        updateTargetRow.set("SUBNET_MASK", targetDetails.getString("SUBNET_MASK"));
                        updateExistingWOLIpAddress(targetDetails.get("IP_ADDRESS").toString(),macAddressId,targetDetails.getLong("DEPLOYMENT_TASK_ID"));
                    }
                    updateTargetRow.set("DESCRIPTION", newDescription);
                    updateTargetRow.set("COMPUTER_NAME_ASSIGNED", newComputerName);
                    existsDO.updateRow(updateTargetRow);
                    persistence.update(existsDO);
                    status.put("desc_status",I18N.getMsg("osd.task.target.TARGET_DESCRIPTION_UPDATED"));
					status.put("target_status", I18N.getMsg("osd.task.target.TARGET_EXISTS"));
				}catch(DataAccessException e){
					status.put("target_status", I18N.getMsg("osd.task.target.COMPUTER_NAME_EXISTS"));
					return status;
				}
			}else{
				// A new target is inserted only when the task's target set has room under the
				// license; otherwise the license-limit message is returned and nothing is written.
				if(OSDDeploymentUtil.getInstance().spaceEnoughForTaskTargetSet(Long.valueOf(targetDetails.getLong("DEPLOYMENT_TASK_ID")),macAddressId)) {
				    Row newTarget = new Row("OSDTaskTargetMachines");
		            newTarget.set("MAC_ADDRESS_ID", macAddressId);
		            newTarget.set("DEPLOYMENT_TASK_ID", targetDetails.get("DEPLOYMENT_TASK_ID"));
		            String newComputerName = targetDetails.get("COMPUTER_NAME_ASSIGNED").toString().trim();
		            if(newComputerName == null) {
		                newComputerName = "";
		             }
                    newTarget.set("COMPUTER_NAME_ASSIGNED", newComputerName);
                    // The description is stored only when it is not blank, and it is stored
                    // untrimmed.
                    if(!targetDetails.get("DESCRIPTION").toString().trim().equals("")){
                           newTarget.set("DESCRIPTION", targetDetails.get("DESCRIPTION"));
                    }
                    // opt returns null for a missing key, so a missing or blank mask is stored as
                    // an empty string rather than left unset.
                    if(targetDetails.opt("SUBNET_MASK") != null && !targetDetails.getString("SUBNET_MASK").trim().isEmpty()) {
                        newTarget.set("SUBNET_MASK", targetDetails.get("SUBNET_MASK"));
                    } else {
                        newTarget.set("SUBNET_MASK", "");
                     }
                    // existsDO is known to be empty on this path, so it is reused to carry the
                    // single new row into add.
                    existsDO.addRow(newTarget);
                    persistence.add(existsDO);
                    status.put("target_status", I18N.getMsg("osd.task.target.NEW_TARGET_ADDED"));
				} else {
				    status.put("target_status", I18N.getMsg("osd.task.target.LICENSE_LIMIT_EXCEEDED"));
				}
			}
		}catch (Exception ex) {
			osdLogger.log(Level.SEVERE, "Exception in add/update New Target : {0}", ex);
			status.put("target_status", I18N.getMsg("osd.task.target.FAILED_TO_ADD_TARGET"));
		}
		return status;
	}
    
    /**
     * Keeps a task's Wake-on-LAN entry usable when the target that supplied its IP changes subnet.
     * If the task has a WOL row with this IP, it looks for another target of the task in that WOL
     * row's subnet, leaving out the given MAC. If one is found, the WOL row takes that target's
     * IP; if none is found, the WOL rows matching the task and IP are deleted. Errors are only
     * logged.
     */
    public void updateExistingWOLIpAddress(String existingIpAddress,Long macAddressId,Long osdTaskId) {
        try {
            // check if the ip address of that target is used in WOL targets table
            Criteria wolCrit = new Criteria(Column.getColumn("WOLTaskTargets", "DEPLOYMENT_TASK_ID"), osdTaskId, QueryConstants.EQUAL);
            wolCrit = wolCrit.and(Column.getColumn("WOLTaskTargets", "IP_ADDRESS"),existingIpAddress,QueryConstants.EQUAL,false);
            DataObject wolTaskTargetDO = OSDUtil.getInstance().getPersistence().get("WOLTaskTargets", wolCrit);
            if(!wolTaskTargetDO.isEmpty()){
                // look for another target of the task in the same subnet mask
                Criteria taskTargetCrit = new Criteria(Column.getColumn("OSDTaskTargetMachines", "DEPLOYMENT_TASK_ID"),osdTaskId, QueryConstants.EQUAL);
                taskTargetCrit = taskTargetCrit.and(Column.getColumn("OSDTaskTargetMachines", "SUBNET_MASK"),wolTaskTargetDO.getFirstValue("WOLTaskTargets","SUBNET_MASK"), QueryConstants.EQUAL,false);
                // Leaving out the changing machine stops the search from picking the very target
                // that is moving.
                taskTargetCrit = taskTargetCrit.and(Column.getColumn("OSDTaskTargetMachines", "MAC_ADDRESS_ID"),macAddressId, QueryConstants.NOT_EQUAL,false);
                DataObject taskTargetDO = OSDUtil.getInstance().getPersistence().get("OSDTaskTargetMachines",taskTargetCrit);
                if(!taskTargetDO.isEmpty()){
                    Long nextMacAddressId = Long.parseLong(taskTargetDO.getFirstValue("OSDTaskTargetMachines", "MAC_ADDRESS_ID").toString());
                    // The replacement IP is the first IP recorded for the chosen MAC in
                    // MACAddressToIPAddress.
                    String nextIpAddressForSubnetMask = OSDUtil.getInstance().getMACAddrToIPAddr(new Criteria(Column.getColumn("MACAddressToIPAddress", "MAC_ADDRESS_ID"),nextMacAddressId, QueryConstants.EQUAL)).getFirstValue("MACAddressToIPAddress","IP_ADDRESS").toString();
                    Row wolTaskTargetRow = wolTaskTargetDO.getRow("WOLTaskTargets");
                    wolTaskTargetRow.set("IP_ADDRESS", nextIpAddressForSubnetMask);
                    wolTaskTargetDO.updateRow(wolTaskTargetRow);
                    OSDUtil.getInstance().getPersistence().update(wolTaskTargetDO);
                } else {
                    // wolCrit is reused, so every WOL row of this task with the old IP is removed,
                    // not only the first.
                    OSDUtil.getInstance().getPersistence().delete(wolCrit);
                }
            }
        } catch(Exception e) {
            osdLogger.log(Level.SEVERE, "exception in updateExistingWOLIpAddress:"+e);
        }
    }
	
	/**
	 * Deletes target rows by TARGET_MACHINE_ID; the IDs are passed as strings in one IN criterion,
	 * and the matching Wake-on-LAN entries are left as they are. Errors are only logged.
	 */
	public void deleteTarget(String [] targetIDs){
		try {
			Criteria deleteTargetsCriteria = new Criteria(Column.getColumn("OSDTaskTargetMachines", "TARGET_MACHINE_ID"), targetIDs, QueryConstants.IN);
			OSDUtil.getInstance().getPersistence().delete(deleteTargetsCriteria);
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "Exception in deleting Target : {0}",e);
		}
	}
	
	/**
	 * Entry point for adding or editing a target from a request, with license checks layered
	 * around the one-argument overload. A retired MAC is refused first. For addNewTarget, a MAC
	 * that has no license record, or has one whose LIVE_STATUS is not-deployed, must still fit in
	 * the task's target set. A licensed and deployed MAC, or any other action, skips that check.
	 * When the result has status true and a non-blank subnetMask was sent, a WOL entry is also
	 * recorded.
	 */
	public JSONObject addUpdateTargetAction(HttpServletRequest request, String actionToCall) {
		JSONObject returnStatus = new JSONObject();
		String macAddress = request.getParameter("mac");
		try {
			if(OSDDeploymentUtil.getInstance().isMACAddressesRetired(macAddress)){
			    returnStatus.put("status",false);
			    returnStatus.put("msg",I18N.getMsg("osd.license.RETIRED"));
			    return returnStatus;
			}
			DataObject macLicenseDO = OSDUtil.getInstance().checkLicenseMacAddresses(macAddress);
			if(macLicenseDO.isEmpty()){
				// An unlicensed MAC has no stored ID, so the capacity check is given the MAC
				// string instead of an ID.
				if(actionToCall.equalsIgnoreCase("addNewTarget") && ! OSDDeploymentUtil.getInstance().spaceEnoughForTaskTargetSet(Long.valueOf(Long.parseLong(request.getParameter("taskID"))),macAddress)){
				    returnStatus.put("status",false); //No I18N
				    returnStatus.put("msg",I18N.getMsg("osd.task.target.LICENSE_LIMIT_EXCEEDED"));
				}else{
				    returnStatus = addUpdateTargetAction(request);
				}
			}else{
				Long macAddressId = OSDUtil.getInstance().getMACAddressID(macAddress);
				// A licensed MAC still counts against capacity when its live status is
				// not-deployed, so it goes through the same check, this time by ID.
				if(Integer.parseInt(macLicenseDO.getFirstValue("DeployedMACAddresses","LIVE_STATUS").toString()) == OSDConstants.TARGET_NOT_DEPLOYED_STATUS){
					if(actionToCall.equalsIgnoreCase("addNewTarget") && !OSDDeploymentUtil.getInstance().spaceEnoughForTaskTargetSet(Long.valueOf(Long.parseLong(request.getParameter("taskID"))),macAddressId)){
					    returnStatus.put("status",false); //No I18N
					    returnStatus.put("msg",I18N.getMsg("osd.task.target.LICENSE_LIMIT_EXCEEDED")); 
					}else{
					    returnStatus = addUpdateTargetAction(request);
					}
				}else{
				    returnStatus = addUpdateTargetAction(request);
				}
			}
            // If the inner call failed with an exception, status is missing and getBoolean throws;
            // the catch then returns the object as built so far, without the WOL step.
            if(returnStatus.getBoolean("status")) {
                if(request.getParameter("subnetMask") != null && !request.getParameter("subnetMask").trim().isEmpty()) {
                    addUpdateWOLValues(request);
                }
			}
		}catch (Exception e) {
			osdLogger.log(Level.WARNING,"Exception in addor updateTargetAction",e);
			}
		return returnStatus;
	}
	
    /**
     * Keeps one Wake-on-LAN row per task and subnet mask. The first target added in a subnet
     * supplies the IP, and later targets in that subnet leave the existing row unchanged. Errors,
     * including a non-numeric taskID, are only logged.
     */
    public void addUpdateWOLValues(HttpServletRequest request) {
        try {
            String subnetMask = request.getParameter("subnetMask");
            Long taskId = Long.parseLong(request.getParameter("taskID"));
            Criteria subnetMaskCrit = new Criteria(Column.getColumn("WOLTaskTargets", "SUBNET_MASK"),subnetMask,QueryConstants.EQUAL);
            subnetMaskCrit = subnetMaskCrit.and(Column.getColumn("WOLTaskTargets", "DEPLOYMENT_TASK_ID"),taskId,QueryConstants.EQUAL);
            DataObject wolObject = OSDUtil.getInstance().getPersistence().get("WOLTaskTargets", subnetMaskCrit);
            if(wolObject.isEmpty()){
                Row wolSettingsRow = new Row("WOLTaskTargets");
                wolSettingsRow.set("DEPLOYMENT_TASK_ID", taskId);
                wolSettingsRow.set("IP_ADDRESS",request.getParameter("ip"));
                wolSettingsRow.set("SUBNET_MASK", subnetMask);
                wolObject = OSDUtil.getInstance().getPersistence().constructDataObject();
                wolObject.addRow(wolSettingsRow);
                OSDUtil.getInstance().getPersistence().add(wolObject);
            }
        }catch (Exception e) {
            osdLogger.log(Level.SEVERE, "exception in fetching addUpdateWOLValues:",e);
        }
    }
	
	/**
	 * Builds the target JSON from the request parameters, hands it to addOrUpdateTarget with the
	 * task's OS type, and maps the result to status and msg. The results are told apart by
	 * comparing localized messages without regard to case, so those message texts act as the
	 * result codes. For an existing target, ip_status decides whether the reply says nothing
	 * changed or that the IP was updated. The taskID is parsed outside the try, so a bad value
	 * throws to the caller.
	 */
	public JSONObject addUpdateTargetAction(HttpServletRequest request){
		JSONObject returnStatus = new JSONObject();
		Long taskId = Long.parseLong(request.getParameter("taskID"));
		try{
			JSONObject targetDetails = OSDTaskConfigUtil.getInstance().getAddTargetJSON(taskId.toString(), request.getParameter("mac"),request.getParameter("ip"),request.getParameter("description"),request.getParameter("computerName"));
			targetDetails.put("SUBNET_MASK", request.getParameter("subnetMask"));
			int osType = OSDTaskProcessUtil.getInstance().getOSTypeForTask(taskId);
			JSONObject targetStatus = getInstance().addOrUpdateTarget(targetDetails, osType);
			if(I18N.getMsg("osd.task.target.LICENSE_LIMIT_EXCEEDED").equalsIgnoreCase(targetStatus.get("target_status").toString())){
				returnStatus.put("status", false); //No I18N
				returnStatus.put("msg", I18N.getMsg("osd.task.target.LICENSE_LIMIT_EXCEEDED")); 
			} else if(I18N.getMsg("osd.task.target.NEW_TARGET_ADDED").equalsIgnoreCase(targetStatus.get("target_status").toString())){
				returnStatus.put("status", true); //No I18N
				returnStatus.put("msg", I18N.getMsg("osd.task.target.NEW_TARGET_ADDED")); //No I18N
            } else if(I18N.getMsg("osd.task.target.TARGET_EXISTS").equalsIgnoreCase(targetStatus.get("target_status").toString())) {
                // ip_status comes from addOrUpdateIPAddress; if it is missing, get throws and the
                // catch returns an empty JSON with no status.
                if(I18N.getMsg("osd.task.target.IP_ADDRESS_NOT_CHANGED").equalsIgnoreCase(targetStatus.get("ip_status").toString())) {
                    returnStatus.put("msg",I18N.getMsg("osd.task.target.TARGET_EXISTS"));
                }else {
                    returnStatus.put("msg",I18N.getMsg("osd.task.target.IP_ADDRESS_UPDATED"));
                }
                returnStatus.put("status", true);
            } else if(I18N.getMsg("osd.task.target.COMPUTER_NAME_EXISTS").equalsIgnoreCase(targetStatus.get("target_status").toString())){
                returnStatus.put("status", false); //No I18N
                returnStatus.put("msg", I18N.getMsg("osd.task.target.COMPUTER_NAME_EXISTS"));
			} else{
				returnStatus.put("msg", I18N.getMsg("osd.task.target.FAILED_TO_ADD_TARGET")); //No I18N
				returnStatus.put("status", false); //No I18N
			}
		}catch(Exception e){
			osdLogger.log(Level.SEVERE,"Exception in addUpdateTargetAction : {0}",e);
		}
		return returnStatus;
	}
	
	/**
	 * Adds several machines to a task, each given as "MAC_IP" and split on "_". If any one hits
	 * the license limit, target rows for every MAC in the whole list are deleted from the task,
	 * including rows that existed before this call, and only the limit status is returned. Only
	 * failed-to-add results count as failures. For example, 5 entries with 2 failures give
	 * target_successful 3 and target_failed 2. All failing, or an empty array (0 equals 0), gives
	 * the failed message.
	 */
	public JSONObject addTargetFromTaskIDs(String taskID, String [] selectedMACIPAddr, int osType){
		JSONObject status = new JSONObject();
		try {
			int failed = 0;
			for(String selectedTargetIdIp : selectedMACIPAddr){
					// An entry without "_" makes split return a single element, and reading index
					// 1 throws; the outer catch then returns the status built so far.
					JSONObject targetDetails = OSDTaskConfigUtil.getInstance().getAddTargetJSON(taskID, selectedTargetIdIp.split("_")[0],selectedTargetIdIp.split("_")[1],"","");
					targetDetails.put("SUBNET_MASK","");
					String targetStatus = getInstance().addOrUpdateTarget(targetDetails, osType).get("target_status").toString();
					if(I18N.getMsg("osd.task.target.LICENSE_LIMIT_EXCEEDED").equalsIgnoreCase(targetStatus)){
						status.put("target_status", I18N.getMsg("osd.task.target.LICENSE_LIMIT_EXCEEDED"));
						ArrayList <String> removeMacIds =  new ArrayList <String>();
						for(String macIpPair : selectedMACIPAddr){
							removeMacIds.add(OSDUtil.getInstance().getMACAddressID(macIpPair.split("_")[0]).toString());
						}
						Criteria revertCrit = new Criteria(Column.getColumn("OSDTaskTargetMachines","DEPLOYMENT_TASK_ID"),taskID,QueryConstants.EQUAL);
						revertCrit = revertCrit.and(Column.getColumn("OSDTaskTargetMachines","MAC_ADDRESS_ID"),removeMacIds.toArray(),QueryConstants.IN);
						OSDUtil.getInstance().getPersistence().delete(revertCrit);
						return status;
					} else if(I18N.getMsg("osd.task.target.FAILED_TO_ADD_TARGET").equalsIgnoreCase(targetStatus)){
						failed++;
					}
			}
			if(failed == selectedMACIPAddr.length){
				status.put("target_status", I18N.getMsg("osd.task.target.FAILED_TO_ADD_TARGET"));
			} else{
				status.put("target_status",  true);
				status.put("target_successful", (selectedMACIPAddr.length-failed));
				status.put("target_failed", failed);
			}
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE,"Exception in addTargetFromTaskIDs : {0}",e);
		}
		return status;
	}
	
	/**
	 * Maps each MAC address to its ID for deployments of this task, across all of its runs, that
	 * are waiting for license approval. If the query fails, getLicenseApprovalPendingDO returns
	 * null and the result is an empty map.
	 */
	public Hashtable<String, Long> getlicensePendingTargets(Long osdTaskId){
		Hashtable<String, Long> licenseDowngradeApproval = new Hashtable<String, Long>();
		try {			
			DataObject licenseApprovalWaiting = getLicenseApprovalPendingDO(osdTaskId);
			if(licenseApprovalWaiting != null && !licenseApprovalWaiting.isEmpty()){
					Iterator<Row> iterator = licenseApprovalWaiting.getRows("DeployedMACAddresses");
					while(iterator.hasNext()){
						Row deployedMacRow = iterator.next();
						licenseDowngradeApproval.put(deployedMacRow.get("MAC_ADDRESS").toString(), (Long) deployedMacRow.get("MAC_ADDRESS_ID"));
					}
				}
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE,"exception in fetching license approval pending");
		}
		return licenseDowngradeApproval;
	}
	
	/**
	 * Moves every deployment of the task that is waiting for license approval to the scheduled
	 * state. Each row is passed to addOrUpdateOSDCurrentDeploymentTargets as soon as its status is
	 * set, and all the status changes are then written in one update at the end.
	 */
	public void approveLicenseDowngradeTargets(Long osdTaskID) {
		try {
			DataObject licenseApprovalWaiting = getLicenseApprovalPendingDO(osdTaskID);
			if (licenseApprovalWaiting != null && !licenseApprovalWaiting.isEmpty()) {
				Iterator<Row> iterator = licenseApprovalWaiting.getRows("DeploymentDetails");
				while (iterator.hasNext()) {
					Row deployedMacRow = iterator.next();
					deployedMacRow.set("DEPLOYMENT_STATUS", OSDConstants.TASK_TARGET_SCHEDULED);
					licenseApprovalWaiting.updateRow(deployedMacRow);
					OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(deployedMacRow);
				}
				OSDUtil.getInstance().getPersistence().update(licenseApprovalWaiting);
			}
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "exception in fetching license approval pending");
		}
	}
	
	/**
	 * Finds the deployments waiting for license approval by joining the task to its runs, each run
	 * to its audit mappings, each mapping to its deployment details, and each deployment to its
	 * deployed MAC. All joins are inner, so a deployment missing any link is left out. Runs of
	 * every age are included, not only the latest. On error it logs and returns null, which both
	 * callers check for.
	 */
	private DataObject getLicenseApprovalPendingDO(Long osdTaskId){
		try {
			Criteria licenseApprovalCrit = new Criteria(Column.getColumn("OSDDeploymentTaskInfo","DEPLOYMENT_TASK_ID"),osdTaskId,QueryConstants.EQUAL);
			licenseApprovalCrit = licenseApprovalCrit.and(Column.getColumn("DeploymentDetails","DEPLOYMENT_STATUS"),OSDConstants.LICENSE_APPROVAL_WAITING_STATUS,QueryConstants.EQUAL);
			SelectQuery selectQuery = new SelectQueryImpl(new Table("OSDDeploymentTaskInfo"));
			selectQuery.addJoin(new Join("OSDDeploymentTaskInfo","OSDDeploymentTaskStatus",new String[]{"DEPLOYMENT_TASK_ID"},new String[]{"DEPLOYMENT_TASK_ID"},Join.INNER_JOIN));
			selectQuery.addJoin(new Join("OSDDeploymentTaskStatus","OSDTaskToAuditMapping",new String[]{"TASK_STATUS_ID"},new String[]{"TASK_STATUS_ID"},Join.INNER_JOIN));
			selectQuery.addJoin(new Join("OSDTaskToAuditMapping","DeploymentDetails",new String[]{"DEPLOYMENT_ID"},new String[]{"DEPLOYMENT_ID"},Join.INNER_JOIN));
			selectQuery.addJoin(new Join("DeploymentDetails","DeployedMACAddresses",new String[]{"MAC_ADDRESS_ID"},new String[]{"MAC_ADDRESS_ID"},Join.INNER_JOIN));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			selectQuery.setCriteria(licenseApprovalCrit);
			DataObject licenseApprovalWaiting = OSDUtil.getInstance().getPersistence().get(selectQuery);
			return licenseApprovalWaiting;
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE,"exception in getLicenseApprovalPendingDO",e);
		}
		return null;
	}
	
	/**
	 * Fills the request with the task's stored schedule values through the scheduler API, using
	 * the task name as the schedule key. Tasks with SCHEDULE_TYPE 0, which addTask stores for a
	 * disabled one-off schedule, are skipped. Errors are only logged.
	 */
	public void setScheduler(HttpServletRequest request, Long taskId) {
		try {
			DataObject  taskInfoDO = OSDTaskConfigUtil.getInstance().getTaskInfoDO(taskId);
			Integer scheduleType = Integer.parseInt(taskInfoDO.getFirstValue("OSDDeploymentTaskInfo", "SCHEDULE_TYPE").toString());
			if(scheduleType != 0){
				String taskName = taskInfoDO.getFirstValue("OSDDeploymentTaskInfo", "TASK_NAME").toString();
				ApiFactoryProvider.getSchedulerAPI().setScheduledValuesInJson(taskName, request, true, false, false);
			}
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "Exception in getting TaskName and Scheduler properties", e);
		}
	}
	
	/**
	 * Returns false only when a different committed task already has this auth code. Committing a
	 * task again with its own code passes because its own ID is excluded. Any query error returns
	 * true, so a failed lookup lets the code through.
	 */
	public Boolean validateTaskAuthCodeEntered(Long taskId,String authCode) {
		try {
		    Criteria taskAuthCrit = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TASK_AUTH_CODE"),authCode,QueryConstants.EQUAL);
		    taskAuthCrit =taskAuthCrit.and(Column.getColumn("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"),taskId,QueryConstants.NOT_EQUAL);
		    taskAuthCrit =taskAuthCrit.and(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"),OSDConstants.TASK_COMMITTED,QueryConstants.EQUAL);		 
		    DataObject deploymentTaskInfoDO = OSDTaskConfigUtil.getInstance().getTaskInfoDetails(taskAuthCrit);
		    if(!deploymentTaskInfoDO.isEmpty()) {
		        return Boolean.FALSE;
		    }
		}catch (Exception e) {
            osdLogger.log(Level.SEVERE, "exception in validating the task auth", e);
        }
		return Boolean.TRUE;
	}
	
	/**
	 * Looks up a committed task by auth code, narrowed to one branch office when roID is above 1,
	 * and reports STATUS 2 when none is found. Otherwise it reads TASK_COMPLETED_AT from the first
	 * status row of a query sorted by TASK_INITIATED_AT in descending order. A value in the past
	 * other than -2 gives STATUS 3; anything else gives STATUS 6 along with the task, template and
	 * status IDs. For example, -2 is below the current time but still leads to 6. On errors,
	 * including a null roID, the returned JSON is empty.
	 */
	public JSONObject validateTaskAuthCode(String authCode,Long roID){
        JSONObject validity = new JSONObject();
	    try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("OSDDeploymentTaskInfo"));
            selectQuery.addJoin(new Join("OSDDeploymentTaskInfo","OSDDeploymentTaskStatus",new String[]{"DEPLOYMENT_TASK_ID"},new String[]{"DEPLOYMENT_TASK_ID"},Join.INNER_JOIN));
            selectQuery.addJoin(new Join("OSDDeploymentTaskInfo","OSDTaskToBranchOfficeRel",new String[]{"DEPLOYMENT_TASK_ID"},new String[]{"DEPLOYMENT_TASK_ID"},Join.LEFT_JOIN));
            Criteria taskAuthCrit = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TASK_AUTH_CODE"),authCode,QueryConstants.EQUAL);
		    taskAuthCrit = taskAuthCrit.and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"),OSDConstants.TASK_COMMITTED,QueryConstants.EQUAL)); 
		    if(roID>1L) {
                taskAuthCrit = taskAuthCrit.and(new Criteria(Column.getColumn("OSDTaskToBranchOfficeRel", "BRANCH_OFFICE_ID"),roID,QueryConstants.EQUAL));
            }
            selectQuery.setCriteria(taskAuthCrit);
            selectQuery.addSelectColumn(new Column(null,"*"));
            selectQuery.addSortColumn(new SortColumn("OSDDeploymentTaskStatus","TASK_INITIATED_AT",false));
            DataObject deploymentTaskInfoDO = OSDUtil.getInstance().getPersistence().get(selectQuery);
		    if(!deploymentTaskInfoDO.isEmpty()) {
                Long endTask = Long.parseLong(deploymentTaskInfoDO.getFirstValue("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT").toString());
                osdLogger.log(Level.INFO, "bool val:"+(endTask<System.currentTimeMillis()));
                if(endTask < System.currentTimeMillis() && endTask != -2L) {
                    validity.put("STATUS", 3);
                }else {
                    validity.put("STATUS", 6);
                    validity.put("DEPLOYMENT_TASK_ID", deploymentTaskInfoDO.getFirstValue("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"));
                    validity.put("TEMPLATE_ID", deploymentTaskInfoDO.getFirstValue("OSDDeploymentTaskInfo", "TEMPLATE_ID"));
                    validity.put("TASK_STATUS_ID",deploymentTaskInfoDO.getFirstValue("OSDDeploymentTaskStatus", "TASK_STATUS_ID"));
                }
            }else {
                validity.put("STATUS", 2);
            }
        }catch (Exception e) {
            osdLogger.log(Level.SEVERE, "exception in validating the task auth",e);
        }
	    return validity;
	}
	
    public String generateTaskAuthCode(Integer[] existingAuthCodes) throws Exception {
    	try {
    		new SelectQueryImpl(Table.getTable("OSDDeploymentTaskInfo"));
    	} catch (Exception ex) {
    		osdLogger.log(Level.WARNING,"Exception in generateTaskAuthCode() "+ex);
    	}
    	return null;
    }
    /**
     * A task is free when none of the deployments in its latest run appear in
     * OSDCurrentDeploymentTargets. Any lookup error returns false, so callers treat the task as
     * busy.
     */
    public boolean isTaskFree(Long taskId) {
        boolean isFreeToStop = false;
        try {
            Long taskStatusID = OSDTaskConfigUtil.getInstance().getLatestTaskStatusID(taskId);
            List<Long> deploymentIds = OSDTaskProcessUtil.getInstance().getDeploymentIdsForTask(taskStatusID);
            Criteria deploymentCriteria = new Criteria(Column.getColumn("OSDCurrentDeploymentTargets", "DEPLOYMENT_ID"),deploymentIds.toArray(),QueryConstants.IN);
            DataObject currentDeploymentDO = OSDUtil.getInstance().getPersistence().get("OSDCurrentDeploymentTargets", deploymentCriteria);
            if(currentDeploymentDO.isEmpty()){
                isFreeToStop = true;
            }
        }catch (Exception e) {
            osdLogger.log(Level.SEVERE,"Exception in getting details about task connections:",e); //No I18N
        }
        return isFreeToStop;
    }
    /**
     * Reads the taskID parameter and delegates to stopTask(Long); a missing or non-numeric value
     * is only logged.
     */
    public void stopTask(HttpServletRequest request) {
        try {
            Long taskID = Long.parseLong(request.getParameter("taskID"));
            stopTask(taskID);
        }catch (Exception e) {
            osdLogger.log(Level.SEVERE,"Exception in stopTask:",e); //No I18N
        }
    }

    /**
     * Stops the latest run of the task. Targets that never connected are first handed to
     * updateFailedToConnectTargets, and the run's DeploymentDetails get DEPLOYMENT_STATUS 5 and a
     * completion time of now. After saving, each row is passed to
     * addOrUpdateOSDCurrentDeploymentTargets already carrying that status. Finally the run gets a
     * stopped remark and a completion time, and the task's paused and timeout values are reset.
     * Errors stop the sequence at that point and are only logged.
     */
    public void stopTask(Long taskID) {
        try {
            Long taskStatusID = OSDTaskConfigUtil.getInstance().getLatestTaskStatusID(taskID);
            ArrayList<Long> deploymentIds = (ArrayList<Long>) OSDTaskProcessUtil.getInstance().getDeploymentIdsForTask(taskStatusID);
            OSDTaskProcessUtil.getInstance().updateFailedToConnectTargets(taskID, deploymentIds);
            Criteria deploymentCrit = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"),deploymentIds.toArray(),QueryConstants.IN);
            DataObject deploymentDO = OSDUtil.getInstance().getPersistence().get("DeploymentDetails", deploymentCrit);
            if(!deploymentDO.isEmpty()){
                // DataObject.set is given a table and column here rather than a single row; the
                // changed rows are written by the update that follows.
                deploymentDO.set("DeploymentDetails", "DEPLOYMENT_STATUS", 5);
                deploymentDO.set("DeploymentDetails", "COMPLETED_TIME", System.currentTimeMillis());
                OSDUtil.getInstance().getPersistence().update(deploymentDO);
                Iterator<Row> rowIterator = deploymentDO.getRows("DeploymentDetails");
                while(rowIterator.hasNext()){
                    OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(rowIterator.next());
                }
            }
            OSDTaskProcessUtil.getInstance().updateTaskRemarks(taskStatusID, I18N.getMsg("osd.task.common.STOPPED")); //No I18N
            OSDTaskProcessUtil.getInstance().updateTaskCompletionTime(taskStatusID, System.currentTimeMillis());
            OSDTaskProcessUtil.getInstance().addUpdatePausedTimeOutValues(taskID, 0L, 2);
        }catch (Exception e) {
            osdLogger.log(Level.SEVERE,"Exception in stopTask:",e); //No I18N
        }
      }

	/**
	 * Returns false as soon as any deployment now listed in OSDCurrentDeploymentTargets is linked
	 * to a task through OSDTaskToAuditMapping, and true otherwise, including when no current
	 * targets exist. Errors also give true.
	 */
	public boolean isAnyTaskFreeToDelete() {
		boolean isFreeToStop = true;
		try {
			// A null criteria fetches every row of the table, so all current deployments in the
			// system are checked, not just those of one task.
			DataObject currentDeploymentDO = OSDUtil.getInstance().getPersistence().get("OSDCurrentDeploymentTargets", (Criteria) null);
			List<Long> deploymentIds = new ArrayList<Long>();
			if (currentDeploymentDO.isEmpty()) {
				return isFreeToStop;
			}
			Iterator<Row> rowIterator = currentDeploymentDO.getRows("OSDCurrentDeploymentTargets");
			while (rowIterator.hasNext()) {
				deploymentIds.add(Long.parseLong(rowIterator.next().get("DEPLOYMENT_ID").toString()));
			}
			Criteria taskCrit = new Criteria(Column.getColumn("OSDTaskToAuditMapping", "DEPLOYMENT_ID"), deploymentIds.toArray(), QueryConstants.IN);
			DataObject taskDO = OSDUtil.getInstance().getPersistence().get("OSDTaskToAuditMapping", taskCrit);
			if (!taskDO.isEmpty()) {
				return false;
			}
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "Exception in getting details about task connections:", e); // No I18N
		}
		return isFreeToStop;
	}
}
