/*
 * Collects the paths under a directory whose last name element matches a glob pattern. The static
 * find methods build a Finder and pass it to Files.walkFileTree as the visitor that tests each
 * file and directory reached. Once the walk ends, they return the list the Finder gathered.
 * Because the FileSystem is a parameter, the search also works inside a jar opened as a zip file
 * system, as main shows before unmarshalling each match with JAXB.
 */
package com.torvolia.myesb.deployment.support;

import com.torvolia.myesb.deployment.xml.impl.binding.InterfaceDefinition;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;

public class BundleFileFinder {

	/**
	 * Searches the whole subtree with no depth limit, by delegating with recursive set to true.
	 */
	public static List<Path> find(
			FileSystem fs,
			Path startingDir,
			String pattern
			) throws IOException {
		return find(fs, startingDir, pattern, true);
	}

	/**
	 * With recursive false only the direct entries of startingDir are tested.
	 */
	public static List<Path> find(
			FileSystem fs,
			Path startingDir,
			String pattern,
			boolean recursive
			) throws IOException {

		Finder finder =
				new Finder(fs,
						pattern);
		// Walks the tree under startingDir (direct entries only when not recursive), including
		// startingDir itself, which
		// preVisitDirectory also tests.
		Files.walkFileTree(startingDir, EnumSet.noneOf(FileVisitOption.class),
				recursive ? Integer.MAX_VALUE : 1, finder);
		return finder.done();

	}

	public static class Finder
	extends SimpleFileVisitor<Path> {

		private final PathMatcher matcher;
		private List<Path> files;

		public Finder(FileSystem fs, String pattern) {
			files = new ArrayList<Path>();
			// The pattern is read as glob syntax by the given file system, so "*-interface.xml"
			// matches a name such as "a-interface.xml" but not "a.xml".
			matcher = fs.getPathMatcher("glob:" + pattern);
		}

		// Compares the glob pattern against
		// the file or directory name.
		public void find(Path file) {
			// Only the last name element is tested, and a root path has no file name, so a root is
			// never collected.
			Path name = file.getFileName();
			if (name != null && matcher.matches(name)) {
				files.add(file);
			}
		}

		/**
		 * Returns the Finder's own list, so paths found by later walks with the same Finder are
		 * added to it.
		 */
		public List<Path> done() {
			return files;
		}

		// Invoke the pattern matching
		// method on each file.
		@Override
		public FileVisitResult visitFile(
				Path file,
				BasicFileAttributes attrs
				) {
			find(file);
			return FileVisitResult.CONTINUE;
		}

		// Invoke the pattern matching
		// method on each directory.
		@Override
		public FileVisitResult preVisitDirectory(
				Path dir,
				BasicFileAttributes attrs
				) {
			find(dir);
			return FileVisitResult.CONTINUE;
		}

		/**
		 * An entry whose attributes cannot be read is reported on standard error and skipped, so
		 * one failure does not stop the walk.
		 */
		@Override
		public FileVisitResult visitFileFailed(
				Path file,
				IOException exc
				) {
			System.err.println(exc);
			return FileVisitResult.CONTINUE;
		}
	}

	

	public static void main(String[] args) throws IOException, JAXBException {
		File f = new File("/home/devuser/projects/vendor/myesb/connect/adapters/myesb-deploy-backend-adapter/sonic-control-adapter-1.0.0-SNAPSHOT.jar");
		URI uri = f.toURI();
		Path p = Paths.get(uri);

		// Opens the jar as a zip file system so its entries can be walked as paths.
		FileSystem fs = FileSystems.newFileSystem(p, null);
		
		Path startingDir = fs.getPath("/META-INF","interfaces");

		List<Path> result = find(fs, startingDir, "*-interface.xml");
		if(!result.isEmpty()) {
			for(Path p0 : result) {
				System.out.println(p0.toString());
				List<String> strs = Files.readAllLines(p0, Charset.defaultCharset());
				for(String str : strs) {
					System.out.println(str);
				}
				JAXBContext jaxbContext = JAXBContext.newInstance("com.torvolia.myesb.deployment.xml.impl.binding");
				Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
				// The unmarshalled root is cast to InterfaceDefinition, so any other root type
				// fails with a ClassCastException.
				InterfaceDefinition id = (InterfaceDefinition)jaxbUnmarshaller.unmarshal(new StreamSource(Files.newInputStream(p0)));
				System.out.println(id.getAdapterName());
			}
		}
	}
}
