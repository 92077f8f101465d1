/*
 * Adds the OSD thread pool name to the framework's scheduler constants.
 */
package com.me.osd.server.scheduler;

public class SchedulerConstants extends com.me.devicemanagement.framework.server.scheduler.SchedulerConstants{
	public static final String OSD_POOL    = "osdPool";
}
