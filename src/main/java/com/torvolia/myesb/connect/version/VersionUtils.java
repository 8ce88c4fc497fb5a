package com.torvolia.myesb.connect.version;

import com.torvolia.myesb.updater.pojo.Versioning;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.JAXB;

/**
 * Reads and updates the agent's version.xml: the current version with its install date, and the
 * history of previous updates.
 */
public class VersionUtils {

	private final File versionFile;

	public VersionUtils(String versionXmlPath) {
		this.versionFile = new File(versionXmlPath);
	}

	public String getCurrentVersion() throws Exception {
		return read().getCurrentVersion().getVersionName();
	}

	/**
	 * Makes versionNumber the current version, installed now; the version it replaces goes to the
	 * end of the history.
	 */
	public void updateVersionFile(String versionNumber) throws Exception {
		Versioning versioning = read();
		Versioning.CurrentVersion current = versioning.getCurrentVersion();

		Versioning.History.PreviousUpdate previous = new Versioning.History.PreviousUpdate();
		previous.setPreviousVersion(current.getVersionName());
		previous.setPreviousInstallDate(current.getInstallDate());
		previous.setUpdatedToVersion(versionNumber);
		if (versioning.getHistory() == null) {
			versioning.setHistory(new Versioning.History());
		}
		versioning.getHistory().getPreviousUpdate().add(previous);

		current.setVersionName(versionNumber);
		current.setInstallDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		JAXB.marshal(versioning, versionFile);
	}

	private Versioning read() {
		return JAXB.unmarshal(versionFile, Versioning.class);
	}
}
