/*
 * Service activator that handles the file named in the file_originalFile header and then passes
 * the message on unchanged. With a backup directory set, the file is moved there under a name
 * prefixed with the current millis. With no directory set and deleteFiles on, the file is deleted
 * instead. Failures inside the try block are logged and do not stop the message.
 */
package com.torvolia.myesb.connect.service;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.annotation.ServiceActivator;
import org.springframework.messaging.Message;

public class BackupService {
	
	private final Logger log = LoggerFactory.getLogger(BackupService.class);

	private String backupDirectory;
	
	private boolean deleteFiles;

	/**
	 * When true, a missing backup directory and its parents are created on first use.
	 */
	private boolean autoCreateBackupDir = true;
	
	public String getBackupDirectory() {
		return backupDirectory;
	}

	public void setBackupDirectory(String backupDirectory) {
		this.backupDirectory = backupDirectory;
	}

	public boolean isDeleteFiles() {
		return deleteFiles;
	}

	public void setDeleteFiles(boolean deleteFiles) {
		this.deleteFiles = deleteFiles;
	}

	public boolean isAutoCreateBackupDir() {
		return autoCreateBackupDir;
	}

	public void setAutoCreateBackupDir(boolean autoCreateBackupDir) {
		this.autoCreateBackupDir = autoCreateBackupDir;
	}

	@ServiceActivator
	public Message<?> service(Message<?> msg) throws Exception {
		File fileOrg = (File) msg.getHeaders().get("file_originalFile");	
		
		try {
			if (backupDirectory != null && backupDirectory.length() > 0) {
				log.debug("Backup service activated");
				File destDir = new File(backupDirectory);
				// If the directory is absent and auto-create is off, the move below fails and that
				// failure is only logged.
				if (!destDir.exists() && autoCreateBackupDir) {
					destDir.mkdirs();
				}
				// For example, directory /backup and file a.txt give /backup/<millis>_a.txt; the
				// prefix keeps repeated backups of the same name apart.
				File fileBackup = new File(destDir.getPath() + File.separator + System.currentTimeMillis() + "_" + fileOrg.getName());
				if (!fileBackup.exists()) {
					FileUtils.moveFile(fileOrg, fileBackup);
					log.debug("Move backup file {}",fileBackup.getCanonicalPath());
				} else {
					FileUtils.deleteQuietly(fileBackup);
					FileUtils.moveFile(fileOrg, fileBackup);
					log.debug("Overwrite backup file {}",fileBackup.getCanonicalPath());
				}			
			} else if (deleteFiles) {
				if (!fileOrg.delete()) {
					throw new Exception("Unable to delete file " + fileOrg.getCanonicalPath());
				} else {
					log.debug("Deleted file {}",fileOrg.getCanonicalPath());
				}
			}		
		} catch (Exception e) {
			// The message is still returned afterwards, so downstream services run even though the
			// file was neither backed up nor deleted.
			log.error("Backup of file {} failed. Exception caught, message will go to services.",fileOrg.getCanonicalPath());
		}
		return msg;
	}

}
