/*
 * Shared vocabulary for usage tracking: nine integer module IDs, followed by string keys, status
 * labels and counters grouped by area (deployment, post configuration, image and driver
 * repositories, local and remote office deployment). Most string values equal their constant
 * names. Some instead end with an underscore or a colon, which shapes them as prefixes to be
 * joined with another value. Because callers see only the values, changing a value changes what is
 * recorded and compared, while renaming a constant does not.
 */
package com.me.osd.server.constants;

public class OSDMETrackConstants {

	/**
	 * The module IDs run from 1 to 9 with no repeats. A new module needs an unused number so it
	 * cannot be mistaken for an existing one.
	 */
	public static final int AGENT_INSTALLATION_MODULE=1;
	public static final int IMAGE_CREATION_MODULE=2;
	public static final int TEMPLATE_CREATION_MODULE=3;
	public static final int IMAGE_DEPLOYMENT_MODULE=4;
	public static final int DEPLOYMENT_TASK_MODULE=5;
	public static final int WINPE_MEDIA_CREATION_MODULE=6;
	public static final int DRIVER_REPOSITORY_MODULE=7;
	public static final int REMOTE_OFFICE_MODULE=8;
	public static final int REMOTE_OFFICE_DRIVER_UPDATE=9;
	
	/**
	 * These keys hold their own names as values, so each one names a field by the same text the
	 * code uses.
	 */
	public static final String MODULE_ID = "MODULE_ID";
	public static final String STATUS = "STATUS";
	public static final String OS_DATA="OS_DATA";
	public static final String COUNT_BY="COUNT_BY";
	public static final String OS_TYPE="OS_TYPE";
	public static final String SERVER="SERVER";
	public static final String WORKSTATION="WORKSTATION";
	public static final String ARCHITECTURE="ARCHITECTURE";
	/**
	 * The value keeps MUTLICAST exactly as written, so any string compared with it must use that
	 * spelling. It is also a different string from MULTICAST_START further down.
	 */
	public static final String MUTLICAST_DEPLOYMENT_START="MUTLICAST_DEPLOYMENT_START";
	public static final String DEPLOYMENT_STOP = "DEPLOYMENT_STOP";
	public static final String DEPLOYMENT_FORCE_STOP = "DEPLOYMENT_FORCE_STOP";
	public static final String DEPLOYMENT_RECONNECT_STOP = "DEPLOYMENT_RECONNECT_STOP";
	public static final String MUTLICAST_DEPLOYMENT_SUCCESS="MUTLICAST_DEPLOYMENT_SUCCESS";
	/**
	 * These values end in an underscore and read as prefixes. For instance, REPOSITORY +
	 * MANUAL_REPOSITORY yields "REPOSITORY_MANUAL_".
	 */
	public static final String REPOSITORY="REPOSITORY_";
	public static final String MANUAL_REPOSITORY="MANUAL_";	
	public static final String AUTOMATED_REPOSITORY="AUTOMATED_";
	/**
	 * The WinPE tool values drop the WINPE part of their names: WINPE_TOOL + WINPE_TOOL_DOWNLOAD
	 * yields "TOOL_DOWNLOAD_", not "WINPE_TOOL_DOWNLOAD_".
	 */
	public static final String WINPE_TOOL="TOOL_";
	public static final String WINPE_TOOL_DOWNLOAD="DOWNLOAD_";
	public static final String WINPE_TOOL_INSTALL="INSTALL_";
	public static final String DRIVER_COUNT="DRIVER_COUNT";
	public static final String SYSTEM_ERROR_CODE="SYSTEM_ERROR_CODE";
	/**
	 * SEC and IEC end with a colon, so a code appended to one, for instance SEC + 5, yields
	 * "SEC:5". They are separate strings from SYSTEM_ERROR_CODE and INTERNAL_ERROR_CODE, which
	 * have no colon.
	 */
	public static final String SEC="SEC:";
	public static final String IEC="IEC:";
	public static final String INTERNAL_ERROR_CODE="INTERNAL_ERROR_CODE";
	
	
	
	
	public static final String SUCCESS="SUCCESS";
	public static final String MULTICAST_START="MULTICAST_START";
	public static final String MULTICAST_HISTORY="MULTICAST_HISTORY";
	/**
	 * Holds "FAILED", the same text as OSDLogConstants.FAILED, so comparing values cannot tell the
	 * two constants apart.
	 */
	public static final String FAILED="FAILED";
	public static final String MODIFIED="MODIFIED";
	public static final String COPY_FAILED="COPY_FAILED";
	public static final String VALIDATION_FAILED="VALIDATION_FAILED";
	public static final String INSTALLATION_FAILED="INSTALLATION_FAILED";
	public static final String UNINSTALLATION_FAILED="UNINSTALLATION_FAILED";
	public static final String POST_DEPLOYMENT_SUCCESS="POST_DEPLOYMENT_SUCCESS";
	/**
	 * Unlike DRIVER_COUNT, this value ends in an underscore, so it forms a prefix rather than a
	 * complete key.
	 */
	public static final String WINPE_DRIVERS_COUNT="WINPE_DRIVERS_COUNT_";
	public static final String PASSCODE_SUCCESS="PASSCODE_SUCCESS";
	public static final String PASSCODE_FAILED="PASSCODE_FAILED";
	public static final String USER_CRED_FAILED="USER_CRED_FAILED";
	public static final String USER_CRED_SUCCESS="USER_CRED_SUCCESS";
	public static final String DIRECT_DEPLOYMENT_SUCCESS="DIRECT_DEPLOYMENT_SUCCESS";
	public static final String DIRECT_DEPLOYMENT_FAILED="DIRECT_DEPLOYMENT_FAILED";
	public static final String SHRINK_DEPLOYMENT_SUCCESS="SHRINK_DEPLOYMENT_SUCCESS";
	public static final String SHRINK_DEPLOYMENT_FAILED="SHRINK_DEPLOYMENT_FAILED";
	public static final String DEPLOYMENT_TASK_CREATED="DEPLOYMENT_TASK_CREATED";
	public static final String EXTENDED_TRIAL_LICENSE_APPLIED="EXTENDED_TRIAL_LICENSE_APPLIED";
	
