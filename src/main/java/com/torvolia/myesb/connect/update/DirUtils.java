package com.torvolia.myesb.connect.update;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Recursive copy and delete of directories, also between the default file system and a zip file
 * system.
 */
public class DirUtils {

	/**
	 * Copies the file or directory from, with all it holds, to to. If to is an existing directory,
	 * the copy goes into it under from's name. A missing from copies nothing.
	 */
	public static void copy(final Path from, Path to) throws IOException {
		if (Files.notExists(from)) {
			return;
		}
		final Path target = Files.isDirectory(to) ? to.resolve(from.getFileName().toString()) : to;
		Files.walkFileTree(from, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				Files.createDirectories(resolve(dir));
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				Files.copy(file, resolve(file), StandardCopyOption.REPLACE_EXISTING);
				return FileVisitResult.CONTINUE;
			}

			// paths of another file system are joined by their text
			private Path resolve(Path p) {
				Path result = target;
				for (Path part : from.relativize(p)) {
					if (!part.toString().isEmpty()) {
						result = result.resolve(part.toString());
					}
				}
				return result;
			}
		});
	}

	/** Deletes the file or directory with all it holds, if it exists. */
	public static void deleteIfExists(Path path) throws IOException {
		if (Files.notExists(path)) {
			return;
		}
		Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				Files.delete(file);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
				if (exc != null) {
					throw exc;
				}
				Files.delete(dir);
				return FileVisitResult.CONTINUE;
			}
		});
	}
}
