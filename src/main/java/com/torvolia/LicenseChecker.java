package com.torvolia;

import com.websina.license.LicenseManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.TreeMap;

/**
 * Reads the agent licence (/license.lic on the class path, else conf/license.lic, where
 * updateLicense writes it) and refuses to be created without a valid one.
 */
public class LicenseChecker {

	private final LicenseManager manager;

	public LicenseChecker() throws Exception {
		LicenseManager lm = LicenseManager.getInstance();
		if (lm == null) {
			URL url = getClass().getResource("/license.lic");
			File file = new File("conf/license.lic");
			if (url == null && !file.isFile()) {
				throw new Exception("License Not Found");
			}
			InputStream is = url != null ? url.openStream() : new FileInputStream(file);
			try {
				lm = LicenseManager.createInstance(is);
			} finally {
				is.close();
			}
		}
		if (!lm.isValid()) {
			LicenseManager.clearInstance();
			throw new Exception("License Not Found or invalid");
		}
		this.manager = lm;
	}

	@Override
	public String toString() {
		return "License " + new TreeMap<Object, Object>(manager.getFeatures());
	}
}
