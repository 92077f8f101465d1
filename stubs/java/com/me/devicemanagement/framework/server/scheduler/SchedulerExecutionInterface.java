// Stand-in for the host framework's scheduled-job contract.
package com.me.devicemanagement.framework.server.scheduler;

import com.adventnet.taskengine.TaskExecutionException;

import java.util.Properties;

public interface SchedulerExecutionInterface {
	void executeTask(Properties props);

	default void stopTask() throws TaskExecutionException {
	}
}
