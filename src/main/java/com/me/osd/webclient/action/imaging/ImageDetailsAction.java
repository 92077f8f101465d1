/*
 * Serves an imaging details page: execute reads the actionToCall parameter and dispatches to a
 * summary or sync view, a JSON progress refresh, a repository-change form, a repository
 * validation, or a replication status listing. Each named action first checks the login's read or
 * write role and forwards to the not-authorized page when it is missing. The summary path
 * (showImageDetails) and the refresh path build the same initiated-time label and duration text
 * with identical logic: one stores them as request attributes for a forwarded view, the other
 * writes JSON straight to the response and returns null. Any exception escaping a branch is logged
 * and turned into the "osdError" forward.
 */
package com.me.osd.webclient.action.imaging;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.JSONCreator;
import com.me.osd.server.util.JSONParser;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDLogUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * Stateless apart from the shared logger, so one instance can serve concurrent requests.
 */
public class ImageDetailsAction extends Action {
	private Logger logger = Logger.getLogger("OSDLogger");
	
	/**
	 * Returns a forward for view-based actions and null for actions that write the response body
	 * themselves, so Struts does not render a page on top of it.
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			String actionToCall = request.getParameter("actionToCall");
			Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
			// Set on every request before dispatch, including requests later rejected as
			// unauthorized.
			request.getSession().setAttribute("selectedTab", "OSDeployer");
			if (actionToCall != null && actionToCall.equalsIgnoreCase("showImageDetails")) {
				if(DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Read")){
					String innerTab = request.getParameter("tab");
					logger.log(Level.INFO, "ImageDetailsAction::execute -> ActionToCall: "+actionToCall+" - "+innerTab);
					// A missing or non-numeric imageID throws NumberFormatException here, which
					// the outer catch turns into the "osdError" forward.
					Long imageId = Long.valueOf(request.getParameter("imageID"));
					request.setAttribute("tab", innerTab);
					request.setAttribute("IMAGE_ID", imageId);
					// Only "summary" and "Sync" (case-insensitive) render details; any other tab
					// value goes to the not-authorized page, and a missing tab throws a
					// NullPointerException that ends in "osdError".
					if (innerTab.equalsIgnoreCase("summary")) {
						// showImageDetails catches its own exceptions, so this forward happens
						// even if loading the details failed partway.
						this.showImageDetails(request);
						return mapping.findForward("imageDetails");
					} else if(innerTab.equalsIgnoreCase("Sync")){
						request.setAttribute("TYPE", "IMAGE");
						// Both remote office and status filter are null, so this lists replication
						// status for this image across all offices and statuses.
						request.setAttribute("OSD_RO", OSDRemoteOfficeUtil.getInstance().getImageReplicationStatus(imageId, null, null));
						return mapping.findForward("imageDetails");
					} else {
						request.setAttribute("setFooter", "false");
						return mapping.findForward("osdNotAuthorized");
					}
				}
				else{
					request.setAttribute("setFooter", "false");
					return mapping.findForward("osdNotAuthorized");
				}
			}
			else if (actionToCall != null && actionToCall.equalsIgnoreCase("refreshImageDetails")) {
				if(!DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Read")){
					request.setAttribute("setFooter", "false");
					return mapping.findForward("osdNotAuthorized");
				}
				Long imageID = Long.parseLong(request.getParameter("imageID"));
				DataObject imageDO = OSDImagingUtil.getInstance().getCompleteImageDO(new Criteria(Column.getColumn("ImageDetails","IMAGE_ID"), imageID, QueryConstants.EQUAL));
				JSONObject jsonObj = new JSONObject();
				// A missing image yields a JSON body with only ErrorPageRedirect set instead of an
				// error forward.
				if(imageDO!=null && !imageDO.isEmpty()) {
					Long todayStart = (Long) Utils.getStartAndEndDates("today").get("startDate");
					Long yesterdayStart = (Long) Utils.getStartAndEndDates("yesterday").get("startDate");
					Long initTime = (Long) imageDO.getFirstValue("ImageDetails", "IMAGE_INITIATED_TIME");
					String timeStr="";
					// Both bounds are strict: a time exactly at today's start falls through to the
					// yesterday check. For example, an image started at 09:15 today gets the TODAY
					// message followed by ", 09:15 AM"; anything before yesterday's start gets the
					// full event time.
					if(initTime > todayStart){
						timeStr = I18N.getMsg("osd.common.TODAY")+", "+Utils.getTime(initTime,"hh:mm a");
					}
					else if(initTime > yesterdayStart){
						timeStr = I18N.getMsg("osd.common.YESTERDAY")+", "+Utils.getTime(initTime,"hh:mm a");
					}
					else{
						timeStr = Utils.getEventTime(initTime);
					}
					jsonObj.put("imageID", imageID);
					jsonObj.put("initiatedTime", timeStr);
					jsonObj.put("imageFileSize", imageDO.getFirstValue("ImageDetails", "IMAGE_SIZE"));
					jsonObj.put("averageSpeed", imageDO.getFirstValue("ImageDetails", "AVERAGE_SPEED"));
					jsonObj.put("isImageAvailable", imageDO.getFirstValue("ImageDetails", "IS_IMAGE_AVAILABLE"));

					long duration;
					Long createdTime = (Long) imageDO.getFirstValue("ImageDetails", "IMAGE_CREATED_TIME");
					// A created time of -1 makes the duration run up to the current clock instead
					// of to a stored end; a null value would fail on unboxing.
					if (createdTime == -1) {
						duration = System.currentTimeMillis() - initTime;
					} else {
						duration = createdTime- initTime;
					}

					// days counts whole days and hours counts total whole hours (not modulo 24),
					// while mins and secs are remainders. For 3,725,000 ms: days 0, hours 1, mins
					// 62 % 60 = 2, secs 3725 % 60 = 5, giving "1 HOUR 2 MINUTES 5 SECONDS".
					long days = (duration / (1000 * 60 * 60 * 24));
					long hours = duration / 3600000;
					long mins = (duration / (60 * 1000)) % 60;
					long secs = (duration / 1000) % 60;

					String durationStr = "";
					if (days > 1) {
						durationStr = durationStr + days + " " + I18N.getMsg("osd.common.DAYS") + " ";
					} else if (days == 1) {
						durationStr = durationStr + days + " " + I18N.getMsg("osd.common.DAY") + " ";
					}
					// The hours branches assign rather than append, so any day text is replaced.
					// For 90,000,000 ms, days is 1 and hours is 25, and the result is just "25
					// HOURS".
					if (hours > 0) {
						if (hours == 1) {
							durationStr = hours + " " + I18N.getMsg("osd.common.HOUR") + " ";
						} else {
							durationStr = hours + " " + I18N.getMsg("osd.common.HOURS") + " ";
						}
					}
					if (mins > 1) {
						durationStr = durationStr + mins + " " + I18N.getMsg("osd.common.MINUTES") + " ";
					} else if (mins == 1) {
						durationStr = durationStr + mins + " " + I18N.getMsg("osd.common.MINUTE") + " ";
					}
					// Seconds always use the plural key, even when secs is 1.
					if (secs > 0) {
						durationStr = durationStr + secs + " " + I18N.getMsg("osd.common.SECONDS") + " ";
					}
					// Empty only when no unit was added, such as a duration under one second or a
					// negative one, where each unit check fails.
					if (durationStr.isEmpty()) {
						durationStr = "0 " + I18N.getMsg("osd.common.SECOND");
					}
					jsonObj.put("duration",durationStr);
					// The raw millisecond value is sent alongside the localized text.
					jsonObj.put("dur",duration);

					// The stored value is cast to Integer and unboxed, so a null or non-Integer
					// column value throws here.
					int imageStatus = (int) imageDO.getFirstValue("ImageDetails", "IMAGE_STATUS");
					jsonObj.put("imageStatus", imageStatus);

					jsonObj.put("isLogAvailable", OSDLogUtil.getInstance().isImagingLogAvailable(imageID));
					// Status -1 sends the image's partition rows; every other status sends
					// progress data and remarks instead.
					if (imageStatus == -1) {
						DataObject partitionsDO = OSDUtil.getInstance().getPersistence().get("ImagePartitions", new Criteria(Column.getColumn("ImagePartitions", "IMAGE_ID"), imageID, QueryConstants.EQUAL));
						jsonObj.put("imagePartitions", Do2JsonConverter.getJsonString(partitionsDO));
					} else {
						Criteria imageCriteria = new Criteria(Column.getColumn("ImageInProgress", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
						// The in-progress row whose PARTITION_ID is -1 supplies the overall*
						// values; if none exists, the getFirstValue calls return nothing usable
						// for these keys.
						DataObject inProgressDO = OSDUtil.getInstance().getPersistence().get("ImageInProgress", imageCriteria.and(new Criteria(Column.getColumn("ImageInProgress", "PARTITION_ID"), -1, QueryConstants.EQUAL)));
						jsonObj.put("overallImageSize",inProgressDO.getFirstValue("ImageInProgress", "IMAGE_SIZE"));
						jsonObj.put("overallCompletedSize",inProgressDO.getFirstValue("ImageInProgress", "COMPLETED_SIZE"));
						jsonObj.put("overallCompletedPercent",inProgressDO.getFirstValue("ImageInProgress", "COMPLETED_PERCENT"));
						jsonObj.put("overallEstimatedTime",inProgressDO.getFirstValue("ImageInProgress", "ESTIMATED_TIME"));
						jsonObj.put("overallSpeed",inProgressDO.getFirstValue("ImageInProgress", "SPEED"));

						// The inner join keeps only in-progress rows that have a matching
						// ImagePartitions row, filtered to this image and INPROGRESS_TYPE 4, with
						// all columns selected.
						SelectQuery query = new SelectQueryImpl(Table.getTable("ImageInProgress"));
						query.addJoin(new Join("ImageInProgress", "ImagePartitions",new String[] { "PARTITION_ID" }, 
								new String[] { "PARTITION_ID" }, Join.INNER_JOIN));
						query.addSelectColumn(new Column(null, "*"));
						query.setCriteria(imageCriteria.and(new Criteria(Column. getColumn("ImageInProgress", "INPROGRESS_TYPE"),4, QueryConstants.EQUAL)));
						inProgressDO = OSDUtil.getInstance().getPersistence().get(query);
						jsonObj.put("inProgressPartition",Do2JsonConverter.getJsonString(inProgressDO));
						String kbUrl = ""; 
						// A knowledge-base text is appended to the remarks only when the status is
						// 0 and the loaded image data includes an ImageErrorCode table.
						if(imageStatus == 0 && imageDO.containsTable("ImageErrorCode")){ 						
							int errorCode = Integer.parseInt(imageDO.getFirstValue("ImageErrorCode", "SYSTEM_ERROR_CODE").toString()); 	
							kbUrl = OSDUtil.getInstance().getReadKBForErrorCode(errorCode); 	
						}
						jsonObj.put("imageRemarks",imageDO.getFirstValue("ImageDetails", "REMARKS")+kbUrl);
					}
					// The content type header is set only on this found-image path; the not-found
					// branch writes its JSON without it.
					response.addHeader("Content-Type", "application/json");
					response.getOutputStream().write(jsonObj.toString().getBytes("UTF-8"));
					response.getOutputStream().flush();
				}
				else{
					jsonObj.put("ErrorPageRedirect", "true");
					response.getOutputStream().write(jsonObj.toString().getBytes("UTF-8"));
					response.getOutputStream().flush();
				}
				// Null tells Struts that the JSON is already written and no forward should follow.
				return null;
			}
			else if(actionToCall != null && actionToCall.equalsIgnoreCase("modifyImageRepository")){
				if(DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Write")){
					// An imageID parameter supplies both the id and a default file name built from
					// the stored image name plus ".osdi".
					if(OSDUtil.getInstance().requestContains(request.getParameterNames(), "imageID")){
						String imageID = request.getParameter("imageID");
						request.setAttribute("imageName", OSDImagingUtil.getInstance().getImageName(Long.valueOf(imageID))+".osdi");
						request.setAttribute("imageID", imageID);
					}
					// An explicit imageName parameter, processed after imageID, overrides that
					// default name.
					if(OSDUtil.getInstance().requestContains(request.getParameterNames(), "imageName")){
						String imageName = request.getParameter("imageName")+".osdi";
						request.setAttribute("imageName", imageName);
					}
					if(OSDUtil.getInstance().requestContains(request.getParameterNames(), "sharePathID")){
						String sharePathID = request.getParameter("sharePathID");
						request.setAttribute("sharePathID", sharePathID);
					}
					// The share list for the form is loaded on every authorized call, whichever
					// optional parameters were present.
					request.setAttribute("sharePathList", OSDShareRepository.getInstance().getShareRepositoryHashUI(OSDConstants.LONG_ONE));
					return mapping.findForward("modifyImageRepository");
				}
				else{
					request.setAttribute("setFooter", "false");
					return mapping.findForward("osdNotAuthorized");
				}
			}
			else if(actionToCall != null && actionToCall.equalsIgnoreCase("validateImageRepo")){
				if(!DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Write")){
					request.setAttribute("setFooter", "false");
					return mapping.findForward("osdNotAuthorized");
				}
				// Both imageID and shareID must be numeric, or the exception ends in "osdError"
				// rather than a JSON reply.
				Long imageID= Long.valueOf(request.getParameter("imageID"));
				Long shareRepoID = Long.valueOf(request.getParameter("shareID"));
				// The validator's JSON result is returned unchanged to the caller.
				JSONObject jsonObj = OSDImagingUtil.getInstance().validateImageRepository(imageID, shareRepoID);
				response.addHeader("Content-Type", "application/json");
				response.getOutputStream().write(jsonObj.toString().getBytes("UTF-8"));
				response.getOutputStream().flush();
				return null;
			}
			else if (actionToCall != null && actionToCall.equalsIgnoreCase("replicateStatus")) {
				if(!DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Read")){
					request.setAttribute("setFooter", "false");
					return mapping.findForward("osdNotAuthorized");
				}
				getReplicationStatus(request, response);
				return null;
			}
			else {
				// A missing or unrecognized actionToCall falls through to WebViewAPI.sendResponse
				// without any role check.
				return WebViewAPI.sendResponse(request, response, false, "", null);
			}
		} catch (Exception exp) {
			// Every failure inside a branch, including malformed parameters and write errors,
			// lands here.
			logger.log(Level.WARNING, "Exception in ImageDetailsAction...", exp);
			return mapping.findForward("osdError");
		}
	}
	
	/**
	 * Writes one replication status result to the response writer. A filter is chosen in priority
	 * order: an imageID parameter wins, then RO, then no id filter at all. A STATUS of "--" means
	 * no status filter, while a non-numeric STATUS throws. Failures are logged and rethrown so
	 * that execute forwards to "osdError".
	 */
	private void getReplicationStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			String status;
			Criteria statusCriteria = null;
			Object image = request.getParameter("imageID");
			Object remoteOffice = request.getParameter("RO");
			if (OSDUtil.getInstance().requestContains(request.getParameterNames(), "STATUS")) {
				status = request.getParameter("STATUS");
				if(!status.equalsIgnoreCase("--")){
					statusCriteria = new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), Long.valueOf(status), QueryConstants.EQUAL);
				}
			}
			if (image != null) {
				response.getWriter().print(OSDRemoteOfficeUtil.getInstance().getImageReplicationStatus(Long.valueOf(image.toString()), null, statusCriteria));
			}
			else if (remoteOffice != null) {
				response.getWriter().print(OSDRemoteOfficeUtil.getInstance().getImageReplicationStatus(null, Long.valueOf(remoteOffice.toString()), statusCriteria));
			}
			else {
				response.getWriter().print(OSDRemoteOfficeUtil.getInstance().getImageReplicationStatus(null, null, statusCriteria));
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception in getReplicationDetails : ",ex);
			throw ex;
		}
	}
	
	/**
	 * Loads the full image record and copies its resource, hardware, location, timing and progress
	 * fields into request attributes for the details view. Exceptions are logged and swallowed, so
	 * attributes set before a failure remain and the caller still forwards normally.
	 */
	private void showImageDetails(HttpServletRequest request) throws Exception{
		try{
			Long imageID = Long.parseLong(request.getParameter("imageID"));
			// A null result from this lookup makes the first getFirstValue call throw, and the
			// rest of the method is skipped.
			DataObject imageDO = OSDImagingUtil.getInstance().getCompleteImageDO(new Criteria(Column.getColumn("ImageDetails","IMAGE_ID"), imageID, QueryConstants.EQUAL));
			request.setAttribute("imageID", imageID);
			request.setAttribute("computerName", imageDO.getFirstValue("OSDResource", "COMPUTER_NAME"));
			request.setAttribute("domainName", imageDO.getFirstValue("OSDResource", "COMPUTER_DOMAIN_NAME"));
			request.setAttribute("macAddress", imageDO.getFirstValue("OSDResource", "MAC_ADDRESS"));
			request.setAttribute("ipAddress", imageDO.getFirstValue("OSDResource", "IP_ADDRESS"));
			request.setAttribute("MANUFACTURER_NAME", imageDO.getFirstValue("Manufacturer","MANUFACTURER_NAME"));
			request.setAttribute("MODEL_NAME", imageDO.getFirstValue("Model","MODEL_NAME"));
			String imgName = imageDO.getFirstValue("ImageDetails", "IMAGE_NAME").toString();
			request.setAttribute("imageName", imgName);
			request.setAttribute("osName", imageDO.getFirstValue("ImageDetails","CAPTURED_OS"));
			// Type 1 maps to the ONLINE message and type 2 to OFFLINE; any other value shows "--".
			int imageType = Integer.parseInt(imageDO.getFirstValue("ImageDetails", "IMAGE_TYPE").toString());
			if (imageType == 1){
				request.setAttribute("imageType",I18N.getMsg("osd.common.ONLINE"));
			}
			else if (imageType == 2){
				request.setAttribute("imageType",I18N.getMsg("osd.common.OFFLINE"));
			}
			else{
				request.setAttribute("imageType","--");
			}
			// Only the two architecture constants get a label; any other value shows "--".
			int architecture = Integer.parseInt(imageDO.getFirstValue("OSDResource", "OS_ARCHITECTURE").toString());
			if (architecture == OSDConstants.OS_ARCHITECTURE_64){
				request.setAttribute("architecture",I18N.getMsg("osd.media.common.AMD_64"));
			}
			else if (architecture == OSDConstants.OS_ARCHITECTURE_32){
				request.setAttribute("architecture",I18N.getMsg("osd.media.common.X_86"));
			}
			else{
				request.setAttribute("architecture","--");
			}
			request.setAttribute("serviceTag", imageDO.getFirstValue("OSDResource","SERIAL_NUMBER"));
			request.setAttribute("ramSize", imageDO.getFirstValue("OSDResource","RAM_SIZE"));
			String imgLocation = imageDO.getFirstValue("ShareRepository", "STORAGE_LOCATION").toString();
			// Adds a backslash only when the location does not already end with one, so
			// "D:\Images" and "D:\Images\" both give "D:\Images\win10.osdi" for image "win10". An
			// empty location makes lastIndexOf return -1, which equals length-1, so the result is
			// just "win10.osdi".
			if (imgLocation.lastIndexOf('\\') == imgLocation.length()-1) {
				imgLocation = imgLocation+imgName+".osdi";
			}
			else {
				imgLocation = imgLocation + '\\' + imgName+".osdi";
			}
			request.setAttribute("imageLocation", imgLocation);
			request.setAttribute("imageLocationID", imageDO.getFirstValue("ImageDetails","IMAGE_LOCATION_ID"));
			request.setAttribute("imageFileSize", imageDO.getFirstValue("ImageDetails", "IMAGE_SIZE"));
			request.setAttribute("averageSpeed", imageDO.getFirstValue("ImageDetails", "AVERAGE_SPEED"));
			request.setAttribute("createdBy", imageDO.getFirstValue("ImageDetails", "IMAGE_CREATED_BY"));
			request.setAttribute("isImageAvailable", imageDO.getFirstValue("ImageDetails", "IS_IMAGE_AVAILABLE"));
			
			request.setAttribute("compression", imageDO.getFirstValue("OSImagingAttributes", "COMPRESSION_TYPE"));
			request.setAttribute("memory", imageDO.getFirstValue("OSImagingAttributes", "MEMORY_USAGE_LEVEL"));
			
			request.setAttribute("isLogAvailable", OSDLogUtil.getInstance().isImagingLogAvailable(imageID));
			request.setAttribute("BIOS_MODE", imageDO.getFirstValue("ImageDetails", "BIOS_MODE"));
			request.setAttribute("HARD_DISK_SIZE",
					imageDO.getFirstValue("ImageDetails", "HARD_DISK_SIZE"));
			// Looks up the drive type row by its id and shows its name; a missing row or name
			// throws and skips every later attribute.
			request.setAttribute("DISK_DRIVE_TYPE", OSDUtil.getInstance()
					.getDiskDriveType(
							(Long) imageDO.getFirstValue("ImageDetails", "DISK_DRIVE_TYPE"))
					.getFirstValue("DiskDriveType", "DISK_DRIVE_NAME").toString());
			request.setAttribute("SECURED_BOOT_MODE",
					imageDO.getFirstValue("ImageDetails", "SECURE_BOOT"));
			request.setAttribute("DISK_STYLE",
					imageDO.getFirstValue("ImageDetails", "DISK_STYLE"));
			request.setAttribute("PROCESSOR_NAME",imageDO.getFirstValue("OSDResource","PROCESSOR_NAME"));
			
			// Same today/yesterday labelling and duration rules as the refresh branch in execute,
			// with results stored as request attributes instead of JSON.
			Long todayStart = (Long) Utils.getStartAndEndDates("today").get("startDate");
			Long yesterdayStart = (Long) Utils.getStartAndEndDates("yesterday").get("startDate");
			Long initTime = (Long) imageDO.getFirstValue("ImageDetails", "IMAGE_INITIATED_TIME");
			String timeStr="";
			if(initTime > todayStart){
				timeStr = I18N.getMsg("osd.common.TODAY")+", "+Utils.getTime(initTime,"hh:mm a");
			}
			else if(initTime > yesterdayStart){
				timeStr = I18N.getMsg("osd.common.YESTERDAY")+", "+Utils.getTime(initTime,"hh:mm a");
			}
			else{
				timeStr = Utils.getEventTime(initTime);
			}
			request.setAttribute("initiatedTime", timeStr);
			
			long duration;
			Long createdTime = (Long) imageDO.getFirstValue("ImageDetails", "IMAGE_CREATED_TIME");
			if(createdTime == -1){
				duration = (System.currentTimeMillis()) - initTime;
			}
			else{
				duration = createdTime - initTime;
			}
			
			long days = (duration / (1000 * 60 * 60 * 24));
			long hours = duration / 3600000;
			long mins = (duration / (60 * 1000)) % 60;
			long secs = (duration / 1000) % 60;
			
			String durationStr = "";
			if(days>1){
				durationStr =  durationStr+ days + " " +I18N.getMsg("osd.common.DAYS")+" ";
			}
			else if(days==1){
				durationStr = durationStr + days + " " + I18N.getMsg("osd.common.DAY")+" ";
			}
			if(hours > 0){
				// As in execute, the hours text replaces any day text instead of adding to it.
				if(hours == 1){
					durationStr = hours + " " + I18N.getMsg("osd.common.HOUR")+" ";
				}
				else{
					durationStr = hours + " " + I18N.getMsg("osd.common.HOURS")+" ";
				}
			}
			if(mins > 1){
				durationStr = durationStr + mins + " " +I18N.getMsg("osd.common.MINUTES")+" ";
			}
			else if(mins==1){
				durationStr = durationStr + mins + " " + I18N.getMsg("osd.common.MINUTE")+" ";
			}
			if(secs > 0){
				durationStr = durationStr + secs + " " +I18N.getMsg("osd.common.SECONDS")+" ";
			}
			if(durationStr.isEmpty()){
				durationStr = "0 " + I18N.getMsg("osd.common.SECOND");
			}
			request.setAttribute("duration",durationStr);
			request.setAttribute("dur",duration);
			int imageStatus = (int) imageDO.getFirstValue("ImageDetails", "IMAGE_STATUS");
			request.setAttribute("imageStatus", imageStatus);
			// Status 1 additionally lets OSDUtil set the no-template message state for the current
			// customer.
			if(imageStatus ==1 ){
				OSDUtil.getInstance().enableDisableNoTemplateCreatedMsg(request,CustomerInfoUtil.getInstance().getCustomerId());
			}
			
			Criteria imageCriteria = new Criteria(Column.getColumn("ImageInProgress", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
			// The PARTITION_ID -1 row supplies the overall progress values, as in the refresh
			// branch.
			DataObject inProgressDO = OSDUtil.getInstance().getPersistence().get("ImageInProgress", imageCriteria.and(new Criteria(Column.getColumn("ImageInProgress", "PARTITION_ID"), -1, QueryConstants.EQUAL)));
			request.setAttribute("overallImageSize",inProgressDO.getFirstValue("ImageInProgress", "IMAGE_SIZE"));
			request.setAttribute("overallCompletedSize",inProgressDO.getFirstValue("ImageInProgress", "COMPLETED_SIZE"));
			request.setAttribute("overallCompletedPercent",inProgressDO.getFirstValue("ImageInProgress", "COMPLETED_PERCENT"));
			request.setAttribute("overallEstimatedTime",inProgressDO.getFirstValue("ImageInProgress", "ESTIMATED_TIME"));
			request.setAttribute("overallSpeed",inProgressDO.getFirstValue("ImageInProgress", "SPEED"));
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("ImageInProgress"));
			query.addJoin(new Join("ImageInProgress", "ImagePartitions",new String[] { "PARTITION_ID" }, 
					new String[] { "PARTITION_ID" }, Join.INNER_JOIN));
			// Unlike the refresh query, this one also left-joins ShrinkPartitionDetails, so
			// partitions without shrink details still appear, with those columns empty.
			query.addJoin(new Join("ImagePartitions", "ShrinkPartitionDetails",new String[] { "PARTITION_ID" }, 
					new String[] { "PARTITION_ID" }, Join.LEFT_JOIN) );
			query.addSelectColumn(new Column(null, "*"));
			query.setCriteria(imageCriteria.and(new Criteria(Column. getColumn("ImageInProgress", "INPROGRESS_TYPE"),4, QueryConstants.EQUAL)));
			inProgressDO = OSDUtil.getInstance().getPersistence().get(query);
			// The in-progress rows are serialized to JSON and parsed back into a structure the
			// view can read, with an empty Hashtable passed to the parser.
			request.setAttribute("inProgressPartition",JSONParser.getInstance().parseJson(JSONCreator.getInstance().getJson(Do2JsonConverter.getSerializedJsonString(inProgressDO)), new Hashtable<>()));
			String kbUrl = ""; 
			// The knowledge-base text is appended only for status 0 with an ImageErrorCode table
			// present, matching the refresh branch.
			if(imageStatus == 0 && imageDO.containsTable("ImageErrorCode")){ 			
				int errorCode = Integer.parseInt(imageDO.getFirstValue("ImageErrorCode", "SYSTEM_ERROR_CODE").toString()); 	
				kbUrl = OSDUtil.getInstance().getReadKBForErrorCode(errorCode); 
			}
			request.setAttribute("imageRemarks",imageDO.getFirstValue("ImageDetails", "REMARKS")+kbUrl);
		}
		catch(Exception ex)
		{
			// Logged only; the exception is not rethrown, so execute still forwards to the details
			// page.
			logger.log(Level.WARNING, "Exception in showImageDetails : ", ex);		
		}

	}
}
