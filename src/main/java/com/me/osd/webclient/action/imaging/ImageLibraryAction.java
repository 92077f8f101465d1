/*
 * Serves the imaging library pages and their background polling calls for online image creation,
 * choosing one branch by the actionToCall request parameter. Page branches fill request attributes
 * and return a Struts forward. Polling branches write a JSON or plain body straight to the
 * response and return null, so no view is rendered. Agent outcomes arrive asynchronously through
 * cache entries keyed as the resource id plus a fixed suffix, which the polling branches read and
 * usually remove once consumed, and through AgentCommunicationError rows filtered by a start time
 * the client sends. Any exception thrown in execute, including bad numeric parameters, is logged
 * and turned into the osdError forward.
 */
package com.me.osd.webclient.action.imaging;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.osd.server.admin.OSDCredentialManager;
import com.me.osd.server.admin.OSDDriverLibrary;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.agent.AgentInstallServiceProvider;
import com.me.osd.server.constants.OSDAgentConstants;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.DCOSDUtil;
import com.me.osd.server.util.OSDAgentUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDLogUtil;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.server.util.OSDWebClientUtil;
import com.me.osd.server.websocket.ImageCreationClientManager;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.io.File;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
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
 * Keeps no per-request data in fields, which matters because Struts shares one action instance
 * across requests. Every branch reads what it needs from the request, the session, the cache API
 * or the persistence layer.
 */
public class ImageLibraryAction extends Action {

    /**
     * Looked up by the fixed name OSDLogger rather than by class, so messages go to whatever
     * handlers are attached to that named logger.
     */
    private Logger logger = Logger.getLogger("OSDLogger");

