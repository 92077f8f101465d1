// Stand-in for the host framework's licence info: an installation with no purchased licence (product type "Trial").
package com.me.devicemanagement.framework.server.license;

public class LicenseProvider {
	private static final LicenseProvider INSTANCE = new LicenseProvider();

	public static LicenseProvider getInstance() {
		return INSTANCE;
	}

	public String getProductType() {
		return "Trial";
	}
}
