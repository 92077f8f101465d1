// Stand-in for the host framework's queue item.
package com.me.devicemanagement.framework.server.queue;

public class DCQueueData {
	public int queueDataType;
	public Object queueData;
	public String fileName;
	public long postTime;
	public Long customerID;
	public boolean priority;
}
