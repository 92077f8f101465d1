/*
 * Checks start-up recovery of the OSD service. Before the web app starts, it leaves behind what an
 * interrupted run would: flags set to true, a media status of 2, a scanned-drivers folder and no
 * services.state file. It then expects start-up to have reset each one, recorded the server home
 * in both the database and serverinfo.json, and brought the PXE server back. Finally it drives
 * stop and then destroy on a fresh service, reading the state file after each call.
 */
package com.me.osd.server.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.adventnet.ds.query.Criteria;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.test.WebApp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class OSDServiceTest {
	/**
	 * Paths.get throws NullPointerException here if the server.home property is unset, so class
	 * loading fails before any test runs.
	 */
	private static final Path HOME = Paths.get(System.getProperty("server.home"));
	private static final OSDUtil UTIL = OSDUtil.getInstance();

	@BeforeClass
	public static void stateLeftByTheLastRun() throws Exception {
		// Deleted so that the RUNNING line read later can only have been written by this start-up.
		Files.deleteIfExists(HOME.resolve("services.state"));
		Files.createDirectories(HOME.resolve("client-data/scannedDrivers/1"));
		for (String name : new String[] {"IS_SERVER_RESTART_REQUIRED", "http_repo_edit_in_progress", "DRIVER_SCAN_DETAILS", "PXE_SERVER_RUNNING_STATE"}) {
			UTIL.updateOSDParameter(name, "true");
		}
		UTIL.updateOSDParameter("MEDIA_CURRENT_STATUS", "2");
		WebApp.start();
	}

	private static String state() throws Exception {
		return Files.readString(HOME.resolve("services.state")).trim();
	}

	@Test
	public void startUpResetsTheLastRunsStateAndRestartsThePXEServerItHadRunning() throws Exception {
		assertNull(UTIL.getOSDParameter("IS_SERVER_RESTART_REQUIRED"));
		assertNull(UTIL.getOSDParameter("http_repo_edit_in_progress"));
		assertEquals("0", UTIL.getOSDParameter("MEDIA_CURRENT_STATUS"));
		assertEquals("false", UTIL.getOSDParameter("DRIVER_SCAN_DETAILS"));
		assertEquals("false", UTIL.getOSDParameter("SERVER_TIME_UPDATED"));
		assertFalse(Files.exists(HOME.resolve("client-data/scannedDrivers")));
		assertEquals("RUNNING OSDeployer PXE Server", state());
		Object home = UTIL.getPersistence().get("OSDServerInfo", (Criteria) null).getFirstValue("OSDServerInfo", "SERVER_HOME");
		assertEquals(HOME.toString(), home);
		assertEquals(home, new JSONObject(Files.readString(HOME.resolve("client-data/serverinfo.json"))).get("SERVER_HOME"));

		OSDService service = new OSDService();
		service.stop();
		assertEquals("STOPPED OSDeployer PXE Server", state());
		service.destroy();
		assertEquals("", state());
	}
}
