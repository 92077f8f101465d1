package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.osd.server.constants.OSDWebConstants;
import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

public class OSDWebClientUtil {
    private static final long ONE_LINE_MESSAGE_VIEW_MILLIS = 5 * 60 * 1000L;
    private static OSDWebClientUtil instance;

    public static synchronized OSDWebClientUtil getInstance() {
        if (instance == null) {
            instance = new OSDWebClientUtil();
        }
        return instance;
    }

    public boolean isWriteUser() {
        Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        return DMUserHandler.isUserInRole(loginId, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Write");
    }

    // Shows the framework message box msgName under the request attribute.
    public void showMessageBox(HttpServletRequest request, Long customerId, String attribute, String msgName) {
        MessageProvider.getInstance().unhideMessage(msgName, customerId);
        request.setAttribute(attribute, MessageProvider.getInstance().getPropertiesList(msgName, null, customerId, request));
    }

    public void showFeatureRequestMsgBox(HttpServletRequest request, Long customerId) throws Exception {
        String name = OSDWebConstants.OSD_FEATURE_REQUEST_MESSAGE_BOX;
        showMessageBox(request, customerId, name, isWriteUser() ? OSDWebConstants.OSD_FEATURE_REQUEST_MESSAGE_BOX_WRITE : name);
    }

    public void showDomainsWithoutCredentialMsgBox(HttpServletRequest request, Long customerId) throws Exception {
        String suffix = isWriteUser() ? "_WRITE" : "_READ";
        if (Boolean.parseBoolean(OSDUtil.getInstance().getOSDParameter("NO_CREDENTIAL_SPECIFIED"))) {
            String name = OSDWebConstants.OSD_NO_DOMAIN_CREDENTIAL_SPECIFIED;
            showMessageBox(request, customerId, name, name + suffix);
        }
        if (Boolean.parseBoolean(OSDUtil.getInstance().getOSDParameter("DOMAIN_CREDENTIALS_NEEDS_TO_UPDATE"))) {
            String name = OSDWebConstants.OSD_DOMAIN_PASSWORD_CHANGED;
            showMessageBox(request, customerId, name, name + suffix);
        }
    }

    public void showApacheServerRestartMsgBox(HttpServletRequest request) throws Exception {
        if (Boolean.parseBoolean(OSDUtil.getInstance().getOSDParameter("IS_SERVER_RESTART_REQUIRED"))) {
            showMessageBox(request, CustomerInfoUtil.getInstance().getCustomerId(), "apacheMsg", "OSD_RO_APACHE_RESTART");
        }
    }

    // No remote office has a distribution server that is available for OS deployment.
    public void showOSDRemoteOfficeNotAvailMsg(HttpServletRequest request) throws Exception {
        Criteria available = new Criteria(Column.getColumn("OSDDSDetails", "DS_STATUS"), -1, 1);
        if (OSDUtil.getInstance().getPersistence().get("OSDDSDetails", available).isEmpty()) {
            showMessageBox(request, CustomerInfoUtil.getInstance().getCustomerId(), "roNotAvailMsg", "OSD_RO_NOT_AVAILABLE");
        }
    }

    public Long getOneLineMessageBoxViewTiming() throws Exception {
        return ONE_LINE_MESSAGE_VIEW_MILLIS;
    }

    public void setAddToSoMDomainDetails(HttpServletRequest request, Long customerId) throws Exception {
        request.setAttribute(OSDWebConstants.ADD_TO_SOM_DOMAIN, SoMADUtil.getInstance().getAllManagedDomains(null));
    }

    // Shown until the user closes it; its first showing is remembered.
    public void setGettingStarted(HttpServletRequest request) throws Exception {
        Long userId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
        String state = SyMUtil.getUserParameter(userId, OSDWebConstants.OSD_GETTING_STARTED);
        request.setAttribute(OSDWebConstants.GETTING_STARTED, !OSDWebConstants.GETTING_STARTED_USER_CLOSED.equals(state));
        if (state == null) {
            SyMUtil.updateUserParameter(userId, OSDWebConstants.OSD_GETTING_STARTED, OSDWebConstants.GETTING_STARTED_DISPLAYED);
        }
    }

    public ActionForward showGettingStarted(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (Boolean.parseBoolean(request.getParameter("close"))) {
            SyMUtil.updateUserParameter(ApiFactoryProvider.getAuthUtilAccessAPI().getUserID(), OSDWebConstants.OSD_GETTING_STARTED,
                    OSDWebConstants.GETTING_STARTED_USER_CLOSED);
            response.getWriter().print(true);
            return null;
        }
        request.setAttribute("repositoryAdded", !getModuleGettingStartedStatus("ShareRepository"));
        request.setAttribute("imageCreated", !getModuleGettingStartedStatus("ImageDetails"));
        request.setAttribute("templateCreated", !getModuleGettingStartedStatus("DeploymentTemplate"));
        request.setAttribute("mediaCreated", OSDPEMediaUtil.getInstance().getMediaSuccessCount() > 0);
        request.setAttribute("taskCreated", !getModuleGettingStartedStatus("OSDDeploymentTaskInfo"));
        return mapping.findForward(OSDWebConstants.GETTING_STARTED);
    }

    // True while nothing has been created in the table, so the getting-started steps still apply.
    public boolean getModuleGettingStartedStatus(String tableName) throws Exception {
        return OSDUtil.getInstance().getPersistence().get(tableName, (Criteria) null).isEmpty();
    }

    public int getIteratorSize(Iterator iterator) {
        int size = 0;
        for (; iterator.hasNext(); iterator.next()) {
            size++;
        }
        return size;
    }

    public JSONObject getOSDRODetailsForModify(Long remoteOfficeId) throws Exception {
        Persistence persistence = OSDUtil.getInstance().getPersistence();
        JSONObject details = new JSONObject();
        putRow(details, persistence.get("BranchOfficeDetails", officeCriteria("BranchOfficeDetails", remoteOfficeId)), "BranchOfficeDetails");
        if (details.isEmpty()) {
            throw new IllegalArgumentException("Unknown remote office " + remoteOfficeId);
        }
        DataObject policyRel = persistence.get("OSDPolicyToBranchOfficeRel", officeCriteria("OSDPolicyToBranchOfficeRel", remoteOfficeId));
        if (!policyRel.isEmpty()) {
            Object policyId = policyRel.getFirstValue("OSDPolicyToBranchOfficeRel", "POLICY_ID");
            putRow(details, persistence.get("OSDReplicationPolicy", new Criteria(Column.getColumn("OSDReplicationPolicy", "POLICY_ID"), policyId, 0)), "OSDReplicationPolicy");
        }
        DataObject ds = persistence.get("OSDDSDetails", officeCriteria("OSDDSDetails", remoteOfficeId));
        details.put("DS_STATUS", ds.isEmpty() ? 0 : ds.getFirstValue("OSDDSDetails", "DS_STATUS"));
        return details;
    }

    private Criteria officeCriteria(String table, Long remoteOfficeId) {
        return new Criteria(Column.getColumn(table, "BRANCH_OFFICE_ID"), remoteOfficeId, 0);
    }

    private void putRow(JSONObject json, DataObject dataObject, String table) throws Exception {
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getFirstRow(table);
            for (String column : row.getColumns()) {
                json.put(column, row.get(column));
            }
        }
    }

