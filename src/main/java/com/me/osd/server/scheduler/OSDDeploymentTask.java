/*
 * Runs a scheduled OS deployment task. executeTask resolves the OSD task ID, either from the
 * properties or through the scheduler's class ID, and starts a run only when that task is not
 * already running. initiateOSDDeploymentTask records a new status row, adds the task's targets
 * with license checks and optionally sends Wake-on-LAN. For bulkcast only, it then waits while the
 * task is running, marks targets that never connected and starts the multicast transfer before
 * marking the run completed. The other public methods are database helpers that set target
 * statuses or read target addresses for these steps.
 */
package com.me.osd.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.TaskExecutionException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.license.OSDLicenseImpl;
import com.me.osd.server.license.OSDLicenseOperations;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDTaskConfigUtil;
import com.me.osd.server.util.OSDTaskProcessUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.server.wol.WakeOnLAN;
import com.me.osd.server.wol.WakeOnLANDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OSDDeploymentTask implements SchedulerExecutionInterface {

	private static boolean isExecuteNowInProgress = false;
	private Logger osdLogger = Logger.getLogger("OSDLogger");
	
	/**
	 * The ID comes from taskProps when the caller put one there; otherwise it is looked up from
	 * the scheduler class ID.
	 */
	@Override
	public void executeTask(Properties taskProps) {
		osdLogger.log(Level.INFO, "Executing DeploymentTask...");
		
		Long osdTaskID = 0L;
		if (taskProps.get("taskID") == null) {
			try {
				// schedulerClassID must be present and numeric; otherwise the exception is only
				// logged, taskID stays unset and no run starts.
				Long schedulerClassId = Long.parseLong(taskProps.getProperty("schedulerClassID").toString());
				Long scheduleTaskID = ApiFactoryProvider.getSchedulerAPI().getTaskIDForSchedule(schedulerClassId);
				
				osdTaskID = OSDTaskConfigUtil.getInstance().getOSDTaskID(scheduleTaskID);
				// The ID is stored in taskProps so the block below reads it. It is removed again
				// when the task is unavailable, which keeps that block from running.
				taskProps.put("taskID", osdTaskID);
				if (!OSDTaskConfigUtil.getInstance().isTaskAvailable(osdTaskID)) {
					osdLogger.log(Level.INFO, "task is unavailable:"+OSDTaskConfigUtil.getInstance().isTaskAvailable(scheduleTaskID));
					osdTaskID = 0L;
					taskProps.remove("taskID");
				}
			} catch (Exception e) {
				osdLogger.log(Level.SEVERE, "Exception in schedulerClassId:", e);
			}
		}
		
		if(taskProps.get("taskID") != null || osdTaskID != 0) {
			osdTaskID = Long.parseLong(taskProps.get("taskID").toString());
			try {
				if(osdTaskID == null) {			
					stopTask();
				}
				// A firing that arrives while this task is already running starts nothing, so runs
				// of the same task are not stacked.
				if(!OSDTaskConfigUtil.getInstance().isTaskRunning(osdTaskID)) {
					initiateOSDDeploymentTask(osdTaskID);					
				}
			} catch (Exception e) {
				// Exceptions from the run are logged as a warning here and are not rethrown to the
				// scheduler.
				osdLogger.log(Level.WARNING, "Exception in getting OSD Deployment Task Details from Scheduler  :  "+e);
			}
		}
	}

	/**
	 * Only logs; nothing here interrupts a run in progress.
	 */
	@Override
	public void stopTask() throws TaskExecutionException {
		osdLogger.log(Level.WARNING, "Stopping DeploymentTask...");		
	}
		
	/**
	 * Always returns true, because every failure is logged rather than thrown (only a failure to
	 * release the multicast IP after one reaches the caller). The status row
	 * created first keys every later remark, completion time and deployment-ID lookup.
	 */
	public boolean initiateOSDDeploymentTask(Long osdTaskID) throws Exception {
		String multicastIP = "";
		try {
			
			OSDDeploymentUtil.getInstance().updateFailedToConnectTask(false);
			
			Long taskStatusID = OSDTaskConfigUtil.getInstance().addTaskStatus(osdTaskID, I18N.getMsg("osd.task.common.INITIATED_SUCCESSFULLY"));//Update Task Status	
			OSDTaskConfigUtil.getInstance().resetLastExecution(osdTaskID, taskStatusID);
			JSONObject taskInfoJSON = OSDTaskConfigUtil.getInstance().getTaskInfoJSON(osdTaskID);
			JSONObject taskSettingsJSON = OSDTaskConfigUtil.getInstance().getOSDTaskSettingsJson(osdTaskID);
			
			// INITIATION_WAIT_TIME is read as minutes and is turned into milliseconds below, when
			// the expected completion time is set.
			Long timeOutmins = Long.valueOf(taskSettingsJSON.get("INITIATION_WAIT_TIME").toString());
						
			// BROADCAST 2 selects bulkcast. The multicast IP is obtained before the wait and
			// released once the transfer is done or skipped, or the run fails.
			if(taskSettingsJSON.getLong("BROADCAST") == 2L){//If Bulkcast is selected in OSD Task.
				multicastIP = OSDTaskProcessUtil.getInstance().getMulticastIP(osdTaskID);//Get MulticastIP
			}		
			Long templateID = Long.valueOf(taskInfoJSON.get("TEMPLATE_ID").toString());
			ArrayList<Long> deploymentIds = new ArrayList<Long>();
			ArrayList<Long> waitingLicenseApproval = new ArrayList<Long>();
				    					    				
    		// TARGET_TYPE 0 adds each listed device as a deployment target. For other values
    		// deploymentIds stays empty here, and only the bulkcast branch reloads it from the
    		// status row.
    		int targetType = Integer.parseInt(taskInfoJSON.get("TARGET_TYPE").toString());
    		Hashtable<String, ArrayList<Long>> licenseGrading = new Hashtable<String, ArrayList<Long>>();
    		
    		if(targetType == 0){//Add Individual device as deployment Targets			
    			deploymentIds = OSDTaskProcessUtil.getInstance().addDeploymentTargets(osdTaskID,taskStatusID,templateID);			
    			
    			// License grading runs only for individual targets, and an empty grading result
    			// skips the deployment-status update.
    			licenseGrading = OSDLicenseOperations.getInstance().checkLicenseGrading(osdTaskID);
				if(!licenseGrading.isEmpty()){
					waitingLicenseApproval = licenseUpdationInDeploymentDetails(licenseGrading,deploymentIds);
				}		
    		}
    		
    		Long startTimeLong = 0L;
    		Long endTimeLong  =  System.currentTimeMillis();
    		updateTaskRemarks(taskStatusID, I18N.getMsg("osd.task.common.CONNECTING_DEVICES"));
    		// WAKE_ON_LAN is parsed from its string form, so any value other than "true" (in any
    		// case) leaves Wake-on-LAN off.
    		Boolean WOLTrigger = Boolean.parseBoolean(taskSettingsJSON.get("WAKE_ON_LAN").toString());
    		if(WOLTrigger) triggerWakeOnLAN(osdTaskID);
    		// Sets the expected completion time to now plus the initiation wait. For example,
    		// INITIATION_WAIT_TIME 15 gives 15 × 60000 = 900000 ms, so the run is expected to end
    		// 15 minutes from now.
    		OSDTaskProcessUtil.getInstance().updateTaskCompletionTime(taskStatusID,System.currentTimeMillis()+(timeOutmins*60000L));
			
    		// Everything from here to the COMPLETED remark runs only for bulkcast. For other
    		// BROADCAST values the method returns with the remark left at CONNECTING_DEVICES and
    		// the completion time set above.
    		if(taskSettingsJSON.getLong("BROADCAST") == 2L)//If multicast is selected
    		{
    		boolean taskStatus = OSDTaskConfigUtil.getInstance().isTaskRunning(osdTaskID);
    		//Waits while the task is still running
    		while (taskStatus) {
    			// Polls every 30 seconds on the calling thread, so this scheduler thread stays
    			// blocked until isTaskRunning reports false.
    			Thread.sleep(30000);
    			taskStatus = OSDTaskConfigUtil.getInstance().isTaskRunning(osdTaskID);
			}
    		//Timeout completed
    			OSDTaskProcessUtil.getInstance().addUpdatePausedTimeOutValues(osdTaskID, 0L, 1);    
    			// Reloaded by status ID, so for a non-zero TARGET_TYPE, where the list above
    			// stayed empty, this run's targets are still found.
    			deploymentIds = (ArrayList<Long>) OSDTaskProcessUtil.getInstance().getDeploymentIdsForTask(taskStatusID);   
    			// Uses OSDTaskProcessUtil's failed-to-connect update, not the method of the same
    			// name in this class.
    			OSDTaskProcessUtil.getInstance().updateFailedToConnectTargets(osdTaskID,deploymentIds);	
    		
    		updateTaskRemarks(taskStatusID, I18N.getMsg("osd.task.common.IN_PROGRESS"));
    			
    		if(taskSettingsJSON.getLong("BROADCAST") == 2L){//If multicast is selected
    				// stopDeploymentTask returns false while at least one target is still in an
    				// active status, so the transfer starts only then. With no active target, or
    				// if that query throws, the transfer is skipped.
    				if(!stopDeploymentTask(osdTaskID, deploymentIds,false)){
    				osdLogger.log(Level.INFO, "--- Entered multicast broadcast ---");
    				long bandwidth = taskSettingsJSON.getLong("BANDWIDTH");
    				// The remarks returned by the transfer replace IN_PROGRESS on the status row
    				// and are replaced in turn by COMPLETED below.
    				String multicastRemarks = OSDTaskProcessUtil.getInstance().startMulticastTransfer(taskStatusID,templateID,multicastIP,bandwidth); //Bulkcast triggering
    				updateTaskRemarks(taskStatusID, multicastRemarks);
    				osdLogger.log(Level.INFO, "--- Exiting multicast broadcast ---");
    			}
    				// Releases the multicast IP whether or not the transfer ran. If an earlier
    				// step throws, the catch block releases it instead.
    				OSDTaskProcessUtil.getInstance().resetMulticastIPUsage(osdTaskID, multicastIP);
    			}
    			
    			updateTaskRemarks(taskStatusID, I18N.getMsg("osd.task.common.COMPLETED"));
    			OSDTaskProcessUtil.getInstance().updateTaskCompletionTime(taskStatusID, System.currentTimeMillis());
    		}
			
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception in initiating OSD DeploymentTask... "+ex);
			// multicastIP is still empty when bulkcast was not chosen or when the failure came
			// before the IP was obtained, so nothing is released in those cases.
			if(!multicastIP.isEmpty()) OSDTaskProcessUtil.getInstance().resetMulticastIPUsage(osdTaskID, multicastIP);
		}
		return true;
	}
	
	/**
	 * Only one grading group is applied: downgrade requests take precedence, and limit-exceeded
	 * targets are updated only when there are no downgrade requests. Returned IDs come only from
	 * the downgrade branch. The limit-exceeded branch, a failure or two empty lists give null. A
	 * missing key yields a null list whose isEmpty call throws, which is logged and also gives
	 * null.
	 */
	public ArrayList<Long> licenseUpdationInDeploymentDetails(Hashtable<String, ArrayList<Long>> licenseGradingMacIds,ArrayList<Long> deploymentIds){
		try {
			ArrayList<Long> downgradingMacs = licenseGradingMacIds.get("LICENSE_DOWNGRADE_REQUEST");
			ArrayList<Long> limitExceeded = licenseGradingMacIds.get("LICENSE_LIMIT_EXCEEDED");
			// Limits the update to this run's deployment rows; updateLicenseDeployment narrows it
			// further by MAC address ID.
			Criteria taskCrit = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentIds.toArray(),8);
			
			if(!downgradingMacs.isEmpty()){
				return updateLicenseDeployment(taskCrit, downgradingMacs, OSDConstants.LICENSE_APPROVAL_WAITING_STATUS);
			}else if(!limitExceeded.isEmpty()){
				updateLicenseDeployment(taskCrit, limitExceeded, OSDConstants.LICENSE_LIMIT_EXCEEDED_STATUS);
			}
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "Exception in license deployment details update", e);
		}
		return null;
	}
	
	/**
	 * Sets the given status on this run's rows for the listed MAC address IDs (either grading list
	 * arrives as downgradingMacs) and returns the IDs of the rows it changed. Rows in status 13
	 * are left alone and not returned. Rows change in memory and are written in one update at the
	 * end, so a failure before that writes nothing here but still returns the IDs gathered so far.
	 */
	public ArrayList<Long> updateLicenseDeployment(Criteria taskCrit,ArrayList<Long> downgradingMacs,int status){
		ArrayList<Long> deploymentIds = new ArrayList<Long>();
		try {
			taskCrit = taskCrit.and(Column.getColumn("DeploymentDetails", "MAC_ADDRESS_ID"), downgradingMacs.toArray(),8);
			DataObject licenseUpgradePending = OSDUtil.getInstance().getPersistence().get("DeploymentDetails",taskCrit);
			
			if(!licenseUpgradePending.isEmpty()){
				Iterator<Row> iterator = licenseUpgradePending.getRows("DeploymentDetails");
				while(iterator.hasNext()){
					Row row = iterator.next();
					if(Integer.parseInt(row.get("DEPLOYMENT_STATUS").toString()) != 13){
					row.set("DEPLOYMENT_STATUS", status);
					licenseUpgradePending.updateRow(row);
					deploymentIds.add(Long.parseLong(row.get("DEPLOYMENT_ID").toString()));
					OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(row);
					}
				}
				OSDUtil.getInstance().getPersistence().update(licenseUpgradePending);
			}
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "exception in updateLicenseDeployment", e);
		}
		return deploymentIds;
	}
	
	/**
	 * Fills the details with the task's IP-to-subnet and MAC-to-IP maps and hands them to the
	 * WakeOnLAN constructor; the instance is not kept.
	 */
	private void triggerWakeOnLAN(Long osdTaskID)
	{
		Hashtable<String, String> ipSubnetHash = getIPSubnetHash(osdTaskID);
		HashMap<String, String> macIPHash = getMACIPHashMap(osdTaskID);
		WakeOnLANDetails wolDetails = new WakeOnLANDetails();
		wolDetails.ipSubnetHash = ipSubnetHash;
		wolDetails.macIPHash = macIPHash;
		new WakeOnLAN(wolDetails);
	}
	
	/**
	 * Maps each of the task's WOLTaskTargets IP addresses to its subnet mask. A repeated IP keeps
	 * the last row's mask. A failure is logged and returns the map built so far, which may be
	 * empty.
	 */
	public Hashtable<String, String> getIPSubnetHash(final Long osdTaskID)
	{
		Hashtable<String, String> ipSubnetHash = new Hashtable<String, String>();
		try 
		{
			Criteria taskCrit = new Criteria(Column.getColumn("WOLTaskTargets", "DEPLOYMENT_TASK_ID"), osdTaskID, QueryConstants.EQUAL);
			DataObject dataObject = OSDUtil.getInstance().getPersistence().get("WOLTaskTargets", taskCrit);
			if (!dataObject.isEmpty()) 
			{
				Iterator<Row> iterator = dataObject.getRows("WOLTaskTargets");
				while(iterator.hasNext()){
					Row row = iterator.next();
					ipSubnetHash.put(row.get("IP_ADDRESS").toString(),row.get("SUBNET_MASK").toString());
				}
			}
		}catch (Exception e) {
			osdLogger.log(Level.SEVERE, "Exception in fetching ipSubnetHash:", e);
		}
		return ipSubnetHash;
	}
	
	/**
	 * An unknown IP stays "--", so only broadcasts wake that MAC. A target with no MAC-to-IP row throws and ends
	 * the loop, which leaves a partial map.
	 */
	public HashMap<String, String> getMACIPHashMap(final Long osdTaskID)
	{
		HashMap<String, String> macIPHash = new HashMap<String, String>();
		try 
		{
			Criteria taskCrit = new Criteria(Column.getColumn("OSDTaskTargetMachines", "DEPLOYMENT_TASK_ID"), osdTaskID, QueryConstants.EQUAL);
			DataObject targetDO = OSDTaskConfigUtil.getInstance().getTaskTargetDetails(taskCrit);
			if (!targetDO.isEmpty()) 
			{
				Iterator<Row> taskItr = targetDO.getRows("OSDTaskTargetMachines");
				while (taskItr.hasNext()) 
				{
					Row row = taskItr.next();
					Long macAddressId = Long.parseLong(row.get("MAC_ADDRESS_ID").toString());
					String macAddress = OSDUtil.getInstance().getMACAddressFromId(macAddressId);
					Criteria macIpCrit = new Criteria(Column.getColumn("MACAddressToIPAddress", "MAC_ADDRESS_ID"), macAddressId, QueryConstants.EQUAL);
					DataObject macIPDO = OSDUtil.getInstance().getMACAddrToIPAddr(macIpCrit);
					String ipAddress = macIPDO.getFirstValue("MACAddressToIPAddress", "IP_ADDRESS").toString();
					// A MAC address shared by two target rows keeps the IP of the later row.
					macIPHash.put(macAddress, ipAddress);
				}
			}
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "Exception in fetching ipSubnetHash:", e);
		}
		return macIPHash;
	}
		
	/**
	 * Returns false when at least one given deployment has a status outside
	 * terminateTargetStatuses, and true when none does. It also returns true when the query fails,
	 * since the exception is only logged. With toTerminateTargets true, the deployments go to
	 * terminateNonResponsiveTargets before the check.
	 */
	public boolean stopDeploymentTask(Long osdTaskId,ArrayList<Long> deploymentIds,boolean toTerminateTargets) throws Exception
	{
		try {
			if(toTerminateTargets){
				OSDDeploymentUtil.getInstance().terminateNonResponsiveTargets(deploymentIds);
			}
			final Integer[] terminateTargetStatuses = {-3, -2, 0, 1, 5, 6, 7, 8, 9, 10, 11, 12, 13, 15, 17, 19, 20};
			Criteria taskDeploymentStatuses = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentIds.toArray(),QueryConstants.IN);
			// Targets whose status is outside the list above are still active
			taskDeploymentStatuses = taskDeploymentStatuses.and(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), terminateTargetStatuses,QueryConstants.NOT_IN); 
			
			DataObject deploymentDetails = OSDUtil.getInstance().getPersistence().get("DeploymentDetails", taskDeploymentStatuses);
			if(!deploymentDetails.isEmpty()){
				return false;
			}
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "Exception stopDeploymentTask... "+e);
		}
		osdLogger.log(Level.INFO, "ended the task");

		return true;
	}
	
	/**
	 * Closes out this run's targets that are still scheduled or waiting for license approval.
	 * Waiting ones become approval-denied. A MAC with no earlier deployment while the license
	 * limit is reached or exceeded becomes limit-exceeded, and the rest get status -3. Only rows
	 * whose MAC address ID is in the task's MAC_ADDRESS_ID target list are touched.
	 */
	public void updateFailedToConnectTargets(Long osdTaskId,ArrayList<Long> deploymentIds) throws Exception{
		try {
			ArrayList<String> macAddressIds = new ArrayList<String>();
			JSONObject taskSpecificTargets = OSDTaskConfigUtil.getInstance().getTaskTargetJSON(osdTaskId);
			JSONArray targetJSON = new JSONArray();
			if(taskSpecificTargets.has("MAC_ADDRESS_ID")){
				targetJSON = (JSONArray) OSDTaskConfigUtil.getInstance().getTaskTargetJSON(osdTaskId).get("MAC_ADDRESS_ID");				
				for (int i=0;i<targetJSON.length();i++) {
					macAddressIds.add(targetJSON.get(i).toString());
				}
			}
			final String[] statuses = {OSDConstants.TASK_TARGET_SCHEDULED.toString(),OSDConstants.LICENSE_APPROVAL_WAITING_STATUS.toString()};
			Criteria deploymentDetailsCrit = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentIds.toArray(), 8);
			deploymentDetailsCrit = deploymentDetailsCrit.and(Column.getColumn("DeploymentDetails", "MAC_ADDRESS_ID"), macAddressIds.toArray(),8);
			deploymentDetailsCrit = deploymentDetailsCrit.and(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), statuses,8); 
			DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(deploymentDetailsCrit);
			if(!deploymentDO.isEmpty()){
				Iterator<Row> iterator = deploymentDO.getRows("DeploymentDetails");
				while(iterator.hasNext()){
					Row updateFailedRow = iterator.next();
					Long macAddressId = Long.parseLong(updateFailedRow.get("MAC_ADDRESS_ID").toString());
					// The cast unboxes the stored Integer, so the comparison is by value.
					if(OSDConstants.LICENSE_APPROVAL_WAITING_STATUS == (int)updateFailedRow.get("DEPLOYMENT_STATUS")){
						updateFailedRow.set("DEPLOYMENT_STATUS", OSDConstants.LICENSE_APPROVAL_DENIED_STATUS);
					} else if(OSDUtil.getInstance().checkMACAddressDeployed(macAddressId).isEmpty() 
							&& ((OSDLicenseImpl) OSDLicenseImpl.class.newInstance()).isLicenseLimitReachedOrExceeded()) {
						updateFailedRow.set("DEPLOYMENT_STATUS", OSDConstants.LICENSE_LIMIT_EXCEEDED_STATUS);
					} else {
						updateFailedRow.set("DEPLOYMENT_STATUS", -3);
					}			
					// Each closed row gets a completion time and is mirrored to the current
					// targets before the single persistence update writes them all.
					updateFailedRow.set("COMPLETED_TIME", System.currentTimeMillis());
					deploymentDO.updateRow(updateFailedRow);
					OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(updateFailedRow);
				}
			}OSDUtil.getInstance().getPersistence().update(deploymentDO);
		} catch (Exception e) {
			// Failures, including one in the final update, are logged and not rethrown.
			osdLogger.log(Level.SEVERE, "exception in updating failed to connect target", e);
		}
	}
	
	/**
	 * Overwrites TASK_REMARKS on the one status row. A failure is logged with the status ID and
	 * rethrown; in initiateOSDDeploymentTask that ends the run through its catch block, which
	 * releases any held multicast IP.
	 */
	public void updateTaskRemarks(Long taskStatusID,String remarks)throws Exception
	{
		try {
			UpdateQuery updateQry = new UpdateQueryImpl("OSDDeploymentTaskStatus");
			updateQry.setUpdateColumn("TASK_REMARKS", remarks);
			updateQry.setCriteria(new Criteria(Column.getColumn("OSDDeploymentTaskStatus","TASK_STATUS_ID"), taskStatusID, QueryConstants.EQUAL));									
			OSDUtil.getInstance().getPersistence().update(updateQry);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in updating TaskRemarks  : "+taskStatusID);
			throw e;
		}			
	}
}
