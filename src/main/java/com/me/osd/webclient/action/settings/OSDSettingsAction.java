/*
 * Handles one Struts action in which the actionToCall parameter, matched without regard to case,
 * selects an operating-system-deployment settings operation: credential display and save,
 * deployment-user management, domain details, PXE service start and stop, firewall port opening,
 * usage counts and an image-creator zip download. Each branch either fills request attributes and
 * forwards to a named view, or writes a plain-text, JSON or binary body to the response and
 * returns null so that no view renders. A value that no branch handles reaches the "osdError"
 * forward, and so does any exception that escapes a branch. Private helpers HTML-attribute-encode
 * echoed request text and build the domain property sets that setDomainDetails hands to the domain
 * editing view.
 */
package com.me.osd.webclient.action.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.admin.CredentialManager;
import com.me.devicemanagement.framework.server.admin.DomainHandler;
import com.me.devicemanagement.framework.server.common.DMApplicationHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.winaccess.ADAccessProvider;
import com.me.osd.server.admin.OSDCredentialManager;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.license.OSDLicenseImpl;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDPEMediaUtil;
import com.me.osd.server.util.OSDTaskConfigUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.server.util.OSDWebClientUtil;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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
 * Holds no per-request fields, only the logger. Struts 1 reuses one Action instance for concurrent
 * requests, so each branch keeps its data in locals and in request or session attributes.
 */
public class OSDSettingsAction extends Action {

    /**
     * java.util.logging returns the same Logger for the same name, so these records go to the
     * shared "OSDLogger" channel.
     */
    private Logger logger = Logger.getLogger("OSDLogger");