    /**
     * Compares actionToCall case-insensitively against each supported name. Common setup runs
     * first for every call, JSON polls included: the session navigation attributes, the
     * add-repository message flag and the hideMainBox attribute. A name that matches none of the
     * if-chain branches reaches the shrink switch further down, or osdError.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        // Declared outside the try but assigned once inside it, so every role check below uses the
        // same login id for the whole request.
        Long loginId;

        try {
            String actionToCall = request.getParameter("actionToCall");
            loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            // Read once up front because two separate branches use it: the online createImage form
            // and the uninstall polling response.
            final String trackingCode = ProductUrlLoader.getInstance().getValue("trackingcode");
            // These session attributes are set on every call, polls included, so the navigation
            // stays on the imaging library tree node whichever action ran.
            request.getSession().setAttribute("selectedTab", "OSDeployer");
            request.getSession().setAttribute("selectedTreeElem", "ImagingLibrary");
            // The same customer id is reused later by createImage to fill the SoM domain details.
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            OSDUtil.getInstance().enableDisableAddRepositoryMsg(request, customerID);
            // hideMainBox is written only when no share is configured; when a share exists the
            // attribute is simply left absent from the request.
            if (!OSDDriverLibrary.getInstance().isShareConfigured()) {
                request.setAttribute("hideMainBox", false);
            }
            // createImage needs the OSD_Imaging_Write role; without it the user gets the
            // osdNotAuthorized page with setFooter false, the same pattern the other write actions
            // use.
            if (actionToCall != null && actionToCall.equalsIgnoreCase("createImage")) {
                if (!DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Write")) {
                    request.setAttribute("setFooter", "false");
                    return mapping.findForward("osdNotAuthorized");
                }
                logger.log(Level.INFO, "ImageLibraryAction::execute -> ActionToCall: " + actionToCall);
                // imgType must be present and numeric, or parseInt throws and the catch block
                // returns osdError. Only the values 1 and 2 have branches; any other value leaves
                // the if-chain and ends at osdError because "createImage" is not a shrink case.
                final int imgType = Integer.parseInt(request.getParameter("imgType"));
                request.setAttribute("imgType", imgType);
                // Type 1 runs in two passes. The first request shows the computer picker, and the
                // picker posts back with computerSelected, which sends the second pass to the
                // online image form.
                if (imgType == 1) {
                    OSDUtil.getInstance().addOrUpdatePageClickCount("OS_DEPLOYMENT", "CREATE_IMAGE");//No I18n
                    request.setAttribute("SHOW_TREE_NAVIGATION", false);
                    request.setAttribute("disableTreeNavigation", false);
                    request.setAttribute("trackingCode", trackingCode);
                    // The picker is shown only when OSD resources exist and the request did not
                    // come from the picker. With an empty resource list the flow goes straight to
                    // the form without any computer details.
                    List<Properties> osdResourceList = OSDUtil.getInstance().getOSDResourceDOProps();
                    boolean isFromComputerSelection = OSDUtil.getInstance().requestContains(request.getParameterNames(), "computerSelected");
                    if (!osdResourceList.isEmpty() && !isFromComputerSelection) {
                        // The size is held as a float so half of it can be rounded. Seven
                        // computers give Math.round(3.5) = 4, so ComputerList holds indexes 0 to 3
                        // and ComputerList1 indexes 4 to 6. Eight give 4 and 4. Six or fewer stay
                        // in a single list.
                        float noOfComputers = osdResourceList.size();
                        if (noOfComputers > 6) {
                            request.setAttribute("ComputerList", osdResourceList.subList(0, Math.round(noOfComputers / 2)));
                            request.setAttribute("ComputerList1", osdResourceList.subList(Math.round(noOfComputers / 2), (int) noOfComputers));
                        } else {
                            request.setAttribute("ComputerList", osdResourceList);
                        }
                        return mapping.findForward("selectComputer");
                    } else {
                        // reCreateType and oldImageID default to 0 and -1 when absent, so the form
                        // always receives a value. When present, the raw request strings are
                        // passed through unchanged.
                        if (OSDUtil.getInstance().requestContains(request.getParameterNames(), "reCreateType")) {
                            request.setAttribute("reCreateType", request.getParameter("reCreateType"));
                        } else {
                            request.setAttribute("reCreateType", 0);
                        }
                        if (OSDUtil.getInstance().requestContains(request.getParameterNames(), "oldImageID")) {
                            request.setAttribute("oldImageID", request.getParameter("oldImageID"));
                        } else {
                            request.setAttribute("oldImageID", -1);
                        }
                        // Domain credentials are fetched for the current login so the form can
                        // offer them for agent installation.
                        request.setAttribute("DomainCredential", new OSDCredentialManager().getDomainUserCredentialDOProps(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID()));
                        request.setAttribute("isLibraryConfigured", OSDDriverLibrary.getInstance().isShareConfigured());
                        if (isFromComputerSelection) {
                            // Boolean.parseBoolean treats anything other than "true", in any case,
                            // as false. A false value skips the selected-computer attributes and
                            // the websocket check.
                            final boolean computerSelected = Boolean.parseBoolean(request.getParameter("computerSelected"));
                            request.setAttribute("computerSelected", computerSelected);
                            if (computerSelected) {
                                String selectedComputerDetails = request.getParameter("computerDetails");
                                // computerDetails is expected to start with the resource id before
                                // the first slash. The text before the first slash is trimmed and
                                // parsed, so "42 / PC1" gives 42. A value that does not parse
                                // throws and the request ends in osdError.
                                final Long osdResourceId = Long.parseLong(selectedComputerDetails.split("/")[0].trim());
                                // Reports whether the chosen machine currently has a live
                                // image-creation websocket client, so the form can show its
                                // connection state.
                                boolean isWebSocketConnectionALive = ImageCreationClientManager.isClientAvailable(osdResourceId);
                                request.setAttribute("webSocketConnectionStatus", isWebSocketConnectionALive);
                                request.setAttribute("computerDetails", selectedComputerDetails);
                            }

                        }
                        // The default label comes from a persisted counter, and a missing counter
                        // starts at "0". For example, a stored "4" labels the form Image4 and
                        // stores "5" for the next visit.
                        String imageNameSuffix = OSDUtil.getInstance().getOSDParameter("image-suffix");
                        if (imageNameSuffix == null) {
                            imageNameSuffix = "0";
                        }
                        request.setAttribute("LABEL", "Image" + imageNameSuffix);
                        //set the SoM domain details for the customer
                        OSDWebClientUtil.getInstance().setAddToSoMDomainDetails(request, customerID);
                        // The counter is advanced each time the form is shown, before any image is
                        // created. A non-numeric stored value throws here, and the request ends in
                        // osdError even though the attributes were already set.
                        OSDUtil.getInstance().updateOSDParameter("image-suffix", Integer.toString(Integer.parseInt(imageNameSuffix) + 1));
                        return mapping.findForward("onlineImg");
                    }
                } else if (imgType == 2) {
                    // The offline type only forwards; imgType, set above, is the only attribute it
                    // adds.
                    return mapping.findForward("offlineImg");
                }
            } else if (actionToCall != null && actionToCall.equalsIgnoreCase("validateImageProgress")) {
                logger.log(Level.INFO, "ImageLibraryAction::execute -> ActionToCall: " + actionToCall);
                OSDUtil.getInstance().updateServerInstallTime();
                JSONObject jsonObj = new JSONObject();
                String imageName = request.getParameter("imageName");
                // When validateImageName accepts the name (-1 is passed as the image id),
                // IMAGE_NAME_AVAILABLE is set to false and the resource check follows. When it
                // rejects the name, the flag is true and carries the name-exists message. A true
                // flag therefore signals a clash to the client.
                if (OSDImagingUtil.getInstance().validateImageName(imageName, -1L)) {
                    jsonObj.put("IMAGE_NAME_AVAILABLE", false);
                    String resName = request.getParameter("resName");
                    String domainName = request.getParameter("domainName");
                    // The resource row is found by computer name and domain, and its
                    // OSD_RESOURCE_ID is cast to Long. The same lookup opens every agent action
                    // below.
                    Long resID = (Long) OSDUtil.getInstance().getOSDResourceRow(resName, domainName).get("OSD_RESOURCE_ID");
                    // Matches ImageDetails rows for this resource whose status is
                    // IMAGE_IN_PROGRESS. The same criteria are rebuilt in validateAgent and
                    // installAgent. A match means the machine is busy, and in that case no
                    // resource id is returned.
                    Criteria imageInProgressCriteria = new Criteria(Column.getColumn("ImageDetails", "OSD_RESOURCE_ID"), resID, QueryConstants.EQUAL);//No I18n
                    imageInProgressCriteria = imageInProgressCriteria.and(new Criteria(Column.getColumn("ImageDetails", "IMAGE_STATUS"), OSDImagingUtil.IMAGE_IN_PROGRESS, QueryConstants.EQUAL));//No I18n
                    if (OSDImagingUtil.getInstance().getImageDO(imageInProgressCriteria).isEmpty()) {
                        jsonObj.put("IMAGE_INPROGRESS", false);
                        jsonObj.put("OSD_RESOURCE_ID", resID);
                    } else {
                        jsonObj.put("IMAGE_INPROGRESS", true);
                    }
                } else {
                    jsonObj.put("IMAGE_NAME_AVAILABLE", true);
                    jsonObj.put("OSD_ERROR_MESSAGE", I18N.getMsg("osd.imaging.online.IMAGE_NAME_EXISTS"));
                }
                // The body is the JSON text encoded as UTF-8 and flushed. Returning null tells
                // Struts that the response is already complete, so no forward is looked up.
                response.addHeader("Content-Type", "application/json");
                response.getOutputStream().write(jsonObj.toString().getBytes("UTF-8"));
                response.getOutputStream().flush();
                return null;
            } else if (actionToCall != null && actionToCall.equalsIgnoreCase("validateAgent")) {
                logger.log(Level.INFO, "ImageLibraryAction::execute -> ActionToCall: " + actionToCall);
                String resName = request.getParameter("resName");
                String domainName = request.getParameter("domainName");
                // domainCredential must be a numeric id; Long.valueOf throws on a missing or
                // malformed value, which ends in osdError.
                Long credentialID = Long.valueOf(request.getParameter("domainCredential"));
                String primaryIP = request.getParameter("primaryIP");
                String secondaryIP = request.getParameter("secondaryIP");
                String fqdn = request.getParameter("fqdn");
                int installType = Integer.parseInt(request.getParameter("installType"));
                Long resID = (Long) OSDUtil.getInstance().getOSDResourceRow(resName, domainName).get("OSD_RESOURCE_ID");
                // The logged-in user's name goes to the agent installer. This relies on the
                // container supplying an authenticated principal for the request.
                String userName = request.getUserPrincipal().getName();
                Hashtable<String, Object> agentValidationResult;
                JSONObject jsonObj = new JSONObject();
                Criteria imageInProgressCriteria = new Criteria(Column.getColumn("ImageDetails", "OSD_RESOURCE_ID"), resID, QueryConstants.EQUAL);//No I18n
                imageInProgressCriteria = imageInProgressCriteria.and(new Criteria(Column.getColumn("ImageDetails", "IMAGE_STATUS"), OSDImagingUtil.IMAGE_IN_PROGRESS, QueryConstants.EQUAL));//No I18n
                if (OSDImagingUtil.getInstance().getImageDO(imageInProgressCriteria).isEmpty()) {
                    jsonObj.put("IMAGE_INPROGRESS", false);
                    // Install type 7 sends the request through OSDAgentUtil using only the
                    // resource id. Type 8 builds a result locally with code 0, status true and a
                    // success message, and makes no remote call. Every other type goes through
                    // AgentInstallServiceProvider with the credential and the addresses.
                    if (installType == 7) {
                        agentValidationResult = OSDAgentUtil.getInstance().sendValidationRequest(resID);
                    } else if (installType == 8) {
                        agentValidationResult = new Hashtable();
                        agentValidationResult.put("OSD_AGENT_TYPE", 8);
                        agentValidationResult.put("OSD_AGENT_VALIDATE_CODE", 0);
                        agentValidationResult.put("OSD_AGENT_VALIDATE_STATUS", true);
                        agentValidationResult.put("OSD_AGENT_VALIDATE_REMARKS", I18N.getMsg("osd.agent.install.AGENT_VALIDATION_SUCCESS"));
                    } else {
                        AgentInstallServiceProvider agentInstallServiceProvider = new AgentInstallServiceProvider(resID, credentialID, userName, primaryIP, secondaryIP, fqdn);
                        agentValidationResult = agentInstallServiceProvider.validateAgent(installType);
                    }
                    // The code may be stored as any object, so it is converted through toString
                    // before parsing. It then selects the KB link appended to the remarks, and the
                    // client receives both the code and the combined text.
                    int agentValidateCode = Integer.parseInt(agentValidationResult.get("OSD_AGENT_VALIDATE_CODE").toString());
                    String kbUrl = OSDUtil.getInstance().getReadKBForErrorCode(agentValidateCode);
                    jsonObj.put("OSD_AGENT_VALIDATE_STATUS", agentValidationResult.get("OSD_AGENT_VALIDATE_STATUS"));
                    jsonObj.put("OSD_AGENT_VALIDATE_CODE", agentValidateCode);
                    jsonObj.put("OSD_AGENT_VALIDATE_REMARKS", agentValidationResult.get("OSD_AGENT_VALIDATE_REMARKS") + kbUrl);
                    jsonObj.put("OSD_RESOURCE_ID", resID);
                    jsonObj.put("OSD_AGENT_TYPE", agentValidationResult.get("OSD_AGENT_TYPE"));
                } else {
                    jsonObj.put("IMAGE_INPROGRESS", true);
                }
                response.addHeader("Content-Type", "application/json");
                response.getOutputStream().write(jsonObj.toString().getBytes("UTF-8"));
                response.getOutputStream().flush();
                return null;
            } else if (actionToCall != null && actionToCall.equalsIgnoreCase("copyAgent")) {
                if (!DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Write")) {
                    request.setAttribute("setFooter", "false");
                    return mapping.findForward("osdNotAuthorized");
                }
                logger.log(Level.INFO, "ImageLibraryAction::execute -> ActionToCall: " + actionToCall);
                String resName = request.getParameter("resName");
                String domainName = request.getParameter("domainName");
                Long credentialID = Long.valueOf(request.getParameter("domainCredential"));
                String primaryIP = request.getParameter("primaryIP");
                String secondaryIP = request.getParameter("secondaryIP");
                String fqdn = request.getParameter("fqdn");
                Long resID = (Long) OSDUtil.getInstance().getOSDResourceRow(resName, domainName).get("OSD_RESOURCE_ID");
                String userName = request.getUserPrincipal().getName();
                AgentInstallServiceProvider agentInstallServiceProvider = new AgentInstallServiceProvider(resID, credentialID, userName, primaryIP, secondaryIP, fqdn);
                // The copy result map must contain OSD_AGENT_COPY_CODE, and the other fields are
                // forwarded as returned.
                Hashtable<String, Object> agentCopyResult = agentInstallServiceProvider.copyAgentFiles();
                int agentCopyCode = Integer.parseInt(agentCopyResult.get("OSD_AGENT_COPY_CODE").toString());
                String kbUrl = OSDUtil.getInstance().getReadKBForErrorCode(agentCopyCode);
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("OSD_AGENT_COPY_STATUS", agentCopyResult.get("OSD_AGENT_COPY_STATUS"));
                jsonObj.put("OSD_AGENT_COPY_READ_KB", kbUrl);
                jsonObj.put("OSD_AGENT_COPY_CODE", agentCopyCode);
                // The task id is forwarded only for copy code 32.
                if (agentCopyCode == 32) {
                    jsonObj.put("OSD_TASK_ID", agentCopyResult.get("OSD_TASK_ID"));
                }
                jsonObj.put("OSD_RESOURCE_ID", resID);
                jsonObj.put("OSD_AGENT_TYPE", agentCopyResult.get("OSD_AGENT_TYPE"));
                // SHOW_DOWNLOAD_IMAGE_CREATOR is always true in this response, whatever the copy
                // code.
                jsonObj.put("SHOW_DOWNLOAD_IMAGE_CREATOR", true);
                // errorImg and errorMsg are HTML fragments for the client. Network error codes get
                // the network icon, plus a hint when no primary IP was given (null or blank).
                // Credential error codes get the credential icon and a message formatted with the
                // credential id. Any other code gets the generic alert icon and no extra message.
                String errorImg ="";
                String errorMsg = "";
                if(Arrays.asList(OSDAgentConstants.NETWORK_ERROR_CODES).contains(agentCopyCode)) {
                    errorImg = "<img src=\"/images/osdeployer/network-not-found.png\" width=\"30\" height=\"30\" align=\"absmiddle\">";
                    if(primaryIP == null || primaryIP.trim().equalsIgnoreCase("")) {
                        errorMsg = "<br><br><span class=\"bodytext\">" + I18N.getMsg("osd.agent.install.NW_ERROR_WITHOUT_IP") + "</span>";   
                    }
                } else if(Arrays.asList(OSDAgentConstants.CREDENTIAL_ERROR_CODES).contains(agentCopyCode)) {
                    errorImg = "<img src=\"/images/osdeployer/wrong-credential.png\" width=\"30\" height=\"30\" align=\"absmiddle\">";
                    errorMsg = "<br><br><span class=\"bodytext\">" + I18N.getMsg("osd.common.CREDENTIAL_ERROR", new Object[] {credentialID}) + "</span>";
                } else {
                    errorImg = "<img src=\"/images/alert-small.gif\" width=\"30\" height=\"30\" align=\"absmiddle\">";
                }
                jsonObj.put("OSD_ERROR_IMG", errorImg);
                // errorMsg is appended to the agent's remarks; when it is empty, the remarks go
                // out unchanged.
                jsonObj.put("OSD_AGENT_COPY_REMARKS", agentCopyResult.get("OSD_AGENT_COPY_REMARKS") + errorMsg);
                response.addHeader("Content-Type", "application/json");
                response.getOutputStream().write(jsonObj.toString().getBytes("UTF-8"));
                response.getOutputStream().flush();
                return null;
            } else if (actionToCall != null && actionToCall.equalsIgnoreCase("installOrUninstallAgent")) {
                if (!DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Write")) {
                    request.setAttribute("setFooter", "false");
                    return mapping.findForward("osdNotAuthorized");
                }
                logger.log(Level.INFO, "ImageLibraryAction::execute -> ActionToCall: " + actionToCall);
                String resName = request.getParameter("resName");
                String domainName = request.getParameter("domainName");
                Long credentialID = Long.valueOf(request.getParameter("domainCredential"));
                boolean installAgent = Boolean.parseBoolean(request.getParameter("agentInstall"));
                String primaryIP = request.getParameter("primaryIP");
                String secondaryIP = request.getParameter("secondaryIP");
                String fqdn = request.getParameter("fqdn");
                int installType = Integer.parseInt(request.getParameter("installType"));
                Long resID = (Long) OSDUtil.getInstance().getOSDResourceRow(resName, domainName).get("OSD_RESOURCE_ID");
                String userName = request.getUserPrincipal().getName();
                Hashtable<String, Object> agentInstallationResult;
                // Uses the same three-way split on install type as validateAgent. Type 8 again
                // builds a local success result, with the remarks message chosen by the install or
                // uninstall direction.
                if (installType == 7) {
                    agentInstallationResult = OSDAgentUtil.getInstance().sendReInstallRequest(resID, installAgent);
                } else if (installType == 8) {
                    agentInstallationResult = new Hashtable();
                    agentInstallationResult.put("OSD_AGENT_TYPE", 8);
                    agentInstallationResult.put("OSD_AGENT_INSTALL_CODE", 0);
                    agentInstallationResult.put("OSD_AGENT_INSTALL_STATUS", true);
                    if (installAgent) {
                        agentInstallationResult.put("OSD_AGENT_INSTALL_REMARKS", I18N.getMsg("osd.agent.install.AGENT_INSTALL_SUCCESS"));
                    } else {
                        agentInstallationResult.put("OSD_AGENT_INSTALL_REMARKS", I18N.getMsg("osd.agent.install.AGENT_UNINSTALL_SUCCESS"));
                    }
                } else {
                    AgentInstallServiceProvider agentInstallServiceProvider = new AgentInstallServiceProvider(resID, credentialID, userName, primaryIP, secondaryIP, fqdn);
                    agentInstallationResult = agentInstallServiceProvider.installOrUninstallAgent(installType, installAgent);
                }
                // Every result map must hold a Boolean under OSD_AGENT_INSTALL_STATUS, because the
                // value is cast and unboxed here. The code is parsed through toString, and its KB
                // link is appended to the remarks.
                boolean installationStatusFromAgent = (Boolean) agentInstallationResult.get("OSD_AGENT_INSTALL_STATUS");
                int installationCodeFromAgent = Integer.parseInt(agentInstallationResult.get("OSD_AGENT_INSTALL_CODE").toString());
                String kbUrl = OSDUtil.getInstance().getReadKBForErrorCode(installationCodeFromAgent);
                String installationRemarksFromAgent = agentInstallationResult.get("OSD_AGENT_INSTALL_REMARKS").toString() + kbUrl;
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("AGENT_INSTALLATION_STATUS", installationStatusFromAgent);
                jsonObj.put("AGENT_INSTALLATION_CODE", installationCodeFromAgent);
                jsonObj.put("AGENT_INSTALLATION_REMARKS", installationRemarksFromAgent);
                jsonObj.put("OSD_RESOURCE_ID", resID);
                response.addHeader("Content-Type", "application/json");
                response.getOutputStream().write(jsonObj.toString().getBytes("UTF-8"));
                response.getOutputStream().flush();
                return null;
            } else if (actionToCall != null && actionToCall.equalsIgnoreCase("installAgent")) {
                if (!DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Write")) {
                    request.setAttribute("setFooter", "false");
                    return mapping.findForward("osdNotAuthorized");
                }
                logger.log(Level.INFO, "ImageLibraryAction::execute -> ActionToCall: " + actionToCall);
                String resName = request.getParameter("resName");
                String domainName = request.getParameter("domainName");
                String primaryIP = request.getParameter("primaryIP");
                String secondaryIP = request.getParameter("secondaryIP");
                String fqdn = request.getParameter("fqdn");
                Long credentialID = Long.valueOf(request.getParameter("domainCredential"));
                Long resID = (Long) OSDUtil.getInstance().getOSDResourceRow(resName, domainName).get("OSD_RESOURCE_ID");
                String userName = request.getUserPrincipal().getName();
                AgentInstallServiceProvider agentInstallServiceProvider = new AgentInstallServiceProvider(resID, credentialID, userName, primaryIP, secondaryIP, fqdn);
                Hashtable<String, Object> agentInstallationResult = agentInstallServiceProvider.installAgent();
                boolean installationStatusFromAgent = (Boolean) agentInstallationResult.get("OSD_AGENT_INSTALL_STATUS");
                String installationRemarksFromAgent = agentInstallationResult.get("OSD_AGENT_INSTALL_REMARKS").toString();
                // Updates only the OSDResource row for this resource. Success writes status 1 and
                // failure writes -1, and the remarks are stored in both cases. Only a successful
                // install records the resource-to-credential mapping.
                UpdateQuery updateQuery = new UpdateQueryImpl("OSDResource");
                if (installationStatusFromAgent) {
                    OSDUtil.getInstance().updateResourceToCredentialMapping(resID, credentialID);
                    updateQuery.setUpdateColumn("AGENT_INSTALLATION_STATUS", 1);//No I18n
                    updateQuery.setUpdateColumn("REMARKS", installationRemarksFromAgent);//No I18n
                } else {
                    updateQuery.setUpdateColumn("AGENT_INSTALLATION_STATUS", -1);//No I18n
                    updateQuery.setUpdateColumn("REMARKS", installationRemarksFromAgent);//No I18n
                }
                Criteria resCri = new Criteria(new Column("OSDResource", "OSD_RESOURCE_ID"), resID, QueryConstants.EQUAL);//No I18n
                updateQuery.setCriteria(resCri);
                // The update is committed before the JSON is built, so the stored status reflects
                // the outcome even if writing the response later fails.
                OSDUtil.getInstance().getPersistence().update(updateQuery);
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("AGENT_INSTALLATION_STATUS", installationStatusFromAgent);
                // Unlike installOrUninstallAgent, the code is sent as a string and the remarks
                // carry no KB link.
                jsonObj.put("AGENT_INSTALLATION_CODE", agentInstallationResult.get("OSD_AGENT_INSTALL_CODE").toString());
                jsonObj.put("AGENT_INSTALLATION_REMARKS", installationRemarksFromAgent);
                jsonObj.put("OSD_RESOURCE_ID", resID);
                // The in-progress flag is reported after the install so the client can decide
                // whether image creation may continue on this machine.
                Criteria imageInProgressCriteria = new Criteria(Column.getColumn("ImageDetails", "OSD_RESOURCE_ID"), resID, QueryConstants.EQUAL);//No I18n
                imageInProgressCriteria = imageInProgressCriteria.and(new Criteria(Column.getColumn("ImageDetails", "IMAGE_STATUS"), OSDImagingUtil.IMAGE_IN_PROGRESS, QueryConstants.EQUAL));//No I18n
                if (OSDImagingUtil.getInstance().getImageDO(imageInProgressCriteria).isEmpty()) {
                    jsonObj.put("IMAGE_INPROGRESS", false);
                } else {
                    jsonObj.put("IMAGE_INPROGRESS", true);
                }
                response.addHeader("Content-Type", "application/json");
                response.getOutputStream().write(jsonObj.toString().getBytes("UTF-8"));
                response.getOutputStream().flush();
                return null;
            } else if (actionToCall != null && actionToCall.equalsIgnoreCase("getValidateAgentJSON")) {
                Long osdResourceID = Long.valueOf(request.getParameter("resID"));
                Long validateStartTime = Long.valueOf(request.getParameter("validateStartTime"));
                JSONObject jsonObj = new JSONObject();
                // The key has the form "42_OSD_AGENT_VALIDATION_CACHE" for resource 42. The entry
                // is removed once consumed, so the next poll does not report the same reply twice.
                String agentValidationCacheName = osdResourceID + "_" + "OSD_AGENT_VALIDATION_CACHE";
                Object agentValidationCacheHash = ApiFactoryProvider.getCacheAccessAPI().getCache(agentValidationCacheName);
                logger.log(Level.INFO, "Cache : {0} : {1}", new Object[]{agentValidationCacheName, agentValidationCacheHash});
                if (agentValidationCacheHash != null) {
                    Hashtable<String, Object> agentValidationHashtable = (Hashtable) agentValidationCacheHash;
                    jsonObj.put("VALIDATE_AGENT_JSON_RECEIVED", true);
                    Integer statusCode = Integer.valueOf(agentValidationHashtable.get("OSD_ERROR_CODE").toString());
                    // Converting the status code into the VALIDATE_AGENT_SUCCESS, INSTALL_AGENT
                    // and SEND_DISK_REQUEST flags is left to getAgentValidationJSON.
                    jsonObj = getAgentValidationJSON(statusCode, agentValidationHashtable.get("OSD_ERROR_MESSAGE").toString(), jsonObj);
                    ApiFactoryProvider.getCacheAccessAPI().removeCache(agentValidationCacheName);
                } else {
                    jsonObj.put("VALIDATE_AGENT_JSON_RECEIVED", false);
                    // The elapsed time since the client's start is reduced modulo one minute, and
                    // the fallback runs only when the remainder falls in [5 s, 10 s). For example,
                    // 67 s elapsed leaves 7000 ms and the report is fetched; 12 s leaves 12000 ms
                    // and it is skipped. Frequent polling can therefore hit the window several
                    // times per minute.
                    long time = (System.currentTimeMillis() - validateStartTime) % (60 * 1000);
                    if ((time >= (5 * 1000)) && (time < (10 * 1000))) {
                        logger.log(Level.INFO, "Checking for Error JSON File from Agent... ");
                        Long credentialID = Long.valueOf(request.getParameter("credentialID"));
                        // The report is copied from the machine, using the given credential, into
                        // the client data directory under a folder named by the resource id. Its
                        // contents are then read back with getErrorHashFromFileWritten.
                        String errorFilePath = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + osdResourceID + File.separator + "Report.json";
                        boolean errorFileWritten = OSDAgentUtil.getInstance().copyErrorReport(osdResourceID, credentialID, errorFilePath);
                        logger.log(Level.INFO, "Error JSON File written : {0}", new Object[]{errorFileWritten});
                        // If the copy fails, AGENT_ERROR_JSON_WRITTEN is left out of the reply
                        // entirely rather than set to false.
                        if (errorFileWritten) {
                            Hashtable<String, Object> errorHash = OSDAgentUtil.getInstance().getErrorHashFromFileWritten(errorFilePath);
                            Integer errorCode = Integer.valueOf(errorHash.get("OSD_ERROR_CODE").toString());
                            int taskID = Integer.parseInt(errorHash.get("OSD_TASK_ID").toString());
                            String jsonString = errorHash.get("OSD_ERROR_MESSAGE").toString();
                            // The report counts as a validation answer only for task 3, or for
                            // task 4 with code 80005. A report left by any other task is ignored.
                            if (taskID == 3 || (taskID == 4 && errorCode == 80005)) {
                                jsonObj.put("AGENT_ERROR_JSON_WRITTEN", true);
                                jsonObj = getAgentValidationJSON(errorCode, jsonString, jsonObj);
                            } else {
                                jsonObj.put("AGENT_ERROR_JSON_WRITTEN", false);
                            }
                        }
                    } else {
                        jsonObj.put("AGENT_ERROR_JSON_WRITTEN", false);
                    }
                }
                response.addHeader("Content-Type", "application/json");
                response.getOutputStream().write(jsonObj.toString().getBytes("UTF-8"));
                response.getOutputStream().flush();
                return null;
            } else if (actionToCall != null && actionToCall.equalsIgnoreCase("getUnInstallAgentJSON")) {
                Long osdResourceID = Long.valueOf(request.getParameter("resID"));
                Long uninstallStartTime = Long.valueOf(request.getParameter("uninstallStartTime"));
                JSONObject jsonObj = new JSONObject();
                String agentUninstallationCacheName = osdResourceID + "_" + "OSD_AGENT_UNINSTALLATION_CACHE";
                Object agentUninstallationCacheHash = ApiFactoryProvider.getCacheAccessAPI().getCache(agentUninstallationCacheName);
                logger.log(Level.INFO, "Cache : {0} : {1}", new Object[]{agentUninstallationCacheName, agentUninstallationCacheHash});
                if (agentUninstallationCacheHash != null) {
                    Hashtable<String, Object> agentUninstallationHashtable = (Hashtable) agentUninstallationCacheHash;
                    jsonObj.put("UNINSTALL_AGENT_JSON_RECEIVED", true);
                    Integer statusCode = Integer.valueOf(agentUninstallationHashtable.get("OSD_ERROR_CODE").toString());
                    // On success the resource is updated through
                    // updateAgentInstallUninstallSuccess with false, the uninstall direction; the
                    // installation poll calls it with true. Failures get the KB link and notify
                    // the failure tracking listener.
                    if (statusCode == 0 || statusCode == 1605) {
                            jsonObj.put("UNINSTALL_AGENT_SUCCESS", true);
                            OSDUtil.getInstance().updateAgentInstallUninstallSuccess(false, osdResourceID, agentUninstallationHashtable.get("OSD_ERROR_MESSAGE").toString());
                    } else {
                        jsonObj.put("UNINSTALL_AGENT_SUCCESS", false);
                        String kbUrl = OSDUtil.getInstance().getReadKBForErrorCode(statusCode);
                        jsonObj.put("UNINSTALL_AGENT_MESSAGE", agentUninstallationHashtable.get("OSD_ERROR_MESSAGE").toString() + kbUrl);
                        //Track ME Integration
                        OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener("UNINSTALLATION_FAILED", statusCode);
                    }
                    // The cache entry is removed after either outcome, so a later uninstall starts
                    // with no leftover reply.
                    ApiFactoryProvider.getCacheAccessAPI().removeCache(agentUninstallationCacheName);
                } else {
                    jsonObj.put("UNINSTALL_AGENT_JSON_RECEIVED", false);
                    long time = (System.currentTimeMillis() - uninstallStartTime) % (60 * 1000);
                    if ((time >= (5 * 1000)) && (time < (10 * 1000))) {
                        logger.log(Level.INFO, "Checking for Error JSON File from Agent... ");
                        Long credentialID = Long.valueOf(request.getParameter("credentialID"));
                        String errorFilePath = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + osdResourceID + File.separator + "Report.json";
                        boolean errorFileWritten = OSDAgentUtil.getInstance().copyErrorReport(osdResourceID, credentialID, errorFilePath);
                        logger.log(Level.INFO, "Error JSON File written : {0}", new Object[]{errorFileWritten});
                        if (errorFileWritten) {
                            Hashtable<String, Object> errorHash = OSDAgentUtil.getInstance().getErrorHashFromFileWritten(errorFilePath);
                            Integer errorCode = Integer.valueOf(errorHash.get("OSD_ERROR_CODE").toString());
                            int taskID = Integer.parseInt(errorHash.get("OSD_TASK_ID").toString());
                            String jsonString = errorHash.get("OSD_ERROR_MESSAGE").toString();
                            // The report fallback accepts only task 2 with a code outside the
                            // success set (0 and 1605). A successful report is therefore never
                            // surfaced here, and the cache path handles success.
                            if (taskID == 2 && errorCode != 0 && errorCode != 1605) {
                                jsonObj.put("AGENT_ERROR_JSON_WRITTEN", true);
                                String kbUrl = OSDUtil.getInstance().getReadKBForErrorCode(errorCode);
                                jsonObj.put("AGENT_ERROR_JSON_MESSAGE", jsonString + kbUrl);
                                //Track ME Integration
                                OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener("UNINSTALLATION_FAILED", errorCode);
                            } else {
                                jsonObj.put("AGENT_ERROR_JSON_WRITTEN", false);
                            }
                        }
                    } else {
                        jsonObj.put("AGENT_ERROR_JSON_WRITTEN", false);
                    }
                }
                jsonObj.put("trackingCode", trackingCode);
                response.addHeader("Content-Type", "application/json");
                response.getOutputStream().write(jsonObj.toString().getBytes("UTF-8"));
                response.getOutputStream().flush();
                return null;
            } else if (actionToCall != null && actionToCall.equalsIgnoreCase("getInstallationJSON")) {
                Long osdResourceID = Long.valueOf(request.getParameter("resID"));
                Long agentStartTime = Long.valueOf(request.getParameter("agentStartTime"));
                JSONObject jsonObj = new JSONObject();
                // The criteria read as resource AND (STATUS_ID 1 OR 2) AND UPDATED_TIME after
                // agentStartTime. Errors recorded before this attempt started are ignored.
                Criteria statusCriteria = new Criteria(Column.getColumn("AgentCommunicationError", "STATUS_ID"), 1, QueryConstants.EQUAL);//No I18n
                statusCriteria = statusCriteria.or(new Criteria(Column.getColumn("AgentCommunicationError", "STATUS_ID"), 2, QueryConstants.EQUAL));//No I18n
                Criteria criteria = new Criteria(Column.getColumn("AgentCommunicationError", "OSD_RESOURCE_ID"), osdResourceID, QueryConstants.EQUAL);//No I18n
                criteria = criteria.and(statusCriteria);
                criteria = criteria.and(new Criteria(Column.getColumn("AgentCommunicationError", "UPDATED_TIME"), agentStartTime, QueryConstants.GREATER_THAN));//No I18n
                DataObject errorDO = OSDUtil.getInstance().getPersistence().get("AgentCommunicationError", criteria);
                if (!errorDO.isEmpty()) {
                    jsonObj.put("AGENT_ERROR_JSON_WRITTEN", true);
                    jsonObj.put("AGENT_ERROR_JSON_MESSAGE", errorDO.getFirstValue("AgentCommunicationError", "ERROR_MESSAGE"));
                } else {
                    // These are two separate entries. A Boolean flag marks the reply as received,
                    // and getComputerDetails resets it to false on each call. A hashtable carries
                    // the error code and message. Only the error entry is removed after use.
                    String agentInstallationCacheName = osdResourceID + "_" + "OSD_AGENT_INSTALLATION_CACHE";
                    Boolean isAgentInstallationReceived = (Boolean) ApiFactoryProvider.getCacheAccessAPI().getCache(agentInstallationCacheName);
                    String agentInstallationErrorCacheName = osdResourceID + "_" + "OSD_AGENT_INSTALLATION_ERROR_CACHE";
                    Object agentInstallationCacheHash = ApiFactoryProvider.getCacheAccessAPI().getCache(agentInstallationErrorCacheName);
                    logger.log(Level.INFO, "Cache : {0} : {1}", new Object[]{agentInstallationErrorCacheName, agentInstallationCacheHash});

                    if (isAgentInstallationReceived != null && isAgentInstallationReceived) {
                        jsonObj.put("AGENT_INSTALLATION_JSON_RECEIVED", true);
                    } else if (agentInstallationCacheHash != null) {
                        Hashtable<String, Object> agentInstallationHashtable = (Hashtable) agentInstallationCacheHash;
                        Integer statusCode = Integer.valueOf(agentInstallationHashtable.get("OSD_ERROR_CODE").toString());
                        // A zero code in the error cache means success, so the resource is updated
                        // with true for install and no JSON flag is set. A nonzero code is
                        // reported with its KB link and notifies the failure tracking listener.
                        if (statusCode != 0) {
                            jsonObj.put("AGENT_ERROR_JSON_WRITTEN", true);
                            String kbUrl = OSDUtil.getInstance().getReadKBForErrorCode(statusCode);
                            jsonObj.put("AGENT_ERROR_JSON_MESSAGE", agentInstallationHashtable.get("OSD_ERROR_MESSAGE").toString() + kbUrl);
                            //Track ME Integration
                            OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener("INSTALLATION_FAILED", statusCode);
                        } else {
                            OSDUtil.getInstance().updateAgentInstallUninstallSuccess(true, osdResourceID, agentInstallationHashtable.get("OSD_ERROR_MESSAGE").toString());
                        }
                        ApiFactoryProvider.getCacheAccessAPI().removeCache(agentInstallationErrorCacheName);
                    } else {
                        jsonObj.put("AGENT_INSTALLATION_JSON_RECEIVED", false);
                        long time = (System.currentTimeMillis() - agentStartTime) % (60 * 1000);
                        if ((time >= (5 * 1000)) && (time < (10 * 1000))) {
                            logger.log(Level.INFO, "Checking for Error JSON File from Agent... ");
                            Long credentialID = Long.valueOf(request.getParameter("credentialID"));
                            String errorFilePath = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + osdResourceID + File.separator + "Report.json";
                            // Unlike the other pollers, this fallback copies the report through
                            // OSDWinAccessProvider. It passes the computer name and domain from
                            // the resource row, together with credential details, where element 1
                            // is decrypted using element 2 parsed as an int.
                            Row osdResourceRow = OSDUtil.getInstance().getOSDResourceDO(osdResourceID).getFirstRow("OSDResource");
                            String osdResourceName = osdResourceRow.get("COMPUTER_NAME").toString();
                            String domainName = osdResourceRow.get("COMPUTER_DOMAIN_NAME").toString();
                            String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
                            boolean errorFileWritten = OSDWinAccessProvider.getInstance().copyReport(osdResourceName, errorFilePath, credentialDetails[0], domainName, ApiFactoryProvider.getCryptoAPI().decrypt(credentialDetails[1], Integer.parseInt(credentialDetails[2])));
                                logger.log(Level.INFO, "Error JSON File written : {0}", new Object[]{errorFileWritten});
                            if (errorFileWritten) {
                                Hashtable<String, Object> errorHash = OSDAgentUtil.getInstance().getErrorHashFromFileWritten(errorFilePath);
                                Integer errorCode = Integer.valueOf(errorHash.get("OSD_ERROR_CODE").toString());
                                int taskID = Integer.parseInt(errorHash.get("OSD_TASK_ID").toString());
                                String jsonString = errorHash.get("OSD_ERROR_MESSAGE").toString();
                                // Only task 1 with a nonzero code counts as an installation
                                // failure from the report.
                                if (taskID == 1 && errorCode != 0) {
                                    jsonObj.put("AGENT_ERROR_JSON_WRITTEN", true);
                                    String kbUrl = OSDUtil.getInstance().getReadKBForErrorCode(errorCode);
                                    jsonObj.put("AGENT_ERROR_JSON_MESSAGE", jsonString + kbUrl);
                                    //Track ME Integration
                                    OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener("INSTALLATION_FAILED", errorCode);
                                } else {
                                    jsonObj.put("AGENT_ERROR_JSON_WRITTEN", false);
                                }
                            }
                        } else {
                            jsonObj.put("AGENT_ERROR_JSON_WRITTEN", false);
                        }
                    }
                }
                response.addHeader("Content-Type", "application/json");
                response.getOutputStream().write(jsonObj.toString().getBytes("UTF-8"));
                response.getOutputStream().flush();
                return null;
            } else if (actionToCall != null && actionToCall.equalsIgnoreCase("getComputerDetails")) {
                String jsonStr = "";

                Long osdResourceID = Long.valueOf(request.getParameter("resID"));
                Long startTime = Long.valueOf(request.getParameter("startTime"));

                String agentInstallationCacheName = osdResourceID + "_" + "OSD_AGENT_INSTALLATION_CACHE";
                // Setting the installation flag to false here means a later getInstallationJSON
                // poll reports nothing received until the agent sets the flag again.
                ApiFactoryProvider.getCacheAccessAPI().putCache(agentInstallationCacheName, false);
                String partitionDetailsCacheName = osdResourceID + "_" + "PARTITION_DETAILS_CACHE";
                Boolean isPartitionDetailsReceived = (Boolean) ApiFactoryProvider.getCacheAccessAPI().getCache(partitionDetailsCacheName);

                JSONObject jsonObj = new JSONObject();
                OSDUtil.getInstance().addOrUpdatePageClickCount("OS_DEPLOYMENT", "GET_COMPUTER_DETAILS"); //No I18N
                
                // The details come from the shared hashtable cache, looked up by resource id.
                // Neither the flag nor the hashtable entry is cleared here, so repeated polls
                // return the same JSON.
                if (isPartitionDetailsReceived != null && isPartitionDetailsReceived) {
                    jsonObj.put("COMPUTER_DETAILS_FROM_AGENT_STATUS", true);

                    Hashtable<Long, String> partitionDetailsHashtable = (Hashtable<Long, String>) ApiFactoryProvider.getCacheAccessAPI().getCache("PARTITION_DETAILS_HASHTABLE_CACHE");

                    jsonStr = partitionDetailsHashtable.get(osdResourceID);
                    jsonObj.put("COMPUTER_DETAILS_FROM_AGENT_JSON", jsonStr);

                } else {
                    jsonObj.put("COMPUTER_DETAILS_FROM_AGENT_STATUS", false);
                    // Only STATUS_ID 3 errors recorded after startTime count as a failure to get
                    // computer details. The first matching row supplies the code, used for the KB
                    // link, and the message.
                    Criteria criteria = new Criteria(Column.getColumn("AgentCommunicationError", "OSD_RESOURCE_ID"), osdResourceID, QueryConstants.EQUAL);//No I18n
                    criteria = criteria.and(new Criteria(Column.getColumn("AgentCommunicationError", "STATUS_ID"), 3, QueryConstants.EQUAL));//No I18n
                    criteria = criteria.and(new Criteria(Column.getColumn("AgentCommunicationError", "UPDATED_TIME"), startTime, QueryConstants.GREATER_THAN));//No I18n
                    DataObject errorDO = OSDUtil.getInstance().getPersistence().get("AgentCommunicationError", criteria);
                    if (errorDO.isEmpty()) {
                        jsonObj.put("COMPUTER_DETAILS_FROM_AGENT_FAILED", false);
                    } else {
                        int errorCode = Integer.parseInt(errorDO.getFirstValue("AgentCommunicationError", "ERROR_CODE").toString());
                        String kbUrl = OSDUtil.getInstance().getReadKBForErrorCode(errorCode);
                        jsonObj.put("COMPUTER_DETAILS_FROM_AGENT_FAILED", true);
                        jsonObj.put("COMPUTER_DETAILS_FROM_AGENT_REMARKS", errorDO.getFirstValue("AgentCommunicationError", "ERROR_MESSAGE") + kbUrl);
                    }
                }
                response.addHeader("Content-Type", "application/json");
                response.getOutputStream().write(jsonObj.toString().getBytes("UTF-8"));
                response.getOutputStream().flush();
                return null;
            } else if (actionToCall != null && actionToCall.equalsIgnoreCase("sendPartitionRequest")) {
                logger.log(Level.INFO, "ImageLibraryAction::execute -> ActionToCall: " + actionToCall);
                Long osdResourceID = Long.valueOf(request.getParameter("resID"));
                OSDAgentUtil.getInstance().sendDiskInfoRequestDataToAgent(osdResourceID, null);
                return null;
            } else if (actionToCall != null && actionToCall.equalsIgnoreCase("getImagingLogFromAgent")) {
                // only the last path element is kept so the log path stays inside the imaging logs folder
                String imageID = new File(request.getParameter("imageId").toString()).getName();
                // The path is the install directory followed by
                // logs/osDeployer/imagingLogs/<imageId>/imaging0.log, so only the first numbered
                // log file is returned.
                String logFilePath = OSDUtil.getInstance().getServerInstallationPath() + File.separator + "logs" + File.separator + "osDeployer" + File.separator + "imagingLogs" + File.separator + imageID + File.separator + "imaging" + "0" + ".log";
                String logString = OSDLogUtil.getInstance().getStringFromFileWritten(logFilePath);
                response.addHeader("Content-Type", "application/json");
                // The raw log text is written as the body even though the header declares JSON.
                response.getOutputStream().write(logString.getBytes("UTF-8"));
                response.getOutputStream().flush();
                return null;
            } else if (actionToCall != null && actionToCall.equalsIgnoreCase("viewImageLog")) {
                // The image id is passed to the view unchanged.
                request.setAttribute("imageId", request.getParameter("imageId"));
                return mapping.findForward("viewImageLog");
            } else if (actionToCall != null && actionToCall.equalsIgnoreCase("isImageCreationInProgress")) {
                // The boolean is printed as plain text through the writer, with no content type
                // set.
                response.getWriter().print(OSDImagingUtil.getInstance().isImageCreationInProgress());
                return null;
            } else if (actionToCall != null && actionToCall.equalsIgnoreCase("getResourceJSON")) {
                // imageID must be numeric; the resource JSON for that image is printed as
                // returned.
                Long imageID = Long.valueOf(request.getParameter("imageID"));
                response.getWriter().print(OSDUtil.getInstance().getOSDResourceJSONForImage(imageID));
                return null;
            } else if (actionToCall != null && actionToCall.equalsIgnoreCase("isWSReachable")) {
                logger.log(Level.INFO, "ImageLibraryAction::execute -> ActionToCall: " + actionToCall);
                Long osdResourceID = Long.valueOf(request.getParameter("resID"));
                Criteria resourceCriteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), osdResourceID, QueryConstants.EQUAL);
                DataObject osdResourceDO = OSDUtil.getInstance().getOSDresourceDO(resourceCriteria);
				// The flag stays true when no resource row is found. A version of "--" or blank
				// counts as not old. Otherwise the version is compared as a double: "2.5" gives
				// true, while "2.6" and "3.0" give false. Any other non-numeric text throws and
				// ends in osdError.
				boolean isOldOsdAgentVersionInstalled = true;
                if(!osdResourceDO.isEmpty()) {
                	String osdAgentInstalledVersion = osdResourceDO.getFirstValue("OSDResource","OSD_AGENT_VERSION").toString().trim();//No I18N
                	if(osdAgentInstalledVersion != null && !osdAgentInstalledVersion.equalsIgnoreCase("--") && !osdAgentInstalledVersion.isEmpty()) {
                		isOldOsdAgentVersionInstalled = Double.valueOf(osdAgentInstalledVersion) < 2.6;
                	} else {
                		isOldOsdAgentVersionInstalled = false;
                	}
                }
                JSONObject responseJSONObject = new JSONObject();
                // Reachability comes from OSDAgentUtil, independent of the version check. The
                // OSD_AGENT_VERSION key carries the old-version boolean, not the version text.
                responseJSONObject.put("webSocketConnectionStatus",OSDAgentUtil.getInstance().isAgentReachable(osdResourceID));
                responseJSONObject.put("OSD_AGENT_VERSION",isOldOsdAgentVersionInstalled);
                response.getWriter().print(responseJSONObject);
                return null;
            } else if (actionToCall != null && actionToCall.equalsIgnoreCase("checkForDCAgent")) {
                if (!DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Write")) {
                    request.setAttribute("setFooter", "false");
                    return mapping.findForward("osdNotAuthorized");
                }
                logger.log(Level.INFO, "ImageLibraryAction::execute -> ActionToCall: " + actionToCall);

                String resName = request.getParameter("resName");
                String domainName = request.getParameter("domainName");
                boolean isDCAgentAvailable = false;

                // The attempt is made only when CustomerInfoUtil.isDC() holds; otherwise the reply
                // is always false. The boolean is printed as plain text.
                if (CustomerInfoUtil.isDC()) {
                    isDCAgentAvailable = DCOSDUtil.getInstance().installImageCreator(resName, domainName);

                    if (isDCAgentAvailable) {
                        logger.log(Level.INFO, "Image creator installation initiated through DC Agent.");
                    } else {
                        logger.log(Level.INFO, "Image creator installation cannot be initiated through DC Agent.");
                    }
                }
                response.getWriter().print(isDCAgentAvailable);
                return null;
            } else if (actionToCall != null && actionToCall.equalsIgnoreCase("downloadThroughDCAgent")) {
                Long osdResourceID = Long.valueOf(request.getParameter("resID"));
                JSONObject jsonObj = new JSONObject();
                String downloadThroughDCAgentCacheName = osdResourceID + "_" + "DC_AGENT_TASK_CACHE";
                Object downloadThroughDCAgentCacheHash = ApiFactoryProvider.getCacheAccessAPI().getCache(downloadThroughDCAgentCacheName);
                logger.log(Level.INFO, "Cache : {0} : {1}", new Object[]{downloadThroughDCAgentCacheName, downloadThroughDCAgentCacheHash});
                if (downloadThroughDCAgentCacheHash != null) {
                    Hashtable<String, Object> downloadThroughDCAgentHashtable = (Hashtable) downloadThroughDCAgentCacheHash;
                    jsonObj.put("DOWNLOAD_AGENT_JSON_RECEIVED", true);
                    Integer statusCode = Integer.valueOf(downloadThroughDCAgentHashtable.get("OSD_ERROR_CODE").toString());
                    jsonObj.put("OSD_ERROR_CODE", statusCode);
                    jsonObj.put("OSD_ERROR_MESSAGE", downloadThroughDCAgentHashtable.get("OSD_ERROR_MESSAGE").toString());
                    ApiFactoryProvider.getCacheAccessAPI().removeCache(downloadThroughDCAgentCacheName);
                } else {
                    jsonObj.put("DOWNLOAD_AGENT_JSON_RECEIVED", false);
                }
                response.addHeader("Content-Type", "application/json");
                response.getOutputStream().write(jsonObj.toString().getBytes("UTF-8"));
                response.getOutputStream().flush();
                return null;
            }
            // The shrink steps are reached only by names the if-chain above does not handle, and
            // only for users with OSD_Imaging_Write. Without that role, or for an unknown name,
            // the result is osdError rather than osdNotAuthorized.
            if (DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Write")){
                // The usual order is isShrinkAvailable to request shrink data, shrinkStatus to
                // poll for it, showShrink to render the page, then initiateShrink to perform it.
                switch (actionToCall) {
                    case "isShrinkAvailable":
                        return sendPartitionShrinkRequest(request, response);
                    case "showShrink":
                        return showShrinkPartitions(request, response, mapping);
                    case "initiateShrink":
                        return sendDoShrink(request, response);
                    case "shrinkStatus":
                        return checkPartitionShrinkStatus(request, response);
                }
            }
            // Also reached when createImage gets an imgType other than 1 or 2.
            return mapping.findForward("osdError");
        } catch (Exception exp) {
            logger.log(Level.WARNING, "Exception in ImageLibraryAction execute method...", exp);
            return mapping.findForward("osdError");
        }
    }

    /**
     * Turns a validation status code into three flags on the given object and returns that same
     * object. Codes 0, 2, 80004 and 1638 mean success with nothing further. Codes 80002 and 80003
     * mean success and send a disk request. Code 80001 means success and install the agent. Any
     * other code means failure: the message gets its KB link appended and the failure tracking
     * listener is notified. Exceptions are logged and rethrown to the caller.
     */
    public JSONObject getAgentValidationJSON(int errorCode, String jsonString, JSONObject jsonObj) throws Exception {
        try {
            if (errorCode == 0 || errorCode == 2 || errorCode == 80004 || errorCode == 1638) {
                jsonObj.put("VALIDATE_AGENT_SUCCESS", true);
                jsonObj.put("INSTALL_AGENT", false);
                jsonObj.put("SEND_DISK_REQUEST", false);
            } else if (errorCode == 80003 || errorCode == 80002) {
                jsonObj.put("VALIDATE_AGENT_SUCCESS", true);
                jsonObj.put("INSTALL_AGENT", false);
                jsonObj.put("SEND_DISK_REQUEST", true);
            } else if (errorCode == 80001) {
                jsonObj.put("VALIDATE_AGENT_SUCCESS", true);
                jsonObj.put("INSTALL_AGENT", true);
                jsonObj.put("SEND_DISK_REQUEST", false);
            } else {
                jsonObj.put("VALIDATE_AGENT_SUCCESS", false);
                jsonObj.put("INSTALL_AGENT", false);
                jsonObj.put("SEND_DISK_REQUEST", false);
                String kbUrl = OSDUtil.getInstance().getReadKBForErrorCode(errorCode);
                jsonObj.put("VALIDATE_AGENT_MESSAGE", jsonString + kbUrl);
                //Track ME Integration
                OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener("VALIDATION_FAILED", errorCode);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getting Agent Validation JSON...", e);
            throw e;
        }
        return jsonObj;
    }

    /**
     * Send Shrink Data request
     *
     * @param request
     * @param response
     * @throws Exception
     */
    private ActionForward sendPartitionShrinkRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The writer is obtained before the work so the catch block can print an error JSON. The
        // exception is then rethrown, and execute turns it into osdError.
        PrintWriter out = response.getWriter();
        try {
            String imageDetails = request.getParameter("SHRINK");
            Long resID = Long.valueOf(request.getParameter("res"));
            // A missing or empty SHRINK parameter sends nothing and leaves the body empty.
            if (imageDetails != null && !imageDetails.isEmpty()) {
                JSONObject shrinkDetails = new JSONObject(imageDetails);
                // The previous shrink result for this resource is cleared before the new request,
                // so shrinkStatus cannot return a stale answer.
                ApiFactoryProvider.getCacheAccessAPI().removeCache(resID + "_" + "SHRINK_PARTITION_CACHE");
                //Initiate Shrink request by sending GetShrinkData request                
                OSDImagingUtil.getInstance().sendGetShrinkDataRequest(resID, shrinkDetails);
            }
            return null;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in initiating image shrink...", ex);
            out.print(new JSONObject().put("ERROR", I18N.getMsg("osd.imaging.online.shrink.UNABLE_TO_SEND_REQUEST")));
            throw ex;
        }
    }

