/*
 * String keys and fixed lists for the web layer: view and action names in lower camel case, notice
 * and message keys in upper case, and two string arrays. Several notice keys come in WRITE and
 * READ pairs. Some values differ from their constant names, and two constants share one value, so
 * code must be matched by value rather than by name.
 */
package com.me.osd.server.constants;

public class OSDWebConstants {
	
	//Translator related constants
	public static final String SUCCESS_MESSAGE_PROPS = "SUCCESS_MESSAGE_PROPS";

	
	//Common String Constants
	public static final String GETTING_STARTED = "gettingStarted";
	/**
	 * This value differs from GETTING_STARTED above ("gettingStarted"), so the two are not
	 * interchangeable.
	 */
	public static final String OSD_GETTING_STARTED = "OSD_GETTING_STARTED";
	public static final String SELECTED_TAB = "selectedTab";
	public static final String SELECTED_TREE_ELEM = "selectedTreeElem";
	public static final String ACTION_TO_CALL = "actionToCall";
	public static final String OSD_ERROR_PAGE = "osdError";
	public static final String OSD_NOT_AUTHORIZED_PAGE = "osdNotAuthorized";
	public static final String SHARE_REPOSITORY = "shareRepository";
	public static final String ADD_REPOSITORY = "addShareRepo";
	public static final String SHOW_REPOSITORY = "showShareRepository";
	public static final String VALIDATE_SHARE_NAME = "validateshareName";
	public static final String UPDATE_REPOSITORY = "updateShareRepo";
	public static final String SHOW_IMAGES = "showImages";
	public static final String REPOSITORY = "repository";
	/**
	 * Nine share names, all lowercase. The entry "logs" matches the value of
	 * OSDLogConstants.LOGS_FOLDER.
	 */
	public static final String[] DISALLOWED_SHARE_NAMES={"client-data","server-data","swrepository","store","osdrepository","images","logs","html","mdm"};
	
	
	
	public static final String INNER_TAB_COMPONENT = "innerTabComponent";
	public static final String IMAGE_REPOSITORY = "ImageRepository";
	/**
	 * Holds "tab", the same value as TAB further down. Comparing values cannot tell them apart,
	 * and editing one leaves the other unchanged.
	 */
	public static final String TAB_COMPONENT = "tab";
	
	
	public static final String ADMIN = "admin";
	public static final String SHOW_IMAGE_REPO_ADMIN = "AdminImageRepo";
	public static final String SHOW_DRIVER_REPO_ADMIN = "AdminDriverRepo";
	public static final String SHOW_ADD_APPS_ADMIN = "AdminOSDPackages";
	public static final String SHOW_OSD_LICENSE_ADMIN = "AdminOSDLicense";
	public static final String CONFIGURE_OSD = "ConfigureOsd";
	
	public static final String PRODUCT_NAME = "PRODUCT_NAME";
	public static final String WEB_SOCKET_CONNECTION_STATUS = "webSocketConnectionStatus";
	public static final String COMPUTER_DETAILS = "computerDetails";
	public static final String COMPUTER_SELECTED = "computerSelected";
	public static final String COMPUTER_LIST = "ComputerList";
	
	/**
	 * Differs from COMPUTER_LIST only by the trailing "1", so the two keys are distinct strings.
	 */
	public static final String COMPUTER_LIST_1 = "ComputerList1";
	
