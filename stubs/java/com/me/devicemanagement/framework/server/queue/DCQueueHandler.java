// Stand-in for the host framework's queues: each registered queue hands its items, in order, to its processor on one worker thread.
package com.me.devicemanagement.framework.server.queue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCQueueHandler {
	private static final Logger LOGGER = Logger.getLogger("OSDLogger");
	private static final Map<String, DCQueueDataProcessor> PROCESSORS = new ConcurrentHashMap<>();
	private static final Map<String, ExecutorService> WORKERS = new ConcurrentHashMap<>();

	public static void registerProcessor(String queueName, DCQueueDataProcessor processor) {
		PROCESSORS.put(queueName, processor);
		WORKERS.computeIfAbsent(queueName, name -> Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "queue-" + name);
			t.setDaemon(true);
			return t;
		}));
	}

	/** Throws IllegalStateException when no processor is registered for the queue. */
	public static void addToQueue(String queueName, DCQueueData data, String payload) {
		DCQueueDataProcessor processor = PROCESSORS.get(queueName);
		ExecutorService worker = WORKERS.get(queueName);
		if (processor == null || worker == null) {
			throw new IllegalStateException("No processor registered for queue " + queueName);
		}
		data.queueData = payload;
		worker.execute(() -> {
			try {
				processor.processData(data);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Queue " + queueName + " failed to process " + data.fileName, e);
			}
		});
	}

	public static void shutdown() {
		WORKERS.values().forEach(ExecutorService::shutdown);
		WORKERS.clear();
		PROCESSORS.clear();
	}
}
