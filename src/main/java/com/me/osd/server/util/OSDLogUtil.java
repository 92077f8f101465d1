/*
 * Turns agent log messages into rotating log files on disk and writes one-line audit records for
 * imaging, deployment and agent actions. processLogData parses a JSON payload and routes it by
 * TASK_ID to a per-image or per-deployment directory under the server's logs/osDeployer folder.
 * writeImagingLogToFile and writeDeploymentLogToFile append to file 0 and shift older numbered
 * files up when it would grow past OSDLogConstants.LOG_FILE_SIZE. processLogFileData takes a queue
 * record and passes its data to processLogData, and addLogDataToQueue posts records to
 * "osd-client-log-queue". The one-line helpers build a status string and hand it to a named
 * java.util.logging logger.
 */
package com.me.osd.server.util;

import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.osd.server.constants.OSDLogConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class OSDLogUtil {
    /**
     * Shared instance, created lazily by getInstance(); several methods call getInstance() instead
     * of using this.
     */
    private static OSDLogUtil osdLogUtil;
    private Logger osdLogger;
    private Logger osdAgentInstallationOneLineLogger;
    private Logger osdImageCreationOneLineLogger;
    private Logger osdImageDeploymentOneLineLogger;
    
    /**
     * Logger.getLogger returns the same logger for a given name, so every instance writes through
     * the same four loggers.
     */
    public OSDLogUtil(){
        this.osdLogger = Logger.getLogger("OSDClientLogger");
        this.osdAgentInstallationOneLineLogger=Logger.getLogger("OSDAgentInstallationLogger");
        this.osdImageCreationOneLineLogger=Logger.getLogger("OSDImageCreationLogger");
        this.osdImageDeploymentOneLineLogger=Logger.getLogger("OSDImageDeploymentLogger");
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public synchronized static OSDLogUtil getInstance() {
        if (OSDLogUtil.osdLogUtil == null) {
            OSDLogUtil.osdLogUtil = new OSDLogUtil();
        }
        return OSDLogUtil.osdLogUtil;
    }

    /**
     * Exceptions are caught and logged here, never rethrown, so a malformed payload just yields no
     * file. TASK_ID 4 writes to imagingLogs, 5 to deploymentLogs, and any other value is ignored.
     */
    public void processLogData(String incomingJSON) throws Exception{
        try{
            Object json = JSONCreator.getInstance().getJson(incomingJSON);
            Hashtable<String, Object> parsedJson = JSONParser.getInstance().parseJson(json, new Hashtable<String, Object>());
            Hashtable agentLogs = (Hashtable)parsedJson.get("AgentLog");
            int taskId = Integer.parseInt(agentLogs.get("TASK_ID").toString());
            if (taskId==4){
                Long imageID=Long.valueOf(agentLogs.get("IMAGE_ID").toString());
                // An IMAGE_ID of -1 is replaced by the ID that OSDAgentUtil works out from the
                // same AgentLog map before the directory is named.
                if(imageID == -1) {
                    imageID=OSDAgentUtil.getInstance().getOfflineImageID(agentLogs);
                }
                byte[] log = agentLogs.get("LOG_MSG").toString().getBytes("UTF-8");
                File directory = new File(OSDUtil.getInstance().getServerInstallationPath() 
                    + File.separator + "logs" + File.separator + "osDeployer" + File.separator + 
                    "imagingLogs" + File.separator + imageID);
                if(!directory.exists()) {
                    directory.mkdirs();
                }
                getInstance().writeImagingLogToFile(log, directory);
            }
            else if (taskId == 5){
                String macAddress = agentLogs.get("MAC_ADDRESS").toString();
                Long macAddressId = OSDUtil.getInstance().getMACAddressID(macAddress);
                Long timestamp = Long.valueOf(agentLogs.get("TIMESTAMP").toString());
                // DEPLOYMENT_ID is optional; -1 is passed when the payload has none.
                Long deploymentId = -1L;
                if(agentLogs.containsKey("DEPLOYMENT_ID")){
                    deploymentId=Long.valueOf(agentLogs.get("DEPLOYMENT_ID").toString());
                }
                DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(macAddressId, timestamp, deploymentId);
                // With no matching deployment row the message is dropped without any log entry.
                if (!deploymentDO.isEmpty()){
                    // The folder is named from the stored DEPLOYMENT_ID, not the one in the
                    // payload, so a payload without one still reaches the right folder.
                    Long storedDeploymentID=(Long)deploymentDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_ID");
                    byte[] log = agentLogs.get("LOG_MSG").toString().getBytes("UTF-8");
                    File directory = new File(OSDUtil.getInstance().getServerInstallationPath() 
                        + File.separator + "logs" + File.separator + "osDeployer" + File.separator + 
                        "deploymentLogs" + File.separator + storedDeploymentID);
                    if(!directory.exists()) {
                        directory.mkdirs();
                    }
                    getInstance().writeDeploymentLogToFile(log, directory);
                }
            }
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING,"Caught exception in processLogData()",e);
        }
    }

    /**
     * Failures are logged, not rethrown, so callers cannot tell whether the record was queued.
     */
    public void addLogDataToQueue(String logData, String fileName) {
        try {
            DCQueueData qData = new DCQueueData();
            // Each record is stamped with the current time and the current customer ID, and
            // priority is set to false.
            qData.queueDataType = 1;
            qData.postTime = System.currentTimeMillis();
            qData.fileName = fileName;
            qData.customerID = CustomerInfoUtil.getInstance().getCustomerId();
            qData.priority=false;
            DCQueueHandler.addToQueue("osd-client-log-queue", qData, logData);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Caught exception while adding data to queue for file : "+fileName,e);
        }
    }

    /**
     * Opens in append mode, which creates the file if absent. Errors are only logged, so a failed
     * write is silent to the caller.
     */
    public void writeByteArrayToFile(byte[] log, File file) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file, true);
            fileOutputStream.write(log);
            fileOutputStream.flush();
            osdLogger.log(Level.INFO,"Log written to file");
        } catch (Exception e) {
        	osdLogger.log(Level.WARNING,"Caught exception in writeByteArrayToFile()",e);
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException ex) {
            	osdLogger.log(Level.WARNING,"Caught exception while closing streams in writeByteArrayToFile() ",ex);
            }
        }
    }
    
	public void writeImagingLogToFile(byte[] log, File directory) {
    	try {
    		// File 0 is always the one being written; higher numbers hold older content.
    		File file = new File(directory + File.separator + "imaging" + 0 + ".log");
            if(!file.exists()) {
                file.createNewFile();
            }
    		// Counted after file 0 is ensured to exist, and every entry in the directory counts,
    		// not just imaging files.
    		int noOfFiles = directory.listFiles().length;
            // Rotation happens when the current size plus the new bytes exceeds the limit, e.g. a
            // 900-byte file and a 200-byte message give 1100, which is compared with
            // LOG_FILE_SIZE.
            if((file.length()+log.length) > OSDLogConstants.LOG_FILE_SIZE) {
                if(noOfFiles==OSDLogConstants.LOG_FILE_COUNT) {
                    // When the directory already holds LOG_FILE_COUNT entries, the
                    // highest-numbered file is removed first so the shift below has room.
                    new File(directory + File.separator + "imaging" + 9 + ".log").delete();
                }
                // Runs from 9 down to 1 so each target name is vacated before the next file is
                // moved into it; renameTo on a missing source just returns false and is ignored.
                for(int i = 9; i > 0; i--) {
                    File oldFile = new File(directory + File.separator + "imaging" +  (i-1) + ".log");
                    File newFile = new File(directory + File.separator + "imaging" +  i + ".log");
                    oldFile.renameTo(newFile);
                }
                // After the shift imaging0.log no longer exists, so the append-mode stream starts
                // a fresh file 0 holding only this message.
                writeByteArrayToFile(log, file);
            }
            else {
            	writeByteArrayToFile(log, file);
            }	
    	}
    	catch (Exception e) {
    		osdLogger.log(Level.WARNING,"Caught exception in writeImagingLogToFile()",e);
    	}	
    }
    
    /**
     * Same rotation scheme as writeImagingLogToFile, applied to deployment0.log through
     * deployment9.log.
     */
    public void writeDeploymentLogToFile(byte[] log, File directory) {
    	try {
    		File file = new File(directory + File.separator + "deployment" + 0 + ".log");
            if(!file.exists()) {
                file.createNewFile();
            }
    		int noOfFiles = directory.listFiles().length;
            if((file.length()+log.length) > OSDLogConstants.LOG_FILE_SIZE) {
                if(noOfFiles==OSDLogConstants.LOG_FILE_COUNT) {
                    new File(directory + File.separator + "deployment" + 9 + ".log").delete();
                }
                for(int i = 9; i > 0; i--) {
                    File oldFile = new File(directory + File.separator + "deployment" +  (i-1) + ".log");
                    File newFile = new File(directory + File.separator + "deployment" +  i + ".log");
                    oldFile.renameTo(newFile);
                }
                writeByteArrayToFile(log, file);
            }
            else {
            	writeByteArrayToFile(log, file);
            }	
    	}
    	catch (Exception e) {
    		osdLogger.log(Level.WARNING,"Caught exception in writeDeploymentLogToFile()",e);
    	}	
    }
    
    /**
     * A missing file is created empty along with its parent folders, so a log that does not exist
     * yet reads as an empty string rather than failing.
     */
    public String getStringFromFileWritten(String logFilePath) throws Exception{
    	//Create file if not exists
    	try{
	    	File logFile = new File(logFilePath);
	    	if(!logFile.exists()){
	    		logFile.getParentFile().mkdirs();
	    		logFile.createNewFile();
	    	}
	    	// A null charset makes commons-io fall back to the platform default encoding.
	    	return FileUtils.readFileToString(new File(logFilePath),  (String) null);
    	}
    	catch(Exception e){
    		osdLogger.log(Level.WARNING,"Caught exception in getStringFromFileWritten() : ",e);
    		throw e;
    	}
    }
    
    /**
     * processLogData swallows its own exceptions, so this catch only sees failures before that
     * call, such as a null queueData.
     */
    public void processLogFileData(DCQueueData qData) throws Exception{
    	try{
    		getInstance().processLogData(qData.queueData.toString());
    	}
    	catch(Exception e){
    		osdLogger.log(Level.WARNING,"Caught exception in processLogFileData() : ",e);
    		throw e;
    	}
    }
    
    /**
     * Only imaging0.log, the current file, is checked; rotated files alone do not count.
     */
    public boolean isImagingLogAvailable(Long imageID) throws Exception{
    	try{
    		OSDUtil.getInstance().getServerInstallationPath();
    		File imageLogFile = new File(OSDUtil.getInstance().getServerInstallationPath() + File.separator + "logs" + File.separator + "osDeployer" + 
            		File.separator + "imagingLogs" + File.separator + imageID + File.separator + "imaging" + 0 + ".log");
    		return getInstance().isFileAvailable(imageLogFile);
    	}
    	catch(Exception e){
    		osdLogger.log(Level.WARNING,"Caught excecption in isImagingLogAvailable() : ",e);
    		throw e;
    	}
    }
    
    /**
     * Checks only deployment0.log in the folder for that deployment ID.
     */
    public boolean isDeploymentLogAvailable(Long deploymentID) throws Exception{
    	try{
    		File deploymentLogFile = new File(OSDUtil.getInstance().getServerInstallationPath() + File.separator + "logs" + File.separator + "osDeployer" + 
            		File.separator + "deploymentLogs" + File.separator + deploymentID + File.separator + "deployment" + 0 + ".log");
    		return getInstance().isFileAvailable(deploymentLogFile);
    	}
    	catch(Exception e){
    		osdLogger.log(Level.WARNING,"Caught excecption in isDeploymentLogAvailable() : ",e);
    		throw e;
    	}
    }
    
    public boolean isFileAvailable(File file) throws Exception{
    	try{
    		return file.exists();
    	}
    	catch(Exception e){
    		osdLogger.log(Level.WARNING,"Caught excecption in isFileAvailable() : ",e);
    		throw e;
    	}
    }
    
    /**
     * The time is unboxed into a Date, so a null time throws. E.g. status "SUCCESS" with remarks
     * "done" becomes "IMAGE_CREATION - SUCCESS | Remarks : done".
     */
    public void logImageCreation(Long imageID,String imageName,String computerName,Long time,String status,String remarks){
        status="IMAGE_CREATION - "+status;
        // Null or empty remarks leave the status unchanged.
        if(remarks!=null&&!remarks.equals("")){
            status=status+" | Remarks : "+remarks;
        }
        logOneLineLogger(osdImageCreationOneLineLogger,"ImageID : {0} | ImageName : {1} | ComputerName : {2} | Time : {3} | Status : {4}",new Object[]{imageID,imageName,computerName,new Date(time),status});
    }
    
    /**
     * Same status building as logImageCreation, with an "IMAGE_DEPLOYMENT - " prefix.
     */
    public void logImageDeployment(Long deploymentID,String macAddress,Long time,String status,String remarks){
        status="IMAGE_DEPLOYMENT - "+status;
        if(remarks!=null&&!remarks.equals("")){
            status=status+" | Remarks : "+remarks;
        }
        logOneLineLogger(osdImageDeploymentOneLineLogger,"DeploymentID : {0} | MACAddress : {1} | Time : {2} | Status : {3}",new Object[]{deploymentID,macAddress,new Date(time),status});
    }
    
    /**
     * Adds no prefix of its own; the wrappers below prepend the action name before calling here.
     */
    public void logAgentInstallation(Long osdResourceID,String computerName,String domainName,String userName,String doneBy,Long time,String status,String remarks){
        if(remarks!=null&&!remarks.equals("")){
            status=status+" | Remarks : "+remarks;
        }
        logOneLineLogger(osdAgentInstallationOneLineLogger,"OSDResourceID : {0} | ComputerName : {1} | DomainName : {2} | UserName : {3} | By : {4} | Time : {5} | Status : {6}",new Object[]{osdResourceID,computerName,domainName,userName,doneBy,new Date(time),status});
    }
    
    public void logCopyAgent(Long osdResourceID,String computerName,String domainName,String userName,String doneBy,Long time,String status,String remarks){
        status="COPY_AGENT - "+status;
        logAgentInstallation(osdResourceID, computerName, domainName, userName, doneBy, time, status, remarks);

    }
    public void logValidateAgent(Long osdResourceID,String computerName,String domainName,String userName,String doneBy,Long time,String status,String remarks){
        status="VALIDATE_AGENT - "+status;
        logAgentInstallation(osdResourceID, computerName, domainName, userName, doneBy, time, status, remarks);
    }
    
    /**
     * The flag picks the prefix, e.g. true with "FAILED" gives "INSTALL_AGENT - FAILED".
     */
    public void logInstallOrUninstallAgent(boolean installAgent,Long osdResourceID,String computerName,String domainName,String userName,String doneBy,Long time,String status,String remarks){
        if(installAgent){
            status="INSTALL_AGENT - "+status;
        }
        else{
            status="UNINSTALL_AGENT - "+status;
        }
        logAgentInstallation(osdResourceID, computerName, domainName, userName, doneBy, time, status, remarks);
    }
    
    /**
     * The arguments fill the {0}, {1}… placeholders in the message when the logger's formatter
     * renders the record.
     */
    public void logOneLineLogger(Logger oneLineLogger,String logMessage,Object [] logArguments){
        oneLineLogger.log(Level.INFO,logMessage,logArguments);
    }
}
