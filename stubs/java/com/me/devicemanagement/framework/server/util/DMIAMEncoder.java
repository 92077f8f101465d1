// Stand-in for the host framework's output encoder: HTML escaping of & < > " ' /.
package com.me.devicemanagement.framework.server.util;

public class DMIAMEncoder {

	public static String encodeHTML(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				case '/': sb.append("&#47;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String encodeHTMLAttribute(String value) {
		return encodeHTML(value);
	}
}
