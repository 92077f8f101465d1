/*
 * Scheduled job that, on DC setups with a driver share configured, asks the driver library to
 * collect drivers through the agent and logs how long the step took. Failures are logged, not
 * thrown.
 */
package com.me.osd.server.scheduler;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.osd.server.admin.OSDDriverLibrary;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Driver collection task to be executed periodically based on settings.
 */
public class OSDDriverCollection implements SchedulerExecutionInterface {

	private static Logger logger = Logger.getLogger("OSDLogger");

	@Override
	public void executeTask(Properties props) {
		logger.log(Level.INFO, "OSD Driver collection Task started...");
		try {
			if (CustomerInfoUtil.isDC()) {
				long startTime = System.currentTimeMillis();
				// The elapsed time below is logged even when no share is configured, so a
				// near-zero time can mean nothing was collected.
				if (CustomerInfoUtil.isDC() && OSDDriverLibrary.getInstance().isShareConfigured()) {
					OSDDriverLibrary.getInstance().collectDriversByDCAgent();
				}
				long endTime = System.currentTimeMillis();
				logger.log(Level.INFO, "Total Time Taken to collect Drivers : " + (endTime - startTime));
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while validating OSD Driver Collection Task", e);
		}
		// Written even after a caught exception, so this line alone does not show that collection
		// worked.
		logger.log(Level.INFO, "Successfully executed OSD Driver Collection Task...");
	}
}
