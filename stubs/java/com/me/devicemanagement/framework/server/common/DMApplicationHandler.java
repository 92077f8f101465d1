// Stand-in for the host framework's application info: this installation is not the mobile-device product.
package com.me.devicemanagement.framework.server.common;

public class DMApplicationHandler {

	public static boolean isMdmProduct() {
		return false;
	}
}