    /**
     * Returns a forward when a JSP must render. Returns null when the branch has already written
     * the response body itself, or when it stops early after logging.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            String actionToCall = request.getParameter("actionToCall");
            // Set before dispatch so that every branch marks the OSDeployer tab as selected. The
            // showOSDSettings branch later overrides this with "Admin" when tab=admin.
            request.getSession().setAttribute("selectedTab", "OSDeployer");

            // Uses the same message-box forward that the getMediaStatus branch reaches through
            // setIpPeMediaVersionMsgBox.
            if (actionToCall != null && actionToCall.equalsIgnoreCase("featureRequest")) {
                OSDWebClientUtil.getInstance().showFeatureRequestMsgBox(request,CustomerInfoUtil.getInstance().getCustomerId());
                return mapping.findForward("PE_MEDIA_MESSAGE_BOX");
            }else if (actionToCall.equalsIgnoreCase("hideShareAccessMsg")) {
                final Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
                SyMUtil.updateUserParameter(userID, "OSD_SHARE_ACCESS_MSG", "true");
            }
            // Serves both the edit form (credential_id given) and the add form (no credential_id).
            // The "showcredentials" forward is reached even after one of the inner catches below
            // logs a lookup failure.
            if (actionToCall != null && actionToCall.equalsIgnoreCase("showCredentialDetails")) {
                logger.log(Level.INFO,"Entering showCredentialDetails...");
                Object  credentialID = request.getParameter("credential_id");

                // Parsed to Long so the Criteria compares against the numeric CREDENTIAL_ID
                // column. This parse sits outside the inner try, so a non-numeric id goes to the
                // outer catch and the osdError forward.
                credentialID = credentialID != null ? Long.parseLong(credentialID.toString())
                        : credentialID;
                try {
                    if (credentialID != null) { // Edit credential
                        DataObject credentialDO = new OSDCredentialManager().getCredentialDO(new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL));
                        // An unknown id ends the request with null and no body, so nothing
                        // renders.
                        if (credentialDO.isEmpty()) {
                            logger.log(Level.SEVERE,"CredentialDO is empty for the credential ID "+credentialID);
                            return null;
                        }

                        Row credRow = credentialDO.getRow("Credential");
                        // Looks up the relation rows linked to this Credential row. When the
                        // credential belongs to a managed domain, the view receives that domain's
                        // Resource NAME and whether this credential is its root account.
                        DataObject domainCredDO = SyMUtil.getPersistence().get("ManagedDomainCredentialRel", credRow);
                        if (! domainCredDO.isEmpty()) {
                            Long domainId = (Long) domainCredDO.getFirstValue("ManagedDomainCredentialRel", "DOMAINRESOURCE_ID");
                            DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(new Criteria(Column.getColumn("ManagedDomain", "RESOURCE_ID"), domainId, QueryConstants.EQUAL));
                            request.setAttribute("SelectedDomain", domainDO.getFirstValue("Resource", "NAME"));
                            // IS_ROOT is stored as an Integer. Only the value 1 yields true.
                            request.setAttribute("rootAccCred", ((Integer)domainCredDO.getFirstValue("ManagedDomainCredentialRel", "IS_ROOT") ==1));
                        }

                        Properties props = SyMUtil.getRowAsProp(credRow);
                        // "--" is the stored placeholder for empty remarks. Removing the key lets
                        // the form show an empty field instead of the placeholder.
                        if (props.get("REMARKS").equals("--")){  //no I18N
                            props.remove("REMARKS");
                        }
                        request.setAttribute("CredentialProps", props);
                    } else { //New credential
                        logger.log(Level.INFO,"Showing Add Credential Window...");
                    }
                    // Attached on both the add and the edit path, so the view can list existing
                    // credentials and managed domains either way.
                    request.setAttribute("allCredentials", new OSDCredentialManager().getCredentialDOProps());
                    request.setAttribute("allDomains", SoMADUtil.getInstance().getAllManagedDomains(null));
                    String reqFrom = null;
                    String fromDomain = null;
                    // requestContains checks the parameter names first, so trim() runs only on a
                    // parameter that is present.
                    if ((OSDUtil.getInstance().requestContains(request.getParameterNames(), "isFrom"))) { // No I18N
                        reqFrom = request.getParameter("isFrom").trim();
                    }
                   if ((OSDUtil.getInstance().requestContains(request.getParameterNames(), "fromDomain"))) { // No I18N
                        fromDomain = request.getParameter("fromDomain").trim();
                    }

                    // Callers from the share repository, driver repository or driver library pass
                    // their context through so the credential view can return to them. Every
                    // echoed string is HTML-attribute encoded. Boolean.valueOf turns a missing
                    // flag into false.
                    if (reqFrom != null && (reqFrom.equalsIgnoreCase("shareRepo") || reqFrom.equalsIgnoreCase("driverRepo") || reqFrom.equalsIgnoreCase("driverLibrary"))) {
                        String driverName = request.getParameter("driverName");
                        String sharePath = request.getParameter("sharePath");
                        String shareName = request.getParameter("shareName");
                        String fileType = request.getParameter("fileType");
                        String filePath = request.getParameter("filePath");
                        boolean isNew = Boolean.valueOf(request.getParameter("isNewShare"));
                        boolean goback = Boolean.valueOf(request.getParameter("showgoBack")); 
                        boolean isDForm = Boolean.valueOf(request.getParameter("isDForm"));
                        request.setAttribute("isDForm", isDForm);
                        request.setAttribute("reqFrom", encodeAttribute(reqFrom));
                        request.setAttribute("driverName", encodeAttribute(driverName));
                        request.setAttribute("sharePath", encodeAttribute(sharePath));
                        request.setAttribute("shareName", encodeAttribute(shareName));                        
                        request.setAttribute("fileType", encodeAttribute(fileType));
                        request.setAttribute("isFilePath", encodeAttribute(filePath));
                        request.setAttribute("isNewShare", isNew);
                        request.setAttribute("showgoback", goback);
                    }else if(reqFrom != null && reqFrom.equalsIgnoreCase("editOU")){  //No I18N
                        request.setAttribute("reqFrom", encodeAttribute(reqFrom));
                        boolean goback = Boolean.valueOf(request.getParameter("showgoBack")); 
                        request.setAttribute("showgoback", goback);
                    }
                    // With fromDomain=true the values the user already typed, including the
                    // password, are sent back encoded. fillCredentialInfo tells the view to
                    // prefill the form.
                    if(fromDomain != null && fromDomain.equalsIgnoreCase("true")){
                        request.setAttribute("credentialName",encodeAttribute(request.getParameter("credentialName")));
                        request.setAttribute("domainTypeSelected",encodeAttribute(request.getParameter("domainTypeSelected")));
                        request.setAttribute("domainNameSelected",encodeAttribute(request.getParameter("domainNameSelected")));
                        request.setAttribute("userName",encodeAttribute(request.getParameter("userName")));
                        request.setAttribute("password",encodeAttribute(request.getParameter("password")));
                        request.setAttribute("description",encodeAttribute(request.getParameter("description")));
                        request.setAttribute("fillCredentialInfo",true);
                    }
                    // When a share is being edited, its identity, path, type and current
                    // credential are echoed back encoded. Its path is stored under "sharepath",
                    // alongside the "sharePath" attribute that the repository branch sets.
                    if( request.getParameter("editShare") != null){
                        request.setAttribute("editShare",encodeAttribute(request.getParameter("editShare")));
                        String sharePath  =   request.getParameter("sharePath");
                        String shareName  =   request.getParameter("shareName");
                        String credential  = request.getParameter("shareCredential");
                        String shareID = request.getParameter("shareID");
                        String editShareType = request.getParameter("editShareType");
                        request.setAttribute("editShareType",encodeAttribute(editShareType));
                        request.setAttribute("shareName",encodeAttribute(shareName));
                        request.setAttribute("sharepath",encodeAttribute(sharePath));
                        request.setAttribute("shareCredential",encodeAttribute(credential));
                        request.setAttribute("shareID",encodeAttribute(shareID));
                    }
                } catch (DataAccessException ex) {
                    logger.log(Level.SEVERE,"Exception in getting the managed credential DO of credential ID " + credentialID, ex);
                } catch (SyMException ex) {
                    logger.log(Level.SEVERE,"Exception in converting the rows as properties for credential ID " + credentialID, ex);
                } catch (Exception ex){
                    logger.log(Level.SEVERE,"Exception in getting all the credentials for credential id"+credentialID,ex);
                }
                // Placed outside the inner try, so shareType reaches the view even when a lookup
                // above failed.
                if(request.getParameter("shareType") != null){
                	request.setAttribute("shareType", encodeAttribute(request.getParameter("shareType")));
                }
                return mapping.findForward("showcredentials");
            }

            // Expects a JSON object in the CredentialData parameter and answers with a JSON body
            // holding isSuccess, credentialID and displayMessage. A missing parameter becomes the
            // string "null", which fails JSON parsing. The catch then logs it and the response
            // body stays empty.
            if (actionToCall != null && actionToCall.equalsIgnoreCase("addOrModifyCredential")) {
                Object credentialData = request.getParameter("CredentialData");

                try {
                        logger.log(Level.INFO,"Entering addOrModifyCredential...");
                        JSONObject credJSON = new JSONObject(String.valueOf(credentialData));

                        Map<String, Object> credMap = SyMUtil.jsonToMap(credJSON);

                        // An empty JSON object ends the request with null and writes no body.
                        if (credMap.isEmpty()) {
                            logger.log(Level.SEVERE,"Cannot add or modify credential data, Data received is empty..");
                            return null;
                        }
                        // The presence of CREDENTIALID marks an update. Its absence marks a new
                        // credential.
                        Long credentialID = credMap.get("CREDENTIALID") != null ? Long.parseLong(credMap.get("CREDENTIALID").toString()) : null;
                        Properties credProps = new Properties();
                        String credentialName = (String) credMap.get("CREDENTIALNAME");
                        String userName = (String) credMap.get("USERNAME");
                        String password = (String) credMap.get("PASSWORD");
                        String credType = (String) credMap.get("CREDENTIALTYPE");
                        String description = (String) credMap.get("DESCRIPTION");
                        String domainName = (String) credMap.get("DOMAINNAME");

                        // Properties is a Hashtable and throws NullPointerException on a null
                        // value, so CREDENTIALNAME, USERNAME and DOMAINNAME must be present.
                        // Password and description are added only when given.
                        credProps.put("CredentialName", credentialName);
                        credProps.put("UserName", userName);
                        if (password != null) {
                            credProps.put("PassWord", password);
                        }
                        // The type string maps to a numeric code: "AD" gives 301, "WG" gives 302,
                        // and anything else gives 303. For example, "wg" yields "302". A missing
                        // CREDENTIALTYPE throws here and ends in the catch below.
                        credProps.put("CredentialType", String.valueOf(credType.equalsIgnoreCase("AD") ? 301
                                : credType.equalsIgnoreCase("WG") ? 302 : 303));
                        credProps.put("DomainName", domainName);
                        if (description != null && ! description.equals("")){
                            credProps.put("Description", description);
                        }
                        credProps.put("CustomerID", CustomerInfoUtil.getInstance().getCustomerId());
                        Long credId = null;
                        // This default message survives when validation passes but the save
                        // returns no id.
                        String displayMessage = I18N.getMsg("osd.common.CREDENTIAL_ADD_PROBLEM", new Object[0]);
                        Boolean verifyRes = Boolean.TRUE;
                        // AD credentials are checked against the domain only when a password can
                        // be tested: either one was sent, or an existing credential supplies its
                        // stored one. A new AD credential without a password skips this check and
                        // is then rejected at the password test further down.
                        if (credType.equalsIgnoreCase("AD") &&  (password != null || credentialID != null)) {
                            try {
                                if (password == null) {
                                    DataObject credDO = new CredentialManager().getCredentialDO(new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL));
                                    // The stored password is decrypted using the encryption type
                                    // saved with it in CRD_ENC_TYPE.
                                    password = ApiFactoryProvider.getCryptoAPI().decrypt((String) credDO.getFirstValue("Credential", "CRD_PASSWORD"), Integer.parseInt(credDO.getFirstValue("Credential", "CRD_ENC_TYPE").toString()));
                                }
                                //Validating the password against the AD domain..
                                Properties domainProps = SoMADUtil.getInstance().getManagedDomainInfo(domainName);

                                // Live validation runs only for domains whose managed-domain info
                                // flags them as AD. Other domains keep verifyRes true.
                                if (domainProps != null && (Boolean) domainProps.get("IS_AD_DOMAIN")) {
                                    String adDomainName = domainProps.getProperty("AD_DOMAIN_NAME");
                                    String dcName = domainProps.getProperty("DC_NAME");
                                    Boolean isSSL = (Boolean) domainProps.get("USE_SSL");
                                    Integer portNo = (Integer) domainProps.get("PORT_NO");

                                    // An error code of 0 means the credentials were accepted. Any
                                    // other code is turned into the user-facing message and blocks
                                    // the save.
                                    int errorCode = ADAccessProvider.getInstance().validatePasswordWithErrorCode(domainName, adDomainName, dcName, userName, password, isSSL, portNo);
                                    if (errorCode != 0) {
                                        displayMessage = DomainHandler.getInstance().getErrorMessageForErrorID(errorCode);
                                        verifyRes = Boolean.FALSE;
                                    }
                                }
                            } catch (Exception ex) {
                                // Any failure during validation blocks the save. The message stays
                                // at the default add-problem text.
                                verifyRes = Boolean.FALSE;
                                logger.log(Level.SEVERE,"Exception in validating the password for domain " + domainName, ex);
                            }
                        }
                        // When verification failed nothing is saved, and the reply carries
                        // isSuccess false with the validation message.
                        if (verifyRes) {
                            CredentialManager crMgr = new OSDCredentialManager();
                            // Both paths call the same addOrUpdateCredential. They differ only in
                            // the log text, the password requirement for new credentials and the
                            // success message key.
                            if (credentialID != null) {
                                logger.log(Level.INFO,"Updating credential of credential name " + credentialName + " with " +
                                        "userName " + userName + " and credential type " + credType);
                                credId = crMgr.addOrUpdateCredential(credProps);
                                displayMessage = credId == null ? displayMessage : I18N.getMsg("osd.common.CREDENTIAL_UPDATE_SUCCESS", new Object[]{credentialName});
                            } else {
                                logger.log(Level.INFO,"Adding credential of credential name " + credentialName + " with " +
                                        "userName " + userName + " and credential type " + credType);
                                if (password == null) {
                                    logger.log(Level.SEVERE,"Cannot add credential, since password is not given..");
                                    // A new credential must carry a password. The request ends
                                    // here with no body written.
                                    return null;
                                }
                                credId = crMgr.addOrUpdateCredential(credProps);
                                displayMessage = credId == null ? displayMessage : I18N.getMsg("osd.common.CREDENTIAL_SUCCESS", new Object[]{credentialName});
                            }
                            // An audit event is added only when the save returned an id. Its two
                            // message arguments are joined with "@@@".
                            if(credId != null){
                                String loginName = SYMClientUtil.getCurrentlyLoggedInUserName(request);
                                DCEventLogUtil.getInstance().addEvent(4001, loginName, null, "osd.common.CREDENTIAL_MODIFIED_BY",//No I18N
                                credentialName+ "@@@" +loginName,false,CustomerInfoUtil.getInstance().getCustomerId()); //No I18N
                            }
                        }
                        // If the save returned 12, the reply is
                        // {"isSuccess":true,"credentialID":"12",...}. When nothing was saved,
                        // credId is null and the string concatenation sends "null".
                        JSONObject outputJSON = new JSONObject();
                        outputJSON.put("isSuccess",credId != null);
                        outputJSON.put("credentialID",credId + "");
                        outputJSON.put("displayMessage",displayMessage);
                        response.getWriter().print(outputJSON);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE,"IOException in addOrModifyCredential with credential Data", ex);
                }
                return null;
            }

            // Records a domain audit event for DOMAIN_NAME and writes no body.
            if (actionToCall != null && actionToCall.equalsIgnoreCase("logEvents")) {
                Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
                String domainName = request.getParameter("DOMAIN_NAME");
                String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();

                // When the auth API gives no login name, the system user name is recorded instead.
                loginName = loginName == null ? ApiFactoryProvider.getAuthUtilAccessAPI().getSystemUserName()
                        : loginName;

                DCEventLogUtil.getInstance().addEvent(10028, loginName, null, "osd.domain.DOMAIN_LOG_EVENT",//No I18N
                        domainName + "@@@" + loginName, false, customerID); //No I18N
                return null;
            }
            // Supplies the resource list, the managed domain list and the encoded name of a
            // just-added domain to the computer selection view.
            if (actionToCall != null && actionToCall.equalsIgnoreCase("showComputers")) {
                logger.log(Level.INFO,"Entering showComputers...");
                request.setAttribute("ComputerList", OSDUtil.getInstance().getOSDResourceDOProps());
                request.setAttribute("ManagedDomainList", OSDUtil.getInstance().getManagedDomainDOProps());
                request.setAttribute("addedDomain", encodeAttribute(request.getParameter("addedDomain")));

                return mapping.findForward("selectComputer");
            }

            // Only "webSocket" and "tftpPort", trimmed and compared without case, open a port, and
            // each prints the result of the open call before closing the writer. Any other
            // protocol value returns with an empty body.
            if (actionToCall != null && actionToCall.equalsIgnoreCase("unblockPort")) {
                String protocol = request.getParameter("protocol");

                if ("webSocket".equalsIgnoreCase(protocol.trim())) { // No I18N
                    logger.log(Level.INFO,"Entering unblockWSPort...");
                    response.getWriter().print(OSDUtil.getInstance().openWebSocketPort());
                    response.getWriter().close();
                    return null;
                } else if ("tftpPort".equalsIgnoreCase(protocol.trim())) { // No I18N
                    logger.log(Level.INFO,"Entering unblockTFTPPort...");
                    // Port 69 is the standard TFTP port.
                    response.getWriter().print(OSDUtil.getInstance().openFirewallPort(69));
                    response.getWriter().close();
                }
                return null;
            }

            if (actionToCall != null && actionToCall.equalsIgnoreCase("showAddUser")) {
                String macAddressId = request.getParameter("macSettingsId");
                // The domain list is attached only when macSettingsId is sent. It is filtered to
                // AD domains, where Boolean.valueOf treats only "true" in any case as AD.
                if (macAddressId != null) {
                    request.setAttribute("macSettingsId", encodeAttribute(macAddressId));
                    final List<Properties> domainList = OSDUtil.getInstance().getManagedDomainDOProps();
                    List<Properties> adDomainList =new  ArrayList<Properties>();
                    for(Properties domain:domainList){
                        if(Boolean.valueOf(domain.getProperty("isADDomain"))){
                            adDomainList.add(domain);
                        }
                    }
                    request.setAttribute("domainList", adDomainList);
                }
                // The existing deployment users are attached whether or not macSettingsId was
                // sent.
                request.setAttribute("UsersList", OSDDeploymentUtil.getInstance().getDeploymentUsersDOProps());
                return mapping.findForward("showAddUser");
            }

            if (actionToCall != null && actionToCall.equalsIgnoreCase("addNewUser")) {
                // All four parameters are required, since each is trimmed without a null check. A
                // missing one fails in the outer catch.
                final String userName = request.getParameter("userName").trim();
                final String password =  request.getParameter("password").trim();
                final String groupName = request.getParameter("groupName").trim();
                final boolean isComplexPassword= Boolean.parseBoolean(request.getParameter("complexPassword").trim());

                // Name availability is checked first, so a taken name gets USERNAME_EXISTS even if
                // it is also too long. Then the trimmed name must be 1 to 20 characters and the
                // password 1 to 126. For example, a 21-character name gets the user-name hint.
                if (OSDDeploymentUtil.getInstance().validateUserAccount(userName, groupName)) {
                    if (userName.length() > 0 && userName.length() < 21) {
                        if (password.length() > 0 && password.length() < 127) {
                            response.getWriter().print(OSDDeploymentUtil.getInstance().addDeploymentUser(userName, password, groupName, isComplexPassword));
                        } else {
                            response.getWriter().print(I18N.getMsg("osd.deployment.template.VALID_PASSWORD_HINT", new Object[0]));
                        }
                    } else {
                        response.getWriter().print(I18N.getMsg("osd.deployment.template.VALID_USER_NAME_HINT", new Object[0]));
                    }
                } else {
                    response.getWriter().print(I18N.getMsg("osd.common.USERNAME_EXISTS", new Object[0]));
                }
                return null;
            }

            // Prints true after the delete call returns. A missing or non-numeric userID throws
            // before the delete and ends at the osdError forward.
            if (actionToCall != null && actionToCall.equalsIgnoreCase("deleteUser")) {
                final Long userID = Long.parseLong(request.getParameter("userID"));

                OSDDeploymentUtil.getInstance().deleteDeploymentUser(userID);
                response.getWriter().print(true);
                return null;
            }

            if (actionToCall != null && actionToCall.equalsIgnoreCase("ListDomains")) {
                // A null argument asks for the JSON of all managed domains, with no filter.
                response.getWriter().print(OSDUtil.getInstance().getManagedDomainJson(null));
                return null;
            }
            if (actionToCall != null && actionToCall.equalsIgnoreCase("getShareFreeSpace")) {

                final Long shareID = Long.valueOf(request.getParameter("shareID"));
                String isImageRepo = request.getParameter("isImageRepo");
                // A missing isImageRepo means the share is treated as not being an image
                // repository.
                if (isImageRepo == null){
                    isImageRepo = "false";
                }
                response.getWriter().print(OSDShareRepository.getInstance().getShareFreeSpaceInfo(shareID,Boolean.valueOf(isImageRepo)));
                return null;
            }

            if (actionToCall != null && actionToCall.equalsIgnoreCase("updateCredentialsInComputersPage")) {
                // Returns, as the body, the root credential details for the trimmed domainName.
                final String domainName = request.getParameter("domainName").trim();

                response.getWriter().print(OSDUtil.getInstance().getRootCredentialDetailsForDomain(domainName));
                return null;
            }
            if (actionToCall != null && actionToCall.equalsIgnoreCase("showOSDSettings")) {
                logger.log(Level.INFO,"Entering showOSDSettings");
                // Fills the same feature-request message data as the featureRequest branch, then
                // adds the secure-communication status and whether the PXE server Windows service,
                // checked by its service name, is running.
                OSDWebClientUtil.getInstance().showFeatureRequestMsgBox(request,CustomerInfoUtil.getInstance().getCustomerId());
                request.setAttribute("isSecureCommEnabled", OSDUtil.getInstance().getSecureCommunicationStatus());
                request.setAttribute("isPXERunning", OSDUtil.getInstance().checkWindowsServiceState("ManageEngine OSDeployer PXE Server"));
                String tabComponent = request.getParameter("tab");
                // tab=admin switches both the session tab and the forward to the admin-area
                // variant of the settings page.
                if(tabComponent != null && tabComponent.equalsIgnoreCase("admin")) {
                    request.getSession().setAttribute("selectedTab", "Admin");
                    request.setAttribute("tab", "admin");
                    return mapping.findForward("adminOSDSettings");
                }
                return mapping.findForward("showOSDSettings");
            }
            if (actionToCall != null && actionToCall.equalsIgnoreCase("changeOSDSetting")) {
                String settingType = request.getParameter("settingType");
                String settingValue = request.getParameter("settingValue");
                // This branch passes true as the third argument, while the PXE branch below passes
                // false.
                OSDUtil.getInstance().changeOSDSetting(settingType, settingValue, true);
                return null;
            }
            if (actionToCall != null && actionToCall.equalsIgnoreCase("downloadImageCreatorZip")) {
                // The click is counted before any bytes are streamed.
                OSDUtil.getInstance().addOrUpdatePageClickCount("OS_DEPLOYMENT", "DOWNLOAD_IMAGE_CREATOR");
                OutputStream out = response.getOutputStream();
                response.setHeader("Pragma", "public");
                response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
                response.setHeader("Expires", "0");
                response.setHeader("Cache-Control", "public");
                response.setHeader("Content-Description:", "File Transfer");
                response.setContentType("application/zip");
                response.setHeader("Content-Transfer-Encoding", "binary");
                // The regex strips every non-alphanumeric character from the base name before
                // ".zip" is appended. Here the literal is already alphanumeric, so the file is
                // named OSDImageCreator.zip.
                response.setHeader("Content-Disposition", "attachment; filename=" + "OSDImageCreator".replaceAll("[^A-Za-z0-9]", "") + ".zip");
                // The zip is generated in memory as one byte array and written in full before the
                // stream is flushed and closed.
                out.write(OSDUtil.getInstance().createDynamicImageCreatorZip());
                out.flush();
                out.close();
                return null;
            }
            if (actionToCall != null && actionToCall.equalsIgnoreCase("getMediaStatus")) {
                return setIpPeMediaVersionMsgBox(request, response, mapping);
            }
            if (actionToCall != null && actionToCall.equalsIgnoreCase("getOSDDetails")) {
                return getOSDInfoForCustomer(response);
            }
            if (actionToCall != null && actionToCall.equalsIgnoreCase("getDomainDetails")) {
                return setDomainDetails(request, response, mapping);
            }
            if (actionToCall != null && actionToCall.equalsIgnoreCase("stopPXEService")) {
                boolean isStopOperation = Boolean.valueOf(request.getParameter("isStop"));
                // The command runs only when the requested state differs from the current service
                // state: stop only if the service is running, start only if it is stopped. The "
                // -p" command belongs to the stop path and " -t" to the start path, and each
                // records the matching PXE_SERVER_RUNNING_STATE.
                if (isStopOperation && OSDUtil.getInstance().checkWindowsServiceState("ManageEngine OSDeployer PXE Server")) {
                OSDUtil.getInstance().tftpBatCmd(" -p");
                OSDUtil.getInstance().changeOSDSetting("PXE_SERVER_RUNNING_STATE", "false", false);
                } else if (!isStopOperation && !OSDUtil.getInstance().checkWindowsServiceState("ManageEngine OSDeployer PXE Server")) {
                    OSDUtil.getInstance().tftpBatCmd(" -t");
                    OSDUtil.getInstance().changeOSDSetting("PXE_SERVER_RUNNING_STATE", "true", false);
                }
                // Prints "true" even when the service was already in the requested state and
                // nothing ran.
                response.getWriter().print("true");
                return null;
            }else if(actionToCall.equalsIgnoreCase("removeDomainFromOSD")){
                final String domainName = request.getParameter("domainName").trim();

                response.getWriter().print(OSDUtil.getInstance().removeDomainFromOSD(domainName));
                return null;
            }
            // Reached when actionToCall matches none of the branches above.
            return mapping.findForward("osdError");
        } catch (Exception exp) {
            // Any exception a branch does not catch itself is logged here, and the request then
            // takes the osdError forward below.
            logger.log(Level.WARNING, "Exception while showing OSDeployer tab...", exp);
        }
        return mapping.findForward("osdError");
    }

    /**
     * Null passes through unchanged. Per the servlet API, setAttribute with a null value acts like
     * removeAttribute, so an absent parameter leaves no attribute behind.
     */
    private static String encodeAttribute(String value) throws Exception {
        return value == null ? null : DMIAMEncoder.encodeHTMLAttribute(value);
    }