	public static final String MACHINE_SETTING_ADDED="MACHINE_SETTING_ADDED";
	public static final String MACHINE_SETTING_DEPLOYMENT_STARTED="MACHINE_SETTING_DEPLOYMENT_STARTED";
	public static final String MACHINE_SETTING_DEPLOYMENT_SUCCESSFUL="MACHINE_SETTING_DEPLOYMENT_SUCCESSFUL";
	public static final String UNICAST_TASK_COUNT="UNICAST_TASK_COUNT";
	public static final String SCHEDULED_TASK_CREATED_COUNT="SCHEDULED_TASK_CREATED_COUNT";	
	public static final String WOL_ENABLED_TASK_CREATED_COUNT="WOL_ENABLED_TASK_CREATED_COUNT";
	public static final String PE_MEDIA_BOOTED= "PE_MEDIA_BOOTED"; 

	
	//Post Configuration
	public static final String LOCAL_USER="LOCAL_USER_";
	/**
	 * DOMAIN_USER and the post configuration keys just above and below it, up to SID_CHANGE, all
	 * end in an underscore. The keys from PARTITION_DEPLOYMENT on do not.
	 */
	public static final String DOMAIN_USER="DOMAIN_USER_";
	public static final String OU="OU_";
	public static final String COMPUTER_NAME_CHANGE="COMPUTER_NAME_CHANGE_";
	public static final String DOMAIN_CHANGE="DOMAIN_CHANGE_";
	public static final String PACKAGE = "PACKAGE_";
	public static final String SID_CHANGE="SID_CHANGE_";
	public static final String PARTITION_DEPLOYMENT="PARTITION_DEPLOYMENT";
	/**
	 * The three SID choices have distinct values, so a recorded choice identifies exactly one of
	 * them.
	 */
	public static final String RETAIN_SID="RETAIN_SID";
	public static final String GENERATE_UNIQUE_SID="GENERATE_UNIQUE_SID";
	public static final String USER_INPUT_SID="USER_INPUT_SID";
	
