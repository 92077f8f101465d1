/*
 * Handles the imaging-library requests picked by the actionToCall parameter: reporting whether the
 * delete alert is on, deleting one or many images, retrying image creation, and sending stop,
 * pause or resume requests to an agent. Only the alert query is answered before the
 * OSD_Imaging_Write role check; every other action needs that role. Results go out as plain-text
 * status tokens on the response writer with a null forward, while a missing role or an uncaught
 * exception forwards to a named mapping. The IMAGE_DELETE_ALERT_CACHE entry is shared state:
 * either delete action sets it to false when the checkbox is ticked, and the alert query reads it.
 * Deletes run in a fixed order (share files, replicated copies, then database rows), so a failure
 * part way leaves the earlier steps done.
 */
package com.me.osd.webclient.action.imaging;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.osd.server.util.OSDAgentUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDUtil;

import java.io.PrintWriter;
import java.util.Iterator;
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

public class ImageProcessAction extends Action {

    /**
     * Shared "OSDLogger" logger, also used by getRequestJSON to log JSON-building failures before
     * rethrowing.
     */
    private Logger osdLogger = Logger.getLogger("OSDLogger");

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        try {
            String actionToCall = request.getParameter("actionToCall");
            // Set for every request, including the alert query and requests later refused for
            // lacking the role.
            request.getSession().setAttribute("selectedTab", "OSDeployer");
            osdLogger.log(Level.INFO, "ImageProcessAction::execute -> ActionToCall: " + actionToCall);
            PrintWriter out = response.getWriter();
            if (actionToCall != null && actionToCall.equalsIgnoreCase("isDeleteAlertEnabled")) {
                Boolean isDeleteAlertEnabled = (Boolean) ApiFactoryProvider.getCacheAccessAPI().getCache("IMAGE_DELETE_ALERT_CACHE");
                // A missing cache entry (null) counts as enabled, so only an explicit false prints
                // false.
                if (isDeleteAlertEnabled != null && !isDeleteAlertEnabled) {
                    out.print(false);
                } else {
                    out.print(true);
                }
                response.getWriter().close();
                return null;
            }
            // This check comes after the alert branch, so that branch is answered for users
            // without the write role.
            if (!DMUserHandler.isUserInRole(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID(), "OSD_Imaging_Write")) {
                request.setAttribute("setFooter", "false");
                return mapping.findForward("osdNotAuthorized");
            }
            if (actionToCall != null && actionToCall.equalsIgnoreCase("deleteMultipleImages")) {
                // parseBoolean yields false for a missing or non-"true" value, so the alert is
                // only switched off when the box was ticked.
                Boolean alertCheckBox = Boolean.parseBoolean(request.getParameter("checkBoxSelected"));
                if (alertCheckBox) {
                    ApiFactoryProvider.getCacheAccessAPI().putCache("IMAGE_DELETE_ALERT_CACHE", false);
                }
                // The parameter is a comma-separated list, e.g. "5,7" becomes ["5","7"]; if it is
                // missing, split throws and the outer handler forwards to osdError.
                String[] imageIDs = (request.getParameter("imageID")).split(",");
                // IMAGE_ID in the given list
                Iterator<String> imageNamesIterator = OSDUtil.getInstance().getPersistence()
                        .get("ImageDetails",
                                new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageIDs, QueryConstants.IN))
                        .get("ImageDetails", "IMAGE_NAME");
                // Names are gathered before deletion because deleteImageFromDB removes the rows
                // they come from; they are only used in the event log text.
                try {
                    StringJoiner imageNames = new StringJoiner(",");
                    while (imageNamesIterator.hasNext()) {
                        imageNames.add(imageNamesIterator.next());
                    }
                    for (String imageIDStr : imageIDs) {
                        // A non-numeric ID throws here and ends in multipleImageDeletionFailed,
                        // leaving share deletions for earlier IDs already done.
                        Long imageID = Long.valueOf(imageIDStr);
                        OSDImagingUtil.getInstance().deleteImageFromShare(imageID);
                    }
                    // A replica failure gets its own token and returns before the database rows
                    // are deleted and before the event is logged.
                    try {
                        OSDRemoteOfficeUtil.getInstance().deleteReplicatedImages(imageIDs);
                    } catch (Exception e) {
                        out.print("multipleReplicatedImageDeletionFailed");
                        return null;
                    }
                    OSDImagingUtil.getInstance().deleteImageFromDB(imageIDs);
                    out.print("multipleImageDeletionSuccess");
                    DCEventLogUtil.getInstance().addEvent(10005, SYMClientUtil.getCurrentlyLoggedInUserName(request), null,
                            "osd.imgLib.imaging.IMAGE_DELETED_EVENT", imageNames.toString(), false);
                } catch (Exception ex) {
                    out.print("multipleImageDeletionFailed");
                }
                return null;
            }
            // Every action below needs a numeric imageID; otherwise the outer handler forwards to
            // osdError.
            Long imageID = Long.parseLong(request.getParameter("imageID"));
            DataObject imageDO = OSDImagingUtil.getInstance().getImageDO(imageID);
            Long osdResourceID = (Long) imageDO.getFirstValue("ImageDetails", "OSD_RESOURCE_ID");
            Long clientID = null;
            // The image type decides which ImageDetails column supplies clientID: type 1 uses
            // OSD_RESOURCE_ID, any other type uses IMAGE_INITIATED_TIME.
            int imageType = Integer.parseInt(imageDO.getFirstValue("ImageDetails", "IMAGE_TYPE").toString());
            if (imageType == 1) {
                clientID = osdResourceID;
            } else {
                clientID = (Long) imageDO.getFirstValue("ImageDetails", "IMAGE_INITIATED_TIME");
            }
            if (actionToCall != null && actionToCall.equalsIgnoreCase("deleteImage")) {
                try {
                    Boolean alertCheckBox = Boolean.parseBoolean(request.getParameter("checkBoxSelected"));
                    if (alertCheckBox) {
                        ApiFactoryProvider.getCacheAccessAPI().putCache("IMAGE_DELETE_ALERT_CACHE", false);
                    }
                    // Read before deletion for the same reason as in the multi-image branch.
                    String imageName = OSDUtil.getInstance().getPersistence()
                            .get("ImageDetails",
                                    new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL))
                            .getFirstValue("ImageDetails", "IMAGE_NAME").toString();
                    OSDImagingUtil.getInstance().deleteImageFromShare(imageID);
                    try {
                        OSDRemoteOfficeUtil.getInstance().deleteReplicatedImages(new String[] { imageID.toString() });
                    } catch (Exception e) {
                        out.print("replicatedImageDeletionFailed");
                        return null;
                    }
                    OSDImagingUtil.getInstance().deleteImageFromDB(new String[] { imageID.toString() });
                    DCEventLogUtil.getInstance().addEvent(10005, SYMClientUtil.getCurrentlyLoggedInUserName(request), null,
                            "osd.imgLib.imaging.IMAGE_DELETED_EVENT", imageName, false);
                    out.print("imageDeletionSuccess");
                    return null;
                } catch (Exception e) {
                    out.print("imageDeletionFailed");
                    return null;
                }
            } else if (actionToCall != null && actionToCall.equalsIgnoreCase("retryImage")) {
                try {
                    // The retry JSON is handed to processImageDetails with the resource and client
                    // IDs instead of going straight to the agent.
                    String requestJSON = getRequestJSON(imageID, 17);
                    OSDImagingUtil.getInstance().processImageDetails(requestJSON, osdResourceID, clientID);
                    OSDImagingUtil.getInstance().updateImageStatusForRequestSent(imageID, 17);
                    String imageName = OSDUtil.getInstance().getPersistence()
                            .get("ImageDetails",
                                    new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL))
                            .getFirstValue("ImageDetails", "IMAGE_NAME").toString();
                    DCEventLogUtil.getInstance().addEvent(10004, SYMClientUtil.getCurrentlyLoggedInUserName(request), null,
                            "osd.imgLib.imaging.IMAGE_RETRY_EVENT", imageName, false);
                    out.print("imageRetrySuccess");
                    return null;
                } catch (Exception e) {
                    // Any failure in the retry steps, including building the JSON, marks the image
                    // as re-creation failed before reporting.
                    OSDImagingUtil.getInstance().updateImageReCreationFailed(imageID);
                    out.print("imageRetryFailed");
                    return null;
                }
            } else if (actionToCall != null && actionToCall.equalsIgnoreCase("stopImage")) {
                // Stop, pause and resume send the JSON straight to the agent for clientID and then
                // record the request as sent; none of them writes a response body, and their
                // exceptions reach the outer handler.
                String requestJSON = getRequestJSON(imageID, 2);
                OSDAgentUtil.getInstance().sendDataToAgent(clientID, requestJSON);
                OSDImagingUtil.getInstance().updateImageStatusForRequestSent(imageID, 2);
                String imageName = OSDUtil.getInstance().getPersistence()
                        .get("ImageDetails",
                                new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL))
                        .getFirstValue("ImageDetails", "IMAGE_NAME").toString();
                // Of the agent actions, only stop writes an event log entry.
                DCEventLogUtil.getInstance().addEvent(10003, SYMClientUtil.getCurrentlyLoggedInUserName(request), null,
                        "osd.imgLib.imaging.IMAGE_STOP_EVENT", imageName, false);
                return null;
            } else if (actionToCall != null && actionToCall.equalsIgnoreCase("pauseImage")) {
                String requestJSON = getRequestJSON(imageID, 3);
                OSDAgentUtil.getInstance().sendDataToAgent(clientID, requestJSON);
                OSDImagingUtil.getInstance().updateImageStatusForRequestSent(imageID, 3);
                return null;
            } else if (actionToCall != null && actionToCall.equalsIgnoreCase("resumeImage")) {
                String requestJSON = getRequestJSON(imageID, 4);
                OSDAgentUtil.getInstance().sendDataToAgent(clientID, requestJSON);
                OSDImagingUtil.getInstance().updateImageStatusForRequestSent(imageID, 4);
            }
            // Reached by resume or by an unrecognised actionToCall after the role check and image
            // lookup, always with an empty body.
            return null;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in ImageLibraryAction execute method...", e);
            return mapping.findForward("osdError");
        }
    }

    /**
     * Builds an OSDRequest object holding ACTIVE_APPLICATION 4 and the given REQUEST_TYPE, e.g.
     * requestType 3 gives an OSDRequest object with ACTIVE_APPLICATION 4 and REQUEST_TYPE 3, and
     * no ImageCreation field.
     */
    private String getRequestJSON(Long imageID, int requestType) throws Exception {
        try {
            JSONObject requestObj = new JSONObject();
            JSONObject innerObj = new JSONObject();
            innerObj.put("ACTIVE_APPLICATION", 4);
            innerObj.put("REQUEST_TYPE", requestType);
            // request type 17 re-creates the image and needs its creation details
            if (requestType == 17) {
                DataObject reCreateImageDO = OSDImagingUtil.getInstance().getReCreateImageDO(imageID);
                innerObj.put("ImageCreation", OSDImagingUtil.getInstance().getImageReCreationJSON(reCreateImageDO));
            }
            requestObj.put("OSDRequest", innerObj);
            return requestObj.toString();
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in JSON Formation...", e);
            throw e;
        }
    }
}
