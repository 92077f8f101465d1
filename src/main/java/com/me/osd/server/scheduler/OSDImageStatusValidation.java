/*
 * Scheduled job that runs four maintenance checks in a fixed order: unprocessed images,
 * unprocessed image replications, non-responsive deployments and the PE tools path.
 */
package com.me.osd.server.scheduler;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDPEMediaUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDImageStatusValidation implements SchedulerExecutionInterface {
	private static Logger logger = Logger.getLogger("OSDLogger");
	
	@Override
	public void executeTask(Properties props) {
		logger.log(Level.INFO, "OSD Image Status validation Task started...");
		// One try wraps all four calls, so an exception in one skips every later check for this
		// run. The exception is logged, and the success message still appears.
		try {
			OSDImagingUtil.getInstance().checkForUnprocessedImages();

			OSDRemoteOfficeUtil.getInstance().checkForUnprocessedImageReplications();
			
			OSDDeploymentUtil.getInstance().terminateNonResponsiveDeployments();  
			
			OSDPEMediaUtil.getInstance().checkAndUpdatePeToolsPath();
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while validating Image Status Task", e);
		}
		logger.log(Level.INFO, "Successfully executed OSD Image status validation Task...");
	}
}
