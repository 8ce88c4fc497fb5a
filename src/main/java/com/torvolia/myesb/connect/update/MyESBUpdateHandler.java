/*
 * Installs one update archive into the agent under workingPath. The archive is opened as a file
 * system and MyESBManifestHandler reads its manifest. Archives without a readable manifest or meta
 * section are rejected. The update goes ahead only when the installed version is lower than the
 * manifest version and equals its updatesVersion. A backup is made before the manifest runs,
 * restored if it fails, and the version file is rewritten only after success. The archive ends up
 * in temp/update/archive after success or when it is too old, and in temp/update/error after a
 * rejection or a failed run.
 */
package com.torvolia.myesb.connect.update;

import com.torvolia.myesb.connect.utils.VersionStringComparator;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Formatter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 *         This classes handles the update of the agent from an update
 *         archive. It takes care of creating a backup (by using the
 *         {@link MyESBBackupHandler} class) -- updating the version file (by
 *         using the {@link MyESBVersionHandler} class)
 * 
 */

public class MyESBUpdateHandler {

	private static final Log log = LogFactory.getLog(MyESBUpdateHandler.class);
	/**
	 * Both folders are joined under workingPath by getPath, despite the leading slash.
	 */
	private static final String UPDATEARCHIVE = "/temp/update/archive";
	private static final String ERRORARCHIVE = "/temp/update/error";

	private FileSystem mainFS = FileSystems.getDefault();

	private MyESBManifestHandler manifestHandler;
	private MyESBBackupHandler backupHandler;
	private MyESBVersionHandler versionHandler;

	private Path workingPath;
	private Path archivePath;
	private Path errorPath;

	public MyESBUpdateHandler(Path workingPath) {
		this.workingPath = workingPath;
		archivePath = mainFS.getPath(
				this.workingPath.toAbsolutePath().toString(), UPDATEARCHIVE);
		errorPath = mainFS.getPath(this.workingPath.toAbsolutePath().toString(),
				ERRORARCHIVE);
	}

	/**
	 * Returns the restart flag of the manifest read by the latest update() call. Returns false
	 * before update() has created a manifest handler.
	 */
	public boolean isRestartRequested() {
		boolean result = false;
		if (manifestHandler != null) {
			result = manifestHandler.getManifest().getMeta().isRestart();
		}
		return result;
	}

	/**
	 * Any failure after the archive is opened is rethrown as an UpdateException. The archive file
	 * system is closed in every case.
	 */
	public void update(Path updateArchive, Formatter formatter)
			throws Exception {
		// Open file system on update archive
		FileSystem updateFS = FileSystems.newFileSystem(updateArchive, null);

		try {
			try {
				manifestHandler = new MyESBManifestHandler(this.workingPath,
						updateFS, formatter);
			} catch (Exception e) {
				moveFile(updateFS, updateArchive, errorPath);
				throw new UpdateException("Unrecognized update file.");
			}

			// Rejected archives are moved to the error folder before the exception, so the same
			// file is not picked up again.
			if ((manifestHandler == null) || (manifestHandler.getManifest() == null)
					|| (manifestHandler.getManifest().getMeta() == null)) {
				moveFile(updateFS, updateArchive, errorPath);
				throw new UpdateException("Old format update file.");
			}

			versionHandler = new MyESBVersionHandler(workingPath);

			formatter.format("Starting update %s%n", manifestHandler.getManifest()
					.getMeta().getVersion());

			VersionStringComparator vsc = new VersionStringComparator();

			log.info("Compare " + versionHandler.getCurrentVersion()
					+ " smaller than "
					+ manifestHandler.getManifest().getMeta().getVersion());

			log.info("Result = "
					+ vsc.compare(versionHandler.getCurrentVersion(),
							manifestHandler.getManifest().getMeta().getVersion()));

			// Proceeds only when the comparator returns exactly -1 for the installed version
			// against the manifest version. For example, installed 1.2 with manifest version 1.3
			// and updatesVersion 1.2 proceeds. Installed 1.1 throws "Update version mismatch", and
			// the archive is not moved.
			if (vsc.compare(versionHandler.getCurrentVersion(), manifestHandler
					.getManifest().getMeta().getVersion()) == -1) {
				// update version for the same version as configured
				if (!versionHandler.getCurrentVersion().equalsIgnoreCase(
						manifestHandler.getManifest().getMeta().getUpdatesVersion())) {
					formatter.format(
							"This update updates version %s  Current version is %s%n",
							manifestHandler.getManifest().getMeta()
									.getUpdatesVersion(),
							versionHandler.getCurrentVersion());
					throw new UpdateException("Update version mismatch");
				}
				formatter.format(
						"Prerequisite version %s found%n",
						manifestHandler.getManifest().getMeta().getUpdatesVersion());
				// The backup is taken from the installed version before the manifest runs, so a
				// failed run can be rolled back.
				backupHandler = new MyESBBackupHandler(this.workingPath,
						versionHandler.getCurrentVersion());
				backupHandler.run();

				formatter.format("Created backup %s%n%n",
						backupHandler.getBackupFileName());
				try {
					manifestHandler.run();
				} catch (Exception e) {
					// After a successful restore, the archive goes to the error folder and an
					// exception naming the restored version is thrown. If the restore itself
					// fails, both reasons are combined into a single exception.
					try {
						backupHandler.restoreCurrentBackup();
						formatter.format(
								"Update failed. Reason %s Restored to version %s%n",
								e.getMessage(), versionHandler.getCurrentVersion());
						log.error("Update exeption", e);
						StringWriter errors = new StringWriter();
						e.printStackTrace(new PrintWriter(errors));
						formatter.format("%s%n", errors.toString());
					} catch (Exception restoreException) {
						moveFile(updateFS, updateArchive, errorPath);
						throw new UpdateException("Update failed. Reason " + e.getMessage()
								+ " Restore of backup " + backupHandler.getBackupFileName()
								+ " failed. Reason " + restoreException.getMessage());
					}
					moveFile(updateFS, updateArchive, errorPath);
					throw new UpdateException("Update failed. Reason "
							+ e.getMessage() + " Restored to version "
							+ versionHandler.getCurrentVersion());
				}
				// update success
				versionHandler.updateVersionFile(manifestHandler.getManifest()
						.getMeta().getVersion());
				formatter.format("ConnectPlaza Agent updated to version %s%n%n",
						versionHandler.getCurrentVersion());
			} else {
				formatter
						.format("Update %s to old for current version %s. Moved to archive%n%n",
								manifestHandler.getManifest().getMeta()
										.getVersion(),
								versionHandler.getCurrentVersion());
			}

			// Reached after a successful update and when the archive is too old. Both cases
			// archive the file.
			moveFile(updateFS, updateArchive, archivePath);
		} finally {
			// moveFile may already have closed this file system. Closing a closed FileSystem has
			// no effect.
			updateFS.close();
		}
	}

	/**
	 * Moves the archive into the target folder under its own file name, creating the folder and
	 * replacing any file of the same name. IO errors are only logged, so a failed move never hides
	 * the exception that its caller throws.
	 */
	private void moveFile(FileSystem archiveFS, Path archive, Path to) {
		try {
			// closed before the move: the zip file system of a moved archive fails to close
			archiveFS.close();
			if (Files.notExists(to, LinkOption.NOFOLLOW_LINKS)) {
				Files.createDirectories(to);
			}
			Files.move(
					archive,
					Paths.get(to.toAbsolutePath().toString(), archive
							.getFileName().toString()),
					StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			log.error("Unable to move archive file", e);
		}
	}

}
