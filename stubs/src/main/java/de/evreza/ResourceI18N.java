package de.evreza;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Stand-in for the core library's ResourceI18N: texts from a resource bundle.
 */
public class ResourceI18N {

	//-------------------------------------------------------------------
	public static String get(ResourceBundle res, String key) {
		return res.getString(key);
	}

	//-------------------------------------------------------------------
	public static String format(ResourceBundle res, String key, Object... args) {
		return MessageFormat.format(res.getString(key), args);
	}

}
