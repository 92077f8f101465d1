// Stand-in for the host framework's user handler: roles of the signed-in user (container roles), remembered per login ID in UserRole.
package com.me.devicemanagement.framework.server.authentication;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.FrameworkDB;
import com.me.devicemanagement.framework.webclient.common.SignedInUserFilter;

import javax.servlet.http.HttpServletRequest;

public class DMUserHandler {

	/** For the current request's user the container answers and the answer is remembered; other IDs answer from UserRole. */
	public static boolean isUserInRole(Long loginId, String role) {
		if (loginId == null || role == null) {
			return false;
		}
		HttpServletRequest request = SignedInUserFilter.getCurrentRequest();
		if (request != null && loginId.equals(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID())) {
			boolean inRole = request.isUserInRole(role);
			if (inRole) {
				FrameworkDB.update("MERGE INTO UserRole (LOGIN_ID, ROLE_NAME) KEY (LOGIN_ID, ROLE_NAME) VALUES (?, ?)", loginId, role);
			} else {
				FrameworkDB.update("DELETE FROM UserRole WHERE LOGIN_ID = ? AND ROLE_NAME = ?", loginId, role);
			}
			return inRole;
		}
		return FrameworkDB.value("SELECT LOGIN_ID FROM UserRole WHERE LOGIN_ID = ? AND ROLE_NAME = ?", loginId, role) != null;
	}

	public static Object getDCUser(Long loginId) {
		return FrameworkDB.value("SELECT LOGIN_NAME FROM UserLogin WHERE LOGIN_ID = ?", loginId);
	}
}
