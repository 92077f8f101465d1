// Stand-in for the host framework's scheduler constants holder (the module extends it; no framework constant is used).
package com.me.devicemanagement.framework.server.scheduler;

public class SchedulerConstants {
}
