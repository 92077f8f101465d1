/*
 * Checks settings actions that reach outside the database. The first test writes a script under
 * the server home's image creator folder and starts the web app. It downloads the zip over raw
 * HTTP with basic auth and expects exactly the script and serverinfo.json, in that order, plus a
 * tracking parameter set to "1". The second test stops and starts the PXE service and reads its
 * state back both from the settings page and from the stored parameter.
 */
package com.me.osd.webclient.action.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.test.WebApp;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

public class OSDSettingsTest {
	/**
	 * Read once at class load; Paths.get throws NullPointerException if the server.home property
	 * is unset.
	 */
	private static final Path HOME = Paths.get(System.getProperty("server.home"));

	@Test
	public void theImageCreatorDownloadZipsItsFilesAndTheServerInfo() throws Exception {
		Path file = HOME.resolve("client-data/imageCreator/bin/creator.cmd");
		Files.createDirectories(file.getParent());
		Files.writeString(file, "run");
		WebApp.start();
		// A raw connection gives the body as bytes for the zip reader; start() runs first so that
		// port() can be used in the URL.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + WebApp.port()
				+ "/osdSettings.do?actionToCall=downloadImageCreatorZip").openConnection();
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
		List<String> names = new ArrayList<>();
		// The whole response is buffered and then unzipped from memory.
		try (InputStream in = connection.getInputStream(); ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(in.readAllBytes()))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				// Only bin/creator.cmd gets its content appended after "=", so the expected list
				// is "bin/creator.cmd=run" followed by the bare "serverinfo.json".
				names.add(entry.getName() + (entry.getName().equals("bin/creator.cmd") ? "=" + new String(zip.readAllBytes(), StandardCharsets.UTF_8) : ""));
			}
		}
		assertEquals(List.of("bin/creator.cmd=run", "serverinfo.json"), names);
		assertEquals("1", OSDUtil.getInstance().getPersistence().get("OSDMETrackParams", new Criteria(Column.getColumn("OSDMETrackParams", "PARAM_NAME"),
				"OS_DEPLOYMENT_DOWNLOAD_IMAGE_CREATOR", 0)).getFirstValue("OSDMETrackParams", "PARAM_VALUE"));
	}

	@Test
	public void thePXEServiceIsStoppedAndStartedFromTheSettings() throws Exception {
		// isStop "false" starts the service and "true" stops it. Each state is checked on the
		// settings page, and the final stop must leave PXE_SERVER_RUNNING_STATE at "false".
		assertEquals("true", WebApp.post("admin", "/osdSettings.do", "actionToCall", "stopPXEService", "isStop", "false").body);
		assertTrue(WebApp.get("admin", "/osdSettings.do?actionToCall=showOSDSettings").body.contains("<td>isPXERunning</td><td>true</td>"));
		assertEquals("true", WebApp.post("admin", "/osdSettings.do", "actionToCall", "stopPXEService", "isStop", "true").body);
		assertTrue(WebApp.get("admin", "/osdSettings.do?actionToCall=showOSDSettings").body.contains("<td>isPXERunning</td><td>false</td>"));
		assertEquals("false", OSDUtil.getInstance().getOSDParameter("PXE_SERVER_RUNNING_STATE"));
	}
}