    /**
     * Writes one pipe-delimited usage summary with the fields in this order: lwk, lsr, img, dtmp,
     * dimg, bm, dsr, dwk. For example:
     * "|lwk-unlimited|lsr-5|img-3|dtmp-2|dimg-4|bm-1|dsr-0|dwk-7|". Exceptions are logged without
     * a stack trace, leaving the body empty or partial, and null is always returned.
     */
    private ActionForward getOSDInfoForCustomer(HttpServletResponse response) throws Exception {
        try {
            //server Count
            String licensedServerCount = ((OSDLicenseImpl) OSDLicenseImpl.class.newInstance()).getLicensedMachineCount(OSDConstants.SERVER_OS_STATUS);
            // A null licence count and "unlimited" in any case are both normalised to lowercase
            // "unlimited".
            if (licensedServerCount == null || licensedServerCount.equalsIgnoreCase("unlimited")) {
                licensedServerCount = "unlimited";
            }
            //workstation Count
            String licensedWorkStationCount = ((OSDLicenseImpl) OSDLicenseImpl.class.newInstance()).getLicensedMachineCount(OSDConstants.DESKTOP_OS_STATUS);
            if (licensedWorkStationCount == null || licensedWorkStationCount.equalsIgnoreCase("unlimited")) {
                licensedWorkStationCount = "unlimited";
            }
            int deployedServerMachineCount = OSDDeploymentUtil.getInstance().getDeployedMACCount(OSDConstants.SERVER_OS_STATUS);
            int deployedWorkStationCount = OSDDeploymentUtil.getInstance().getDeployedMACCount(OSDConstants.DESKTOP_OS_STATUS);
            // A deployed count of -1 is reported as 0.
            deployedWorkStationCount = deployedWorkStationCount == -1 ? 0 : deployedWorkStationCount;
            deployedServerMachineCount = deployedServerMachineCount == -1 ? 0 : deployedServerMachineCount;
            int createdImageCount = OSDImagingUtil.getInstance().getImageSuccessCount();
            //deployment Template count
            int createdDeploymentTemplateCount = OSDDeploymentUtil.getInstance().getDeploymentTemplateCount();
            //deploy image Count
            int createdDeployImageCount = OSDTaskConfigUtil.getInstance().getTaskCount();
            //bootable media count
            int createdBootableMediaCount = OSDPEMediaUtil.getInstance().getMediaSuccessCount();
            // The string opens with "|" and every field ends with "|", so each field is bracketed
            // by pipes.
            String customerOSDUsedDetails = "|";
            customerOSDUsedDetails = customerOSDUsedDetails + "lwk-" + licensedWorkStationCount + "|";
            customerOSDUsedDetails = customerOSDUsedDetails + "lsr-" + licensedServerCount + "|";
            customerOSDUsedDetails = customerOSDUsedDetails + "img-" + createdImageCount + "|";
            customerOSDUsedDetails = customerOSDUsedDetails + "dtmp-" + createdDeploymentTemplateCount + "|";
            customerOSDUsedDetails = customerOSDUsedDetails + "dimg-" + createdDeployImageCount + "|";
            customerOSDUsedDetails = customerOSDUsedDetails + "bm-" + createdBootableMediaCount + "|";
            customerOSDUsedDetails = customerOSDUsedDetails + "dsr-" + deployedServerMachineCount + "|";
            customerOSDUsedDetails = customerOSDUsedDetails + "dwk-" + deployedWorkStationCount + "|";
            final PrintWriter out = response.getWriter();
            out.print(customerOSDUsedDetails);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception getOSDInfoForCustomer() : " + e);
        }
        return null;
    }

