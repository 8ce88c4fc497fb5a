/*
 * Stand-in for the outside licence library com.websina.license (no registry serves it).
 * Holds the members the agent calls. It reads a licence as key=value lines but can verify no
 * licence, so isValid() always refuses: no licence passes this stand-in.
 */
package com.websina.license;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class LicenseManager {

	private static LicenseManager instance;

	private final Properties features = new Properties();

	private LicenseManager(InputStream is) throws IOException {
		features.load(is);
	}

	/** Reads a licence and makes it the current instance. */
	public static synchronized LicenseManager createInstance(InputStream is) throws IOException {
		instance = new LicenseManager(is);
		return instance;
	}

	/** The licence read last, or null when none was read since the last clearInstance(). */
	public static synchronized LicenseManager getInstance() {
		return instance;
	}

	public static synchronized void clearInstance() {
		instance = null;
	}

	/** The stand-in has no means to verify a licence signature, so no licence is valid. */
	public boolean isValid() {
		return false;
	}

	public Properties getFeatures() {
		return features;
	}
}
