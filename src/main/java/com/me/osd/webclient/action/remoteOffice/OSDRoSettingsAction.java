/*
 * Serves the OS deployment remote-office screens as a Struts action: execute reads the action
 * parameter, checks the caller's roles, and dispatches to one private handler per action value.
 * Read-role actions (list, apacheMsg, taskDetails, roDetails) are tried first, and a value not
 * matched there falls through to the write-role switch, which needs deployment or imaging write
 * permission. Most handlers print JSON or plain text straight to the response writer and return
 * null so Struts renders nothing more, while list and roDetails fill request attributes and
 * forward to a view. Most handlers log and rethrow exceptions, which execute then catches and
 * turns into the osdError forward.
 */
package com.me.osd.webclient.action.remoteOffice;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.resource.ResourceDataProvider;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.osd.server.util.DCOSDUtil;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDTaskConfigUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.server.util.OSDWebClientUtil;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state besides the logger, so each request's data lives only in locals and request
 * attributes; this matters because a Struts action instance can serve concurrent requests.
 */
public class OSDRoSettingsAction extends Action {

    /**
     * Named logger shared by every handler, each of which logs its exception here at WARNING
     * before rethrowing or forwarding.
     */
    private Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Returns null whenever a handler has already written the response body, and returns a forward
     * for page views, for unauthorized users and for errors. A missing action parameter makes trim
     * throw, which lands in the catch below and yields osdError.
     */
    @Override
    public ActionForward execute(final ActionMapping actionmapping, final ActionForm actionform, final HttpServletRequest request, final HttpServletResponse response)
            throws Exception {
        try {
            // The tracking code is set on every request, including ones later refused or failing.
            request.setAttribute("trackingcode", ProductUrlLoader.getInstance().getValue("trackingcode"));
            String actionToCall = request.getParameter("action").trim();
            final Long userId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
            final Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            // Read permission is checked first; its switch returns for its four actions and breaks
            // for anything else, so a read-only user asking for a write action ends at
            // osdNotAuthorized rather than osdError.
            if (DMUserHandler.isUserInRole(userId, "OSD_Deployment_Read")) {
                switch (actionToCall) {
                    case "list":
                        OSDWebClientUtil.getInstance().showApacheServerRestartMsgBox(request);
                        OSDWebClientUtil.getInstance().showOSDRemoteOfficeNotAvailMsg(request);
                        request.setAttribute("selectedTreeElem", "OSD_RO");
                        return actionmapping.findForward("listOsdRo");
                    // apacheMsg stores the restart message properties on the request, then writes
                    // the same task JSON that taskDetails writes.
                    case "apacheMsg":
                        getServerRestartMessageBox(request);
                        getTaskRemoteOfficeDetails(request, response);
                        return null;
                    case "taskDetails":
                        getTaskRemoteOfficeDetails(request, response);
                        return null;
                    case "roDetails":
                        return getRemoteOfficeDetails(request, response, customerId, userId, actionmapping);
                    default:
                            break;
                }
            }
            // Either write role opens the second switch, where an unknown action goes to osdError;
            // a user with neither write role falls through to osdNotAuthorized.
            if (DMUserHandler.isUserInRole(userId, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(userId, "OSD_Imaging_Write")) {
                switch (actionToCall) {
                    case "syncImage":
                        return showImageSyncToRO(request, response, customerId, userId, actionmapping);
                    case "syncImages":
                        return showSyncImages(request, response, customerId, userId, actionmapping);
                    case "searchRO":
                        return getOSDRemoteOffices(request, response, customerId, userId, actionmapping);
                    case "searchImages":
                        return getOSDImagesToSync(request, response, customerId, userId, actionmapping);
                    case "replicateImage":
                        return replicateToRO(request, response, customerId, userId, actionmapping);
                    case "osdRemoteOffices":
                        // Prints the util's list of all remote offices as returned, with no filter
                        // taken from the request.
                        response.getWriter().print(OSDRemoteOfficeUtil.getInstance().getAllRemoteOffices());
                        return null;
                    // getOsdRo has two shapes: when the request carries a tab parameter, as
                    // checked by requestContains, it answers the task search by image and office;
                    // otherwise it prints office details with both filters null.
                    case "getOsdRo":
                        if (OSDUtil.getInstance().requestContains(request.getParameterNames(), "tab")) {
                            getRemoteOfficeDetailsForTask(request, response);
                            return null;
                        } else {
                            response.getWriter().print(OSDRemoteOfficeUtil.getInstance().getRemoteOfficeDetails(null, null));
                            return null;
                        }
                    case "DsStatus":
                        return getOSDDStatus(request, response, customerId, userId, actionmapping);
                    case "replicateActions":
                        return invokeReplicationActions(request, response, customerId, userId, actionmapping);
                    case "getImage":
                        return getImageDetails(request, response, actionmapping);
                    case "roSettings":
                        getOSDROModifyDetails(request, response);
                        return null;
                    default:
                        return actionmapping.findForward("osdError");
                }
            }
            // The footer is switched off before showing the not-authorized page.
            request.setAttribute("setFooter", "false");
            return actionmapping.findForward("osdNotAuthorized");
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in OSDROACTION : ", ex);
        }
        return actionmapping.findForward("osdError");
    }

    /**
     * Writes a JSON object telling the sync-to-office dialog what to show for one image.
     * IMAGE_STATUS is 0 with IMAGE_NAME when the image is unavailable, and -1 when its share path
     * contains a dollar sign; otherwise the object carries IMAGE_ID, OSD_RO and RO_STATUS instead.
     * Unlike the other handlers it does not rethrow: any exception, including a missing or
     * non-numeric IMAGE_ID, forwards to SyncImage.
     */
    private ActionForward showImageSyncToRO(final HttpServletRequest request, final HttpServletResponse response, final Long customerId, final Long userId, final ActionMapping mapping) throws Exception {
        try {
            PrintWriter out = response.getWriter();

            /*
             Responsible for rendering the options in the sync to RO page dynamically
             */
            Long imageId = Long.parseLong(request.getParameter("IMAGE_ID"));

            boolean imageAvailable = OSDImagingUtil.getInstance().getImageAvailableStatus(imageId);

            if (imageAvailable) {
                JSONObject osdImageToROSyncDetails = new JSONObject();
                Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageId, QueryConstants.EQUAL);

                // Reads the first STORAGE_LOCATION of the image's share repository; if that value
                // were null, toString would throw and send the request to the SyncImage forward.
                String sharePath = OSDImagingUtil.getInstance().getImageStorageDO(imageCriteria).getFirstValue("ShareRepository", "STORAGE_LOCATION").toString();

                if (sharePath.contains("$")) {
                    osdImageToROSyncDetails.put("IMAGE_STATUS", -1);

                } else {
                    // Looks for distribution servers whose DS_STATUS equals 1. With none,
                    // RO_STATUS is true and OSD_RO is an empty string; with at least one, OSD_RO
                    // holds the office details filtered by this image and RO_STATUS is false.
                    Criteria osdDSInstalledRO = new Criteria(Column.getColumn("OSDDSDetails", "DS_STATUS"), 1, QueryConstants.EQUAL);
                    DataObject dsDO = OSDRemoteOfficeUtil.getInstance().getDSDO(osdDSInstalledRO);
                    if (dsDO.isEmpty()) {
                        osdImageToROSyncDetails.put("IMAGE_ID", imageId);
                        osdImageToROSyncDetails.put("OSD_RO", "");
                        osdImageToROSyncDetails.put("RO_STATUS", true);
                    } else {
                        osdImageToROSyncDetails.put("IMAGE_ID", imageId);
                        osdImageToROSyncDetails.put("OSD_RO", OSDRemoteOfficeUtil.getInstance().getRemoteOfficeDetails(null, imageId));
                        osdImageToROSyncDetails.put("RO_STATUS", false);
                    }
                }
                out.print(osdImageToROSyncDetails);

            } else {
                String imageName = OSDImagingUtil.getInstance().getImageName(imageId);
                JSONObject imageAvailErr = new JSONObject();
                // A null name is replaced by an empty string because org.json drops a key put with
                // a null value, and the client would then miss IMAGE_NAME.
                if (imageName == null) {
                    imageName = "";
                }
                imageAvailErr.put("IMAGE_STATUS", 0);
                imageAvailErr.put("IMAGE_NAME", imageName);

                out.print(imageAvailErr);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in showImageSyncToRO : ", ex);
            return mapping.findForward("SyncImage");
        }
        return null;
    }

    /**
     * Builds the reverse view, the images that can go to one office RO. It queries images whose
     * IMAGE_STATUS is IMAGE_SUCCESS and whose STATUS is 1. IMG_SUCCESS is true when that query
     * finds nothing, and then only that flag is sent; otherwise it is false and the office details
     * plus the office's image list, with a null name filter, are added.
     */
    private ActionForward showSyncImages(final HttpServletRequest request, final HttpServletResponse response, final Long customerId, final Long userId, final ActionMapping mapping) throws Exception {
        try {
            Long remoteOfficeId = Long.parseLong(request.getParameter("RO"));
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_STATUS"), OSDImagingUtil.IMAGE_SUCCESS, QueryConstants.EQUAL);
            imageCriteria = imageCriteria.and(new Criteria(Column.getColumn("ImageDetails", "STATUS"), 1, QueryConstants.EQUAL));
            DataObject imagesDO = OSDImagingUtil.getInstance().getImageDO(imageCriteria);
            JSONObject roToImageSyncDetails = new JSONObject();
            if (imagesDO.isEmpty()) {
                roToImageSyncDetails.put("IMG_SUCCESS", true);
            } else {
                roToImageSyncDetails.put("IMG_SUCCESS", false);
                roToImageSyncDetails.put("OSD_RO", OSDRemoteOfficeUtil.getInstance().getRemoteOfficeDetails(remoteOfficeId, null));
                roToImageSyncDetails.put("ImageDetails", OSDImagingUtil.getInstance().getImages(remoteOfficeId, null));
            }
            response.getWriter().print(roToImageSyncDetails);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in showImageSyncToRO : ", ex);
            throw ex;
        }
        return null;
    }

    /**
     * Image search for one office: IMAGE_NAME may be absent, in which case null goes as the name
     * filter, the same call showSyncImages makes. A missing or non-numeric RO throws and is
     * rethrown to execute.
     */
    private ActionForward getOSDImagesToSync(final HttpServletRequest request, final HttpServletResponse response, final Long customerId, final Long userId, final ActionMapping mapping) throws Exception {
        try {
            String imageName = request.getParameter("IMAGE_NAME");
            Long remoteOfficeId = Long.parseLong(request.getParameter("RO"));
            response.getWriter().print(OSDImagingUtil.getInstance().getImages(remoteOfficeId, imageName));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getOSDImagesToSync : ", ex);
            throw ex;
        }
        return null;
    }

    /**
     * Office search by the OSD_RO parameter; the util's JSON result is printed unchanged, and an
     * absent parameter passes null.
     */
    private ActionForward getOSDRemoteOffices(final HttpServletRequest request, final HttpServletResponse response, final Long customerId, final Long userId,
            final ActionMapping mapping) throws Exception {
        try {
            String remoteOfficeName = request.getParameter("OSD_RO");
            response.getWriter().print(OSDRemoteOfficeUtil.getInstance().getRemoteOfficeDetailsJSON(remoteOfficeName));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getOSDRemoteOffices : ", ex);
            throw ex;
        }
        return null;
    }

    /**
     * Expects REPLICATE_DETAILS as a JSON array of office objects, each with an
     * ImageReplicationDetails array of objects carrying IMAGE_ID. Every image is checked before
     * anything is stored, and nothing is stored unless all are available; only then does
     * addImageReplicationDetails receive the whole array with the user ID, and 1 is printed.
     */
    private ActionForward replicateToRO(final HttpServletRequest request, final HttpServletResponse response, final Long customerId, final Long userId, final ActionMapping mapping) throws Exception {
        try {
            String replicationDetails = request.getParameter("REPLICATE_DETAILS");
            JSONArray remoteOffices = new JSONArray(replicationDetails);
            String notAvailableImages = "";
            // Example: two offices that both list image 5, which is unavailable and named img1,
            // yield img1,img1 followed by a dash and the localized not-available message, since
            // names are not de-duplicated.
            for (int i = 0; i < remoteOffices.length(); i++) {
                JSONObject remoteOffice = remoteOffices.getJSONObject(i);
                JSONArray images = remoteOffice.getJSONArray("ImageReplicationDetails");
                for (int j = 0; j < images.length(); j++) {
                    JSONObject image = images.getJSONObject(j);
                    Long imageId = image.getLong("IMAGE_ID");
                    boolean isImageAvailable = OSDImagingUtil.getInstance().getImageAvailableStatus(imageId);
                    if (!isImageAvailable) {
                        // The comma is added only once a name is already held, so the list never
                        // starts with a separator.
                        if (!notAvailableImages.equalsIgnoreCase("")) {
                            notAvailableImages += "," + OSDImagingUtil.getInstance().getImageName(imageId);
                        } else {
                            notAvailableImages = OSDImagingUtil.getInstance().getImageName(imageId);
                        }
                    }
                }
            }
            // The client tells success from failure by the body: the number 1 versus the name list
            // with the message.
            if (notAvailableImages.equalsIgnoreCase("")) {
                OSDRemoteOfficeUtil.getInstance().addImageReplicationDetails(remoteOffices, userId);
                response.getWriter().print(1);
            } else {
                response.getWriter().print(notAvailableImages + " - " + I18N.getMsg("osd.imgLib.imaging.IMAGES_NOT_AVAILABLE"));

            }

        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in replicateToRO() : ", ex);
            throw ex;
        }
        return null;
    }

    /**
     * Reports, as boolean PEMediaDetails, whether the office RO has PE media of type 1, plus the
     * util's distribution server status under OSDDSDetails.
     */
    private ActionForward getOSDDStatus(final HttpServletRequest request, final HttpServletResponse response, final Long customerId, final Long userId, final ActionMapping mapping) throws Exception {
        try {
            Long remoteOfficeId = Long.valueOf(request.getParameter("RO"));
            DataObject peMediaDetailsDO = OSDRemoteOfficeUtil.getInstance().getRoPXEMediaDO(remoteOfficeId);
            Row peMediaRow = null;
            // getRow is called only on a non-empty DO; an empty one leaves the row null, so the
            // flag is sent as false.
            if (!peMediaDetailsDO.isEmpty()) {
                peMediaRow = peMediaDetailsDO.getRow("PEMediaDetails", new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_TYPE"), 1, QueryConstants.EQUAL));
            }
            JSONObject responseJSON = new JSONObject();
            responseJSON.put("PEMediaDetails", peMediaRow != null);
            responseJSON.put("OSDDSDetails", OSDRemoteOfficeUtil.getInstance().getOSDDsStatus(remoteOfficeId));
            response.getWriter().print(responseJSON);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getOSDDStatus : ", ex);
            throw ex;
        }
        return null;
    }

    /**
     * Applies one replication command, chosen by type regardless of case, to replication
     * REPLICATION of office RO and writes a JSON reply. delete is refused with an ERROR message
     * while the replicated image is used by a deployment; stop, pause and resume echo the type in
     * MESSAGE; replicate and any other type print an empty object.
     */
    private ActionForward invokeReplicationActions(final HttpServletRequest request, final HttpServletResponse response, final Long customerId, final Long userId,
            final ActionMapping mapping) throws Exception {
        try {
            Long replicationId = Long.valueOf(request.getParameter("REPLICATION"));
            Long remoteOfficeId = Long.valueOf(request.getParameter("RO"));
            String action = request.getParameter("type");
            String i18nKey = "";
            int event = 0;
            JSONObject responseJSON = new JSONObject();
            // A missing type parameter throws here and is rethrown to execute, which forwards to
            // osdError.
            if (action.equalsIgnoreCase("delete")) {
                if (!OSDRemoteOfficeUtil.getInstance().isReplicatedImageUsedForDeployment(remoteOfficeId, replicationId)) {
                    OSDRemoteOfficeUtil.getInstance().deleteImageReplication(remoteOfficeId, replicationId);
                    responseJSON.put("MESSAGE", I18N.getMsg("osd.ro.imagereplication.DELETED"));
                    i18nKey = "osd.ro.imagereplication.DELETED_EVENT";
                    event = 10047;
                } else {
                    responseJSON.put("ERROR", I18N.getMsg("osd.ro.imagereplication.DEPLOYMENT"));
                }
            } else if (action.equalsIgnoreCase("stop")) {
                OSDRemoteOfficeUtil.getInstance().stopImageReplication(remoteOfficeId, replicationId);
                responseJSON.put("MESSAGE", action);
                i18nKey = "osd.ro.imagereplication.STOPPED_EVENT";
                event = 10043;
            } else if (action.equalsIgnoreCase("pause")) {
                OSDRemoteOfficeUtil.getInstance().pauseImageReplication(remoteOfficeId, replicationId);
                responseJSON.put("MESSAGE", action);
                i18nKey = "osd.ro.imagereplication.PAUSED_EVENT";
                event = 10045;
            } else if (action.equalsIgnoreCase("resume")) {
                OSDRemoteOfficeUtil.getInstance().resumeImageReplication(remoteOfficeId, replicationId);
                responseJSON.put("MESSAGE", action);
                i18nKey = "osd.ro.imagereplication.RESUME_EVENT";
                event = 10046;
            } else if (action.equalsIgnoreCase("replicate")) {
                OSDRemoteOfficeUtil.getInstance().invokeOnDemandImageReplication(remoteOfficeId, replicationId);
            }
            // Only commands that set i18nKey write an event: a delete that went through, stop,
            // pause and resume, with codes 10047, 10043, 10045 and 10046 paired to their keys. A
            // refused delete, replicate and unknown types log nothing.
            if (!i18nKey.equalsIgnoreCase("")) {
                Long imageID = (Long) OSDRemoteOfficeUtil.getInstance().getImageReplicationDO(replicationId).getFirstValue("ImageReplicationDetails", "IMAGE_ID");
                String imageName = OSDImagingUtil.getInstance().getImageName(imageID);
                String remoteOfficeName = DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeId);
                // Both names are joined by @@@ into one argument, for example img1@@@Branch, which
                // is passed as the event's message arguments.
                Object i18nArgs = imageName + "@@@" + remoteOfficeName;
                DCEventLogUtil.getInstance().addEvent(event, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, i18nKey, i18nArgs, false);
            }
            response.getWriter().print(responseJSON);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception invokeReplicationActions : ", ex);
            throw ex;
        }
        return null;
    }

    /**
     * Fills request attributes for the office detail page and forwards to roDetails. NAME is set
     * only when the office has a distribution server resource ID that is neither null nor -1 and
     * that resource row exists. Policy attributes are set only when a policy row links to the
     * office.
     */
    private ActionForward getRemoteOfficeDetails(final HttpServletRequest request, final HttpServletResponse response, final Long customerId, final Long userId,
            final ActionMapping mapping) throws Exception {
        try {
            request.setAttribute("selectedTreeElem", "OSD_RO");
            request.setAttribute("selectedTab", "OSDeployer");
            Long remoteOfficeId = Long.valueOf(request.getParameter("RO"));
            Long resourceId = DCOSDUtil.getInstance().getDSResourceIDForRemoteOffice(remoteOfficeId);
            if (resourceId != null && resourceId != -1) {
                Criteria dsResourceCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
                DataObject dsResourceDO = ResourceDataProvider.getResourceDO(dsResourceCriteria);
                if (!dsResourceDO.isEmpty()) {
                    request.setAttribute("NAME", dsResourceDO.getFirstValue("Resource", "NAME"));
                }
            }
            DataObject roPolicyDO = OSDRemoteOfficeUtil.getInstance().getROPolicyDO(remoteOfficeId);
            if (!roPolicyDO.isEmpty()) {
                Hashtable replicationPolicyDetails = DCOSDUtil.getInstance()
                        .getReplicationPolicyDetails((Long) roPolicyDO.getFirstValue("OSDPolicyToBranchOfficeRel", "POLICY_ID"));
                // The next replication period comes from the policy's days of week and window
                // start time; toString throws if either key is missing from the table, because
                // Hashtable.get then returns null.
                String nextReplicationPeriod = OSDRemoteOfficeUtil.getInstance().getNextReplicationPeriod(replicationPolicyDetails.get("REP_DAYS_OF_WEEK").toString(),
                        replicationPolicyDetails.get("REP_WINDOW_START_TIME").toString());
                request.setAttribute("POLICY_NAME", replicationPolicyDetails.get("POLICY_NAME"));
                request.setAttribute("POLICY_ID", replicationPolicyDetails.get("POLICY_ID"));
                request.setAttribute("NEXT_REPLICATION", nextReplicationPeriod);
            }
            request.setAttribute("PXEPEMedia", OSDRemoteOfficeUtil.getInstance().getPeMediaForRO(remoteOfficeId));
            request.setAttribute("TYPE", "RO");
            request.setAttribute("RO_NAME", DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeId));
            // RO_OSD_ENABLED is true exactly when no policy row was found for the office.
            request.setAttribute("RO_OSD_ENABLED", roPolicyDO.isEmpty());
            request.setAttribute("RO_ID", remoteOfficeId);
            // Replication status is asked for with only the office ID, passing null for the other
            // two arguments.
            request.setAttribute("OSD_RO", OSDRemoteOfficeUtil.getInstance().getImageReplicationStatus(null, remoteOfficeId, null));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception getRemoteOfficeDetails : ", ex);
            throw ex;
        }

        return mapping.findForward("roDetails");
    }