    public JSONArray getRepositoryFiles(Long shareRepositoryId) throws Exception {
        DataObject share = OSDUtil.getInstance().getPersistence().get("ShareRepository",
                new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), shareRepositoryId, 0));
        if (share.isEmpty()) {
            throw new IllegalArgumentException("Unknown repository " + shareRepositoryId);
        }
        File[] files = new File(String.valueOf(share.getFirstValue("ShareRepository", "STORAGE_LOCATION"))).listFiles();
        if (files == null) {
            throw new IllegalStateException("Repository folder not readable: " + share.getFirstValue("ShareRepository", "STORAGE_LOCATION"));
        }
        Arrays.sort(files);
        JSONArray list = new JSONArray();
        for (File file : files) {
            list.put(new JSONObject().put("NAME", file.getName()).put("IS_FOLDER", file.isDirectory())
                    .put("SIZE", file.isDirectory() ? 0L : file.length()).put("MODIFIED_TIME", file.lastModified()));
        }
        return list;
    }

    // PE media marked for recreation after the server IP (-1) or the media version (-2) changed.
    public void setServerIPMediaVersionMessage(HttpServletRequest request, Long customerId) throws Exception {
        Persistence persistence = OSDUtil.getInstance().getPersistence();
        boolean ipChanged = !persistence.get("PEMediaDetails", new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), -1, 0)).isEmpty();
        boolean versionChanged = !persistence.get("PEMediaDetails", new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), -2, 0)).isEmpty();
        String name = ipChanged && versionChanged ? OSDWebConstants.OSD_SERVER_IP_VERSION_CHANGE
                : ipChanged ? OSDWebConstants.OSD_SERVER_IP_CHANGE : versionChanged ? OSDWebConstants.OSD_MEDIA_VERSION_CHANGE : null;
        request.setAttribute(OSDWebConstants.UPDATE_PE_MEDIA, name != null);
        if (name != null) {
            showMessageBox(request, customerId, name + "_MSG", name);
        }
    }
}
