// Stand-in for the host framework's web-client util: the signed-in user's name.
package com.me.devicemanagement.framework.webclient.common;

import javax.servlet.http.HttpServletRequest;

public class SYMClientUtil {

	public static String getCurrentlyLoggedInUserName(HttpServletRequest request) {
		return request.getRemoteUser();
	}
}