    /**
     * Unlike setDomainDetails, this helper rethrows after logging, so a failure reaches execute's
     * outer catch and the osdError forward.
     */
    public ActionForward setIpPeMediaVersionMsgBox(final HttpServletRequest request, final HttpServletResponse response, final ActionMapping actionMapping) throws Exception {

        try {
            OSDWebClientUtil.getInstance().setServerIPMediaVersionMessage(request,CustomerInfoUtil.getInstance().getCustomerId());
            return actionMapping.findForward("PE_MEDIA_MESSAGE_BOX");
        } catch (Exception ex) {
            logger.log(Level.WARNING,"Exception in setIpPeMediaVersionMsgBox : ",ex);
            throw ex;
        }
    }

    /**
     * RESOURCE_ID takes precedence over domainName. The modifyDomain forward is returned in every
     * case, including when neither parameter is sent (then no domainDetails attribute is set) and
     * when an exception was logged.
     */
    public ActionForward setDomainDetails(final HttpServletRequest request, final HttpServletResponse response, final ActionMapping mapping) throws Exception {
        try {
            final String domainName = request.getParameter("domainName");
            final String resID = request.getParameter("RESOURCE_ID");
            Properties props = null;
            if (resID != null) {
                // A non-numeric RESOURCE_ID throws here. The catch below logs it and the view gets
                // no domain details.
                Long resourceID = new Long(resID);
                props = constructDomainProps(resourceID); 
            } else if (domainName != null) {
                props = constructDomainProps(domainName);
            }

            if (props != null) {
                // This replaces the actionToPerform value chosen by constructDomainProps. The view
                // therefore only ever receives "edit" or "editAndSelectComputers" from this
                // method.
                props.put("actionToPerform", "edit"); // No I18N
                props.put("currentPage", "editCredPage"); //No I18N
                // Requires both USER_NAME and PASSWORD to be non-empty. Unlike
                // constructDomainProps, this check does not treat "--" as empty, so a "--"
                // password still selects editAndSelectComputers.
                if (props.get("USER_NAME") != null && !props.get("USER_NAME").equals("") && props.get("PASSWORD") != null && !props.get("PASSWORD").equals("")) { //No I18N
                    props.put("actionToPerform", "editAndSelectComputers");// No I18N
                    String userName = (String) props.get("USER_NAME");
                    props.setProperty("USER_NAME", userName);
                }
                // For this product type the domain is always treated as AD, and isShowAD=No is set
                // for the view.
                if (DMApplicationHandler.isMdmProduct()) {
                    props.put("IS_AD_DOMAIN", "true");
                    request.setAttribute("isShowAD", "No");
                }
                // The NetBIOS name and NAME are encoded in place because the whole Properties
                // object goes to the view as domainDetails.
                if (props.get("DOMAIN_NETBIOS_NAME") != null) { // NO I18N
                    String encodedDomainName = DMIAMEncoder.encodeHTMLAttribute((String) props.get("DOMAIN_NETBIOS_NAME"));
                    props.put("DOMAIN_NETBIOS_NAME", encodedDomainName);
                }
                if (props.get("NAME") != null) { // NO I18N
                    String encodedName = DMIAMEncoder.encodeHTMLAttribute((String) props.get("NAME"));
                    props.put("NAME", encodedName);
                }
                request.setAttribute("domainDetails", props); //No I18N

                String domParam = request.getParameter("domParam"); //No I18N
                // domParam is echoed back encoded only when it is non-empty.
                if (domParam != null && !domParam.equals("")) { //No I18N
                    request.setAttribute("domParam", encodeAttribute(domParam)); //No I18N
                }
            }
        } catch (Exception exp) {
            logger.log(Level.WARNING, "Exception in setDomainDetails : ", exp); //No I18N

        }
        return mapping.findForward("modifyDomain");
    }

