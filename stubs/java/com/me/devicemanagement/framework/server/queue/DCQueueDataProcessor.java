// Stand-in for the host framework's queue consumer contract.
package com.me.devicemanagement.framework.server.queue;

public abstract class DCQueueDataProcessor {
	public abstract void processData(DCQueueData qData) throws Exception;
}
