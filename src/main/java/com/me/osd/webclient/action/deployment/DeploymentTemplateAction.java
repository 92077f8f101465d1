/*
 * Serves the deployment-template pages and their AJAX calls, choosing one branch from the
 * "actionToCall" request parameter. Every request first marks the OS deployer tab in the session
 * and runs the license, trial and "no repository/image" message checks that set request attributes
 * for the page. Page branches fill request attributes and return a Struts forward. Data branches
 * write a small body to the response writer and return null, so Struts renders nothing further.
 * Deletion goes through updateTemplateStatus, which sorts each template's versions into rows to
 * hide or rows to delete. Any exception reaching execute's outer catch is logged and sent to the
 * "osdError" forward.
 */
package com.me.osd.webclient.action.deployment;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.osd.server.admin.OSDCredentialManager;
import com.me.osd.server.admin.OSDDriverRepository;
import com.me.osd.server.admin.OSDPackage;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.server.util.OSDWebClientUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class DeploymentTemplateAction extends Action
{
    /**
     * Looked up by name, so it writes to the same "OSDLogger" as other classes that ask for that
     * name.
     */
    private Logger osdlogger = Logger.getLogger("OSDLogger");

    /**
     * Reads "actionToCall" and tries the known values case-insensitively, in order. An unknown or
     * missing value falls through to WebViewAPI.sendResponse at the end.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        try
        {
            String actionToCall = request.getParameter("actionToCall");
            // The login id is read once and reused by every role check below.
            final Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            request.getSession().setAttribute("selectedTab", "OSDeployer");
            request.getSession().setAttribute("selectedTreeElem", "DeploymentTemplate");
            this.osdlogger.log(Level.INFO, "ActiontoCall  : " + actionToCall);
            final Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            OSDUtil.getInstance().licenseCheck(request, customerId);
            OSDUtil.getInstance().trialLicenseMsg(request, customerId);
            final Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            OSDUtil.getInstance().enableDisableAddRepositoryMsg(request, customerID);
            // The "no image created" message and the hideMainBox=false attribute are only set when
            // the image lookup with no criteria returns an empty DataObject.
            if(OSDImagingUtil.getInstance().getImageDO((Criteria)null).isEmpty()) {
                OSDUtil.getInstance().enableDisableNoImageCreatedMsg(request, customerID);
                request.setAttribute("hideMainBox",false);
            }
            OSDUtil.getInstance().enableDisableNoSuccessfulImageMsg(request, customerID);
            if(actionToCall != null && actionToCall.equalsIgnoreCase("showTemplates")) {
                // Read access is granted by either the deployment read role or the imaging read
                // role; without both, the user is sent to "osdNotAuthorized" with the footer
                // hidden.
                if(!DMUserHandler.isUserInRole(loginId, "OSD_Deployment_Read") && !DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Read")) {
                    request.setAttribute("setFooter","false");
                    return mapping.findForward("osdNotAuthorized");
                }
                OSDWebClientUtil.getInstance().showFeatureRequestMsgBox(request,customerID);
                OSDWebClientUtil.getInstance().showDomainsWithoutCredentialMsgBox(request,customerID);
                OSDUtil.getInstance().enableDisableNoTemplateCreatedMsg(request, customerID);
                OSDUtil.getInstance().enableDisableCreateMediaMsg(request, customerID);
                OSDUtil.getInstance().enableDisableCreateTaskMsg(request, customerID);
                final Long messageViewTiming = OSDWebClientUtil.getInstance().getOneLineMessageBoxViewTiming();
                // The success message properties are computed from the configured one-line message
                // view timing and the current login id.
                request.setAttribute("SUCCESS_MESSAGE_PROPS", OSDDeploymentUtil.getInstance().getTemplateCreatedCount(messageViewTiming, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID()));
                request.setAttribute("templateStatus", 1);
                request.setAttribute("dTempRoList",OSDDeploymentUtil.getInstance().getTemplatesAssociatedRoDetails(null));
                if(request.getParameter("dTempRoName") != null) {
                	request.setAttribute("dTempRoName",request.getParameter("dTempRoName"));
                }
                // An imageID parameter means the list was opened from an image, so the page gets
                // that id plus backToImages=true.
                if(request.getParameter("imageID") != null) {
                    request.setAttribute("imageID", request.getParameter("imageID"));
                    request.setAttribute("backToImages",true);
                }
                return mapping.findForward("showTemplates");
            }            
            else if(actionToCall != null && actionToCall.equalsIgnoreCase("addDeploymentTemplate")) {
                // Write branches accept either the deployment write role or the imaging write
                // role.
                if(!DMUserHandler.isUserInRole(loginId, "OSD_Deployment_Write") && !DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Write")) {
                    request.setAttribute("setFooter","false");
                    return mapping.findForward("osdNotAuthorized");
                }
                // A templateID parameter puts the form in modify mode. Without one, the form
                // creates a new template.
                if(request.getParameter("templateID") != null) {                	
                    request.setAttribute("modify", true);                    
                    request.setAttribute("templateID", request.getParameter("templateID"));
                    // Each backslash in the serialized JSON is doubled (C:\x becomes C:\\x), so
                    // the string keeps its backslashes when it is written into the page and read
                    // back as JSON.
                    request.setAttribute("templateDetails", Do2JsonConverter.getSerializedJsonString(OSDDeploymentUtil.getInstance().getCompleteDeploymentTemplateDO(Long.valueOf(request.getParameter("templateID")))).replaceAll("\\\\","\\\\\\\\"));
                    request.setAttribute("partitionDetails", Do2JsonConverter.getSerializedJsonString(OSDDeploymentUtil.getInstance().getDeploymentPartitionsDO(Long.valueOf(request.getParameter("templateID")))).replaceAll("\\\\","\\\\\\\\"));
                    OSDUtil.getInstance().addOrUpdatePageClickCount("OS_DEPLOYMENT", "MODIFY_TEMPLATE");
                }
                else {
                	request.setAttribute("modify", false);
                	OSDUtil.getInstance().addOrUpdatePageClickCount("OS_DEPLOYMENT", "CREATE_TEMPLATE");
                	// The suffix is a stored counter that gives new templates a default label. If
                	// it is stored as "4", the label is "Template4" and "5" is saved. If nothing
                	// is stored, "0" is used and "1" is saved.
                	String templateNameSuffix = OSDUtil.getInstance().getOSDParameter("template-suffix");
                	if(templateNameSuffix == null){
                		templateNameSuffix = "0";
                	}
                	request.setAttribute("LABEL","Template"+templateNameSuffix);
                	// The counter moves forward as soon as the form is opened, whether or not the
                	// template is saved. A stored value that is not an integer makes parseInt
                	// throw, which ends in the osdError forward.
                	OSDUtil.getInstance().updateOSDParameter("template-suffix", Integer.toString(Integer.parseInt(templateNameSuffix) + 1));
                }
                String trackingCode = ProductUrlLoader.getInstance().getValue("trackingcode");                
                request.setAttribute("trackingCode",trackingCode);               
                request.setAttribute("imageID", request.getParameter("imageID"));
                request.setAttribute("ImgList", OSDImagingUtil.getInstance().getImageHash());
                request.setAttribute("domainList", OSDUtil.getInstance().getManagedDomainDOProps());
                request.setAttribute("DomainCredential",new OSDCredentialManager().getDomainUserCredentialDOJSON(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID()));
                request.setAttribute("driverList", OSDDriverRepository.getInstance().getDriverRepositoryUI());
                request.setAttribute("packagesList", OSDPackage.getInstance().fetchAllOSDPackagesUI());
                // Task name and description are passed back to the form only when both parameters
                // are present.
                if(request.getParameter("taskName") != null && request.getParameter("description") != null ) {
                	request.setAttribute("taskName", request.getParameter("taskName"));
                	request.setAttribute("description", request.getParameter("description"));
                }
                return mapping.findForward("addDeploymentTemplate");
            }
            else if(actionToCall != null && actionToCall.equalsIgnoreCase("ouDetailsEdit")) {
                if(!DMUserHandler.isUserInRole(loginId, "OSD_Deployment_Write") && !DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Write")) {
                    request.setAttribute("setFooter","false");
                    return mapping.findForward("osdNotAuthorized");
                }
            	request.setAttribute("domainList", OSDUtil.getInstance().getManagedDomainDOProps());
        	request.setAttribute("DomainCredential",new OSDCredentialManager().getDomainUserCredentialDOJSON(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID()));
            	return mapping.findForward("ouDetailsEdit");
            }
            else if(actionToCall != null && actionToCall.equalsIgnoreCase("ListImagePartitions")){
                // A missing or non-numeric imageID throws here, and the outer catch forwards to
                // osdError.
                final Long imageId = Long.valueOf(request.getParameter("imageID").trim());
                final PrintWriter out = response.getWriter();
                if(imageId != null){
                	JSONObject imageDetailsJSON = new JSONObject();
                	// Loads the partition rows whose IMAGE_ID equals the requested id.
                	DataObject imagePartitionDO = OSDImagingUtil.getInstance().getImagePartitionDO(new Criteria(Column.getColumn("ImagePartitions", "IMAGE_ID"), imageId, QueryConstants.EQUAL));
                	if(!imagePartitionDO.isEmpty()){
                		imageDetailsJSON.put("ImagePartitions", Do2JsonConverter.getSerializedJsonString(imagePartitionDO));
                    }
                	else{
                			// When the image has no partition rows, ImagePartitions holds the
                			// number 404 instead of serialized rows.
                			imageDetailsJSON.put("ImagePartitions", 404);
                	}
                	out.print(imageDetailsJSON.toString());
                	return null;
                }
                else{
                	osdlogger.log(Level.WARNING, "INVALID IMAGE_ID FOUND : "+imageId);
                	out.print(404);
                	return null;
                }
            }
            else if(actionToCall != null && actionToCall.equalsIgnoreCase("createDeploymentTemplate")) {
                if(!DMUserHandler.isUserInRole(loginId, "OSD_Deployment_Write") && !DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Write")) {
                    request.setAttribute("setFooter","false");
                    return mapping.findForward("osdNotAuthorized");
                }
                 // The whole template arrives as one JSON string in "deploymentDetails" and is
                 // saved for the current customer and user name.
                 final String jsonReq = request.getParameter("deploymentDetails");               
                 // The final false marks a new template, while the modify branch passes true.
                 // "true" is written only if the save returns without throwing.
                 OSDDeploymentUtil.getInstance().addOrModifyTemplate(jsonReq,CustomerInfoUtil.getInstance().getCustomerId(),SYMClientUtil.getCurrentlyLoggedInUserName(request),false);
                 (response.getWriter()).print(true);
                 return null;
            }
            else if(actionToCall != null && actionToCall.equalsIgnoreCase("modifyDeploymentTemplate")) {             
                if(!DMUserHandler.isUserInRole(loginId, "OSD_Deployment_Write") && !DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Write")) {
                    request.setAttribute("setFooter","false");
                    return mapping.findForward("osdNotAuthorized");
                }
                final String jsonReq = request.getParameter("deploymentDetails");              
                OSDDeploymentUtil.getInstance().addOrModifyTemplate(jsonReq,CustomerInfoUtil.getInstance().getCustomerId(),SYMClientUtil.getCurrentlyLoggedInUserName(request),true);
                (response.getWriter()).print(true);
                return null;
            }
            else if(actionToCall != null && actionToCall.equalsIgnoreCase("validateTemplateName")) {
                String templateName = request.getParameter("templateName");               
                final PrintWriter out = response.getWriter();
                // Only null, "" and a single space count as empty. A name of two spaces goes on to
                // the existence check.
                if (templateName == null || templateName.isEmpty() || templateName.equals(" ")) {
                  out.print(I18N.getMsg("osd.deployment.template.EMPTY_TEMPLATE_NAME", new Object[0]));
                  return null;
                } 
                // Prints the boolean result of the existence check, so the client gets "true" or
                // "false".
                out.print(OSDDeploymentUtil.getInstance().isTemplateNameExists(templateName));
                return null;
            }
            else if(actionToCall != null && actionToCall.equalsIgnoreCase("showDeploymentTemplate")) {
                if(!DMUserHandler.isUserInRole(loginId, "OSD_Deployment_Read") && !DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Read")) {
                    request.setAttribute("setFooter","false");
                    return mapping.findForward("osdNotAuthorized");
                }
                // Every request attribute below is copied from the Hashtable under a key of the
                // same name, except OSDPackage, which reads the "OSDPackages" key.
                final Long templateID = Long.valueOf(request.getParameter("templateID"));
                try {
                    final Hashtable templateDetails = OSDDeploymentUtil.getInstance().getTemplateDetailsUI(templateID);
                    request.setAttribute("PostDeploymentSettings", templateDetails.get("PostDeploymentSettings"));
                    request.setAttribute("STORAGE_DETAILS", templateDetails.get("STORAGE_DETAILS"));
                    request.setAttribute("DISK_INFO", templateDetails.get("DISK_INFO"));
                    request.setAttribute("TargetDiskSettings", templateDetails.get("TargetDiskSettings"));
                    request.setAttribute("DEPLOYMENT_TYPE", templateDetails.get("DEPLOYMENT_TYPE"));
                    request.setAttribute("TEMPLATE_NAME", templateDetails.get("TEMPLATE_NAME"));
                    request.setAttribute("DELETE_EXISITING_USERS", templateDetails.get("DELETE_EXISITING_USERS"));
                    request.setAttribute("IMAGE_NAME", templateDetails.get("IMAGE_NAME"));
                    request.setAttribute("CAPTURED_OS", templateDetails.get("CAPTURED_OS"));
                    request.setAttribute("DRIVER_REPOSITORY_NAME", templateDetails.get("DRIVER_REPOSITORY_NAME"));
                    request.setAttribute("OSDPackage", templateDetails.get("OSDPackages"));
                    request.setAttribute("isImageAvailable", templateDetails.get("isImageAvailable"));
                    request.setAttribute("templateID", templateID);
                }
                catch (final Exception ex) {
                    this.osdlogger.log(Level.WARNING, "Exception while fetching templateDetails  : " +ex);
                    throw ex;
                }
                final String isPop = request.getParameter("isPop");
                // isPop "0" gives the popup view, and "2" gives the task view; both set isPop to
                // 0. Any other value, null included, gives the full template view.
                if(isPop != null && isPop.equalsIgnoreCase("0")) {
                    request.setAttribute("isPop",0);
                    return mapping.findForward("osdTemplatePop");
                }
                else if(isPop != null && isPop.equalsIgnoreCase("2")) {
                    request.setAttribute("isPop",0);
                    return mapping.findForward("taskTemplateView");
                }
                else {
                    return mapping.findForward("osdTemplateView");
                }
            }
            else if(actionToCall != null && actionToCall.equalsIgnoreCase("isDeleteAlertEnabled")) {
                final PrintWriter out = response.getWriter();
                // The cache flag is only written as false by deleteTemplates. While it is unset
                // the alert counts as enabled, so only an explicit false prints false.
                final Boolean isDeleteAlertEnabled = (Boolean)ApiFactoryProvider.getCacheAccessAPI().getCache("TEMPLATE_DELETE_ALERT_CACHE");
                if (isDeleteAlertEnabled != null && !isDeleteAlertEnabled) {
                    out.print(false);
                }
                else {
                    out.print(true);
                }
                (response.getWriter()).close();
                return null;
            }
            else if(actionToCall != null && actionToCall.equalsIgnoreCase("deleteTemplates")) {
                if(!DMUserHandler.isUserInRole(loginId, "OSD_Deployment_Write") && !DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Write")) {
                    request.setAttribute("setFooter","false");
                    return mapping.findForward("osdNotAuthorized");
                }
                    // When the user ticks the checkbox in the delete dialog, the alert flag is
                    // cached as false and later isDeleteAlertEnabled calls print false.
                    if(Boolean.parseBoolean(request.getParameter("checkBoxSelected"))) {
                        ApiFactoryProvider.getCacheAccessAPI().putCache("TEMPLATE_DELETE_ALERT_CACHE", false);
                    }
                    updateTemplateStatus(request,response);
                    return null;
            }
        	else if(actionToCall != null && actionToCall.equalsIgnoreCase("getTemplateID")) {
        		// The name is trimmed before the lookup, so padded input matches a stored name
        		// without the padding.
        		final String templateName = request.getParameter("templateName").trim();
        		if(!templateName.isEmpty() && templateName != null && !templateName.equalsIgnoreCase(" ")){
		    		Criteria templateCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_NAME"), templateName, QueryConstants.EQUAL, false);
		        	DataObject templateDO = OSDDeploymentUtil.getInstance().getDeploymentTemplateDO(templateCriteria);
		        	// When a template matches, its first TEMPLATE_ID is written. When none
		        	// matches, the response body stays empty.
		        	if(!templateDO.isEmpty()){
		        		response.getWriter().print(templateDO.getFirstValue("DeploymentTemplate", "TEMPLATE_ID"));
		        		return null;
					}
        		}
        		return null;
        	}
            // Reached only when actionToCall matches none of the branches above.
            return WebViewAPI.sendResponse(request, response, false, "", null);
        }
        catch (Exception exp) {
            // The exception goes to the log with its stack trace. The user only sees the generic
            // osdError page.
            osdlogger.log(Level.WARNING, "Exception while showing osd-deployment tab...", exp);
            return mapping.findForward("osdError");
        }
    }
    
    /**
     * Takes the comma-separated "templateIDs" parameter and, for each id, finds all its versions
     * and their configured status. A status of 500 stops the loop and prints "500" without
     * changing anything. Status 501 marks that template's versions to be hidden, and any other
     * status marks them for deletion. Example: ids "3,7", where 3 returns 501 and 7 returns 200,
     * hides 3's versions and deletes 7's. It then prints true, or prints false and rethrows on
     * failure.
     */
    public void updateTemplateStatus(HttpServletRequest request, HttpServletResponse response) throws Exception{
    	final String[] templateIDs = request.getParameter("templateIDs").split(",");
        final PrintWriter out = response.getWriter();
        try{
        	String outResponse = "",templateIDStr="";
        	int templateResponseCheck;
        	Long templateID;
			List<Long> previousVersions;
			// Versions are collected across all requested ids so that one hide update and one pair
			// of deletes cover them.
			List<Long>  templatesToDelete = new ArrayList(), templatesToHide = new ArrayList();
			for(int i=0;i<templateIDs.length;i++){
				templateIDStr =templateIDs[i];
				templateID = Long.valueOf(templateIDStr);
				previousVersions = OSDDeploymentUtil.getInstance().getAllTemplateVersions(templateID);
    			templateResponseCheck = OSDDeploymentUtil.getInstance().getTemplateConfiguredStatus(templateID,previousVersions);
   				// Ids already read before a 500 result are not hidden or deleted, because nothing
   				// is written until the loop has finished.
   				if(templateResponseCheck == 500){
       				outResponse = Long.toString(templateResponseCheck);
       				break;
       			}
				if(templateResponseCheck == 501){
       				templatesToHide.addAll(previousVersions);
       			}
				else{
					templatesToDelete.addAll(previousVersions);
				}
			}
		 	// Any non-empty outResponse here can only be "500" from the loop.
		 	if(!(outResponse.equalsIgnoreCase(""))){
    			out.print(outResponse);
    			return;
    		} 
    		DataObject hideTemplateDO;
    		// Template names for the event log come from the requested ids only, not from the
    		// other versions collected above, and are read before any row is deleted.
    		Iterator templateRowsIterator = OSDUtil.getInstance().getPersistence().get("DeploymentTemplate",
    				new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"),
    						templateIDs, QueryConstants.IN)).getRows("DeploymentTemplate");
    		StringJoiner templateNames = new StringJoiner(",");
    		Row templateRow;
    		while(templateRowsIterator.hasNext()) {
    			templateRow = (Row) templateRowsIterator.next();
    			templateNames.add(templateRow.get("TEMPLATE_NAME").toString());
    		}
    		// Hidden templates stay in DeploymentTemplate with STATUS 0 rather than being removed.
    		hideTemplateDO =  OSDUtil.getInstance().getPersistence().get("DeploymentTemplate",
					new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"),
							templatesToHide.toArray(), QueryConstants.IN));
    		hideTemplateDO.set("DeploymentTemplate", "STATUS", 0);
    		OSDUtil.getInstance().getPersistence().update(hideTemplateDO);
    		// Only task-info rows of deleted templates whose COMMITTED is -1 are removed, and this
    		// happens before the template rows themselves are deleted.
    		OSDUtil.getInstance().getPersistence().delete(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TEMPLATE_ID"), templatesToDelete.toArray(),
    			QueryConstants.IN).and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), -1, QueryConstants.EQUAL)));
    		OSDUtil.getInstance().getPersistence().delete(new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templatesToDelete.toArray(), QueryConstants.IN));
    		// Records one event, with the joined template names, under the logged-in user's name.
    		DCEventLogUtil.getInstance().addEvent(10007, SYMClientUtil.getCurrentlyLoggedInUserName(request), null, "osd.deployment.template.TEMPLATE_DELETED_EVENT", templateNames.toString(), false);
    		out.print(true);
    		return;
        }
		catch (Exception ex) {
		osdlogger.log(Level.WARNING,"Exception in updateTemplateStatus() : "+ex);
		// false is printed before the rethrow. In the deleteTemplates branch the outer catch in
		// execute then forwards to osdError.
		out.print(false);
		throw ex;
		}
	}
}
