package com.torvolia.myesb.connect.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The updater run as README.md starts it (its own JVM: it ends with System.exit), with wrapper.jar and
 * the libraries of the agent folder the build prepares, on a temp agent folder whose wrapper.conf
 * starts a script instead of the agent. Runs after package (surefire execution agent-tests).
 */
public class MyESBUpdateWrapperTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void deletesRegisteredJarRestartsAndStopsOnShutdownFile() throws Exception {
		File built = new File(System.getProperty("myesb.agent.dir"));
		File agent = tmp.getRoot();
		File conf = new File(agent, "yajsw/conf/wrapper.conf");
		conf.getParentFile().mkdirs();
		new File(agent, "adapters").mkdirs();
		new File(agent, "delete").mkdirs();
		new File(agent, "adapters/old-adapter-1.0.jar").createNewFile();
		new File(agent, "adapters/kept-adapter-1.0.jar").createNewFile();
		new File(agent, "delete/old-adapter-1.0.jar").createNewFile();
		// stays up 2 s like a program that runs: YAJSW 11.11's waitFor fails when the process ends as it starts waiting
		File script = new File(agent, "agent.sh");
		write(script, "#!/bin/sh\necho \"start $(ls adapters)\" >> runs.txt\n"
				+ "[ $(wc -l < runs.txt) -ge 2 ] && touch shutdown\nsleep 2\nexit 0\n");
		script.setExecutable(true);
		String shipped = new String(Files.readAllBytes(new File(built, "yajsw/conf/wrapper.conf").toPath()),
				StandardCharsets.UTF_8);
		write(conf, shipped.replaceFirst("(?m)^wrapper\\.image\\s*=.*$", "wrapper.image = " + script.getAbsolutePath()));

		File out = new File(agent, "wrapper-out.txt");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Xint",
				"--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/java.io=ALL-UNNAMED",
				"-cp", built + "/yajsw/wrapper.jar:" + built + "/yajsw/lib/*:" + built + "/lib/*",
				MyESBUpdateWrapper.class.getName(), "..")
				.directory(conf.getParentFile().getParentFile()).redirectErrorStream(true).redirectOutput(out).start();
		try {
			boolean ended = p.waitFor(60, TimeUnit.SECONDS);
			String log = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
			assertTrue("wrapper still running after 60 s:\n" + log, ended);
			assertEquals(log, 0, p.exitValue());
			File runs = new File(agent, "runs.txt");
			assertEquals(log, Arrays.asList("start kept-adapter-1.0.jar", "start kept-adapter-1.0.jar"),
					runs.isFile() ? Files.readAllLines(runs.toPath()) : null);
			assertFalse(new File(agent, "shutdown").exists());
		} finally {
			killTree(p);
		}
	}

	private static void write(File f, String s) throws Exception {
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
	}

	/** ProcessHandle (Java 9+; this source level is 8): the wrapper's forked children first, then itself. */
	private static void killTree(Process p) throws Exception {
		Class<?> handle = Class.forName("java.lang.ProcessHandle");
		Object self = Process.class.getMethod("toHandle").invoke(p);
		for (Object child : ((Stream<?>) handle.getMethod("descendants").invoke(self)).toArray()) {
			handle.getMethod("destroyForcibly").invoke(child);
		}
		p.destroyForcibly();
	}
}
