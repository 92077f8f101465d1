/*
 * Takes queued image-replication progress items and, for data type 1, passes the item's text to
 * the remote-office status handler. Other types are ignored, and any failure is logged as a
 * warning rather than thrown.
 */
package com.me.osd.server.processor;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.osd.server.util.OSDRemoteOfficeUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDImgRepProgressProcessor extends DCQueueDataProcessor
{
	private Logger osdLogger = Logger.getLogger("OSDLogger");
	
	@Override
	public void processData(final DCQueueData qData) 
	{
		try {
			switch (qData.queueDataType) {
				case 1:
					OSDRemoteOfficeUtil.getInstance().processRemoteOfficeStatusJSON(qData.queueData.toString());
					break;
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in OSDImgRepProgressProcessor...", e);
		}
	}
}
