// Stand-in for the host task engine's task failure exception.
package com.adventnet.taskengine;

public class TaskExecutionException extends Exception {
	public TaskExecutionException(String message) {
		super(message);
	}
}
