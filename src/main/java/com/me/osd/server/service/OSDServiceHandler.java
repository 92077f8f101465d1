/*
 * Performs OSD server initialization for OSDService.create: it updates server info, writes it to
 * JSON, resets the server-time flag, builds the PXE server zip and refreshes multicast IPs. An
 * exception skips the remaining steps and is logged at INFO without being rethrown.
 */
package com.me.osd.server.service;

import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDTaskProcessUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDServiceHandler {

	private static Logger logger = Logger.getLogger("OSDLogger");

	public static void initialize() {

		// Dont do any action for MSP customer
		if (!CustomerInfoUtil.getInstance().isMSP()) {
			try {
				// The DataObject returned here feeds the JSON step, so this call must come first.
				DataObject serverInfoDO = OSDUtil.getInstance().updateServerInfo("OSDServerInfo");

				OSDUtil.getInstance().addOrUpdateServerInfoJSON(serverInfoDO);
				OSDUtil.getInstance().updateServerTimeBool(false);

				OSDRemoteOfficeUtil.getInstance().generatePXEServerZip();

				OSDTaskProcessUtil.getInstance().removeAndAddMulticastIP();

			} catch (Exception e) {
				logger.log(Level.INFO, "!!!!!!!!!!! Exception while initializing OSDService !!!!!!!!!!!", e);
			}
		}
	}
}
