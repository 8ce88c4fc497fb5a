/*
 * Gives access to the version.xml file in the working directory through VersionUtils: it reads the
 * current version, with "unknown" as a fallback, and writes a new version number.
 */
package com.torvolia.myesb.connect.update;

import com.torvolia.myesb.connect.version.VersionUtils;

import java.nio.file.FileSystems;
import java.nio.file.Path;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MyESBVersionHandler {

	private static final Log log = LogFactory.getLog(MyESBVersionHandler.class);
	
	private static final String VERSIONFILENAME = "version.xml";
	
	private VersionUtils versionUtils;

	public MyESBVersionHandler(Path workingPath) throws Exception {
		// The path is absolute, so a working path of "/opt/agent" gives "/opt/agent/version.xml".
		String versionFileLocation = FileSystems.getDefault().getPath(workingPath.toAbsolutePath().toString(),VERSIONFILENAME).toAbsolutePath().toString();
		
		this.versionUtils = new VersionUtils(versionFileLocation);
	}

	public String getCurrentVersion() {
		String version = "unknown";

		try {
			// Any failure while reading is logged and turned into "unknown" instead of being
			// thrown.
			version = versionUtils.getCurrentVersion();
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return version;
	}

	public void updateVersionFile(String versionNumber) throws Exception {
		// Errors while writing the version file are passed on to the caller.
		versionUtils.updateVersionFile(versionNumber);

	}

}
