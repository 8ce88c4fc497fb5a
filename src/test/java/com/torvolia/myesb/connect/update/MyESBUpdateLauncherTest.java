/*
 * Before each test, builds an agent folder at version 1.0.0 with jars, adapters, conf files and
 * empty context and temp/update folders. Each test writes update zips into temp/update with zip,
 * using manifest, manifestOnly and update for the manifest XML. It then runs
 * MyESBUpdateLauncher.start and checks files, version.xml through JAXB, and the single report
 * file. The cases are a full manifest, version order with a limit file, restarts, a base-version
 * mismatch, a missing manifest, a restore and a failed restore, and zips kept in another folder.
 */
package com.torvolia.myesb.connect.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvolia.myesb.updater.pojo.Versioning;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.JAXB;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Update zips applied to an agent folder the way MyESBUpdateWrapper does before each start of the
 * agent: start() on the one MyESBUpdateLauncher of the folder.
 */
public class MyESBUpdateLauncherTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File agent;

	@Before
	public void agentFolderAtVersion100() throws IOException {
		// a space in the path, as in C:\Program Files
		agent = tmp.newFolder("agent folder");
		// The current version 1.0.0 and empty history are what a zip with updatesVersion 1.0.0
		// must match.
		write("version.xml", "<versioning><currentVersion><versionName>1.0.0</versionName>"
				+ "<installDate>2020-01-01 10:00:00</installDate></currentVersion><history/></versioning>");
		write("readme.txt", "agent");
		write("jars/myesb.jar", "program");
		// Three adapter jars: orders is replaced by the update, extra shares its prefix and must
		// stay, and obsolete matches the delete pattern.
		write("adapters/orders-adapter-1.0.0.jar", "old orders");
		write("adapters/orders-adapter-extra-1.0.0.jar", "extra");
		write("adapters/obsolete-adapter-1.0.0.jar", "obsolete");
		write("conf/myesb-connect.properties", "a.key=old\nb.key=gone\n");
		write("conf/old.xml", "<beans/>");
		new File(agent, "context").mkdirs();
		// temp/update is both where zip writes and where the one-argument launcher looks for
		// updates.
		new File(agent, "temp/update").mkdirs();
	}

	/**
	 * The timeout turns a script that blocks on its output into a failure instead of a hang.
	 */
	@Test(timeout = 60000)
	public void appliesManifestArchivesZipAndRecordsVersion() throws Exception {
		write("conf/other.properties", "x.key=old\ny.key=gone\n");
		Map<String, String> zip = new LinkedHashMap<>();
		zip.put("manifest.xml", manifest("1.1.0", "1.0.0",
				"<updates>"
				+ update("/update/adapters", "adapters", "*.jar")
				+ update("/update/scripts", ".", "*.sh")
				+ "</updates>"
				+ "<moves><move><source>conf/old.xml</source><destination>context/moved.xml</destination></move></moves>"
				+ "<deletes><delete><source>adapters/obsolete-*.jar</source></delete></deletes>",
				"<properties><files><file><filename>conf/myesb-connect.properties</filename>"
				+ "<updates><update><key>a.key</key><value>new</value><comment/></update></updates>"
				+ "<deletes><delete><key>b.key</key></delete></deletes></file>"
				// an entry with updates only and one with deletes only
				+ "<file><filename>conf/other.properties</filename><updates><update><key>x.key</key><value>new</value><comment/></update></updates></file>"
				+ "<file><filename>conf/other.properties</filename><deletes><delete><key>y.key</key></delete></deletes></file></files></properties>"
				+ "<scripts><script OS=\"" + System.getProperty("os.name") + "\"><name>post-update.sh</name>"
				+ "<result>0</result></script></scripts>"));
		zip.put("update/adapters/orders-adapter-1.1.0.jar", "new orders");
		// more output than a pipe holds
		zip.put("update/scripts/post-update.sh", "#!/bin/sh\nhead -c 200000 /dev/zero | tr '\\0' x\ncd \"$(dirname \"$0\")\" && echo ran > script-ran.txt\n");
		zip("update-1.1.0.zip", zip);

		launch();

		assertFalse(exists("adapters/obsolete-adapter-1.0.0.jar"));
		assertFalse(exists("conf/old.xml"));
		assertEquals("<beans/>", read("context/moved.xml"));
		// The old orders jar is expected gone although no delete names it, while the extra jar
		// with the same prefix stays.
		assertFalse(exists("adapters/orders-adapter-1.0.0.jar"));
		assertEquals("new orders", read("adapters/orders-adapter-1.1.0.jar"));
		assertTrue("other name, same prefix: kept", exists("adapters/orders-adapter-extra-1.0.0.jar"));
		String props = read("conf/myesb-connect.properties");
		// (?s) lets .* span line breaks, and \s* allows spaces around =.
		assertTrue(props, props.matches("(?s).*a\\.key\\s*=\\s*new.*") && !props.contains("b.key"));
		// The previous file is kept with the old version as a suffix.
		assertTrue("old properties kept", exists("conf/myesb-connect.properties.1.0.0"));
		props = read("conf/other.properties");
		assertTrue(props, props.matches("(?s).*x\\.key\\s*=\\s*new.*") && !props.contains("y.key"));
		assertEquals("ran", read("script-ran.txt").trim());

		Versioning v = JAXB.unmarshal(new File(agent, "version.xml"), Versioning.class);
		assertEquals("1.1.0", v.getCurrentVersion().getVersionName());
		// The first history entry records the versions before and after the update and the earlier
		// install date.
		Versioning.History.PreviousUpdate previous = v.getHistory().getPreviousUpdate().get(0);
		assertEquals("1.0.0", previous.getPreviousVersion());
		assertEquals("1.1.0", previous.getUpdatedToVersion());
		assertEquals("2020-01-01 10:00:00", previous.getPreviousInstallDate());

		// An applied zip moves to archive/ and leaves temp/update.
		assertTrue(exists("temp/update/archive/update-1.1.0.zip"));
		assertFalse(exists("temp/update/update-1.1.0.zip"));
		assertEquals(1, list("temp/update/backup").length);
		// Exactly one backup is made, named with the version it was taken from, e.g.
		// backup-1.0.0-....
		assertTrue(list("temp/update/backup")[0].getName().startsWith("backup-1.0.0-"));
		assertTrue(report().contains("updated to version 1.1.0"));
	}

	@Test
	public void appliesInVersionOrderUpToUpdateTillVersion() throws Exception {
		// The files are written out of order, and 1.10.0 must come after 1.9.0, which it would not
		// as plain text. updatesVersion links a chain 1.0.0, 1.9.0, 1.10.0, 1.11.0.
		zip("update-1.10.0.zip", manifestOnly("1.10.0", "1.9.0"));
		zip("update-1.9.0.zip", manifestOnly("1.9.0", "1.0.0"));
		zip("update-1.11.0.zip", manifestOnly("1.11.0", "1.10.0"));
		// The limit file caps updates at 1.10.0, so 1.11.0 stays in temp/update.
		write("temp/update/updatetillversion.txt", "1.10.0\n");

		launch();

		assertEquals("1.10.0", currentVersion());
		assertTrue(exists("temp/update/archive/update-1.9.0.zip"));
		assertTrue(exists("temp/update/archive/update-1.10.0.zip"));
		assertTrue("above the limit: left for later", exists("temp/update/update-1.11.0.zip"));
		assertTrue(report().contains("update-1.11.0.zip will not be installed based on updateTillVersion 1.10.0"));
	}

	@Test
	public void laterStartsApplyWhatARestartOrTheLimitHeldBack() throws Exception {
		Map<String, String> restart = manifestOnly("1.0.1", "1.0.0");
		// manifestOnly always writes <restart>false, so replacing that text marks this single zip
		// as needing a restart.
		restart.put("manifest.xml", restart.get("manifest.xml").replace("<restart>false", "<restart>true"));
		zip("update-1.0.1.zip", restart);
		zip("update-1.0.2.zip", manifestOnly("1.0.2", "1.0.1"));
		zip("update-1.0.3.zip", manifestOnly("1.0.3", "1.0.2"));
		write("temp/update/updatetillversion.txt", "1.0.2\n");
		// One launcher is started three times, as on three agent starts, with each start applying
		// what is allowed at that point.
		MyESBUpdateLauncher launcher = new MyESBUpdateLauncher(agent.toPath());

		launcher.start();
		assertEquals("restart requested: the rest waits", "1.0.1", currentVersion());
		launcher.start();
		assertEquals("1.0.2", currentVersion());
		assertTrue(new File(agent, "temp/update/updatetillversion.txt").delete());
		launcher.start();
		assertEquals("limit gone", "1.0.3", currentVersion());
	}

	@Test
	public void refusesZipForAnotherBaseVersion() throws Exception {
		// The zip expects base 1.1.0 while the agent is at 1.0.0.
		zip("update-1.2.0.zip", manifestOnly("1.2.0", "1.1.0"));

		launch();

		assertEquals("1.0.0", currentVersion());
		assertTrue(exists("temp/update/update-1.2.0.zip"));
		// No backup folder is created for a refused zip.
		assertFalse(exists("temp/update/backup"));
		assertTrue(report().contains("Update of update-1.2.0.zip failed. Reason : Update version mismatch"));
	}

	@Test
	public void movesZipWithoutManifestToError() throws Exception {
		// The zip has update content but no manifest.xml entry.
		Map<String, String> zip = new LinkedHashMap<>();
		zip.put("update/adapters/orders-adapter-1.1.0.jar", "new orders");
		zip("update-1.1.0.zip", zip);

		launch();

		assertEquals("1.0.0", currentVersion());
		assertTrue(exists("temp/update/error/update-1.1.0.zip"));
		assertTrue(exists("adapters/orders-adapter-1.0.0.jar"));
		assertTrue(report().contains("Reason : Old format update file."));
	}

	@Test
	public void restoresBackupWhenAManifestStepFails() throws Exception {
		// the delete runs, then the move fails: its destination is a folder that holds files
		zip("update-1.1.0.zip", manifestOnly("1.1.0", "1.0.0",
				"<moves><move><source>conf/old.xml</source><destination>adapters</destination></move></moves>"
				+ "<deletes><delete><source>adapters/obsolete-*.jar</source></delete></deletes>"));

		launch();

		// The deleted jar and the moved file are back from the backup.
		assertEquals("obsolete", read("adapters/obsolete-adapter-1.0.0.jar"));
		assertEquals("<beans/>", read("conf/old.xml"));
		assertEquals("1.0.0", currentVersion());
		assertTrue(exists("temp/update/error/update-1.1.0.zip"));
		assertTrue(report().contains("Restored to version 1.0.0"));
	}

	@Test
	public void reportsARestoreThatFailsToo() throws Exception {
		// the update deletes the backup it is to be restored from, then the move fails
		zip("update-1.1.0.zip", manifestOnly("1.1.0", "1.0.0",
				"<moves><move><source>conf/old.xml</source><destination>adapters</destination></move></moves>"
				+ "<deletes><delete><source>temp/update/backup/backup-*.zip</source></delete></deletes>"));

		launch();

		assertTrue(exists("temp/update/error/update-1.1.0.zip"));
		String report = report();
		// The report names the failed restore and must not claim a restored version.
		assertTrue(report, report.contains("Restore of backup backup-1.0.0-") && !report.contains("Restored to version"));
	}

	@Test
	public void appliesZipsFromAnotherFolderToAnAgentFolderWithoutTempUpdate() throws Exception {
		zip("update-1.1.0.zip", manifestOnly("1.1.0", "1.0.0"));
		File updates = tmp.newFolder("updates");
		// The zip moves out, and temp is deleted entirely, so the launcher must create
		// temp/update/backup and archive itself.
		Files.move(path("temp/update/update-1.1.0.zip"), updates.toPath().resolve("update-1.1.0.zip"));
		FileUtils.deleteDirectory(new File(agent, "temp"));

		// The second argument names the folder the zips are read from; backup and archive still go
		// under the agent folder.
		new MyESBUpdateLauncher(agent.toPath(), updates.getPath()).start();

		assertEquals("1.1.0", currentVersion());
		assertEquals(1, list("temp/update/backup").length);
		assertTrue(exists("temp/update/archive/update-1.1.0.zip"));
	}

	private void launch() {
		new MyESBUpdateLauncher(agent.toPath()).start();
	}

	/**
	 * hash and restart are fixed; laterStartsApplyWhatARestartOrTheLimitHeldBack relies on the
	 * exact text <restart>false.
	 */
	private static String manifest(String version, String updatesVersion, String files, String rest) {
		return "<manifest><meta><version>" + version + "</version><updatesVersion>" + updatesVersion
				+ "</updatesVersion><hash>-</hash><restart>false</restart></meta><files>" + files + "</files>"
				+ rest + "</manifest>";
	}

	/**
	 * The varargs fragments are joined inside <files>; with none, the manifest lists no files.
	 */
	private static Map<String, String> manifestOnly(String version, String updatesVersion, String... files) {
		Map<String, String> zip = new LinkedHashMap<>();
		zip.put("manifest.xml", manifest(version, updatesVersion, String.join("", files), ""));
		return zip;
	}

	private static String update(String from, String to, String pattern) {
		return "<update><sourceUpdateFolder>" + from + "</sourceUpdateFolder><destinationAgentFolder>" + to
				+ "</destinationAgentFolder><fileExtensionToPickup>" + pattern + "</fileExtensionToPickup></update>";
	}

	private void zip(String name, Map<String, String> entries) throws IOException {
		// temp/update must exist, which the @Before method ensures; try-with-resources finishes
		// the archive when the stream closes.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(agent, "temp/update/" + name)))) {
			for (Map.Entry<String, String> e : entries.entrySet()) {
				out.putNextEntry(new ZipEntry(e.getKey()));
				out.write(e.getValue().getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	private String currentVersion() {
		return JAXB.unmarshal(new File(agent, "version.xml"), Versioning.class).getCurrentVersion().getVersionName();
	}

	private String report() throws IOException {
		File[] reports = list("temp/update/reports");
		// Each test that reads the report expects exactly one report file.
		assertEquals(1, reports.length);
		return FileUtils.readFileToString(reports[0], StandardCharsets.UTF_8);
	}

	private File[] list(String dir) {
		File[] files = new File(agent, dir).listFiles();
		// listFiles returns null for a missing folder, so an empty array lets length checks pass
		// where no backup folder was made.
		return files == null ? new File[0] : files;
	}

	private void write(String name, String content) throws IOException {
		// writeStringToFile creates missing parent folders such as jars/ and adapters/.
		FileUtils.writeStringToFile(new File(agent, name), content, StandardCharsets.UTF_8);
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(path(name)), StandardCharsets.UTF_8);
	}

	private boolean exists(String name) {
		return Files.exists(path(name));
	}

	private Path path(String name) {
		return agent.toPath().resolve(name);
	}
}
