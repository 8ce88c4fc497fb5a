package com.torvolia.myesb.connect.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits versioned file names such as "orders-adapter-1.2.3.jar" or "update-4.2.1.zip" into the
 * name ("orders-adapter") and the version ("1.2.3"). The version starts at the first "-" that is
 * followed by a digit and ends before the extension.
 */
public class MyESBUpdateUtils {

	private static final Pattern VERSIONED = Pattern.compile("^(.*?)-(\\d.*)\\.[^.]+$");

	/** The version part of the file name, "" when it has none. */
	public static String getVersionFromFileName(String fileName) {
		Matcher m = VERSIONED.matcher(fileName);
		return m.matches() ? m.group(2) : "";
	}

	/** The name part before the version; without a version, the name without its extension. */
	public static String getNameFromFileName(String fileName) {
		Matcher m = VERSIONED.matcher(fileName);
		if (m.matches()) {
			return m.group(1);
		}
		int dot = fileName.lastIndexOf('.');
		return dot > 0 ? fileName.substring(0, dot) : fileName;
	}
}