	//image repositories
	public static final String COMPUTER_COUNT = 	"COMPUTER_COUNT";	
	/**
	 * MODEL_COUNT and the line above it hold their own names as values, with no trailing
	 * underscore.
	 */
	public static final String MODEL_COUNT = 	"MODEL_COUNT";
	public static final String OSD_RO_ENABLED = "OSD_RO_ENABLED";
	public static final String OSD_RO_DISABLED = "OSD_RO_DISABLED";
	public static final String IMAGE_REPO_ADDED = "IMAGE_REPO_ADDED";
	public static final String DS_INSTALL_SUCCESS = "DS_INSTALL_SUCCESS";
	public static final String DS_UNINSTALL_SUCCESS = "DS_UNINSTALL_SUCCESS";
	public static final String DS_INSTALL_FAILED = "DS_INSTALL_FAILED";
	public static final String DS_UNINSTALL_FAILED = "DS_UNINSTALL_FAILED";
	public static final String IMAGE_REPLICATION_SUCCESS = "IMAGE_REPLICATION_SUCCESS";
	public static final String IMAGE_REPLICATION_SUCCESS_MANUALLY = "IMAGE_REPLICATION_SUCCESS_MANUALLY";
	public static final String IMAGE_REPLICATION_FAILED = "IMAGE_REPLICATION_FAILED";
	/**
	 * This key ends in an underscore, while IMAGE_COUNT_BY_RO and IMAGE_COUNT_BY_REPO below it do
	 * not. Only this one is shaped as a prefix.
	 */
	public static final String IMAGE_REPO_COUNT_BY_RO = "IMAGE_REPO_COUNT_BY_RO_";
	public static final String IMAGE_COUNT_BY_RO = "IMAGE_COUNT_BY_RO";
	public static final String IMAGE_COUNT_BY_REPO = "IMAGE_COUNT_BY_REPO";
	public static final String BANDWIDTH_SUCCESS_BY_RO="BANDWIDTH_SUCCESS_BY_RO";
	public static final String BANDWIDTH_FAILED="BANDWIDTH_FAILED";
	public static final String SHRINK_SUCCESS="SHRINK_SUCCESS";
	public static final String SHRINK_FAILED="SHRINK_FAILED";
	public static final String SHRINK_REVERT_SUCCESS="SHRINK_REVERT_SUCCESS";
	public static final String SHRINK_REVERT_FAILED="SHRINK_REVERT_FAILED";
	
	public static final String DRIVER_REPLICATION_SUCCESS="DRIVER_REPLICATION_SUCCESS";
	public static final String DRIVER_REPLICATION_FAILED="DRIVER_REPLICATION_FAILED";
	/**
	 * As with IMAGE_REPO_COUNT_BY_RO, the trailing underscore marks a prefix, unlike the complete
	 * success and failure keys beside it.
	 */
	public static final String DRIVER_REPL_COUNT_BY_RO="DRIVER_REPL_COUNT_BY_RO_";
	public static final String DRIVER_REPO_SIZE = "DRIVER_REPO_SIZE";
	public static final String LOCAL_OFFICE_DRIVER_SIZE = "LOCAL_OFFICE_DRIVER_SIZE";
	public static final String REMOTE_OFFICE_DRIVER_SIZE = "REMOTE_OFFICE_DRIVER_SIZE";
	
	/**
	 * The four keys cover each pairing of local or remote office with success or failure.
	 */
	public static final String LOCAL_OFFICE_DEPLOYMENT_SUCCESS = "LOCAL_OFFICE_DEPLOYMENT_SUCCESS";
	public static final String LOCAL_OFFICE_DEPLOYMENT_FAILED = "LOCAL_OFFICE_DEPLOYMENT_FAILED";
	public static final String REMOTE_OFFICE_DEPLOYMENT_SUCCESS = "REMOTE_OFFICE_DEPLOYMENT_SUCCESS";
	public static final String REMOTE_OFFICE_DEPLOYMENT_FAILED = "REMOTE_OFFICE_DEPLOYMENT_FAILED";
		
}