    /**
     * Given a deployment template, writes DS_STATUS, IMAGE_ID and IMAGE_STATUS for the template's
     * image. IMAGE_STATUS is true when some replication row for that image has REPLICATION_STATUS
     * equal to REPLICATED. An unknown template writes nothing and only logs at INFO, leaving the
     * response body empty.
     */
    private ActionForward getImageDetails(final HttpServletRequest request, final HttpServletResponse response, final ActionMapping actionMapping) throws Exception {
        try {
            osdLogger.log(Level.INFO, "Action ==> Get image details");
            Long templateID = Long.valueOf(request.getParameter("TEMPLATE_ID"));
            Criteria templateCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL);
            DataObject deploymentTemplateDO = OSDDeploymentUtil.getInstance().getDeploymentTemplateDO(templateCriteria);
            if (!deploymentTemplateDO.isEmpty()) {
                Long imageID = (Long) deploymentTemplateDO.getFirstValue("DeploymentTemplate", "IMAGE_ID");
                Criteria imageReplicatedCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
                imageReplicatedCriteria = imageReplicatedCriteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), OSDRemoteOfficeUtil.REPLICATED, QueryConstants.EQUAL));
                DataObject imageReplicationDO = OSDRemoteOfficeUtil.getInstance().getImageReplicationDO(imageReplicatedCriteria);
                // Both lookups pass null, fetching distribution server and remote office rows with
                // no filter.
                DataObject osdRemoteOfficeDO = OSDRemoteOfficeUtil.getInstance().getDSDO(null);
                DataObject remoteOfficeDO = DCOSDUtil.getInstance().getRemoteOfficeDetailsDO(null);
                int osdRoStatus = 3;
                if (remoteOfficeDO.isEmpty()) {
                    osdRoStatus = 1;
                }
                // The value sent is decided here: 0 when there are no distribution server rows, 1
                // when at least one row has a DS_STATUS other than -1, and 2 when every row is -1.
                // For example, rows with statuses -1 and 1 give 1, and rows with -1 and -1 give 2.
                if (osdRemoteOfficeDO.isEmpty()) {
                    osdRoStatus = 0;
                } else {
                    // NOT_EQUAL selects rows whose DS_STATUS is not -1, unlike the EQUAL matches
                    // used elsewhere in this class.
                    Iterator rows = osdRemoteOfficeDO.getRows("OSDDSDetails", new Criteria(Column.getColumn("OSDDSDetails", "DS_STATUS"), -1, QueryConstants.NOT_EQUAL));
                    int osdDSInstalledRO = OSDWebClientUtil.getInstance().getIteratorSize(rows);
                    if (osdDSInstalledRO > 0) {
                        osdRoStatus = 1;
                    } else {
                        osdRoStatus = 2;
                    }
                }
                final JSONObject imageReplicatedStatus = new JSONObject();
                imageReplicatedStatus.put("DS_STATUS", osdRoStatus);
                imageReplicatedStatus.put("IMAGE_ID", imageID);
                imageReplicatedStatus.put("IMAGE_STATUS", !imageReplicationDO.isEmpty());
                response.getWriter().print(imageReplicatedStatus);
            } else {
                osdLogger.log(Level.INFO, "Deployment template DO is empty");
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception getImageDetails : ", ex);
            throw ex;
        }
        return null;
    }

    /**
     * Answers the task-page search by image img and office RO, both optional. With both present,
     * both are passed, and an empty RO string also takes this branch. With only the image, office
     * is null; with only a non-empty office, image is null. With neither, nothing is written and
     * the body stays empty.
     */
    private void getRemoteOfficeDetailsForTask(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        try {
            Object image = request.getParameter("img");
            String remoteOffice = request.getParameter("RO");
            // A non-numeric img throws NumberFormatException, which is rethrown to execute.
            Long imageId = image != null ? Long.valueOf(image.toString()) : null;
            if (imageId != null && remoteOffice != null) {
                response.getWriter().print(OSDRemoteOfficeUtil.getInstance().getRoDetailsForSearch(imageId, remoteOffice.toString()));
            } else if (imageId != null && (remoteOffice == null || remoteOffice.equalsIgnoreCase(""))) {
                response.getWriter().print(OSDRemoteOfficeUtil.getInstance().getRoDetailsForSearch(imageId, null));
            } else if (imageId == null && remoteOffice != null && !remoteOffice.equalsIgnoreCase("")) {
                response.getWriter().print(OSDRemoteOfficeUtil.getInstance().getRoDetailsForSearch(null, remoteOffice));
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting remote office details for task : ", ex);
            throw ex;
        }
    }

    /**
     * Writes the util's modify-form data for office RO, which must be a numeric parameter or the
     * parse throws and execute forwards to osdError.
     */
    private void getOSDROModifyDetails(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        try {
            Long remoteOfficeID = Long.valueOf(request.getParameter("RO"));
            response.getWriter().print(OSDWebClientUtil.getInstance().getOSDRODetailsForModify(remoteOfficeID));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting remote office details for modify : ", ex);
            throw ex;
        }
    }

    /**
     * Unhides the OSD_RO_APACHE_RESTART message for the current customer and then reads its
     * properties into request attribute apacheMsg; only apacheMsg calls this, right before writing
     * task JSON.
     */
    private void getServerRestartMessageBox(final HttpServletRequest request) throws Exception {
        try {
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            final MessageProvider messageProvider = MessageProvider.getInstance();
            messageProvider.unhideMessage("OSD_RO_APACHE_RESTART", customerId);
            final Properties msgProperty = messageProvider.getPropertiesList("OSD_RO_APACHE_RESTART", null, customerId, request);
            request.setAttribute("apacheMsg", msgProperty);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in showing apache restart required message box", ex);
            throw ex;
        }
    }

    /**
     * Resolves the task parameter to its deployment task info, then its TEMPLATE_ID to an image
     * ID, and prints the util's remote office details for that image and task.
     */
    private void getTaskRemoteOfficeDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            Long taskID = Long.valueOf(request.getParameter("task"));
            DataObject taskDO = OSDTaskConfigUtil.getInstance().getTaskInfoDO(taskID);
            Long imageId = OSDDeploymentUtil.getInstance().getImageIDForTemplateID((Long) taskDO.getFirstValue("OSDDeploymentTaskInfo", "TEMPLATE_ID"));
            response.getWriter().print(OSDRemoteOfficeUtil.getInstance().getTaskRemoteOfficeDetails(imageId, taskID));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting task's remote office details", ex);
            throw ex;
        }
    }
}
