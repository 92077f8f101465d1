// Stand-in for the host task engine's thread pools: one ScheduledThreadPoolExecutor (5 core threads) per pool name.
package com.adventnet.taskengine.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

public class PersistenceUtil {
	private static final Map<String, ScheduledThreadPoolExecutor> POOLS = new ConcurrentHashMap<>();

	public static ScheduledThreadPoolExecutor getExecutor(String poolName) {
		return POOLS.computeIfAbsent(poolName, name -> {
			AtomicInteger count = new AtomicInteger();
			return new ScheduledThreadPoolExecutor(5, r -> {
				Thread t = new Thread(r, name + "-" + count.incrementAndGet());
				t.setDaemon(true);
				return t;
			});
		});
	}

	public static void shutdownAll() {
		POOLS.values().forEach(ScheduledThreadPoolExecutor::shutdownNow);
		POOLS.clear();
	}
}