    /**
     * Check Partition Shrink Status
     *
     * @param request
     * @param response
     * @throws Exception
     */
    private ActionForward checkPartitionShrinkStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            // The res parameter is used as text to build both cache names. With a type parameter
            // present, the partition details JSON for the resource is parsed and reprinted, and
            // nothing is printed if the flag is not yet set. Without it, the shrink cache content
            // is printed as is, and a missing entry prints as "null".
            Object osdResourceID = request.getParameter("res");
            String shrinkCacheName = osdResourceID + "_" + "SHRINK_PARTITION_CACHE";
            if (OSDUtil.getInstance().requestContains(request.getParameterNames(), "type")) {
                String partitionDetailsCacheName = osdResourceID + "_" + "PARTITION_DETAILS_CACHE";
                Boolean isPartitionDetailsReceived = (Boolean) ApiFactoryProvider.getCacheAccessAPI().getCache(partitionDetailsCacheName);
                if (isPartitionDetailsReceived != null && isPartitionDetailsReceived) {
                    Hashtable<Long, String> partitionDetailsHashtable = (Hashtable) ApiFactoryProvider.getCacheAccessAPI().getCache("PARTITION_DETAILS_HASHTABLE_CACHE");
                    String jsonStr = partitionDetailsHashtable.get(Long.valueOf(osdResourceID.toString()));
                    response.getWriter().print(new JSONObject(jsonStr));
                }
            } else {
                Object shrinkResponse = ApiFactoryProvider.getCacheAccessAPI().getCache(shrinkCacheName);
                response.getWriter().print(shrinkResponse);
            }
            // The shrink cache is removed on both paths, so each stored shrink result is delivered
            // to at most one poll.
            ApiFactoryProvider.getCacheAccessAPI().removeCache(shrinkCacheName);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in getting partition shrink status...", ex);
            throw ex;
        }
        return null;
    }

    /**
     * Parses the shrink parameter as JSON and sends the shrink request for the resource. A missing
     * or empty parameter does nothing, and exceptions are logged and rethrown.
     */
    private ActionForward sendDoShrink(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            Object doShrink = request.getParameter("shrink");
            if (doShrink != null && !doShrink.toString().isEmpty()) {
                JSONObject shrinkDetails = new JSONObject(doShrink.toString());
                Long osdResourceID = Long.valueOf(request.getParameter("resID"));
                OSDImagingUtil.getInstance().sendDoShrinkRequest(osdResourceID, shrinkDetails);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in sending doShrink request...", ex);
            throw ex;
        }
        return null;
    }

    /**
     * Carries the chosen partitions and shrink choices back into the request as received.
     * configureDriver is true only for the text "true" in any case, and the share repository
     * details are loaded for OSDConstants.LONG_ONE.
     */
    private ActionForward showShrinkPartitions(HttpServletRequest request, HttpServletResponse response, ActionMapping mapping) throws Exception {
        try {

            String partitionsToImage = request.getParameter("partitions");
            String partitionsToShrink = request.getParameter("shrink");
            boolean configureDriverCollection = Boolean.valueOf(request.getParameter("configureDriver"));
            request.setAttribute("partitions", partitionsToImage);
            request.setAttribute("shrink", partitionsToShrink);
            request.setAttribute("configureDriver", configureDriverCollection);
            request.setAttribute("shareDetailsHash", OSDShareRepository.getInstance().getShareRepositoryHashUI(OSDConstants.LONG_ONE));
            return mapping.findForward("shrinkPartition");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in showing shrink partitions UI", ex);
            throw ex;
        }
    }
}
