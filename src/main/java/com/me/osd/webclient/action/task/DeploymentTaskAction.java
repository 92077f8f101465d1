/*
 * Handles the OS deployment task pages and their AJAX calls: the request parameter "actionToCall"
 * chooses one branch that lists, creates, views, modifies, starts, stops, pauses or deletes
 * deployment tasks and manages their targets. A branch either fills request attributes and
 * forwards to a named view, or writes plain text or JSON straight to the response and returns
 * null. Most branches first require a deployment or imaging read or write role and forward to
 * "osdNotAuthorized" otherwise. The real work is delegated to the singleton OSD utilities, and any
 * exception in any branch is logged and turned into the "osdError" forward.
 */
package com.me.osd.webclient.action.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.devicemanagement.onpremise.server.scheduler.SchedulerProviderImpl;
import com.me.osd.server.admin.OSDDeploymentActionTasks;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.JSONParser;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDTaskConfigUtil;
import com.me.osd.server.util.OSDTaskProcessUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.server.util.OSDWebClientUtil;
import com.me.osd.server.wol.WakeOnLAN;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class DeploymentTaskAction extends Action 
{
	/**
	 * Named logger, so every class that asks for "OSDLogger" writes to the same log.
	 */
	private Logger osdLogger = Logger.getLogger("OSDLogger");
	
	@Override
	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		// One try covers every branch, so a missing parameter (trim or toString on a null
		// getParameter result throws) or a non-numeric ID ends in the "osdError" forward instead
		// of a raw servlet error.
		try
		{
			String actionToCall = request.getParameter("actionToCall");
			Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();			
			// The tab and tree selection are stored in the session before the null check, so even
			// a request with no action updates which menu entry is highlighted.
			request.getSession().setAttribute("selectedTab","OSDeployer");
			request.getSession().setAttribute("selectedTreeElem","dTask");
			osdLogger.log(Level.INFO,"DeploymentTaskAction::execute -> ActionToCall: "+actionToCall);
			// With no action there is nothing to render or print, so null is returned and the
			// response stays empty.
			if(actionToCall == null)
			{
				return null;
			}
			// Trimming plus the equalsIgnoreCase comparisons below mean " listasks " still selects
			// the Listasks branch.
			actionToCall = actionToCall.trim();

			if(actionToCall.equalsIgnoreCase("Listasks"))
			{
				// Either the deployment or the imaging read role is enough; on failure setFooter
				// is set to "false" before forwarding, and the same pattern repeats in every
				// guarded branch below.
				if (!( DMUserHandler.isUserInRole(loginID , "OSD_Deployment_Read") || DMUserHandler.isUserInRole(loginID , "OSD_Imaging_Read")))
				{
					request.setAttribute("setFooter", "false");
					return mapping.findForward("osdNotAuthorized");
				}
  				// License Check for OS Deployment
  				Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
  				// These helpers take the request and customer ID and set their own attributes for
  				// the banners and message boxes shown on the list page.
  				OSDUtil.getInstance().licenseCheck(request,customerID);
				OSDUtil.getInstance().trialLicenseMsg(request,customerID);
				OSDWebClientUtil.getInstance().showFeatureRequestMsgBox(request,customerID);
				OSDWebClientUtil.getInstance().showDomainsWithoutCredentialMsgBox(request,customerID);
				OSDUtil.getInstance().enableDisableNoTemplateCreatedMsg(request,customerID);
				OSDUtil.getInstance().mediaCreatedCheck(request,customerID);
				request.setAttribute("taskCreated", OSDTaskConfigUtil.getInstance().isTaskCreatedCheck()); // check whether is any task is created

				request.setAttribute("templateCreated",OSDTaskConfigUtil.getInstance().isTemplateCreatedCheck()); // check whether is any template is created
				// When the list is opened from the template page, the template IDs are passed
				// through and backToTemplates lets the view offer a way back.
				if(request.getParameter("templateIDs")!=null)
				{
					request.setAttribute("templateIDs", request.getParameter("templateIDs"));
					request.setAttribute("backToTemplates", true);
				}

				if(request.getParameter("templateName")!=null)
				{
					request.setAttribute("templateName", request.getParameter("templateName"));
				}

				String trackingCode = ProductUrlLoader.getInstance().getValue("trackingcode");
				request.setAttribute("trackingCode", trackingCode);
				request.setAttribute("innerTabComponent", "task");
				// showBootInfo is true when at least one task is awaiting a connection or waiting
				// for its schedule.
				request.setAttribute("showBootInfo", OSDDeploymentUtil.getInstance().anyTaskAwaitingConn() || OSDTaskConfigUtil.getInstance().isAnyTaskWaitingForSchedule());
				
				String noHowTo = request.getParameter("noHowTo");
				// The attribute is Boolean false when the parameter is absent, but the raw
				// parameter string otherwise, so the view sees two different types.
				if(noHowTo == null) {
	                request.setAttribute("noHowTo", false);
	            } else {
	                request.setAttribute("noHowTo", noHowTo);
	            }
				/* Getting Started : Client side parameter to indicate whether the user has created any task */
				if(OSDTaskConfigUtil.getInstance().getTaskInfoDetails(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"),OSDConstants.TASK_COMMITTED,QueryConstants.EQUAL)).isEmpty()) {
					// Set only when the query for tasks whose COMMITTED column equals
					// TASK_COMMITTED returns nothing, i.e. the getting-started status is shown
					// only while no committed task exists.
					request.setAttribute("gettingStarted", OSDWebClientUtil.getInstance().getModuleGettingStartedStatus("OSDDeploymentTaskInfo"));
				}
				request.setAttribute("taskRoList", OSDDeploymentUtil.getInstance().getTasksAssociatedRoDetails(null));
				if(request.getParameter("taskRoName")!=null)
				{
					request.setAttribute("taskRoName", request.getParameter("taskRoName"));
				}
				return mapping.findForward("listTasks");
			}
			else if(actionToCall.equalsIgnoreCase("addTask"))
			{
				// Creating or changing tasks needs a write role from either module.
				if (!( DMUserHandler.isUserInRole(loginID , "OSD_Deployment_Write") || DMUserHandler.isUserInRole(loginID , "OSD_Imaging_Write")))
				{
					request.setAttribute("setFooter", "false");
					return mapping.findForward("osdNotAuthorized");
				}
                OSDUtil.getInstance().addOrUpdatePageClickCount("OS_DEPLOYMENT","CREATE_DEPLOYMENT");
				// Only templates whose STATUS column equals 1 are offered on the new-task page;
				// modifyTaskProcess instead loads all templates.
				DataObject templateDO=OSDUtil.getInstance().getPersistence().get("DeploymentTemplate", new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), 1,QueryConstants.EQUAL));
				// A fresh auth code is generated each time the add page is opened.
				request.setAttribute("TASK_AUTH_CODE", OSDTaskConfigUtil.getInstance().generateAuthCode());//generate auth code 
				request.setAttribute("SHOW_TREE_NAVIGATION",false);//is to hide the tree navigator in the add task screen
				// The template DataObject is converted to JSON and then to a Hashtable so the JSP
				// can read it as nested maps.
				request.setAttribute("Templates",JSONParser.getInstance().parseJson(Do2JsonConverter.getJsonObject(templateDO), new Hashtable<>()) );
				/* Setting default values for Scheduing Module */
				SchedulerProviderImpl.class.newInstance().setScheduledValuesInJson(null,request,true,true,false);
				// Server time is sent in the pattern "MMMM dd,yyyy HH:mm:ss" so the page's
				// scheduler starts from server time rather than browser time.
				request.setAttribute("currentDateTime",OSDUtil.getInstance().getServerCurrentTime("MMMM dd,yyyy HH:mm:ss"));
				String trackingCode = ProductUrlLoader.getInstance().getValue("trackingcode");
				request.setAttribute("trackingCode", trackingCode);

				//check if any suffix is maintained in system params
				String taskNameSuffix = OSDUtil.getInstance().getOSDParameter("task-suffix");
				if(taskNameSuffix == null){
					taskNameSuffix = "0";
				}
				// The default name uses the stored suffix, which is then incremented and saved
				// before forwarding, so every opening of this page uses up a number even if no
				// task is saved; e.g. stored "7" gives "DeploymentTask7" and stores "8", and a
				// missing value starts at "0".
				request.setAttribute("taskName", "DeploymentTask"+taskNameSuffix);
				request.setAttribute("templateID", request.getParameter("templateID"));
				// deployNowDisable is true when the "osdPool" thread pool is at its limit.
				request.setAttribute("deployNowDisable",OSDDeploymentActionTasks.getInstance().isThreadPoolLimitReached("osdPool"));
				// update the suffix to the osd params table
				OSDUtil.getInstance().updateOSDParameter("task-suffix", Integer.toString(Integer.parseInt(taskNameSuffix)+1));
				return mapping.findForward("addTask");
			}
			else if(actionToCall.equalsIgnoreCase("CreateTask")){
				if (!( DMUserHandler.isUserInRole(loginID , "OSD_Deployment_Write") || DMUserHandler.isUserInRole(loginID , "OSD_Imaging_Write")))
				{
					request.setAttribute("setFooter", "false");
					return mapping.findForward("osdNotAuthorized");
				}
				// All three parameters are required; Boolean.valueOf gives true only for "true" in
				// any letter case, so any other value counts as a new task.
				String schedulerStr = request.getParameter("scheduler").trim();
				Boolean isModification = Boolean.valueOf(request.getParameter("isModification").trim());
				String jsonStr = request.getParameter("taskDetails").trim();
				JSONObject reqJSON = new JSONObject(jsonStr);
				// On modification the old task entries are removed first so that addTask can write
				// the task again from reqJSON.
				if(isModification){
					OSDDeploymentActionTasks.getInstance().deleteOldTaskEntries(reqJSON);
				}
				// addTask receives the response and writes its own reply, so this branch falls
				// through to the final return null.
				OSDDeploymentActionTasks.getInstance().addTask(reqJSON,schedulerStr,response,SYMClientUtil.getCurrentlyLoggedInUserName(request));
			}
			else if(actionToCall.equalsIgnoreCase("viewTask"))
			{
				if (!( DMUserHandler.isUserInRole(loginID , "OSD_Deployment_Read") || DMUserHandler.isUserInRole(loginID , "OSD_Imaging_Read")))
				{
					request.setAttribute("setFooter", "false");
					return mapping.findForward("osdNotAuthorized");
				}
				// TASK_ID must hold a single numeric ID here, unlike RemoveTask where it is a
				// comma list.
				Long taskID =Long.valueOf(request.getParameter("TASK_ID").toString());
				Hashtable taskHash= JSONParser.getInstance().parseJson(OSDTaskConfigUtil.getInstance().getTaskJSON(taskID), new Hashtable<>());

				request.setAttribute("TASKHASH", taskHash);
				request.setAttribute("SERVER_TIME",OSDUtil.getInstance().getServerCurrentTime("MMMM dd,yyyy HH:mm:ss"));

				// The running flag is computed up front and later exposed to the view as
				// ISNEWTASK.
				Boolean isTaskRunning = OSDTaskConfigUtil.getInstance().isTaskRunning(taskID);
				Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
				OSDUtil.getInstance().mediaCreatedCheck(request,customerID);

				// Extra timer and license data are only computed when the task sits in the
				// time-out state.
				if(OSDTaskConfigUtil.getInstance().isTaskInTimeOut(taskID)){
					Hashtable<String, Long> licenseApprovalPending = OSDDeploymentActionTasks.getInstance().getlicensePendingTargets(taskID);
					// -1 marks "no remaining time known"; only a positive value produces the
					// timeOut attribute.
					Long timeLeft = -1l;

                    // Task is in the time-out pause state; work out the remaining time for the timer
                    Criteria taskCrit = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
					// Restricts the status lookup to the row of the task's current execution.
					taskCrit = taskCrit.and(Column.getColumn("OSDDeploymentTaskStatus", "CURRENT_EXECUTION"), true, QueryConstants.EQUAL);
					DataObject taskStatusDO = OSDTaskConfigUtil.getInstance().getDeploymentTaskStatusDO(taskCrit);
					Long pauseStatus = null;
                    // With no status row pauseStatus stays null, so no timer text is produced and
                    // pauseTimer is set to null.
                    if(!taskStatusDO.isEmpty()){
					    pauseStatus= Long.parseLong(taskStatusDO.getFirstValue("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT").toString());
                    }
                    // When TASK_COMPLETED_AT holds -2, the remaining milliseconds are read from
                    // the task's stored TIME_LEFT parameter.
                    if(pauseStatus != null && pauseStatus == -2){
						timeLeft = Long.parseLong(OSDTaskProcessUtil.getInstance().getTimePauseParamValue(taskID, "TIME_LEFT"));
                    }
                    else if(pauseStatus != null){
						Long.parseLong(OSDTaskProcessUtil.getInstance().getTimePauseParamValue(taskID, "EXPECTED_END_TIME"));
                        // For any other stored value, the remaining time is that value minus the
                        // current epoch milliseconds; a value already in the past gives a negative
                        // result, which the check below ignores.
                        timeLeft = pauseStatus - System.currentTimeMillis();
                    }
                    
					// Splits the milliseconds into unpadded h:m:s; e.g. 3,725,000 ms gives 1 hour,
					// leaving 125,000, then 2 minutes, leaving 5,000, then 5 seconds, so "1:2:5".
					if(timeLeft != null && timeLeft !=-1 && timeLeft > 0){
						long hours = TimeUnit.MILLISECONDS.toHours(timeLeft);
						timeLeft = timeLeft - hours*3600*1000;
						long minutes = TimeUnit.MILLISECONDS.toMinutes(timeLeft);
						timeLeft = timeLeft - minutes*60*1000;
						long seconds = TimeUnit.MILLISECONDS.toSeconds(timeLeft);
						String output = String.valueOf(hours) + ":" + String.valueOf(minutes) + ":" + String.valueOf(seconds);
						request.setAttribute("timeOut", output);
					}
					// pauseTimer carries the raw TASK_COMPLETED_AT value (possibly -2 or null) so
					// the view can tell the paused case apart.
					request.setAttribute("pauseTimer", pauseStatus);
					request.setAttribute("licenseApprovalPending", licenseApprovalPending);

				}

				// Starting is allowed only while the "osdPool" thread pool is below its limit.
				request.setAttribute("isFreeToStart", !(OSDDeploymentActionTasks.getInstance().isThreadPoolLimitReached("osdPool")));
				request.setAttribute("ISNEWTASK", isTaskRunning);
				request.setAttribute("isFreeToStop", OSDDeploymentActionTasks.getInstance().isTaskFree(taskID));
				request.setAttribute("showRefreshView",OSDTaskConfigUtil.getInstance().isDeploymentInProgressForTask(taskID));

				return mapping.findForward("viewTask");
			}
			else if(actionToCall.equalsIgnoreCase("validateTaskDetails"))
			{
				if (!( DMUserHandler.isUserInRole(loginID , "OSD_Deployment_Write") || DMUserHandler.isUserInRole(loginID , "OSD_Imaging_Write")))
				{
					request.setAttribute("setFooter", "false");
					return mapping.findForward("osdNotAuthorized");
				}
				// The parameter named templateName carries the template identifier passed to
				// validateTaskDetails.
				String templateId = request.getParameter("templateName").trim();
				String taskName = request.getParameter("taskName").trim();
				String description = request.getParameter("description").trim();
				PrintWriter out =response.getWriter() ;
				JSONObject JSONResponse = OSDDeploymentActionTasks.getInstance().validateTaskDetails(templateId,taskName,description);
				// The validation result JSON is written directly and null returned, so no view is
				// rendered.
				out.print(JSONResponse);
				return null ;
			}
			else if(actionToCall.equalsIgnoreCase("RemoveTask"))
			{
				if (!( DMUserHandler.isUserInRole(loginID , "OSD_Deployment_Write") || DMUserHandler.isUserInRole(loginID , "OSD_Imaging_Write")))
				{
					request.setAttribute("setFooter", "false");
					return mapping.findForward("osdNotAuthorized");
				}
				// TASK_ID holds a comma-separated list of task IDs, e.g. "12,15".
				String[]  taskIDs = request.getParameter("TASK_ID").toString().split(",");

				// Task names are read before anything is deleted, because the event log entry
				// below needs them and they are gone afterwards.
				Iterator<String> taskNamesIterator = OSDUtil.getInstance().getPersistence().get("OSDDeploymentTaskInfo", new Criteria(Column.getColumn("OSDDeploymentTaskInfo","DEPLOYMENT_TASK_ID"), taskIDs,QueryConstants.IN))
						.get("OSDDeploymentTaskInfo","TASK_NAME");
				StringJoiner taskNames = new StringJoiner(",");
				while (taskNamesIterator.hasNext()) {
					taskNames.add(taskNamesIterator.next());
				}

				// One event records all removed task names joined by commas, e.g. "TaskA,TaskB",
				// before any task is stopped or deleted.
				DCEventLogUtil.getInstance().addEvent(10022,SYMClientUtil.getCurrentlyLoggedInUserName(request),null,"osd.task.TASK_DELETED_EVENT",taskNames.toString(),false);
				// Each task still running is stopped before the rows are deleted; a non-numeric ID
				// throws here after the event is already logged, and deleteTask is then not
				// reached.
				for(int i=0;i<taskIDs.length;i++){
					Long taskId = Long.parseLong(taskIDs[i]);
					if(OSDTaskConfigUtil.getInstance().isTaskRunning(taskId))
					{
						OSDDeploymentActionTasks.getInstance().stopTask(taskId);
					}
				}
				OSDTaskConfigUtil.getInstance().deleteTask(taskIDs);
				// Prints "true" once deletion completes; failures go to the outer catch instead.
				response.getWriter().print(true);
			}
			else if(actionToCall.equalsIgnoreCase("checkRunningTask"))
			{
				// Prints whatever checkInprogressTask reports for the comma-separated IDs, so the
				// client can warn before deleting running tasks.
				String[]  taskIDs = request.getParameter("TASK_ID").toString().split(",");
				response.getWriter().print(OSDDeploymentActionTasks.getInstance().checkInprogressTask(taskIDs));
			}
			else if(actionToCall.equalsIgnoreCase("checkTaskFree"))
			{//check whether a task is free before performing any operation
				Long taskID = Long.parseLong(request.getParameter("taskID"));
				// Prints whether the task is free, letting the client check before it performs an
				// operation on the task.
				response.getWriter().print(OSDDeploymentActionTasks.getInstance().isTaskFree(taskID));
			}
			else if(actionToCall.equalsIgnoreCase("modifyTaskProcess"))
			{
				if (!( DMUserHandler.isUserInRole(loginID , "OSD_Deployment_Write") || DMUserHandler.isUserInRole(loginID , "OSD_Imaging_Write")))
				{
					request.setAttribute("setFooter", "false");
					return mapping.findForward("osdNotAuthorized");
				}
				// Modifying reuses the "addTask" view, but fills TASK_ID and TASKHASH with the
				// saved task so the form opens pre-filled.
				Long taskID = Long.parseLong(request.getParameter("TASK_ID"));
				request.setAttribute("TASK_ID",taskID);
				JSONObject taskDetails = OSDTaskConfigUtil.getInstance().getTaskJSON(taskID);
				Hashtable taskHash = JSONParser.getInstance().parseJson(taskDetails, new Hashtable<>());
				request.setAttribute("TASKHASH", taskHash);
				DataObject templateDO=OSDDeploymentUtil.getInstance().getAllDeploymentTemplates();
				request.setAttribute("Templates",JSONParser.getInstance().parseJson(Do2JsonConverter.getJsonObject(templateDO), new Hashtable<>()) );
				request.setAttribute("deployNowDisable",OSDDeploymentActionTasks.getInstance().isThreadPoolLimitReached("osdPool"));
				request.setAttribute("currentDateTime",OSDUtil.getInstance().getServerCurrentTime("MMMM dd,yyyy HH:mm:ss"));
				//get the task's schedule type
				DataObject taskInfoDO = OSDTaskConfigUtil.getInstance().getTaskInfoDO(taskID);
				// A zero SCHEDULE_TYPE gets the same default scheduler values as a new task; any
				// other value loads the schedule stored under the task's name through the
				// scheduler API.
				Integer scheduleType = Integer.parseInt(taskInfoDO.getFirstValue("OSDDeploymentTaskInfo","SCHEDULE_TYPE").toString());
				if(scheduleType != 0){
					String taskName = taskInfoDO.getFirstValue("OSDDeploymentTaskInfo","TASK_NAME").toString();
					ApiFactoryProvider.getSchedulerAPI().setScheduledValuesInJson(taskName,request,true,false,false);
				} else {
					SchedulerProviderImpl.class.newInstance().setScheduledValuesInJson(null,request,true,true,false);
				}
				// The task's Wake-on-LAN target settings are shown on the modify form, matching
				// the getTaskWOLSettings branch.
				ArrayList<Hashtable<String, String>> wolTargetsView = OSDDeploymentActionTasks.getInstance().getTaskWOLTargetSettings(taskID);
				request.setAttribute("wolTargetview", wolTargetsView);
				request.setAttribute("SHOW_TREE_NAVIGATION",false);//is to hide the tree navigator in the add task screen

				String trackingCode = ProductUrlLoader.getInstance().getValue("trackingcode");
				request.setAttribute("trackingCode", trackingCode);
				return mapping.findForward("addTask");
			}
			else if(actionToCall.equalsIgnoreCase("startTaskImmediately")){
				if (!( DMUserHandler.isUserInRole(loginID , "OSD_Deployment_Write") || DMUserHandler.isUserInRole(loginID , "OSD_Imaging_Write")))
				{
					request.setAttribute("setFooter", "false");
					return mapping.findForward("osdNotAuthorized");
				}
				// This branch reads the lowercase "taskId" parameter, unlike the "TASK_ID" and
				// "taskID" names used elsewhere.
				Long osdTaskId = Long.parseLong((request.getParameter("taskId")));
				// The task name is read before starting so it can be written to the event log
				// afterwards.
				String taskName = OSDUtil.getInstance().getPersistence().get("OSDDeploymentTaskInfo",new Criteria(Column.getColumn("OSDDeploymentTaskInfo","DEPLOYMENT_TASK_ID"),osdTaskId,QueryConstants.EQUAL)).getFirstValue("OSDDeploymentTaskInfo","TASK_NAME").toString();
				// The start status string is what the client finally receives.
				String taskStartStatus = OSDDeploymentActionTasks.getInstance().startDeploymentTaskImmediately(osdTaskId);
				OSDTaskConfigUtil.getInstance().isTaskRunning(osdTaskId);
				if(taskStartStatus != "failed"){
					if(OSDTaskConfigUtil.getInstance().isTaskInTimeOut(osdTaskId)){
						Hashtable<String, Long> licenseApprovalPending = OSDDeploymentActionTasks.getInstance().getlicensePendingTargets(osdTaskId);
						request.setAttribute("licenseApprovalPending", licenseApprovalPending);
					}

				} else {
					osdLogger.log(Level.INFO, "threadpool full");
				}
				// The start event is logged whatever status the start call returned.
				DCEventLogUtil.getInstance().addEvent(10023,SYMClientUtil.getCurrentlyLoggedInUserName(request),null,"osd.task.TASK_STARTED_EVENT",taskName,false);
				response.getWriter().print(taskStartStatus);
				return null;
			}
			else if(actionToCall.equalsIgnoreCase("checkThreadLimit")){
				// Prints "true" or "false" for the "osdPool" limit so the page can enable or
				// disable starting.
				response.getWriter().print(OSDDeploymentActionTasks.getInstance().isThreadPoolLimitReached("osdPool").toString());
			}
			else if(actionToCall.equalsIgnoreCase("getTaskStatus")){
				Long taskID = Long.valueOf(request.getParameter("taskId").toString());
				// Returns the current status of each target of the task as JSON for polling from
				// the view page.
				JSONObject taskStatusJSON = OSDTaskProcessUtil.getInstance().getCurrentTargetStatuses(taskID);
				response.getWriter().print(taskStatusJSON.toString());
			}
			else if(actionToCall.equalsIgnoreCase("checkTaskName"))
			{//check whether a taskname already exists before creating a task
				if (!( DMUserHandler.isUserInRole(loginID , "OSD_Deployment_Write") || DMUserHandler.isUserInRole(loginID , "OSD_Imaging_Write")))
				{
					request.setAttribute("setFooter", "false");
					return mapping.findForward("osdNotAuthorized");
				}
				String taskName = request.getParameter("taskName").toString();
				String description = request.getParameter("description").toString();
				Long taskID = Long.parseLong(request.getParameter("taskID"));
				// updateTaskName returns JSON with a taskNameExists entry; only when it reads
				// "true" is the template name of the existing task added under
				// "ExisitingWithTemplate".
				JSONObject taskNameJSON = OSDDeploymentActionTasks.getInstance().updateTaskName(taskName,taskID,description);
				if(taskNameJSON.get("taskNameExists").toString().equals("true")){
					taskNameJSON.put("ExisitingWithTemplate",OSDTaskConfigUtil.getInstance().getTemplateName(taskName));
				}
				response.getWriter().print(taskNameJSON.toString());
			}
			else if(actionToCall.equalsIgnoreCase("addNewTarget")  || actionToCall.equalsIgnoreCase("updateTarget"))
			{
				if (!( DMUserHandler.isUserInRole(loginID , "OSD_Deployment_Write") || DMUserHandler.isUserInRole(loginID , "OSD_Imaging_Write")))
				{
					request.setAttribute("setFooter", "false");
					return mapping.findForward("osdNotAuthorized");
				}
				// Adding and updating share one handler, which reads its fields from the request
				// and gets actionToCall to tell the two apart.
				JSONObject returnStatus = OSDDeploymentActionTasks.getInstance().addUpdateTargetAction(request, actionToCall);
				// On success the latest Wake-on-LAN settings for the task are attached so the
				// client can refresh them without another call.
				if(returnStatus.getBoolean("status")){
					returnStatus.put("WOLVALUES",WakeOnLAN.getInstance().getLatestWOLSettings(Long.parseLong(request.getParameter("taskID"))));
				}


				response.getWriter().print(returnStatus);
			}
			else if(actionToCall.equalsIgnoreCase("addTargetFromTaskIDs")){
				if (!( DMUserHandler.isUserInRole(loginID , "OSD_Deployment_Write") || DMUserHandler.isUserInRole(loginID , "OSD_Imaging_Write")))
				{
					request.setAttribute("setFooter", "false");
					return mapping.findForward("osdNotAuthorized");
				}
				String taskID = request.getParameter("taskID");
				// selectedTargetIdsIps is a comma-separated list; the task's OS type is looked up
				// so the added targets are created for the same OS.
				String[] selectedMacIPAddr = request.getParameter("selectedTargetIdsIps").split(",");
				int osType = OSDTaskProcessUtil.getInstance().getOSTypeForTask(Long.parseLong(taskID));
				JSONObject status = OSDDeploymentActionTasks.getInstance().addTargetFromTaskIDs(taskID,selectedMacIPAddr,osType);
				response.getWriter().print(status);
			}
			else if(actionToCall.equalsIgnoreCase("deleteTargets"))
			{
				if (!( DMUserHandler.isUserInRole(loginID , "OSD_Deployment_Write") || DMUserHandler.isUserInRole(loginID , "OSD_Imaging_Write")))
				{
					request.setAttribute("setFooter", "false");
					return mapping.findForward("osdNotAuthorized");
				}
				// An inner try lets a failed deletion reply "false" to the AJAX caller instead of
				// forwarding to the error page; success prints "deleted".
				try{
					String[] targetIDs = request.getParameter("targetIDs").split(",");
					OSDDeploymentActionTasks.getInstance().deleteTarget(targetIDs);
					response.getWriter().print("deleted");
				}
				catch(Exception ex){
					osdLogger.log(Level.INFO, "Exception in DeploymentTask Action : " +ex);
					response.getWriter().print("false");
				}
			}
			else if(actionToCall.equalsIgnoreCase("approveLicenseDowngrade"))
			{
				if (!( DMUserHandler.isUserInRole(loginID , "OSD_Deployment_Write") || DMUserHandler.isUserInRole(loginID , "OSD_Imaging_Write")))
				{
					request.setAttribute("setFooter", "false");
					return mapping.findForward("osdNotAuthorized");
				}
				Long osdTaskId = Long.parseLong(request.getParameter("taskID"));
				// Approves the pending license-downgrade targets of the task, then reads whether
				// it is still running.
				OSDDeploymentActionTasks.getInstance().approveLicenseDowngradeTargets(osdTaskId);
				Boolean isTaskRunning = OSDTaskConfigUtil.getInstance().isTaskRunning(osdTaskId);
				if(isTaskRunning && OSDTaskConfigUtil.getInstance().isTaskInTimeOut(osdTaskId)){
					Hashtable<String, Long> licenseApprovalPending = OSDDeploymentActionTasks.getInstance().getlicensePendingTargets(osdTaskId);
					request.setAttribute("licenseApprovalPending", licenseApprovalPending);
				}
				response.getWriter().print(true);
			}
			else if(actionToCall.equalsIgnoreCase("getTaskTargets"))
			{
				if (!( DMUserHandler.isUserInRole(loginID , "OSD_Deployment_Read") || DMUserHandler.isUserInRole(loginID , "OSD_Imaging_Read")))
				{
					request.setAttribute("setFooter", "false");
					return mapping.findForward("osdNotAuthorized");
				}
				Long osdTaskId = Long.parseLong(request.getParameter("taskID"));
				// Renders only the target list fragment for one task through the "taskTargetsList"
				// forward.
				ArrayList<Hashtable<String, String>> taskTargetsView = OSDDeploymentActionTasks.getInstance().getTaskTargetsView(osdTaskId);
				request.setAttribute("taskTargetsView", taskTargetsView);
				return mapping.findForward("taskTargetsList");
			}
			else if(actionToCall.equalsIgnoreCase("getTaskWOLSettings"))
			{
				if (!( DMUserHandler.isUserInRole(loginID , "OSD_Deployment_Read") || DMUserHandler.isUserInRole(loginID , "OSD_Imaging_Read")))
				{
					request.setAttribute("setFooter", "false");
					return mapping.findForward("osdNotAuthorized");
				}
				Long osdTaskId = Long.parseLong(request.getParameter("taskID"));
				// Renders the Wake-on-LAN settings fragment for the task's targets.
				ArrayList<Hashtable<String, String>> wolTargetsView = OSDDeploymentActionTasks.getInstance().getTaskWOLTargetSettings(osdTaskId);
				request.setAttribute("wolTargetview", wolTargetsView);
				return mapping.findForward("taskWOLTargetsList");
			}
			else if(actionToCall.equalsIgnoreCase("passCode")) //passCode for task creation
			{
				// Prints a newly generated auth code, the same generator the add page uses.
				response.getWriter().print(OSDTaskConfigUtil.getInstance().generateAuthCode());
			}

			else if(actionToCall.equalsIgnoreCase("isDeploymentInProgressForTask")){
				Long taskID = Long.valueOf(request.getParameter("taskID"));
				// Prints whether a deployment is in progress for the task, also used as
				// showRefreshView on the view page.
				response.getWriter().print(OSDTaskConfigUtil.getInstance().isDeploymentInProgressForTask(taskID));
			}
			else if(actionToCall.equalsIgnoreCase("pauseResume")){
				if (!( DMUserHandler.isUserInRole(loginID , "OSD_Deployment_Write") || DMUserHandler.isUserInRole(loginID , "OSD_Imaging_Write")))
				{
					request.setAttribute("setFooter", "false");
					return mapping.findForward("osdNotAuthorized");
				}
				// pauseResumeTaskTimeout reads its own parameters from the request and its result
				// is printed as is.
				response.getWriter().print(OSDTaskProcessUtil.getInstance().pauseResumeTaskTimeout(request));
			}
			else if(actionToCall.equalsIgnoreCase("howItWorks"))
			{
				// Sets the same template, media and task-created flags as the list page, but
				// gettingStarted is set here whether or not committed tasks exist.
				Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
				OSDUtil.getInstance().enableDisableNoTemplateCreatedMsg(request,customerID);
				OSDUtil.getInstance().mediaCreatedCheck(request,customerID);
				request.setAttribute("taskCreated", OSDTaskConfigUtil.getInstance().isTaskCreatedCheck());
				request.setAttribute("templateCreated",OSDTaskConfigUtil.getInstance().isTemplateCreatedCheck());
				 /* Getting Started : Client side parameter to indicate whether the user has created any task */
				request.setAttribute("gettingStarted", OSDWebClientUtil.getInstance().getModuleGettingStartedStatus("OSDDeploymentTaskInfo"));
				return mapping.findForward("howItWorks");
			}
			else if(actionToCall.equalsIgnoreCase("stopDeployment")){
				if (!( DMUserHandler.isUserInRole(loginID , "OSD_Deployment_Write") || DMUserHandler.isUserInRole(loginID , "OSD_Imaging_Write")))
				{
					request.setAttribute("setFooter", "false");
					return mapping.findForward("osdNotAuthorized");
				}
				// This stopTask overload takes the whole request and reads the task to stop from
				// it.
				OSDDeploymentActionTasks.getInstance().stopTask(request);
				response.getWriter().print(true);
			}

		}
		catch(Exception ex)
		{
			// Only the exception's toString is logged at INFO level, without a stack trace, before
			// showing the "osdError" view.
			osdLogger.log(Level.INFO, "Exception in DeploymentTask Action : " +ex);
			return mapping.findForward("osdError");
		}
		// Reached by branches that already wrote their reply to the response and by any
		// unrecognised action, which therefore gets an empty reply.
		return null;
	}
}
