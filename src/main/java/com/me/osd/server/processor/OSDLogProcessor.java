/*
 * Queue processor for the log files that OSDAgentUtil.processAgentMessage queues for AgentLog
 * messages; it hands each item to OSDLogUtil.
 */
package com.me.osd.server.processor;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.osd.server.util.OSDLogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDLogProcessor extends DCQueueDataProcessor
{
	private Logger osdLogger = Logger.getLogger("OSDLogger");

	@Override
	public void processData(final DCQueueData qData)
	{
		try {
			OSDLogUtil.getInstance().processLogFileData(qData);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in OSDLogProcessor...", e);
		}
	}
}
