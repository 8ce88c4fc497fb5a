/*
 * Exercises ConnectAgentStoreFileImpl through its command line and directly. Three processes add
 * agents, and the output of the last one lists the store. The file they wrote is then reopened
 * in-process to delete an entry and to confirm that the deletion was saved. A store whose path is
 * a folder shows the write failure.
 */
package com.torvolia.myesb.deployment.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The agent-store command line as the README runs it: main keeps connectagentlist.obj in the
 * working folder, so each call is a java process started in a temporary folder.
 */
public class ConnectAgentStoreFileImplTest {

	/**
	 * A fresh folder per test, so the store file starts absent.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void commandLineAddsAgentsByNameAndListsThem() throws Exception {
		// Arguments are name, host, port and, optionally, a URL and a description; the second call
		// passes only the first three.
		main("prod", "localhost", "8443", "https://localhost:8443/jmx/", "Production agent");
		main("test", "localhost", "9443");
		// Adding the name test again replaces the earlier entry, so the count stays 2 and the
		// listing shows port 9444.
		String out = main("test", "localhost", "9444");
		assertTrue(out, out.startsWith("Nr of entries : 2\n"));
		assertTrue(out, out.contains("\nprod localhost:8443 https://localhost:8443/jmx/ Production agent\n"));
		assertTrue(out, out.contains("\ntest localhost:9444\n"));

		// The file the processes wrote in their working folder.
		String file = new File(tmp.getRoot(), "connectagentlist.obj").getPath();
		ConnectAgentStore reopened = new ConnectAgentStoreFileImpl(file);
		// The first delete finds prod and returns true; the second returns false because it is
		// gone.
		assertTrue(reopened.deleteConnectAgent("prod"));
		assertFalse(reopened.deleteConnectAgent("prod"));
		// A new instance reading the file sees one entry, so the deletion was written out.
		assertEquals(1, new ConnectAgentStoreFileImpl(file).getConnectAgents().size());
		ConnectAgentConnection cac = new ConnectAgentConnection();
		cac.setName("prod");
		try {
			// The store file cannot be written: a folder has its name.
			new ConnectAgentStoreFileImpl(tmp.newFolder("blocked").getPath()).addConnectAgent(cac);
			fail();
		} catch (UncheckedIOException e) {
			// Only the message prefix is fixed.
			assertTrue(e.getMessage(), e.getMessage().startsWith("Unable to write"));
		}
	}

	/**
	 * Runs the store's main with this test's JVM and class path in the temp folder and waits up to
	 * 30 s. It requires exit code 0 and returns stdout and stderr merged; out.txt is overwritten
	 * by each call.
	 */
	private String main(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), ConnectAgentStoreFileImpl.class.getName()));
		cmd.addAll(Arrays.asList(args));
		File out = new File(tmp.getRoot(), "out.txt");
		Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true).redirectOutput(out).start();
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
	}
}
