/*
 * Applies the instructions in an update archive's manifest.xml to the installation under
 * workingPath. The constructor finds and unmarshals the manifest from the archive file system
 * (updateFS). run() then works through its sections in a fixed order: file deletes, file moves,
 * folder updates copied from the archive, property-file edits, Java runner calls and scripts for
 * the current OS. Paths on the installation side are resolved against workingPath through the
 * default file system. Every step reports progress to the shared Formatter as well as to the log.
 */
package com.torvolia.myesb.connect.update;

import com.torvolia.myesb.connect.utils.MyESBUpdateUtils;
import com.torvolia.myesb.deployment.support.BundleFileFinder;
import com.torvolia.myesb.updater.pojo.Manifest;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.JAXB;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MyESBManifestHandler {

	private static final Log log = LogFactory.getLog(MyESBManifestHandler.class);

	private FileSystem mainFS = FileSystems.getDefault();
	private FileSystem updateFS;

	private Manifest manifest;

	private Formatter formatter;
	private Path workingPath;
	/**
	 * Permissions given to each file copied by updateFiles. The constructor fills it with
	 * read/write/execute for the owner and read/execute for group and others, the equivalent of
	 * mode 755.
	 */
	private Set<PosixFilePermission> setFileRights;

	public MyESBManifestHandler(Path workingPath, FileSystem updateFS,
			Formatter formatter) throws Exception {
		this.updateFS = updateFS;
		this.formatter = formatter;
		this.workingPath = workingPath;
		// The result stays null when the archive holds no manifest.xml. run() dereferences it
		// without a check, so callers must test getManifest() before calling run().
		this.manifest = readUpdateManifest();
		this.setFileRights = new HashSet<PosixFilePermission>();

		setFileRights.add(PosixFilePermission.OWNER_EXECUTE);
		setFileRights.add(PosixFilePermission.OWNER_READ);
		setFileRights.add(PosixFilePermission.OWNER_WRITE);

		setFileRights.add(PosixFilePermission.GROUP_EXECUTE);
		setFileRights.add(PosixFilePermission.GROUP_READ);

		setFileRights.add(PosixFilePermission.OTHERS_EXECUTE);
		setFileRights.add(PosixFilePermission.OTHERS_READ);
	}

	public Manifest getManifest() {
		return manifest;
	}

	/**
	 * Searches the whole archive, starting at its root, for manifest.xml and unmarshals the first
	 * match with JAXB. Any failure, in the search or in parsing, is rethrown as an UpdateException
	 * that carries only the cause's message. Returns null when nothing matches.
	 */
	private Manifest readUpdateManifest() throws UpdateException {
		Manifest manifest = null;
		// xml instructions
		try {
			// Uses the separator string as a path, which gives the root of the archive file
			// system.
			Path manifestDir = updateFS.getPath(updateFS.getSeparator());
			List<Path> pathManifest = BundleFileFinder.find(updateFS,
					manifestDir, "manifest.xml");
			if (pathManifest != null && !pathManifest.isEmpty()
					&& Files.exists(pathManifest.get(0), LinkOption.NOFOLLOW_LINKS)) {
				manifest = JAXB.unmarshal(Files.newInputStream(pathManifest.get(0)), Manifest.class);
			}
		} catch (Exception e) {
			throw new UpdateException("Unable to read manifest from archive. Reason : " + e.getMessage());
		}
		return manifest;
	}

	/**
	 * Any exception thrown by a step stops the remaining steps and propagates to the caller.
	 * MyESBUpdateHandler then restores its backup. A section whose list is null or empty is
	 * skipped.
	 */
	public void run() throws Exception {
		log.info("Reading manifest for update actions"
				+ System.getProperty("line.separator"));

		if (manifest.getFiles() != null) {
			if (manifest.getFiles().getDeletes() != null) {
				List<Manifest.Files.Deletes.Delete> deletes = manifest
						.getFiles().getDeletes().getDelete();
				if ((deletes != null) && (!deletes.isEmpty())) {
					log.info("Items marked for deletion  : " + deletes.size()
							+ " files are marked for deletion.");
					deleteFiles(deletes);
				}
			}
			if (manifest.getFiles().getMoves() != null) {
				List<Manifest.Files.Moves.Move> moves = manifest.getFiles()
						.getMoves().getMove();
				if ((moves != null) && (!moves.isEmpty())) {
					log.info("Items marked for movement  : " + moves.size()
							+ " files are marked for movement.");
					moveFiles(moves);
				}

			}
			if (manifest.getFiles().getUpdates() != null) {
				List<Manifest.Files.Updates.Update> updates = manifest
						.getFiles().getUpdates().getUpdate();
				if (updates != null && !updates.isEmpty()) {
					log.info("Folders found with updates : " + updates.size());
					updateFolders(updates);
				}
			}
		}

		if (manifest.getProperties() != null
				&& manifest.getProperties().getFiles() != null) {
			// properties
			List<Manifest.Properties.Files.File> files = manifest
					.getProperties().getFiles().getFile();
			if (files != null && !files.isEmpty()) {
				// The manifest's updatesVersion becomes the extension of each property file's
				// backup copy. This assumes getMeta() is non-null, which MyESBUpdateHandler checks
				// before it calls run().
				handlePropertyFiles(files, manifest.getMeta()
						.getUpdatesVersion());
			}

		}
		if (manifest.getScripts() != null) {
			if (manifest.getScripts().getJavaRunner() != null) {
				List<Manifest.Scripts.JavaRunner> javaRunners = manifest
						.getScripts().getJavaRunner();
				if (javaRunners != null && !javaRunners.isEmpty()) {
					handleJavaRunners(javaRunners);
				}
			}
			if (manifest.getScripts().getScript() != null) {
				List<Manifest.Scripts.Script> scriptRunners = manifest
						.getScripts().getScript();
				if (scriptRunners != null && !scriptRunners.isEmpty()) {
					handleScriptRunners(scriptRunners);
				}
			}
		}

	}

	/**
	 * Splits a manifest source into a folder and a file pattern, then searches only that folder
	 * under workingPath. For example, "/lib/ext/foo.jar" becomes sourceDir "lib/ext" and source
	 * "foo.jar", so the search runs in workingPath/lib/ext for "foo.jar". A source without a slash
	 * is searched directly in workingPath.
	 */
	private List<Path> findPaths(String source) throws IOException {

		Path p = workingPath.toAbsolutePath();

		if (source.startsWith("/"))
			source = source.substring(1);
		String sourceDir = "";
		int i = source.lastIndexOf("/");
		if (i != -1) {
			sourceDir = source.substring(0, i);
			source = source.substring(i + 1);
		}

		p = Paths.get(p.toString(), sourceDir);
		return BundleFileFinder.find(mainFS, p, source, false);
	}

	/**
	 * Each source may match several files, and each match is deleted. The total counts only the
	 * files that were actually removed. A matched path that is gone by the time of deletion is
	 * reported as "not found".
	 */
	public void deleteFiles(List<Manifest.Files.Deletes.Delete> deletes)
			throws IOException {
		int deletedFiles = 0;
		formatter.format("Deleting files%n");
		// Delete marked files for deletion
		for (Manifest.Files.Deletes.Delete delete : deletes) {
			String source = delete.getSource();
			List<Path> paths = findPaths(source);

			if (!(paths == null || paths.isEmpty())) {
				for (Path path : paths) {
					formatter.format("Delete file %s...", path.toString());
					if (Files.deleteIfExists(path)) {
						log.info("Deleted file from location : "
								+ path.toString());
						formatter.format("OK%n");
						deletedFiles++;
					} else {
						log.error("File could not be deleted  : "
								+ path.toString() + " was not found");
						formatter.format("not found%n");
					}
				}
			}
		}
		log.info("Deleted a total number of  : " + deletedFiles + " files"
				+ System.getProperty("line.separator"));
		formatter.format("Total deleted : %d%n%n", deletedFiles);
	}

	/**
	 * Unlike deletes, move sources and destinations are taken literally, relative to workingPath,
	 * with no pattern search. A missing source is reported and skipped rather than thrown.
	 */
	public void moveFiles(List<Manifest.Files.Moves.Move> moves)
			throws IOException {
		int movedFiles = 0;
		formatter.format("Moving files%n");
		// Move marked files to new location
		for (Manifest.Files.Moves.Move move : moves) {
			Path source = Paths.get(workingPath.toAbsolutePath().toString(),
					move.getSource());
			Path destination = Paths.get(workingPath.toAbsolutePath()
					.toString(), move.getDestination());
			File f = source.toFile();

			formatter.format("Move file from %s to %s...", source.toAbsolutePath()
					.normalize().toString(), destination.toAbsolutePath()
					.normalize().toString());
			if (f.exists()) {
				// Directories.
				if (Files.notExists(destination, LinkOption.NOFOLLOW_LINKS)) {
					Files.createDirectories(destination);
				}

				Files.move(source, destination,
						StandardCopyOption.REPLACE_EXISTING);
				log.info("Moved file from location   : "
						+ source.toAbsolutePath().normalize().toString());
				log.info("Moved file to location     : "
						+ destination.toAbsolutePath().normalize().toString());
				formatter.format("OK%n");
				movedFiles++;
			} else {
				log.error("File could not be moved    : "
						+ source.getFileName() + " on location "
						+ source.toAbsolutePath().normalize().toString()
						+ " was not found");
				formatter.format("not found%n");
			}
		}
		log.info("Moved a total number of    : " + movedFiles + " files"
				+ System.getProperty("line.separator"));
		formatter.format("Total moved : %d%n%n", movedFiles);
	}

	/**
	 * Each update entry names an archive folder, a folder in the installation and the file pattern
	 * to pick up. updateFiles handles each entry in turn.
	 */
	public void updateFolders(List<Manifest.Files.Updates.Update> updates)
			throws IOException {
		for (Manifest.Files.Updates.Update update : updates) {
			updateFiles(update.getSourceUpdateFolder(),
					update.getDestinationAgentFolder(),
					update.getFileExtensionToPickup());
		}
	}

	/**
	 * For each archive file in source that matches find, existing files in destination are looked
	 * up by the name MyESBUpdateUtils derives, followed by find. Those whose derived name equals
	 * the archive file's derived name, ignoring case, are deleted. The archive file is then copied
	 * in under its own file name. The destination folder is created if it is missing.
	 */
	public void updateFiles(String source, String destination, String find)
			throws IOException {
		formatter.format("Updating files %s in directory %s%n", find,
				destination);
		Path updateDir = updateFS.getPath(source, "");
		List<Path> pathUpdates = BundleFileFinder.find(updateFS, updateDir,
				find);
		if (!pathUpdates.isEmpty()) {
			for (Path archiveUpdate : pathUpdates) {
				log.info("File found to update       : "
						+ archiveUpdate.toAbsolutePath().toString());
				formatter.format("File to update %s ... ", archiveUpdate
						.toAbsolutePath().toString());
				String fileName = MyESBUpdateUtils
						.getNameFromFileName(archiveUpdate.getFileName()
								.toString());

				// existing files
				Path mainFSUpdatePath = Paths.get(workingPath
						.toAbsolutePath().toString(), destination);

				if (Files
						.notExists(mainFSUpdatePath, LinkOption.NOFOLLOW_LINKS)) {
					Files.createDirectories(mainFSUpdatePath);
				}
				List<Path> mainFSPathUpdates = BundleFileFinder.find(mainFS,
						mainFSUpdatePath, fileName + find, false);

				// result
				Path targetPath = Paths.get(mainFSUpdatePath
						.toAbsolutePath().toString(), archiveUpdate
						.getFileName().toString());
				if (!mainFSPathUpdates.isEmpty()) {
					for (Path orgFilePath : mainFSPathUpdates) {
						log.info("Found file to update       : "
								+ orgFilePath.toRealPath().toString());
						String fileNameNoVersion = MyESBUpdateUtils
								.getNameFromFileName(orgFilePath.getFileName()
										.toString());

						// The search pattern can match files with a different derived name. Only
						// files whose derived name matches exactly are replaced.
						if (fileNameNoVersion.equalsIgnoreCase(fileName)) {
							Files.delete(orgFilePath);
							log.info("Deleting file during update : "
									+ orgFilePath.toAbsolutePath().toString());

							formatter.format("replaces file %s...",
									orgFilePath.toAbsolutePath().toString());

						}
					}
				}
				log.info("Copying file during update : "
						+ targetPath.toAbsolutePath().toString()
						+ System.getProperty("line.separator"));
				// REPLACE_EXISTING covers a target with the same file name that the loop above did
				// not delete. COPY_ATTRIBUTES keeps the archive entry's attributes, such as its
				// timestamps.
				Files.copy(archiveUpdate, targetPath,
						StandardCopyOption.REPLACE_EXISTING,
						StandardCopyOption.COPY_ATTRIBUTES);
				// Setting the permissions can fail, for example on a file system without POSIX
				// attributes. Such a failure does not stop the update, and the file is still
				// reported as OK.
				try {
					Files.setPosixFilePermissions(targetPath, setFileRights);
				} catch (Exception e) {

				}
				formatter.format("OK%n");
			}
		}
		formatter.format("%n");
	}

	public void handlePropertyFiles(
			List<Manifest.Properties.Files.File> files,
			String backupExtension) throws ConfigurationException {

		for (Manifest.Properties.Files.File f : files) {
			handlePropertyFile(f, backupExtension);
		}
	}

	/**
	 * Edits one properties file under workingPath through Commons Configuration. Entries with a
	 * key are set or added, and can carry a layout comment. Keyless entries that have both a
	 * comment and a value are saved and written after pcfg.save(). Keyless entries with only a
	 * comment are appended to the header with a "#" prefix. Deletes clear only keys that exist.
	 */
	public void handlePropertyFile(Manifest.Properties.Files.File propertyFile,
			String backupExtension) throws ConfigurationException {
		// get existing property file
		String backupFileName = propertyFile.getFilename() + "."
				+ backupExtension;
		Path propertyFilePath = mainFS.getPath(workingPath.toString(),
				propertyFile.getFilename());
		Path propertyFileBackupPath = mainFS.getPath(workingPath.toString(),
				backupFileName);
		// The backup name is the file name plus "." plus backupExtension, for example
		// "conf/agent.properties" with "1.2" gives "conf/agent.properties.1.2". Files.copy runs
		// without REPLACE_EXISTING, so an existing backup is kept. The resulting IOException, like
		// a missing source file, is ignored.
		try {
			Files.copy(propertyFilePath, propertyFileBackupPath);
			formatter.format("Backup propery file %s%n",
					propertyFileBackupPath.toString());
		} catch (IOException e) {
		}

		PropertiesConfiguration pcfg = new PropertiesConfiguration(
				propertyFilePath.toFile());
		log.info("Editting property file " + propertyFilePath.toString());
		formatter.format("Altering property file %s%n",
				propertyFilePath.toString());
		List<Manifest.Properties.Files.File.Updates.Update> updates = propertyFile
				.getUpdates() == null ? null : propertyFile.getUpdates().getUpdate();
		List<Manifest.Properties.Files.File.Updates.Update> storedUpdates = new ArrayList<Manifest.Properties.Files.File.Updates.Update>();
		if (updates != null && !updates.isEmpty()) {
			for (Manifest.Properties.Files.File.Updates.Update update : updates) {
				if (update.getKey() != null && !update.getKey().isEmpty()) {
					if (pcfg.containsKey(update.getKey())) {
						pcfg.setProperty(update.getKey(), update.getValue());
						log.info("Update property " + update.getKey());
						formatter.format("Update property %s%n",
								update.getKey());
					} else {
						pcfg.addProperty(update.getKey(), update.getValue());
						log.info("Add property " + update.getKey());
						formatter.format("Add property %s%n", update.getKey());
					}
					if (update.getComment() != null
							&& !update.getComment().isEmpty()) {
						pcfg.getLayout().setComment(update.getKey(),
								update.getComment());
					}
				} else if (update.getComment() != null
						&& !update.getComment().isEmpty()) {
					if (update.getValue() != null
							&& !update.getValue().isEmpty()) {
						// handled after saving by replacing or appending a
						// line <comment><value>
						log.info("Store commented property : "
								+ update.getComment() + update.getValue());
						formatter.format("Store commented property %s%s%n",
								update.getComment(), update.getValue());
						storedUpdates.add(update);

					} else {
						String comment = "#" + update.getComment();
						pcfg.setHeader(pcfg.getHeader()
								+ System.lineSeparator() + comment);
						log.info("Add header comment : " + comment);
						formatter.format("Add header comment %s%n", comment);
					}
				} else {
					log.warn("Either key or comment or both should be set");
				}

			}
		}

		List<Manifest.Properties.Files.File.Deletes.Delete> deletes = propertyFile
				.getDeletes() == null ? null : propertyFile.getDeletes().getDelete();
		if (deletes != null && !deletes.isEmpty()) {
			for (Manifest.Properties.Files.File.Deletes.Delete delete : deletes) {
				if (pcfg.containsKey(delete.getKey())) {
					pcfg.clearProperty(delete.getKey());
					log.info("Remove property " + delete.getKey());
					formatter.format("Remove property %s%n", delete.getKey());
				}
			}
		}

		// The save has to come before handleCommentedProperties. That method rereads the saved
		// file and rewrites it, so saving afterwards would discard its lines.
		pcfg.save();
		if (!storedUpdates.isEmpty()) {
			handleCommentedProperties(propertyFilePath.toFile(), storedUpdates);
		}
		formatter.format("%n");
	}

	/**
	 * Reads every line of the saved file. For each stored update, the first line whose text, with
	 * all whitespace removed, starts with the update's comment is replaced by comment plus value.
	 * If no line matches, comment plus value is appended. For example, comment "#port=" with value
	 * "8080" turns the line "# port = 80" into "#port=8080". Read and write errors are only
	 * printed.
	 */
	private void handleCommentedProperties(File fileProperties,
			List<Manifest.Properties.Files.File.Updates.Update> list) {
		List<String> strings = new ArrayList<String>();
		try (BufferedReader br = new BufferedReader(
				new FileReader(fileProperties))) {
			for (String line; (line = br.readLine()) != null;) {
				strings.add(line);
			}

		} catch (FileNotFoundException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}

		for (Manifest.Properties.Files.File.Updates.Update update : list) {
			boolean fDone = false;
			for (int i = 0; i < strings.size(); i++) {
				String str = strings.get(i).trim().replaceAll("\\s", "");
				if (!str.isEmpty() && str.startsWith(update.getComment())) {
					String newstr = update.getComment() + update.getValue();
					strings.set(i, newstr);
					log.info("Replace " + str + " with " + newstr);
					formatter
							.format("Replacing commented property %s with value %s%n",
									update.getComment(), update.getValue());
					fDone = true;
					break;
				}
			}
			if (!fDone) {
				String newstr = update.getComment() + update.getValue();
				strings.add(newstr);
				log.info("Add new commented key :" + newstr);
				formatter.format("Add new commented key %s%n", newstr);
			}
		}
		// write
		try (BufferedWriter wr = new BufferedWriter(new FileWriter(
				fileProperties))) {
			for (String line : strings) {
				wr.write(line);
				wr.write(System.lineSeparator());
			}

		} catch (FileNotFoundException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}

	}

	/**
	 * Runners are independent. A failure is reported on the formatter and the loop moves on to the
	 * next runner, so these failures never reach run()'s caller.
	 */
	public void handleJavaRunners(List<Manifest.Scripts.JavaRunner> javaRunners) {
		for (Manifest.Scripts.JavaRunner runner : javaRunners) {
			try {
				handleJavaRunner(runner);
			} catch (Exception e) {
				formatter.format("Error running script class %s. Reason %s%n",
						runner.getClazz(), e.getMessage());
			}
		}
	}

	/**
	 * Loads the named class. Only when a method name is given does it create an instance through
	 * the public no-argument constructor and invoke that public no-argument method. A configured
	 * retvalue must equal the result's toString() ignoring case, and a null result fails the
	 * check. Every failure is thrown as an UpdateException.
	 */
	public void handleJavaRunner(Manifest.Scripts.JavaRunner runner)
			throws Exception {

		try {
			Class runnerClass = Class.forName(runner.getClazz());
			if (runner.getMethod() != null && !runner.getMethod().isEmpty()) {
				Method method = runnerClass.getMethod(runner.getMethod());
				Object runnerObject = runnerClass.newInstance();
				// invoke method and get return value if any
				Object retObj = method.invoke(runnerObject);

				if (runner.getRetvalue() != null
						&& !runner.getRetvalue().isEmpty()) {
					// checkValue agains retObj
					if ((retObj == null)
							|| !runner.getRetvalue().equalsIgnoreCase(
									retObj.toString())) {
						throw new UpdateException("JavaRunner for class "
								+ runner.getClazz() + " and method "
								+ runner.getMethod()
								+ " returns invalid value " + retObj);
					}
				}

			}

		} catch (Exception e) {
			if (!(e instanceof UpdateException)) {
				e = new UpdateException(e);
			}
			throw e;
		}
	}

	/**
	 * Only scripts whose OS equals SystemUtils.OS_NAME, ignoring case, are run. Each script is
	 * executed as workingPath/name, and this method waits for it to finish. An integer result is
	 * compared with the exit code. A result that does not parse as an integer produces no message.
	 * Failures are reported on the formatter and are not thrown.
	 */
	public void handleScriptRunners(List<Manifest.Scripts.Script> scriptRunners) {
		scriptRunners
				.stream()
				.filter(s -> s.getOS().equalsIgnoreCase(SystemUtils.OS_NAME))
				.forEach(
						(Manifest.Scripts.Script s) -> {
							try {
								formatter.format("Executing script %s ...%n",
										s.getName());
								ProcessBuilder pb = new ProcessBuilder(
										workingPath.toAbsolutePath()
												.toString()
												+ "/" + s.getName());
								// the script's output goes where the updater's goes, so a full pipe
								// cannot block the script
								pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT);
								Process p = pb.start();
								p.waitFor();
								if (s.getResult() != null
										&& !s.getResult().isEmpty()) {
									try {
										int expectedResult = Integer.parseInt(s
												.getResult());
										if (p.exitValue() != expectedResult) {
											formatter
													.format("Script %s executed but failed with exit code %+d%n",
															s.getName(),
															p.exitValue());
										} else {
											formatter
													.format("Script %s executed successfully with expected return value %+d%n",
															s.getName(),
															p.exitValue());
										}
									} catch (Exception e) {

									}
								} else {
									formatter
											.format("Script %s executed successfully%n",
													s.getName());
								}
							} catch (Exception e) {
								formatter.format(
										"Error running script %s. Reason %s%n",
										s.getName(), e.getMessage());
							}
						});

		formatter.format("%n");
	}

	/**
	 * Prints every system property as key=value, including os.name, which script entries are
	 * compared against.
	 */
	public static void main(String[] args) {
		System.getProperties().forEach(
				(k, v) -> System.out.println(k + "=" + v));

	}

}
