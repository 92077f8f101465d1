/*
 * Handles package-tab requests chosen by the actionToCall parameter. It can report whether the
 * delete-confirmation alert should still be shown, delete a package, or load a package's stored
 * properties into request attributes for the edit page. The delete and modify branches require
 * either the OSD_Deployment_Write or the OSD_Imaging_Write role, and otherwise forward to
 * osdNotAuthorized. The alert flag lives in the shared SOFTWARE_PACKAGE_ALERT_CACHE entry: a
 * delete with the checkbox ticked stores false there, and later isDeleteAlertEnabled calls read it
 * back. Branches that write the response body return null, so Struts sends no forward.
 */
package com.me.osd.webclient.action.settings;

import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.osd.server.admin.OSDPackage;
import com.me.osd.server.util.JSONParser;

import java.util.ArrayList;
import java.util.Arrays;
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
 * This class takes care of the action performed in the Packages Tab
 */

public class PackageProcessAction extends Action {

    private Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Tests each action name in turn, ignoring case. An action that matches none, or a missing
     * actionToCall, falls through to return null with nothing written. Any exception is logged and
     * mapped to the osdError forward.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            String actionToCall = request.getParameter("actionToCall");
            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            request.getSession().setAttribute("selectedTab", "OSDeployer");

            osdLogger.log(Level.INFO, "PackageProcessAction::execute -> ActionToCall: " + actionToCall);
            // Answers the client's plain-text true/false question before packageId is read. Only a
            // cached Boolean false prints false, so an empty cache (null) or a cached true both
            // print true.
            if ((actionToCall!=null) && (actionToCall.equalsIgnoreCase("isDeleteAlertEnabled"))) {
                Boolean isDeleteAlertEnabled = (Boolean) ApiFactoryProvider.getCacheAccessAPI().getCache("SOFTWARE_PACKAGE_ALERT_CACHE");
                if (isDeleteAlertEnabled!=null) {
                    if (!isDeleteAlertEnabled) {
                        response.getWriter().print(false);
                    }
                    else {
                        response.getWriter().print(true);
                    }
                }
                else {
                    response.getWriter().print(true);
                }
                // Closing the writer ends the response before the null return, so no view is
                // rendered.
                response.getWriter().close();
                return null;
            }

            String packageId = request.getParameter("packageId");
            if ((actionToCall!=null) && (actionToCall.equalsIgnoreCase("deletePackage"))) {
                if (DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Write")) {
                    // parseBoolean yields false for a missing value or any text other than "true",
                    // so the alert flag changes only on an explicit true. This method never sets
                    // the cache back to true.
                    Boolean alertCheckBox = Boolean.parseBoolean(request.getParameter("checkBoxSelected"));
                    if (alertCheckBox) {
                        ApiFactoryProvider.getCacheAccessAPI().putCache("SOFTWARE_PACKAGE_ALERT_CACHE", false);
                    }

                    // The JSON status returned by deletePackage is printed as-is for the caller,
                    // and the logged-in user name is passed along with the package id.
                    JSONObject status = OSDPackage.getInstance().deletePackage(packageId,SYMClientUtil.getCurrentlyLoggedInUserName(request));
                    response.getWriter().print(status);
                    return null;
                }
                request.setAttribute("setFooter", "false");
                return mapping.findForward("osdNotAuthorized");
            }

            if (actionToCall!=null && actionToCall.equalsIgnoreCase("modifyPackage")) {
                if (DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Write")) {
                    osdLogger.log(Level.INFO, "modify package request recieve for " + packageId);
                    // Long.parseLong throws NumberFormatException on a missing or non-numeric
                    // packageId, and the catch turns that into the osdError forward.
                    JSONObject packageProperties = OSDPackage.getInstance().fetchModifyOSDPackage(Long.parseLong(packageId));
                    Hashtable pckgProperties = new Hashtable();
                    pckgProperties = JSONParser.getInstance().parseJson(packageProperties,pckgProperties);
                    request.setAttribute("packageName", packageProperties.get("packageName"));
                    request.setAttribute("packageId", packageId);
                    
                    request.setAttribute("installCommands", packageProperties.get("installCommands"));
                    request.setAttribute("packageType", packageProperties.get("packageType"));
          
                    // The uploadedFiles JSON array is converted to a String array and then copied
                    // into a mutable ArrayList for the page.
                    String files[] = packageProperties.getJSONArray("uploadedFiles").toList().toArray(new String[0]);
                    
                    request.setAttribute("uploadedFiles", new ArrayList<>(Arrays.asList(files)));
                    request.setAttribute("isModified", true);
                    
                    request.getSession().setAttribute("selectedTab", "OSDeployer");
                    request.getSession().setAttribute("selectedTreeElem", "Packages");
                    
                    // With tab=admin the page is shown under the Admin tab through
                    // OSDShowAddpackages, overriding the OSDeployer tab set just above; otherwise
                    // showAddPackages is used.
                    String tabComponent = request.getParameter("tab");
                    if ((tabComponent != null) && (tabComponent.equalsIgnoreCase("admin"))) {
                        request.getSession().setAttribute("selectedTab", "Admin");
                        request.setAttribute("tab", "admin");
                        return mapping.findForward("OSDShowAddpackages");
                    }
                    return mapping.findForward("showAddPackages");
                }
                request.setAttribute("setFooter", "false");
                return mapping.findForward("osdNotAuthorized");
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in ImageLibraryAction execute method...", e);
            return mapping.findForward("osdError");
        }

        // Reached only when actionToCall matches none of the three branches.
        return null;
    }
}
