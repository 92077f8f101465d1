// Stand-in for the host framework's start-up: starts the module's service, periodic schedulers and queue processors from the context-params.
package com.me.devicemanagement.framework.server.startup;

import com.adventnet.mfw.service.Service;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class ModuleStartupListener implements ServletContextListener {
	private static final Logger LOGGER = Logger.getLogger("OSDLogger");
	private static final String PERIODIC_POOL = "periodicPool";
	private Service service;

	@Override
	public void contextInitialized(ServletContextEvent event) {
		ServletContext context = event.getServletContext();
		String serviceClass = context.getInitParameter("module.service");
		if (serviceClass != null) {
			try {
				service = (Service) newInstance(serviceClass.trim());
				service.create(null);
				service.start();
			} catch (Throwable e) {
				LOGGER.log(Level.SEVERE, "Service " + serviceClass + " could not be started", e);
			}
		}
		for (String[] entry : pairs(context.getInitParameter("module.schedulers"))) {
			try {
				SchedulerExecutionInterface task = (SchedulerExecutionInterface) newInstance(entry[0]);
				long period = Long.parseLong(entry[1]);
				PersistenceUtil.getExecutor(PERIODIC_POOL).scheduleWithFixedDelay(() -> {
					try {
						task.executeTask(new Properties());
					} catch (Throwable e) {
						LOGGER.log(Level.SEVERE, "Scheduler " + entry[0] + " failed", e);
					}
				}, period, period, TimeUnit.SECONDS);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Scheduler " + entry[0] + " could not be scheduled", e);
			}
		}
		ApiFactoryProvider.getSchedulerAPI().scheduleStoredSchedules();
		for (String[] entry : pairs(context.getInitParameter("module.queues"))) {
			try {
				DCQueueHandler.registerProcessor(entry[0], (DCQueueDataProcessor) newInstance(entry[1]));
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Processor for queue " + entry[0] + " could not be registered", e);
			}
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		if (service != null) {
			try {
				service.stop();
			} catch (Throwable e) {
				LOGGER.log(Level.SEVERE, "Service could not be stopped", e);
			}
			try {
				service.destroy();
			} catch (Throwable e) {
				LOGGER.log(Level.SEVERE, "Service could not be destroyed", e);
			}
		}
		PersistenceUtil.shutdownAll();
		DCQueueHandler.shutdown();
	}

	private static Object newInstance(String className) throws Exception {
		return Class.forName(className).getDeclaredConstructor().newInstance();
	}

	/** "a=b, c=d" -> [a, b], [c, d]. */
	private static List<String[]> pairs(String value) {
		List<String[]> pairs = new ArrayList<>();
		if (value != null) {
			for (String item : value.split(",")) {
				String[] kv = item.split("=", 2);
				if (kv.length == 2) {
					pairs.add(new String[]{kv[0].trim(), kv[1].trim()});
				}
			}
		}
		return pairs;
	}
}
