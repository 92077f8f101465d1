/*
 * Serves the share-repository screens: it shows the repository page, checks whether a share name
 * is free, lists a repository's files, and adds, updates or deletes share, driver-repository and
 * driver-library storage entries. execute sets the tab and tree session attributes, then switches
 * on actionToCall and hands each operation to a private helper, returning whatever forward that
 * helper gives. The helpers write text or JSON straight to the response and return null, so only
 * the page-showing, unauthorised and error branches forward to a view. Write operations need
 * OSD_Deployment_Write or OSD_Imaging_Write, and showing the page needs one of the matching Read
 * roles. Remote-office requests are recognised by the presence of an RO parameter; the non-remote
 * path uses office id 1.
 */
package com.me.osd.webclient.action.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.osd.server.admin.OSDDriverRepository;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.constants.OSDWebConstants;
import com.me.osd.server.util.DCOSDUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.server.util.OSDWebClientUtil;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class ShareRepositoryAction extends Action {
    private Logger osdlogger = Logger.getLogger("OSDLogger");

    /**
     * A null actionToCall makes the String switch throw NullPointerException. Case labels match
     * case-sensitively, so the request must send exactly validateshareName. Both a null action and
     * an unknown name end at osdError. Exceptions rethrown by the helpers are logged here and also
     * forwarded to osdError.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            String actionToCall = request.getParameter("actionToCall");
            request.getSession().setAttribute("selectedTab", "OSDeployer");
            request.getSession().setAttribute("selectedTreeElem", "shareRepository");
            request.setAttribute("innerTabComponent", "ImageRepository");
            String treeElem = null;
            ActionForward actionForward = null;
            Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();

            if (OSDUtil.getInstance().requestContains(request.getParameterNames(), "selectedTreeElem")) {
                treeElem = request.getParameter("selectedTreeElem");
            }

            switch (actionToCall) {
            case "addShareRepo":              
                actionForward = addRepository(request, response, loginId);
                break;
                
            case "updateShareRepo":              
                actionForward = updateRepository(request, response, loginId);
                break;

            case "showShareRepository":
                Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                // Licence and trial messages are set on the request before the role check, so they
                // run on every showShareRepository call, including unauthorised ones.
                OSDUtil.getInstance().licenseCheck(request, customerId);
                OSDUtil.getInstance().trialLicenseMsg(request, customerId);                          

                if (!DMUserHandler.isUserInRole(loginId, "OSD_Deployment_Read") && !DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Read")) {
                    request.setAttribute("setFooter", "false");
                    actionForward = mapping.findForward("osdNotAuthorized");
                    break;
                }
                Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
                OSDWebClientUtil.getInstance().showFeatureRequestMsgBox(request,customerID);
				OSDWebClientUtil.getInstance().showDomainsWithoutCredentialMsgBox(request,customerID);

                String tabComponent = request.getParameter("tab");
                // The admin-tab variant switches the session tab to Admin and forwards to
                // AdminImageRepo instead of showShareRepository.
                if ((tabComponent != null) && (tabComponent.equalsIgnoreCase("admin"))) { // admin tab
                    request.getSession().setAttribute("selectedTab", "Admin");
                    request.setAttribute("tab", "admin");
                    actionForward = mapping.findForward("AdminImageRepo");
                    break;
                } else {
                    actionForward = mapping.findForward("showShareRepository");
                    break;
                }
            
            case "validateshareName" :
                    actionForward = validateShareName(request, response, loginId);
                    break;
            case "showImages":
                    actionForward = showImages(request, response, loginId);
                    break;
            
            case "deleteRepository" :
                	// Delete is the only write action whose role check happens here. Add and
                	// update check roles inside their helpers and answer in their own reply
                	// format.
                	if (!DMUserHandler.isUserInRole(loginId, "OSD_Deployment_Write") && !DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Write")) {
                	    request.setAttribute("setFooter", "false");
                	    actionForward = mapping.findForward("osdNotAuthorized");
                	    break;
                	}
                	actionForward = deleteRepository(request, response, loginId);
            		break;
                
                default:
                    actionForward = mapping.findForward("osdError");
                    break;
            } 
            return actionForward;
        } catch (Exception exp) {
            osdlogger.log(Level.WARNING, "Exception while showing OSD - shareRepository tab...", exp);
            return mapping.findForward("osdError");
        }
    }

    /**
     * Parses repositoryID and roID with Long.parseLong, so a missing or non-numeric value throws
     * before anything is deleted. deleteImages is true only for the string "true". "true" is
     * written only after deleteShareRepository returns; any exception is logged and rethrown, so
     * execute forwards to osdError.
     */
    private ActionForward deleteRepository(HttpServletRequest request, HttpServletResponse response, Long loginId) throws Exception {
        try
        {
            Long repositoryId = Long.parseLong(request.getParameter("repositoryID"));
            Long roID = Long.parseLong(request.getParameter("roID"));
            boolean deleteImages = Boolean.parseBoolean(request.getParameter("deleteImages"));
            PrintWriter out = response.getWriter();
            if (repositoryId != null) {
                OSDShareRepository.getInstance().deleteShareRepository(repositoryId,roID,deleteImages);
            }
            out.write("true");
	        }
	        catch (Exception ex) {
	            osdlogger.log(Level.WARNING, "Exception in deleteRepository() ", ex);
	            throw ex;
	        }
        return null;        
    }

	/**
	 * Prints the file listing for the given repository id, or a localized unknown-repository
	 * message when the parameter is absent. Exceptions, including a non-numeric id rejected by
	 * Long.valueOf, are only logged, so the caller may receive an empty body.
	 */
	private ActionForward showImages(HttpServletRequest request, HttpServletResponse response, Long loginId) {
    	try
    	{
    		String repositoryId = request.getParameter("repository");
            PrintWriter out = response.getWriter();            
            if (repositoryId != null) {                
                request.setAttribute("SHARE_REPOSITORY_ID", repositoryId);                
                out.print(OSDWebClientUtil.getInstance().getRepositoryFiles(Long.valueOf(repositoryId)));
            } 
            else 
            {
                out.print(I18N.getMsg("osd.repository.UNKNOWN_REPOSITORY"));
            }
        } catch (Exception ex) {
            osdlogger.log(Level.WARNING, "Exception in showImages() "+ex);
        }
        return null;
	}

	/**
	 * Prints true when the trimmed name is free, and false when a repository of the same storage
	 * type with that name is active or awaiting validation. Reserved or blank names get a
	 * localized message instead. Example: shareName " images " with shareType=driverRepo is
	 * trimmed to "images" and looked up among driver-repository rows only.
	 */
	private ActionForward validateShareName(HttpServletRequest request, HttpServletResponse response, Long loginId) {
        try
        {
            // Trimming means a name made only of spaces becomes empty and gets the empty-name
            // message below.
            String shareName = request.getParameter("shareName") != null ? request.getParameter("shareName").trim() : null;
            int shareType = OSDConstants.STORAGE_TYPE_SHARE;
            // shareType defaults to a plain share. Only driverRepo or driverLibrary, compared
            // ignoring case, select another storage type.
            if(request.getParameter("shareType")!=null){
                if(request.getParameter("shareType").equalsIgnoreCase("driverRepo")){
                    shareType = OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY;
                }
                else if(request.getParameter("shareType").equalsIgnoreCase("driverLibrary")){
                    shareType = OSDConstants.STORAGE_TYPE_DRIVER_LIBRARY;
                }
            }
            PrintWriter out = response.getWriter();
            if(shareName!=null && !shareName.isEmpty())
            {
                // The reserved-name check is an exact, case-sensitive list match on the trimmed
                // name, and it runs before any database query.
                if (Arrays.asList(OSDWebConstants.DISALLOWED_SHARE_NAMES).contains(shareName)) {
                    out.print(I18N.getMsg("osd.common.DISALLOWED_SHARE_NAME", shareName));
                }
                else{
                    Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_NAME"), shareName, QueryConstants.EQUAL, false);
                    criteria = criteria.and(Column.getColumn("ShareRepository", "STORAGE_TYPE"), shareType, QueryConstants.EQUAL);
                    // Rows in any other status are ignored, so a name held only by such
                    // repositories counts as free.
                    criteria = criteria.and(Column.getColumn("ShareRepository", "STATUS"), new int[]{OSDConstants.ACTIVE_SHARE_STATUS, OSDConstants.VALIDATION_PENDING_SHARE_STATUS}, QueryConstants.IN);
                    DataObject dObj = OSDShareRepository.getInstance().getShareRepositoryDO(criteria);
                    out.print(dObj.isEmpty());
                }
            } 
            else
            {
                out.print(I18N.getMsg("osd.common.EMPTY_SHARE_NAME"));
            }
        }
        catch (Exception e) {
            // Failures are logged but not rethrown, so the client may receive an empty body.
            osdlogger.log(Level.WARNING, "Exception in validateShareName() "+e);
        }
        return null;       
    }

    /**
     * Replies with JSON whose ShareRepository key says whether the add succeeded. On failure,
     * Error holds a localized message; on success, it holds the new share id. A missing shareName,
     * sharePath or credentialId throws, and the exception is logged and rethrown to execute.
     */
    private ActionForward addRepository(HttpServletRequest request, HttpServletResponse response, Long loginId) throws Exception{
        try
        {
            // Each branch below fills this object and prints it once.
            JSONObject responseJSON = new JSONObject();
            if (!DMUserHandler.isUserInRole(loginId, "OSD_Deployment_Write") && !DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Write")) {
                responseJSON.put("ShareRepository", false);
                responseJSON.put("Error", I18N.getMsg("osd.repository.share.UNAUTH_SHARE_ADD_REQ"));
                response.getWriter().print(responseJSON.toString());
            }
            else
            {
                String shareName = request.getParameter("shareName").trim();
                String sharePath = request.getParameter("sharePath").trim();
                Long credentialId = Long.valueOf(request.getParameter("credentialId"));
                String type = request.getParameter("shareType");
                // Uses the same mapping as validateShareName. For example, type "DriverLibrary"
                // gives the driver-library type, while null or any other text gives a plain share.
                int shareType = "driverRepo".equalsIgnoreCase(type) ? OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY : "driverLibrary".equalsIgnoreCase(type) ? OSDConstants.STORAGE_TYPE_DRIVER_LIBRARY : OSDConstants.STORAGE_TYPE_SHARE;
                // The presence of the RO parameter, not its value, marks a remote-office share.
                // Without it, remoteOfficeId stays 1.
                boolean isRemoteOfficeShare = OSDUtil.getInstance().requestContains(request.getParameterNames(), "RO");
                Long remoteOfficeId=1L;
                if(isRemoteOfficeShare){
                    remoteOfficeId = Long.valueOf(request.getParameter("RO"));
                    // verify if any driver repository exists in the same share location in RO, if exists then eventually there will be shareA in ShareRepo and its corresponding shareA in Driver_Repository table 
        			boolean isNewPath = OSDShareRepository.getInstance().validateRemoteOfficeSharePath(sharePath,remoteOfficeId, shareType);
	            	if(!isNewPath)
	            	{
	            	    responseJSON.put("ShareRepository", false);
	                    responseJSON.put("Error", I18N.getMsg("osd.repository.share.EXISTS_IN_DRIVER",DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeId)));
	                    response.getWriter().print(responseJSON.toString());
	                    return null;
	            	}               
                }
                // The path check runs for both local and remote shares. A rejected path reports
                // the name of the existing share that already uses it, found by path and type.
                if (OSDShareRepository.getInstance().validateSharePathAI(sharePath, shareType, isRemoteOfficeShare)) {
                    String remoteOfficeName = I18N.getMsg("osd.common.LOCAL_OFFICE");
                    Long sharepathID;
                    if(isRemoteOfficeShare){
                        // For a remote office, the share row is written first and then added to
                        // the office with the same details. On DC builds the event text names the
                        // office instead of the local-office label.
                        sharepathID = OSDShareRepository.getInstance().addShareRepository(shareName, sharePath, credentialId, shareType, remoteOfficeId);
                        OSDRemoteOfficeUtil.getInstance().addRepositoryToRO(shareName, sharePath, credentialId, shareType, remoteOfficeId);
                        if(CustomerInfoUtil.isDC()){
                            remoteOfficeName = I18N.getMsg("osd.common.REMOTE_OFFICE")+ " - "+DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeId);
                        }
                    }
                    else{
                        sharepathID = OSDShareRepository.getInstance().addShareRepository(shareName, sharePath, credentialId, shareType, OSDConstants.LONG_ONE);
                    }
                    // Only driver-repository shares also get a driver repository record, linked by
                    // the id returned from addShareRepository.
                    if (shareType == OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY) {
                        OSDDriverRepository.getInstance().addDriverRepository(shareName, shareType, null, sharepathID);
                    }

                    responseJSON.put("ShareRepository", true);
                    responseJSON.put("Error", sharepathID);
                    // The reply is sent before the event is logged. The credential name for the
                    // event text is then read from the Credential table by id.
                    response.getWriter().print(responseJSON.toString());
                    // Adding ShareRepo Create Message to Event Log.
                    String credentialName =	OSDUtil.getInstance().getPersistence().get("Credential", new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialId, QueryConstants.EQUAL))
							.getFirstValue("Credential", "CREDENTIAL_NAME").toString();
                    // Event arguments are joined with @@@ in the order share name, path, office
                    // label, credential name.
                    DCEventLogUtil.getInstance().addEvent(10008, SYMClientUtil.getCurrentlyLoggedInUserName(request),null, "osd.repository.share.IMAGE_REPOSITORY_CREATED_EVENT", shareName+"@@@"+sharePath+"@@@"+remoteOfficeName+"@@@"+credentialName, false);
                }
                else {
                    responseJSON.put("ShareRepository", false);
                    responseJSON.put("Error", I18N.getMsg("osd.repository.share.EXISTS_IN_DRIVER",OSDShareRepository.getInstance().getShareName(sharePath, shareType)));
                    response.getWriter().print(responseJSON.toString());
                }
            }
        }
        catch (Exception ex) {
            osdlogger.log(Level.WARNING, "Exception in addRepository() ", ex);
            throw ex;
        }
        return null;
    }

    /**
     * Changes the credential of an existing share and prints "true" on success or a localized
     * error message. An unauthorised caller gets a plain message rather than the JSON used by
     * addRepository. A missing or non-numeric shareID or credentialID throws, and the exception is
     * rethrown to execute.
     */
    private ActionForward updateRepository(HttpServletRequest request, HttpServletResponse response, Long loginId) throws Exception {
        try
        {
            if (!DMUserHandler.isUserInRole(loginId, "OSD_Deployment_Write") && !DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Write")) {
                response.getWriter().print(I18N.getMsg("osd.repository.share.UNAUTH_SHARE_UPDATE_REQ"));
            }
            else
            {
                Long shareID = Long.valueOf(request.getParameter("shareID"));
                Long credentialId = Long.valueOf(request.getParameter("credentialID"));
                boolean updateEvent = Boolean.parseBoolean(request.getParameter("updateEvent"));
                boolean isShareAvailable = Boolean.parseBoolean(request.getParameter("isShareAvailable"));
                // A remote-office update always passes false for share availability. The local
                // path passes the isShareAvailable flag together with office id 1.
                boolean isRemoteOfficeRepository = OSDUtil.getInstance().requestContains(request.getParameterNames(), "RO");
                boolean shareUpdated = false;
                String remoteOfficeName="";
                if(isRemoteOfficeRepository){
                    Long remoteOfficeId = Long.valueOf(request.getParameter("RO"));
                    shareUpdated = OSDShareRepository.getInstance().updateShareCredential(shareID, credentialId, false,remoteOfficeId);
                    // The office name is filled in only on DC builds; otherwise it stays empty in
                    // the event text.
                    if(CustomerInfoUtil.isDC()){
                        remoteOfficeName=DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeId);   
                    }
                }
                else{
                    shareUpdated = OSDShareRepository.getInstance().updateShareCredential(shareID, credentialId, isShareAvailable, 1L);
                    if(CustomerInfoUtil.isDC()){
                        remoteOfficeName=DCOSDUtil.getInstance().getRemoteOfficeName(1L);   
                    }
                }
                if (shareUpdated) {
                	// Adding ShareRepo Modify Message to Event Log.
	                String credentialName =	OSDUtil.getInstance().getPersistence().get("Credential", new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialId, QueryConstants.EQUAL))
	    					.getFirstValue("Credential", "CREDENTIAL_NAME").toString();
                	// The share row is read back after the update, and the event arguments are
                	// built from its stored name and location.
                	DataObject shareDetailsDO = OSDUtil.getInstance().getPersistence().get("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), shareID, QueryConstants.EQUAL));
                    Object i18nArgs = shareDetailsDO.getFirstValue("ShareRepository", "SHARE_REPOSITORY_NAME").toString()+"@@@"+shareDetailsDO.getFirstValue("ShareRepository", "STORAGE_LOCATION").toString()+"@@@"+remoteOfficeName+"@@@"+credentialName;                    
                    // An event is logged only when updateEvent is true: 10009 for plain shares,
                    // 10011 for driver repositories, and none for other storage types such as
                    // driver libraries.
                    if(updateEvent){
                        long shareType = Long.parseLong(shareDetailsDO.getFirstValue("ShareRepository", "STORAGE_TYPE").toString());
                        if(shareType==OSDConstants.STORAGE_TYPE_SHARE){
                            DCEventLogUtil.getInstance().addEvent(10009, SYMClientUtil.getCurrentlyLoggedInUserName(request),null, "osd.repository.share.IMAGE_REPOSITORY_MODIFIED_EVENT", i18nArgs, false);
                        }
                        else if(shareType==OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY){
                            DCEventLogUtil.getInstance().addEvent(10011, SYMClientUtil.getCurrentlyLoggedInUserName(request),null, "osd.repository.driver.MANUAL_REPOSITORY_MODIFIED_EVENT", i18nArgs, false);
                        }
                    }
                    response.getWriter().print("true");
                }
                else
                {
                    response.getWriter().print(I18N.getMsg("osd.repository.share.UPDATE_SHARE_CREDENTIAL_ERROR"));
                }
            }
        } catch (Exception e) {
            osdlogger.log(Level.WARNING, "Exception in updateRepository() ", e);
            throw e;
        }
        return null;
    }
}
