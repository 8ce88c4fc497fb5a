package com.torvolia.myesb.connect.utils;

import java.util.Comparator;

/**
 * Compares version strings part by part ("1.10.0" is newer than "1.9.2"). Parts are split at "."
 * and "-"; numeric parts compare as numbers, others as text, and a version that runs out of parts
 * first is the older one. Returns exactly -1, 0 or 1.
 */
public class VersionStringComparator implements Comparator<String> {

	@Override
	public int compare(String v1, String v2) {
		String[] p1 = (v1 == null ? "" : v1.trim()).split("[.-]");
		String[] p2 = (v2 == null ? "" : v2.trim()).split("[.-]");
		for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
			if (i >= p1.length) {
				return -1;
			}
			if (i >= p2.length) {
				return 1;
			}
			int result;
			if (p1[i].matches("\\d+") && p2[i].matches("\\d+")) {
				result = new java.math.BigInteger(p1[i]).compareTo(new java.math.BigInteger(p2[i]));
			} else {
				result = p1[i].compareToIgnoreCase(p2[i]);
			}
			if (result != 0) {
				return result < 0 ? -1 : 1;
			}
		}
		return 0;
	}
}
