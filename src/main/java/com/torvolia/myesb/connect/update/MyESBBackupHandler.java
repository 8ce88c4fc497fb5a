package com.torvolia.myesb.connect.update;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Backs up fixed directories and files under workingPath into one timestamped zip under
 * UPDATEBACKUP, and restores them from such a zip.
 */
public class MyESBBackupHandler {

    private static final Log log = LogFactory.getLog(MyESBBackupHandler.class);

    private final static String UPDATEBACKUP = "/temp/update/backup";
    private final static String[] BACKUPDIRS = new String[]{"jars", "adapters", "conf", "context"};
    private final static String[] BACKUPFILES = new String[]{"version.xml", "readme.txt"};
    private final static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    private FileSystem mainFS = FileSystems.getDefault();
    private Path workingPath;

    private long daysToKeep = 30;

    private URI backupURI;
    private String currentVersion;
    private String backupZipFileName;

    public MyESBBackupHandler(Path workingPath, String currentVersion) {
        this.workingPath = workingPath;
        this.currentVersion = currentVersion;
    }

    /**
     * Takes effect on the next deleteBackups call; the default is 30.
     */
    public void setDaysToKeep(int daysToKeep) {
        this.daysToKeep = daysToKeep;
    }

    public String getBackupFileName() {
        return backupZipFileName;
    }

    public void run() throws UpdateException {

        // A cleanup failure is only logged, while a backup failure is raised as UpdateException.
        try {
            deleteBackups();
        } catch (IOException e) {
            // No need to interrupt, just log and continue.
            log.warn("Unable to delete old backups. Reason : " + e.getMessage());
        }

        try {
            createBackUp();
        } catch (IOException e) {
            throw new UpdateException("Unable to create backup. Reason : " + e.getMessage());
        }

    }

    /**
     * Create a all in one backup zip file.
     *
     * @throws IOException
     */
    public void createBackUp() throws IOException {
        final FileSystem backupFS = createBackUpFileSystem();
        for (String backupDir : BACKUPDIRS) {
            backupDir(backupFS, backupDir);
        }
        for (String backupFile : BACKUPFILES) {
            backupFile(backupFS, backupFile);
        }

        // The zip file system writes the archive to disk when it is closed.
        backupFS.close();

    }

    /**
     * Copy dir, recursive, to the backup file system
     *
     * @param fs
     * @param relativeDir
     * @throws IOException
     */
    private void backupDir(final FileSystem fs, final String relativeDir) throws IOException {
        final Path fromPath = mainFS.getPath(workingPath.toString(), relativeDir);
        final Path toPath = fs.getPath(relativeDir);

        DirUtils.copy(fromPath, toPath);

    }

