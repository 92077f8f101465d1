/*
 * Tests the deployment home tab through the running webapp: which users see the home page, the
 * not-authorized page or a 401, which blocked-port warnings it shows and how unblocking clears
 * them, and how saving the settings switches the module and its PXE service off and on. The test
 * and the webapp share one JVM, so the module flag and PXE state are read directly from in-process
 * singletons. Service state is also read from a file under the server.home directory. Both state
 * files are deleted once before the class, so the tests start from what the webapp writes during
 * this run.
 */
package com.me.osd.webclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.me.devicemanagement.framework.server.common.DMModuleHandler;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.test.WebApp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

public class HomeTabTest {
	/**
	 * The server.home system property must be set, or Paths.get throws and the class fails to
	 * initialize.
	 */
	private static final Path HOME = Paths.get(System.getProperty("server.home"));
	private static final String HOME_TAB = "/osDeployerTab.do?actionToCall=showOSDeployerTab";

	@BeforeClass
	public static void freshHosts() throws Exception {
		// Removes state files from an earlier run; the webapp writes them again as the tests
		// change settings.
		Files.deleteIfExists(HOME.resolve("services.state"));
		Files.deleteIfExists(HOME.resolve("firewall.state"));
	}

	private static String state() throws Exception {
		// Trimmed so a trailing newline does not matter; it throws if the settings test has not
		// yet caused the file to be written.
		return Files.readString(HOME.resolve("services.state")).trim();
	}

	@Test
	public void signedInTheHomeTabRendersTheHomePageWithItsMessages() throws Exception {
		WebApp.Response response = WebApp.get("admin", HOME_TAB);
		assertEquals(200, response.status);
		assertTrue(response.body, response.body.contains("<title>homepage</title>"));
		assertTrue(response.body, response.body.contains("Add an image repository") && response.body.contains("Create a deployment template"));
		assertFalse(response.body, response.body.contains("TFTP_PORT_IN_USE"));
	}

	@Test
	public void withoutTheImagingReadRoleTheHomeTabIsRefused() throws Exception {
		// reader may see the tab and guest is answered with the not-authorized page, while a
		// request with no credentials is refused by the container before reaching the app.
		assertTrue(WebApp.get("reader", HOME_TAB).body.contains("<title>homepage</title>"));
		assertTrue(WebApp.get("guest", HOME_TAB).body.contains("<title>osdNotAuthorized</title>"));
		assertEquals(401, WebApp.get(null, HOME_TAB).status);
	}

	@Test
	public void blockedPortsAreShownUntilTheSettingsUnblockThem() throws Exception {
		String admin = WebApp.get("admin", HOME_TAB).body;
		// An admin sees each blocked port with a link to unblock it, while a reader is told to ask
		// an administrator.
		assertTrue(admin, admin.contains("web socket port 8080") && admin.contains("TFTP port 69, so computers cannot boot from the PXE server. Unblock"));
		assertTrue(WebApp.get("reader", HOME_TAB).body.contains("Ask an administrator to unblock it"));

		// Each unblock request answers with the literal body true.
		assertEquals("true", WebApp.post("admin", "/osdSettings.do", "actionToCall", "unblockPort", "protocol", "webSocket").body);
		assertEquals("true", WebApp.post("admin", "/osdSettings.do", "actionToCall", "unblockPort", "protocol", "tftpPort").body);
		admin = WebApp.get("admin", HOME_TAB).body;
		assertFalse(admin, admin.contains("WS_PORT_BLOCKED") || admin.contains("TFTP_PORT_BLOCKED"));
	}

	@Test
	public void savingTheSettingsDisablesAndEnablesTheModuleAndItsPXEServer() throws Exception {
		// Disabling answers with the home page path rather than the tab, stops the module and
		// leaves the services file empty.
		WebApp.Response response = WebApp.post("admin", "/osDeployerTab.do", "actionToCall", "saveOsdSettings", "enableOSD", "false");
		assertEquals("/homePage.do?actionToCall=homePageDetails", response.body);
		assertFalse(DMModuleHandler.isOSDEnabled());
		assertEquals("", state());

		// Enabling answers with the tab path, and both the services file and the in-process check
		// show the PXE server running again.
		response = WebApp.post("admin", "/osDeployerTab.do", "actionToCall", "saveOsdSettings", "enableOSD", "true");
		assertEquals("/osDeployerTab.do?actionToCall=showOSDeployerTab", response.body);
		assertTrue(DMModuleHandler.isOSDEnabled());
		assertEquals("RUNNING OSDeployer PXE Server", state());
		assertTrue(OSDUtil.getInstance().isPXEServerInRunningState());
	}

	@Test
	public void theAdminTabConfiguresTheModule() throws Exception {
		assertTrue(WebApp.get("admin", "/osDeployerTab.do?actionToCall=ConfigureOsd&tab=admin").body.contains("<title>ConfigureOsd</title>"));
	}
}
