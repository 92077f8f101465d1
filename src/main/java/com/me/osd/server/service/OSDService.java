/*
 * Implements the OSD service lifecycle of create, start, stop and destroy. Every method does
 * nothing for MSP customers; create and start also skip the TOOLSADDON product type, which stop
 * and destroy do not check. Create initializes server info through OSDServiceHandler and, when OSD
 * is enabled, runs the TFTP batch command with " -i". Start resets transient state, handles
 * unreachable repositories, restarts media and restart-time tasks. Stop and destroy call the same
 * batch command with " -p" and " -r".
 */
package com.me.osd.server.service;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.common.DMModuleHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.osd.server.license.OSDExtendedTrial;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDPEMediaUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDTaskConfigUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDService implements Service {
	private Logger logger = Logger.getLogger("OSDLogger");

	public OSDService() {
		logger.log(Level.INFO, "Entering constructor of OSDService");
	}

	public void create(DataObject d) throws Exception {

		// Dont do any action for MSP customer
		if (!CustomerInfoUtil.getInstance().isMSP() && !LicenseProvider.getInstance().getProductType().equalsIgnoreCase("TOOLSADDON")) {
			logger.log(Level.INFO, "Inside create service of OSDService");
			OSDServiceHandler.initialize();
			
			if(DMModuleHandler.isOSDEnabled()){
				OSDUtil.getInstance().tftpBatCmd(" -i");
			}
		}
	}

	public void start() throws Exception {
		if (!CustomerInfoUtil.getInstance().isMSP() && !LicenseProvider.getInstance().getProductType().equalsIgnoreCase("TOOLSADDON")) {
			logger.log(Level.INFO, "Starting  OSDService");
			OSDUtil.getInstance().deleteScannedDriversFolder();
			// These resets clear markers of work that was in progress before the restart, so start
			// begins from idle: media status "0", driver scan "false".
			OSDUtil.getInstance().deleteOSDParameter("IS_SERVER_RESTART_REQUIRED");
			OSDUtil.getInstance().deleteOSDParameter("http_repo_edit_in_progress");
			OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(0));
			OSDUtil.getInstance().updateOSDParameter("DRIVER_SCAN_DETAILS", Boolean.FALSE.toString());
			// The same array of unreachable repository names drives both the restart marking and
			// the replication JSON below.
			String[] notAccessibleRepoNames = WebServerUtil.getNotReachableOSDPaths();
			OSDRemoteOfficeUtil.getInstance().markRestartRequiredShareRepositories(notAccessibleRepoNames);
			OSDRemoteOfficeUtil.getInstance().generateRestartMarkedImageReplicationJSON(notAccessibleRepoNames);
			// Any leftover media creation is stopped before a recreate is triggered.
			OSDPEMediaUtil.getInstance().stopMediaCreationProgress();
			OSDPEMediaUtil.getInstance().triggerPeMediaRecreate();
			// " -t" runs only when OSD is enabled, the PXE server is recorded as running, and the
			// Windows service check returns false.
			if(DMModuleHandler.isOSDEnabled() && OSDUtil.getInstance().isPXEServerInRunningState()
					&& !OSDUtil.getInstance().checkWindowsServiceState("ManageEngine OSDeployer PXE Server")){
				OSDUtil.getInstance().tftpBatCmd(" -t");
			}
			OSDPEMediaUtil.getInstance().deleteToolInstallationFiles();
			logger.log(Level.INFO, "handleServerRestartTask:");
			OSDTaskConfigUtil.getInstance().handleServerRestartTask();
			OSDExtendedTrial.getInstance().checkAppliedLicenseCount();
			OSDExtendedTrial.getInstance().updateExtendedTrialLicense();
			OSDDeploymentUtil.getInstance().updateFailedToConnectTask(true);
		}
	}

	public void stop() throws Exception {
		if (!CustomerInfoUtil.getInstance().isMSP()) {
			logger.log(Level.INFO, "Stopping service OSDService...");
			OSDUtil.getInstance().deleteMST();
			// Stop sends " -p" only when the same Windows service check returns true, the opposite
			// condition from start.
			if (DMModuleHandler.isOSDEnabled() && OSDUtil.getInstance().checkWindowsServiceState("ManageEngine OSDeployer PXE Server")) {
				OSDUtil.getInstance().tftpBatCmd(" -p");
			}
		}
	}

	public void destroy() throws Exception {
		if (!CustomerInfoUtil.getInstance().isMSP()) {
			logger.log(Level.INFO, "Destroying service OSDService...");
			if(DMModuleHandler.isOSDEnabled()){
				OSDUtil.getInstance().tftpBatCmd(" -r");
			}		
		}
	}
}
