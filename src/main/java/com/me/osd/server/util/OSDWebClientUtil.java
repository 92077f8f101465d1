/*
 * Puts message-box properties, flags and listings onto servlet requests for the OS deployment
 * pages, reading tables through the shared db() helper. Message boxes are first unhidden for the
 * customer, then their property list is stored under a request attribute, choosing a _WRITE or
 * _READ variant from the user's roles where needed. Several flags come from OSD parameters or from
 * whether a table has any rows. Getting-started state lives in a per-user parameter: absent on the
 * first visit, then marked as displayed, and hidden only once the user closes it.
 */
package com.me.osd.server.util;

import static com.me.osd.server.util.OSDTaskConfigUtil.db;
import static com.me.osd.server.util.OSDTaskConfigUtil.eq;
import static com.me.osd.server.util.OSDTaskConfigUtil.json;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.osd.server.admin.OSDShareRepository;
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
    /**
     * Five minutes in milliseconds, 5 × 60 × 1000 = 300000, returned by
     * getOneLineMessageBoxViewTiming.
     */
    private static final long ONE_LINE_MESSAGE_VIEW_MILLIS = 5 * 60 * 1000L;
    private static OSDWebClientUtil instance;

    /**
     * Lazily created on first call; synchronized so concurrent first callers get the same
     * instance.
     */
    public static synchronized OSDWebClientUtil getInstance() {
        if (instance == null) {
            instance = new OSDWebClientUtil();
        }
        return instance;
    }

    /**
     * Holding either of the two write roles counts as a writer; everyone else gets the read
     * variants.
     */
    private boolean isWriteUser() {
        Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        return DMUserHandler.isUserInRole(loginId, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Write");
    }

    /**
     * For example, "X" becomes "X_WRITE" for a writer and "X_READ" otherwise.
     */
    String withRole(String name) {
        return name + (isWriteUser() ? "_WRITE" : "_READ");
    }

    // Shows the box name_WRITE or name_READ, after the user's roles, under the request attribute name.
    public void showRoleMessageBox(HttpServletRequest request, Long customerId, String name) {
        showMessageBox(request, customerId, name, withRole(name));
    }

    // Shows the framework message box msgName under the request attribute.
    private void showMessageBox(HttpServletRequest request, Long customerId, String attribute, String msgName) {
        // The property list is read after unhiding and stored under attribute, which can differ
        // from msgName, so the page looks the box up by attribute.
        MessageProvider.getInstance().unhideMessage(msgName, customerId);
        request.setAttribute(attribute, MessageProvider.getInstance().getPropertiesList(msgName, null, customerId, request));
    }

    public void showFeatureRequestMsgBox(HttpServletRequest request, Long customerId) throws Exception {
        String name = OSDWebConstants.OSD_FEATURE_REQUEST_MESSAGE_BOX;
        // The attribute stays the base name in both cases, so the page reads one attribute
        // whichever box was chosen.
        showMessageBox(request, customerId, name, isWriteUser() ? OSDWebConstants.OSD_FEATURE_REQUEST_MESSAGE_BOX_WRITE : name);
    }

    public void showDomainsWithoutCredentialMsgBox(HttpServletRequest request, Long customerId) throws Exception {
        // parseBoolean gives false for null or any text other than "true" in any case. The two
        // checks are independent, so both boxes can show on one request.
        if (Boolean.parseBoolean(OSDUtil.getInstance().getOSDParameter("NO_CREDENTIAL_SPECIFIED"))) {
            showRoleMessageBox(request, customerId, OSDWebConstants.OSD_NO_DOMAIN_CREDENTIAL_SPECIFIED);
        }
        if (Boolean.parseBoolean(OSDUtil.getInstance().getOSDParameter("DOMAIN_CREDENTIALS_NEEDS_TO_UPDATE"))) {
            showRoleMessageBox(request, customerId, OSDWebConstants.OSD_DOMAIN_PASSWORD_CHANGED);
        }
    }

    public void showApacheServerRestartMsgBox(HttpServletRequest request) throws Exception {
        if (Boolean.parseBoolean(OSDUtil.getInstance().getOSDParameter("IS_SERVER_RESTART_REQUIRED"))) {
            showMessageBox(request, CustomerInfoUtil.getInstance().getCustomerId(), "apacheMsg", "OSD_RO_APACHE_RESTART");
        }
    }

    // No remote office has a distribution server that is available for OS deployment.
    public void showOSDRemoteOfficeNotAvailMsg(HttpServletRequest request) throws Exception {
        // Status -1 is left out, so a row with any other status counts as available; the box also
        // shows when the table has no rows at all.
        Criteria available = new Criteria(Column.getColumn("OSDDSDetails", "DS_STATUS"), -1, QueryConstants.NOT_EQUAL);
        if (db().get("OSDDSDetails", available).isEmpty()) {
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
        // Only the closed state hides the box: a null or displayed state both give true.
        request.setAttribute(OSDWebConstants.GETTING_STARTED, !OSDWebConstants.GETTING_STARTED_USER_CLOSED.equals(state));
        // Stored only on the first visit, after the attribute is set, so that request still shows
        // the box and later ones find the displayed state.
        if (state == null) {
            SyMUtil.updateUserParameter(userId, OSDWebConstants.OSD_GETTING_STARTED, OSDWebConstants.GETTING_STARTED_DISPLAYED);
        }
    }

    public ActionForward showGettingStarted(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Records the closure and writes "true" as the whole reply; returning null tells Struts
        // not to forward.
        if (Boolean.parseBoolean(request.getParameter("close"))) {
            SyMUtil.updateUserParameter(ApiFactoryProvider.getAuthUtilAccessAPI().getUserID(), OSDWebConstants.OSD_GETTING_STARTED,
                    OSDWebConstants.GETTING_STARTED_USER_CLOSED);
            response.getWriter().print(true);
            return null;
        }
        // Each step counts as done once its table holds any row, so the flag is the negation of
        // the empty check; media instead needs at least one successful build.
        request.setAttribute("repositoryAdded", !getModuleGettingStartedStatus("ShareRepository"));
        request.setAttribute("imageCreated", !getModuleGettingStartedStatus("ImageDetails"));
        request.setAttribute("templateCreated", !getModuleGettingStartedStatus("DeploymentTemplate"));
        request.setAttribute("mediaCreated", OSDPEMediaUtil.getInstance().getMediaSuccessCount() > 0);
        request.setAttribute("taskCreated", !getModuleGettingStartedStatus("OSDDeploymentTaskInfo"));
        return mapping.findForward(OSDWebConstants.GETTING_STARTED);
    }

    // True while nothing has been created in the table, so the getting-started steps still apply.
    public boolean getModuleGettingStartedStatus(String tableName) throws Exception {
        // A null criteria fetches every row of the table, and the step applies only while that
        // result is empty.
        return db().get(tableName, (Criteria) null).isEmpty();
    }

    /**
     * Counts by advancing the iterator, so it is exhausted afterwards and cannot be reused by the
     * caller.
     */
    public int getIteratorSize(Iterator iterator) {
        int size = 0;
        for (; iterator.hasNext(); iterator.next()) {
            size++;
        }
        return size;
    }

    /**
     * Builds one JSON object from the office row, then any linked replication policy, then the
     * distribution server status.
     */
    public JSONObject getOSDRODetailsForModify(Long remoteOfficeId) throws Exception {
        Row office = db().get("BranchOfficeDetails", eq("BranchOfficeDetails", "BRANCH_OFFICE_ID", remoteOfficeId)).getFirstRow("BranchOfficeDetails");
        if (office == null) {
            // An unknown office id fails here instead of returning a partial object.
            throw new IllegalArgumentException("Unknown remote office " + remoteOfficeId);
        }
        JSONObject details = json(office);
        Object policyId = db().get("OSDPolicyToBranchOfficeRel", eq("OSDPolicyToBranchOfficeRel", "BRANCH_OFFICE_ID", remoteOfficeId))
                .getFirstValue("OSDPolicyToBranchOfficeRel", "POLICY_ID");
        // No relation row, or a relation pointing at a missing policy, leaves only the office
        // columns.
        Row policy = policyId == null ? null : db().get("OSDReplicationPolicy", eq("OSDReplicationPolicy", "POLICY_ID", policyId)).getFirstRow("OSDReplicationPolicy");
        if (policy != null) {
            JSONObject rule = json(policy);
            // Policy columns overwrite office columns of the same name.
            rule.keySet().forEach(column -> details.put(column, rule.get(column)));
        }
        DataObject ds = db().get("OSDDSDetails", eq("OSDDSDetails", "BRANCH_OFFICE_ID", remoteOfficeId));
        // DS_STATUS is 0 when the office has no distribution server row; put returns the same
        // object, which is the result.
        return details.put("DS_STATUS", ds.isEmpty() ? 0 : ds.getFirstValue("OSDDSDetails", "DS_STATUS"));
    }

    public JSONArray getRepositoryFiles(Long shareRepositoryId) throws Exception {
        String location = OSDShareRepository.getInstance().getStorageLocation(shareRepositoryId);
        // listFiles returns null when the path is not a readable directory, so both that case and
        // an unknown repository end in the same exception.
        File[] files = location == null ? null : new File(location).listFiles();
        if (files == null) {
            throw new IllegalArgumentException("Unknown repository or folder not readable: " + shareRepositoryId);
        }
        // Sorted by File's natural ordering on the path, so the listing order does not depend on
        // the file system.
        Arrays.sort(files);
        JSONArray list = new JSONArray();
        for (File file : files) {
            // Folders report SIZE 0; MODIFIED_TIME is epoch milliseconds as lastModified gives it.
            list.put(new JSONObject().put("NAME", file.getName()).put("IS_FOLDER", file.isDirectory())
                    .put("SIZE", file.isDirectory() ? 0L : file.length()).put("MODIFIED_TIME", file.lastModified()));
        }
        return list;
    }

    // PE media marked for recreation after the server IP (-1) or the media version (-2) changed.
    public void setServerIPMediaVersionMessage(HttpServletRequest request, Long customerId) throws Exception {
        boolean ipChanged = !db().get("PEMediaDetails", eq("PEMediaDetails", "MEDIA_STATUS", -1)).isEmpty();
        boolean versionChanged = !db().get("PEMediaDetails", eq("PEMediaDetails", "MEDIA_STATUS", -2)).isEmpty();
        // Both statuses present picks the combined box; otherwise the single matching one, or null
        // for none. For example, rows with -2 only give OSD_MEDIA_VERSION_CHANGE, shown under that
        // name plus "_MSG".
        String name = ipChanged && versionChanged ? OSDWebConstants.OSD_SERVER_IP_VERSION_CHANGE
                : ipChanged ? OSDWebConstants.OSD_SERVER_IP_CHANGE : versionChanged ? OSDWebConstants.OSD_MEDIA_VERSION_CHANGE : null;
        // The flag is set either way, so the page always finds UPDATE_PE_MEDIA.
        request.setAttribute(OSDWebConstants.UPDATE_PE_MEDIA, name != null);
        if (name != null) {
            showMessageBox(request, customerId, name + "_MSG", name);
        }
    }
}
