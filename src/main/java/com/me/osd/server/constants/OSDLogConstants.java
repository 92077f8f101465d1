/*
 * Fixed names, limits and labels for operation logging: folders and base file names for imaging
 * and deployment logs, one shared file extension, a file size and a file count limit, and
 * upper-case labels for operation states, operation kinds and the WMI and PAEXEC entries, each
 * label's value equal to its name.
 */
package com.me.osd.server.constants;

public class OSDLogConstants {

	public static final String LOGS_FOLDER = "logs";
			
	public static final String IMAGING_LOGS_FOLDER = "imagingLogs";
	
	public static final String IMAGING_LOGS_FILE = "imaging";

	public static final String DEPLOYMENT_LOGS_FOLDER = "deploymentLogs";
	
	public static final String DEPLOYMENT_LOGS_FILE = "deployment";
	
	/**
	 * Joined to a base name it gives a full file name, for instance IMAGING_LOGS_FILE +
	 * LOG_FILE_EXTENSION yields "imaging.log".
	 */
	public static final String LOG_FILE_EXTENSION = ".log";
	
	/**
	 * Evaluates to 2 x 1024 x 1024 = 2,097,152, well inside the int range.
	 */
	public static final int LOG_FILE_SIZE = 2*1024*1024;
	
	public static final int LOG_FILE_COUNT = 10;
	
	public static final String STARTED = "STARTED";
	
	public static final String COMPLETED = "COMPLETED";
	
	public static final String STOPPED = "STOPPED";
	
	public static final String PAUSED = "PAUSED";
	
	public static final String RESUMED = "RESUMED";
	
	public static final String FAILED = "FAILED";
	
	public static final String REQUEST_SENT = "REQUEST_SENT";
	
	public static final String IMAGE_CREATION = "IMAGE_CREATION";
	
	public static final String IMAGE_DEPLOYMENT = "IMAGE_DEPLOYMENT";
	
	public static final String COPY_AGENT = "COPY_AGENT";
	
	public static final String VALIDATE_AGENT = "VALIDATE_AGENT";
	
	public static final String UNINSTALL_AGENT = "UNINSTALL_AGENT";
	
	public static final String INSTALL_AGENT = "INSTALL_AGENT";
	
	public static final String WMI = "WMI";
	
	public static final String PAEXEC = "PAEXEC";

}
