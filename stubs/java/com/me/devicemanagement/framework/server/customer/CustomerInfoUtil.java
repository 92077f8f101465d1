// Stand-in for the host framework's customer info: one on-premise (not MSP) customer, ID 1, of the desktop-management product.
package com.me.devicemanagement.framework.server.customer;

public class CustomerInfoUtil {
	private static final CustomerInfoUtil INSTANCE = new CustomerInfoUtil();

	public static CustomerInfoUtil getInstance() {
		return INSTANCE;
	}

	public Long getCustomerId() {
		return 1L;
	}

	public boolean isMSP() {
		return false;
	}

	public static boolean isDC() {
		return true;
	}
}
