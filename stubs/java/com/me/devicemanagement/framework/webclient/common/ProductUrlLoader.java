// Stand-in for the host framework's product URL settings: no product URLs or tracking codes are configured, so every key answers "".
package com.me.devicemanagement.framework.webclient.common;

public class ProductUrlLoader {
	private static final ProductUrlLoader INSTANCE = new ProductUrlLoader();

	public static ProductUrlLoader getInstance() {
		return INSTANCE;
	}

	public String getValue(String key) {
		return "";
	}
}