    /**
     * Here a value counts as blank when it is null, "" or "--". With DC, user and password all
     * set, the AD tree is enabled and the domain is marked AD. With DC blank but user and password
     * set, the workgroup tree is enabled and the domain is marked non-AD. Otherwise both tree
     * flags stay false. For example, DC "dc1", user "admin" and password "x" give buildADTree true
     * and actionToPerform showComputerAndEditCred.
     */
    private Properties constructDomainProps(Long resourceID) throws Exception {
        Properties props = DomainHandler.getInstance().getDomainInfo(resourceID);
        String adDomainName = (String) props.get("AD_DOMAIN_NAME"); // No I18N
        String dcName = (String) props.get("DC_NAME"); // No I18N
        String userName = (String) props.get("USER_NAME"); // No I18N
        String password = (String) props.get("PASSWORD"); // No I18N

        // This first call passes the properties before any tree or action keys are added.
        SoMADUtil.getInstance().setCurrentDomainDetails(props);
        props.put("buildADTree", "false");  //no I18N
        props.put("buildWGTree", "false");  //no I18N

        if ((dcName != null && !dcName.equals("") && !dcName.equals("--")) && (userName != null && !userName.equals("") && !userName.equals("--")) && (password != null && !password.equals("") && !password.equals("--"))) {	// NO I18N
            props.put("buildADTree", "true");	// NO I18N
            props.put("IS_AD_DOMAIN", "true");	// NO I18N
        } else if ((dcName == null || dcName.equals("") || dcName.equals("--")) && (userName != null && !userName.equals("") && !userName.equals("--")) && (password != null && !password.equals("") && !password.equals("--"))) { // NO I18N
            props.put("buildWGTree", "true"); // NO I18N
            props.put("IS_AD_DOMAIN", "false"); // NO I18N
        }

        // When all four fields are blank (for example, all four are "--"), the action is
        // showComputer. The domain details are then passed again, this time including the tree
        // flags and the action. With user and password present, the action is
        // showComputerAndEditCred. Every other mix falls back to showComputer.
        if ((adDomainName == null || adDomainName.equals("") || adDomainName.equals("--")) && (dcName == null || dcName.equals("") || dcName.equals("--")) && (userName == null || userName.equals("") || userName.equals("--")) && (password == null || password.equals("") || password.equals("--"))) { // NO I18N
            props.put("actionToPerform", "showComputer"); // NO I18N
            SoMADUtil.getInstance().setCurrentDomainDetails(props);
        } else if ((userName != null && !userName.equals("") && !userName.equals("--")) && (password != null && !password.equals("") && !password.equals("--"))){ // NO I18N
            props.put("actionToPerform", "showComputerAndEditCred"); // NO I18N
        } else {
            props.put("actionToPerform", "showComputer");  // NO I18N
        }
        return props;
    }