	public static final String OSD_SERVER_IP_CHANGE = "OSD_SERVER_IP_CHANGE";	
	public static final String OSD_SERVER_IP_CHANGE_MSG = "OSD_SERVER_IP_CHANGE_MSG";	
	public static final String OSD_MEDIA_VERSION_CHANGE = "OSD_MEDIA_VERSION_CHANGE";	
	public static final String OSD_MEDIA_VERSION_CHANGE_MSG = "OSD_MEDIA_VERSION_CHANGE_MSG";	
	public static final String OSD_FEATURE_REQUEST_MESSAGE_BOX="OSD_FEATURE_REQUEST_MESSAGE_BOX";	 
	public static final String OSD_SERVER_IP_VERSION_CHANGE = "OSD_SERVER_IP_VERSION_CHANGE";	
	public static final String OSD_SERVER_IP_VERSION_CHANGE_MSG = "OSD_SERVER_IP_VERSION_CHANGE_MSG";
	public static final String GET_PE_MEDIA_STATUS = "getMediaStatus";
	public static final String PE_MEDIA_MESSAGE_BOX = "PE_MEDIA_MESSAGE_BOX";
	public static final String UPDATE_PE_MEDIA = "UPDATE_PE_MEDIA";	 
	/**
	 * Five class names. Each keeps its own casing: "NET" and "HDC" are upper case, while the other
	 * three are mixed case.
	 */
	public static final String[] NETWORK_HARDDISK_DRIVER_CLASS_ARRAY = {"NET","HDC","DiskDrive","HIDClass","SCSIAdapter"}; 
	public static final String HOW_IT_WORKS = "howItWorks"; 
	public static final String SHOW_TOOL_AUTO_DOWNLOAD = "showAutoDownload";
	public static final String GETTING_STARTED_DISPLAYED = "GETTING_STARTED_DISPLAYED";
	public static final String GETTING_STARTED_USER_CLOSED = "GETTING_STARTED_USER_CLOSED";
	public static final String SHOW_FEATURE_REQUEST_MSG_BOX = "featureRequest";
	public static final String IS_MESSAGE_PAGE_ALREADY_VISITED = "isMsgPageAlreadyVisited";

	
	public static final String OSD_FEATURE_REQUEST_MESSAGE_BOX_WRITE="OSD_FEATURE_REQUEST_MESSAGE_BOX_WRITE";
	
	public static final String OSD_REPORTS = "OSD_REPORTS";
	public static final String LIST_REPORTS = "listReports";
	public static final String REPORTS = "reports";	
	
	public static final String SHOW_CREDENTIAL_DETAILS = "showCredentialDetails";
	
	/**
	 * Each of these notices has a WRITE key and a READ key with distinct values, so the two halves
	 * of a pair never collide.
	 */
	public static final String WS_PORT_BLOCKED_WRITE = "WS_PORT_BLOCKED_WRITE";
	public static final String WS_PORT_BLOCKED_READ = "WS_PORT_BLOCKED_READ";
	public static final String OSD_SERVER_LICENSE_REACHED_WRITE = "OSD_SERVER_LICENSE_REACHED_WRITE";
	public static final String OSD_SERVER_LICENSE_REACHED_READ = "OSD_SERVER_LICENSE_REACHED_READ";
	public static final String OSD_LICENSE_TRIAL_WRITE = "OSD_LICENSE_TRIAL_WRITE";
	public static final String OSD_LICENSE_TRIAL_READ = "OSD_LICENSE_TRIAL_READ";
	public static final String OSD_DOMAIN_PASSWORD_CHANGED_WRITE = "OSD_DOMAIN_PASSWORD_CHANGED_WRITE";
	public static final String OSD_DOMAIN_PASSWORD_CHANGED_READ = "OSD_DOMAIN_PASSWORD_CHANGED_READ";
	public static final String OSD_NO_DOMAIN_CREDENTIAL_SPECIFIED_WRITE = "OSD_NO_DOMAIN_CREDENTIAL_SPECIFIED_WRITE";
	public static final String OSD_NO_DOMAIN_CREDENTIAL_SPECIFIED_READ = "OSD_NO_DOMAIN_CREDENTIAL_SPECIFIED_READ";
	
	
	/**
	 * Lowercase prefixes ending in an underscore. For instance, OSD_NO_CRED + "x" yields
	 * "osd_no_cred_x".
	 */
	public static final String OSD_NO_CRED = "osd_no_cred_";
	public static final String OSD_PWD_CHANGE = "osd_pwd_change_";
	
	/**
	 * The value is "OSD_PASSWORD_CHANGED", without the PAGE part of the constant's name.
	 */
	public static final String OSD_PASSWORD_CHANGED_PAGE = "OSD_PASSWORD_CHANGED";	
	public static final String OSD_DOMAIN_PASSWORD_CHANGED = "OSD_DOMAIN_PASSWORD_CHANGED";
	public static final String OSD_NO_DOMAIN_CREDENTIAL_SPECIFIED = "OSD_NO_DOMAIN_CREDENTIAL_SPECIFIED";
	public static final String GET_DOMAIN_DETAILS = "getDomainDetails";
	public static final String ADD_TO_SOM_DOMAIN = "addToSomDomain";
	public static final String SYNC =  "Sync";
	public static final String TAB =  "tab";
	public static final String SUMMARY = "summary";
	
	/**
	 * Upper-case values, set apart from the lower camel case view names above.
	 */
	public static final String MESSAGE = "MESSAGE";
	public static final String ERROR = "ERROR";
	
}
