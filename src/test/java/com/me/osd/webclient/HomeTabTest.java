package com.me.osd.webclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.me.osd.test.WebApp;

import org.junit.Test;

public class HomeTabTest {

	@Test
	public void signedInTheHomeTabReachesTheActionAndRendersAPage() throws Exception {
		WebApp.Response response = WebApp.get("admin", "/osDeployerTab.do?actionToCall=showOSDeployerTab");
		assertEquals(200, response.status);
		assertTrue(response.body, response.body.contains("<h1>"));
	}

	@Test
	public void withoutSignInItIsRefused() throws Exception {
		assertEquals(401, WebApp.get(null, "/osDeployerTab.do?actionToCall=showOSDeployerTab").status);
	}
}