    /**
     * Looks up the domain by name and applies the same blank rules, tree flags and actionToPerform
     * choice as the resource-id overload. The one difference is that it makes no second
     * setCurrentDomainDetails call in the all-blank case.
     */
    private Properties constructDomainProps(String domainName) throws SyMException, Exception {
        Properties props = DomainHandler.getInstance().getDomainInfo(domainName);
        String adDomainName = (String) props.get("AD_DOMAIN_NAME"); // No I18N
        String dcName = (String) props.get("DC_NAME"); // No I18N
        String userName = (String) props.get("USER_NAME"); // No I18N
        String password = (String) props.get("PASSWORD"); // No I18N
        
        // Called before the tree and action keys are added, as in the resource-id overload.
        SoMADUtil.getInstance().setCurrentDomainDetails(props);
        props.put("buildADTree", "false"); //no I18N
        props.put("buildWGTree", "false"); //no I18N

        if ((dcName != null && !dcName.equals("") && !dcName.equals("--")) && (userName != null && !userName.equals("") && !userName.equals("--")) && (password != null && !password.equals("") && !password.equals("--"))) {	// NO I18N
            props.put("buildADTree", "true");	// NO I18N
            props.put("IS_AD_DOMAIN", "true");	// NO I18N
        } else if ((dcName == null || dcName.equals("") || dcName.equals("--")) && (userName != null && !userName.equals("") && !userName.equals("--")) && (password != null && !password.equals("") && !password.equals("--"))) { // NO I18N
            props.put("buildWGTree", "true"); // NO I18N
            props.put("IS_AD_DOMAIN", "false"); // NO I18N
        }

        // All four fields blank gives showComputer. User and password both set gives
        // showComputerAndEditCred. Any other mix also gives showComputer.
        if ((adDomainName == null || adDomainName.equals("") || adDomainName.equals("--")) && (dcName == null || dcName.equals("") || dcName.equals("--")) && (userName == null || userName.equals("") || userName.equals("--")) && (password == null || password.equals("") || password.equals("--"))) { // NO I18N
            props.put("actionToPerform", "showComputer"); // NO I18N
        } else if ((userName != null && !userName.equals("") && !userName.equals("--")) && (password != null && !password.equals("") && !password.equals("--"))){ // NO I18N
            props.put("actionToPerform", "showComputerAndEditCred"); // NO I18N
        } else {
            props.put("actionToPerform", "showComputer"); // NO I18N
        }
        return props;
    }
}