    /**
     * Copy file to the backup file system
     *
     * @param fs
     * @param fileName
     * @throws IOException
     */
    private void backupFile(FileSystem fs, String fileName) throws IOException {
        final Path fromPath = mainFS.getPath(workingPath.toString(), fileName);
        final Path toPath = fs.getPath(fileName);
        Files.copy(fromPath, toPath, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Create backup zip file system.
     *
     * @return
     * @throws IOException
     */
    private FileSystem createBackUpFileSystem() throws IOException {
        Map<String, String> env = new HashMap<String, String>();
        env.put("create", "true");
        // The timestamp has second resolution, so two backups of the same version within one
        // second get the same name.
        backupZipFileName = "backup-" + currentVersion + "-" + sdf.format(new Date()) + ".zip";

        if (Files.notExists(mainFS.getPath(workingPath.toAbsolutePath().toString() + UPDATEBACKUP), LinkOption.NOFOLLOW_LINKS)) {
            Files.createDirectories(mainFS.getPath(workingPath.toAbsolutePath().toString() + UPDATEBACKUP));
        }

        // The path's file URI is encoded (a space becomes %20) and has forward slashes, also for a
        // Windows path, so that it forms a valid jar URI.
        final String strBackupUri = "jar:" + mainFS.getPath(workingPath.toAbsolutePath().toString() + UPDATEBACKUP, backupZipFileName).toUri();

        log.debug("String for backup uri      : " + strBackupUri);
        backupURI = URI.create(strBackupUri);

        return FileSystems.newFileSystem(backupURI, env, null);
    }

    /**
     * Restore the last backup.
     *
     * @throws Exception
     */
    public void restoreCurrentBackup() throws Exception {
        // backupURI is set only by createBackUpFileSystem, so this restores the archive made by
        // this instance's last createBackUp.
        restoreBackup(backupURI);
    }

    /**
     * Restore one specific backup.
     *
     * @param backupURI
     * @throws Exception
     */
    public void restoreBackup(URI backupURI) throws Exception {
        final FileSystem backupFS = openBackUpFileSystem(backupURI);
        if(backupFS == null || backupFS.isOpen() == false) {
            throw new Exception("Backup not found!");
        }
        try {
            for (String backupDir : BACKUPDIRS) {
                // Deleting first means that files added after the backup do not remain in the restored
                // tree.
                deleteDir(backupDir);
                restoreDir(backupFS, backupDir);
            }
            for (String backupFile : BACKUPFILES) {
                deleteFile(backupFile);
                restoreFile(backupFS, backupFile);
            }
        } finally {
            backupFS.close();
        }
    }

    /**
     * Open old backup file system.
     *
     * @param backupURI
     * @return
     * @throws IOException
     */
    private FileSystem openBackUpFileSystem(URI backupURI) throws IOException {
        Map<String, String> env = new HashMap<String, String>();
        // With create set to false, a missing archive is not created, and opening it fails
        // instead.
        env.put("create", "false");

        return FileSystems.newFileSystem(backupURI, env, null);
    }

    /**
     * Delete directory
     *
     * @param backupDir
     * @throws IOException
     */
    private void deleteDir(String backupDir) throws IOException {
        final Path fromPath = mainFS.getPath(workingPath.toString(), backupDir);
        DirUtils.deleteIfExists(fromPath);

    }

    /**
     * Delete file
     *
     * @param backupFile
     * @throws IOException
     */
    private void deleteFile(String backupFile) throws IOException {
        final Path fromPath = mainFS.getPath(workingPath.toString(), backupFile);
        Files.deleteIfExists(fromPath);

    }

    /**
     * Restore directory
     *
     * @param fs
     * @param relativeDir
     * @throws IOException
     */
    private void restoreDir(final FileSystem fs, final String relativeDir) throws IOException {
        final Path toPath = mainFS.getPath(workingPath.toString(), "");
        final Path fromPath = fs.getPath(relativeDir);

        if (Files.notExists(toPath, LinkOption.NOFOLLOW_LINKS)) {
            Files.createDirectories(toPath);
        }

        DirUtils.copy(fromPath, toPath);
    }

    /**
     * Restore file
     *
     * @param fs
     * @param fileName
     * @throws IOException
     */
    private void restoreFile(FileSystem fs, String fileName) throws IOException {
        final Path toPath = mainFS.getPath(workingPath.toString(), fileName);
        final Path fromPath = fs.getPath(fileName);
        Files.copy(fromPath, toPath, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Deletes all backups older than daysToKeep days.
     *
     * @throws IOException
     */
    public void deleteBackups() throws IOException {
        Path backupPath = mainFS.getPath(workingPath.toAbsolutePath().toString(), UPDATEBACKUP);

        if (Files.exists(backupPath)) {
            // Files created before this time are deleted.
            final long deletionTime = System.currentTimeMillis() - (daysToKeep * 24 * 60 * 60 * 1000);

            // Every file in the tree is checked against the cutoff, and the walk goes on after
            // each one.
            Files.walkFileTree(backupPath, new DeleteBackupFileVisitor(deletionTime));
        }
    }

}
