// Stand-in for the host framework's I18N: messages from the osd_messages bundle, MessageFormat arguments, unknown key -> key.
package com.adventnet.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class I18N {

	public static String getMsg(String key, Object... args) {
		String pattern;
		try {
			pattern = ResourceBundle.getBundle("osd_messages", Locale.ROOT).getString(key);
		} catch (MissingResourceException | NullPointerException e) {
			return key;
		}
		return args == null || args.length == 0 ? pattern : MessageFormat.format(pattern, args);
	}
}
