// Stand-in for the host framework's on-premise API factory: the same API objects as the framework one.
package com.me.devicemanagement.onpremise.server.factory;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider.AuthAPI;

public class ApiFactoryProvider {

	public static AuthAPI getAuthUtilAccessAPI() {
		return com.me.devicemanagement.framework.server.factory.ApiFactoryProvider.getAuthUtilAccessAPI();
	}
}
