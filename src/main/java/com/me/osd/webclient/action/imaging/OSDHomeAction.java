/*
 * Serves the OS deployer tab: every request sets session tab markers and runs the license message
 * and license check before dispatching on actionToCall. showOSDeployerTab fills the homepage
 * request attributes for users with OSD_Imaging_Read, gettingStarted delegates to a helper,
 * ConfigureOsd forwards to the admin configuration page, saveOsdSettings switches the module and
 * runs tftp commands, and setTrialLicense applies a trial license. Unmatched actions fall through
 * to WebViewAPI.sendResponse, and any exception forwards to osdError.
 */
package com.me.osd.webclient.action.imaging;

import com.adventnet.client.view.web.WebViewAPI;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.osd.server.license.OSDExtendedTrial;
import com.me.osd.server.license.OSDLicenseUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.server.util.OSDWebClientUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class OSDHomeAction extends Action {

    private Logger logger = Logger.getLogger("OSDLogger");

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            String actionToCall = request.getParameter("actionToCall");
            // Fetched for every action but only used by the read-role check in showOSDeployerTab.
            Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            logger.log(Level.INFO, "OSDHomeAction::execute -> ActionToCall: " + actionToCall);
            request.getSession().setAttribute("selectedTab", "OSDeployer");
            request.getSession().setAttribute("selectedTreeElem", "ImagingLibrary");
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            // Both license calls run for every action before dispatch, so a failure here sends
            // every request to osdError.
            OSDUtil.getInstance().trialLicenseMsg(request, customerId);
            OSDUtil.getInstance().licenseCheck(request, customerId);
            if (actionToCall != null && actionToCall.equalsIgnoreCase("showOSDeployerTab")) {
                Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
                OSDWebClientUtil.getInstance().showFeatureRequestMsgBox(request, customerID);
                OSDWebClientUtil.getInstance().showApacheServerRestartMsgBox(request);
                OSDWebClientUtil.getInstance().showDomainsWithoutCredentialMsgBox(request, customerID);
                String trackingCode = ProductUrlLoader.getInstance().getValue("trackingcode");
                request.setAttribute("trackingCode", trackingCode);
                // The extended trial checks run before the read-role check, so they also run for
                // users who are then refused.
                OSDExtendedTrial.getInstance().checkAppliedLicenseCount();
                OSDExtendedTrial.getInstance().updateExtendedTrialLicense();
                if (DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Read")) {
                    OSDWebClientUtil.getInstance().setGettingStarted(request);
                    OSDUtil osdUtil = new OSDUtil();
                    osdUtil.enableDisableAddRepositoryMsg(request, customerID);
                    osdUtil.enableDisableNoTemplateCreatedMsg(request, customerID);
                    osdUtil.enableDisableWebSocketPortBlockedMsg(request, customerID);
                    osdUtil.enableDisableTFTPBlockedMsg(request, customerID);
                    osdUtil.enableDisableTFTPUSEMsg(request, customerID);
                    request.setAttribute("osList", OSDImagingUtil.getInstance().getOSList());
                    request.setAttribute("imgRoList", OSDImagingUtil.getInstance().getImagedRoList(null));
                    // Lets the page know whether an image creation is in progress so it can offer
                    // a refreshing view.
                    request.setAttribute("showRefreshView", OSDImagingUtil.getInstance().isImageCreationInProgress());
                    request.setAttribute("innerTabComponent", "ImageDetails");
                } else {
                    request.setAttribute("setFooter", "false");
                    return mapping.findForward("osdNotAuthorized");
                }
                return mapping.findForward("homepage");
            } else if (actionToCall != null && actionToCall.equalsIgnoreCase("gettingStarted")) {
                return OSDWebClientUtil.getInstance().showGettingStarted(mapping, form, request, response);
            } else if (actionToCall != null && actionToCall.equalsIgnoreCase("ConfigureOsd")) {
                String tabComponent = request.getParameter("tab");
                // Without tab=admin this branch returns nothing and control falls through to
                // WebViewAPI.sendResponse.
                if (tabComponent != null && tabComponent.equalsIgnoreCase("admin")) {
                    request.getSession().setAttribute("selectedTab", "Admin");
                    request.getSession().setAttribute("selectedTreeElem", "ConfigureOsd");
                    request.setAttribute("tab", "admin");
                    return mapping.findForward("ConfigureOsd");
                }
            } else if (actionToCall != null && actionToCall.equalsIgnoreCase("saveOsdSettings")) {
                boolean enableOSD = Boolean.parseBoolean(request.getParameter("enableOSD"));
                OSDUtil.getInstance().updateOSDModuleState(enableOSD);
                // The session is invalidated after the module state is saved, and the printed path
                // is the page the client should open next.
                request.getSession().invalidate();
                if (enableOSD) {
                    response.getWriter().print("/osDeployerTab.do?actionToCall=showOSDeployerTab");
                    // Enabling runs the " -i" then " -t" commands and disabling runs " -p" then "
                    // -r"; the URL is already written before they run.
                    OSDUtil.getInstance().tftpBatCmd(" -i");
                    OSDUtil.getInstance().tftpBatCmd(" -t");
                } else {
                    response.getWriter().print("/homePage.do?actionToCall=homePageDetails");
                    OSDUtil.getInstance().tftpBatCmd(" -p");
                    OSDUtil.getInstance().tftpBatCmd(" -r");
                }
                return null;
            } else if (actionToCall != null && actionToCall.equalsIgnoreCase("setTrialLicense")) {
                Boolean allowFollowUp = Boolean.valueOf(request.getParameter("allowFollowUp"));
                // Boolean.valueOf gives false for a missing parameter, so the support mail is sent
                // only when allowFollowUp is "true".
                if (allowFollowUp) {
                    OSDExtendedTrial.getInstance().sendSupportMail(System.currentTimeMillis());
                }
                OSDLicenseUtil.getInstance().setTrialLicense();
                // Printed only if setting the trial license did not throw; otherwise the exception
                // forwards to osdError.
                response.getWriter().print("true");
                return null;
            }
            return WebViewAPI.sendResponse(request, response, false, "", null);
        } catch (Exception exp) {
            logger.log(Level.WARNING, "Exception while showing OSDeployer tab...", exp);
            return mapping.findForward("osdError");
        }
    }
}
