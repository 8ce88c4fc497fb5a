/*
 * Walks a directory tree and deletes each file whose creation time is earlier than a cutoff in
 * epoch milliseconds, logging each one before it is deleted; directories themselves are left in
 * place.
 */
package com.torvolia.myesb.connect.update;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteBackupFileVisitor extends SimpleFileVisitor<Path> {

    private static final Log log = LogFactory.getLog(DeleteBackupFileVisitor.class);
    /**
     * Strict cutoff: with 1000, a file created at 999 is deleted, one created at 1000 is kept.
     */
    private long deletionTime = 0;
    public DeleteBackupFileVisitor(long deletionTime) {
        this.deletionTime = deletionTime;
    }

    // Delete each file created before the deletion time.
    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        if(attrs.creationTime().toMillis() < deletionTime) {
            log.info("File " + file.toString() + " deleted. Time " + attrs.creationTime().toString() + " older than " + new Date(deletionTime).toString());
            // A failed delete throws IOException, which ends the whole tree walk.
            Files.delete(file);
        }
        return FileVisitResult.CONTINUE;
    }

}
