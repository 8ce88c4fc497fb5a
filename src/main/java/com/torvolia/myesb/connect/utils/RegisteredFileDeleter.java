package com.torvolia.myesb.connect.utils;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry, kept on disk, of bundle jars that could not be deleted (e.g. still locked). Each
 * registered name is an empty marker file in the archive directory; deleteFiles removes the
 * bundle from the bundle directory before the next start and then drops its marker.
 */
public class RegisteredFileDeleter {

	private static final Logger log = LoggerFactory.getLogger(RegisteredFileDeleter.class);

	private static String archiveDir = "delete";
	private static String bundleDir = "adapters";

	public static void setArchiveDir(String dir) {
		archiveDir = dir;
	}

	public static void setBundleDir(String dir) {
		bundleDir = dir;
	}

	/** True when the file is registered for deletion, so it counts as deleted. */
	public static boolean fileDeleted(String fileName) {
		return new File(archiveDir, fileName).isFile();
	}

	public static void registerFileToDelete(String fileName) {
		File marker = new File(archiveDir, fileName);
		try {
			marker.getParentFile().mkdirs();
			marker.createNewFile();
			log.info("File {} registered for deletion", fileName);
		} catch (IOException e) {
			log.error("Unable to register file {} for deletion: {}", fileName, e.getMessage());
		}
	}

	public static void unregisterFileToDelete(String fileName) {
		File marker = new File(archiveDir, fileName);
		if (marker.isFile() && marker.delete()) {
			log.info("File {} unregistered for deletion", fileName);
		}
	}

	/** Deletes every registered bundle; a marker stays while its bundle cannot be deleted. */
	public static void deleteFiles() {
		File[] markers = new File(archiveDir).listFiles();
		if (markers == null) {
			return;
		}
		for (File marker : markers) {
			File bundle = new File(bundleDir, marker.getName());
			if (!bundle.exists() || bundle.delete()) {
				log.info("Registered file {} deleted", bundle.getPath());
				marker.delete();
			} else {
				log.warn("Registered file {} could not be deleted", bundle.getPath());
			}
		}
	}
}
