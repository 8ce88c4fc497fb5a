/*
 * An integration test that builds a scratch working folder of config files and bundle jars, starts
 * the agent in-process, and drives it through the platform MBeanServer and beans of the agent's
 * Spring context, which the Hook bean captures. startAgent runs once for the whole class, so all
 * tests share one agent and its adapters. Several tests rely on the state its scan leaves: orders
 * and flow online, paused-adapter offline, broken failed. The helpers at the end wrap MBean calls,
 * polling and jar building.
 */
package com.torvolia.myesb.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import com.torvolia.myesb.connect.service.MyESBLogService;
import com.torvolia.myesb.connect.utils.RegisteredFileDeleter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.management.AttributeChangeNotification;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.PollableChannel;
import org.springframework.messaging.support.ErrorMessage;

/**
 * Starts the agent with ConnectAgent.main in the working folder target/agent-work (the agent-tests
 * execution), with a licence adapter jar on the class path: the licence gate refuses, and the
 * bundles are then loaded behind it (scanAdapterDirectory, installAdapterBundle) and driven through
 * the agent MBean on the platform MBeanServer.
 */
public class ConnectAgentTest {

	/**
	 * Object name of the agent MBean on which agent() and the tests invoke operations.
	 */
	private static final String AGENT = "com.torvolia.myesb.connect.management:name=ConnectAgentMBean";
	/**
	 * Opening of every Spring XML the bundles carry, declaring the beans, adapter and integration
	 * namespaces; each bundle appends its own elements and the closing tag.
	 */
	private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<beans xmlns=\"http://www.springframework.org/schema/beans\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
			+ " xmlns:myesb=\"http://www.torvolia.com/schema/myesb-si\" xmlns:int=\"http://www.springframework.org/schema/integration\"\n"
			+ " xsi:schemaLocation=\"http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd\n"
			+ "  http://www.torvolia.com/schema/myesb-si http://www.torvolia.com/schema/myesb-si/myesb-si.xsd\n"
			+ "  http://www.springframework.org/schema/integration http://www.springframework.org/schema/integration/spring-integration.xsd\">\n";

	/**
	 * Set by Hook when the agent loads context/hook.xml; stopAgent treats null as "the agent never
	 * started".
	 */
	static ConfigurableApplicationContext ctx;
	private static String classPath;
	private static MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
	/**
	 * Adapter names taken right after main and before the scan, so the licence test can check that
	 * only the licence adapter was present then.
	 */
	private static List<String> namesAfterStart;

	/** Loaded from context/hook.xml: hands the agent's context to the test. */
	public static class Hook implements ApplicationContextAware {
		@Override
		public void setApplicationContext(ApplicationContext c) throws BeansException {
			// The cast lets tests fetch agent beans and lets stopAgent close the agent.
			ctx = (ConfigurableApplicationContext) c;
		}
	}

	@BeforeClass
	public static void startAgent() throws Exception {
		File work = new File("").getAbsoluteFile();
		// Skips rather than fails outside target/agent-work, because the next lines delete folders
		// in the working directory.
		assumeTrue("runs in the agent-tests execution", work.getName().equals("agent-work"));
		// Removes leftovers from an earlier run so the scan sees only the bundles made here.
		for (String d : new String[] { "adapters", "logs", "conf", "context", "delete", "licence", "shutdown", "flow" }) {
			FileUtils.deleteQuietly(new File(d));
		}
		new File("adapters").mkdirs();
		// dontStartContexts=skipped makes the scan leave out the skipped bundle; the orders
		// bundle's port bean reads back port 18080.
		write("conf/myesb-connect.properties", "connect.agent.dontStartContexts=skipped\nconnect.jetty.connector.port=18080\n");
		// versionFromVersionXml expects the versionName 1.2.3 from this file.
		write("version.xml", "<versioning><currentVersion><versionName>1.2.3</versionName><installDate>today</installDate></currentVersion><history/></versioning>");
		write("context/hook.xml", HEAD + "<bean class=\"" + Hook.class.getName() + "\"/></beans>");
		// the licence adapter jar as the build makes it, found beside the class path
		bundle("licence/myesb-license-adapter-9.9.9.jar", "license-adapter.xml",
				new String(Files.readAllBytes(new File(ConnectAgentTest.class.getResource("/license-adapter/META-INF/spring/license-adapter.xml").toURI()).toPath()), StandardCharsets.UTF_8));
		// orders takes autostart and greeting from its own orders.properties, the port from the
		// agent's config, and e.Greeter from its embedded lib/greeter.jar. Its failing activator
		// evaluates 1/0, so the exception mapper routes the error to ordersErrors.
		bundle("adapters/orders-1.0.0.jar", "orders-adapter.xml", HEAD
				+ "<myesb:adapter id=\"orders\" autostart=\"${orders.autostart}\">"
				+ "<bean id=\"greeting\" class=\"java.lang.String\"><constructor-arg value=\"${orders.greeting}\"/></bean></myesb:adapter>"
				+ "<bean id=\"port\" class=\"java.lang.String\"><constructor-arg value=\"${connect.jetty.connector.port}\"/></bean>"
				+ "<bean id=\"greeter\" class=\"e.Greeter\"/>"
				+ "<bean id=\"ordersLog\" class=\"com.torvolia.myesb.connect.service.MyESBLogService\"><property name=\"logMessage\" value=\"Orders got \"/></bean>"
				+ "<int:channel id=\"ordersIn\"><int:queue/></int:channel><int:channel id=\"ordersErrors\"><int:queue/></int:channel>"
				+ "<int:channel id=\"failing\"><int:queue/></int:channel>"
				+ "<int:service-activator input-channel=\"failing\" expression=\"1/0\"><int:poller fixed-delay=\"50\"/></int:service-activator>"
				+ "<bean class=\"com.torvolia.myesb.connect.mapper.MyESBExceptionMapper\" init-method=\"init\"><property name=\"mappings\">"
				+ "<map><entry key=\"orders\" value=\"ordersErrors\"/></map></property></bean></beans>",
				"orders.properties", "orders.autostart=true\norders.greeting=hello\n", "lib/greeter.jar", greeterJar());
		// Context names come from the jar file name without its version, so this becomes
		// paused-adapter. autostart=false leaves it offline after the scan. sub/other.properties
		// sits below META-INF/conf, and getBundlePropertyFilenames must not list it.
		bundle("adapters/paused-adapter-2.1.3.jar", "paused-adapter.xml", HEAD
				+ "<myesb:adapter id=\"paused\" autostart=\"${paused.autostart}\"/></beans>", "paused.properties", "paused.autostart=false\n",
				"sub/other.properties", "x=1\n");
		// flow watches flow/in for *.txt files, logs each through logService and writes it to
		// flow/out under its file_name header.
		bundle("adapters/flow-1.0.0.jar", "flow-adapter.xml", HEAD
				+ "<myesb:adapter id=\"flow\"><myesb:channel id=\"c\">"
				+ "<myesb:consumer><myesb:file-consumer id=\"in\" legacy=\"false\" filesize-checktime=\"500\" directory=\"${flow.dir}/in\" filename-pattern=\"*.txt\"/></myesb:consumer>"
				+ "<myesb:generic-service id=\"log\" ref=\"logService\"/>"
				+ "<myesb:producer><myesb:file-producer id=\"out\" directory=\"${flow.dir}/out\" filename-from-header=\"file_name\"/></myesb:producer>"
				+ "</myesb:channel></myesb:adapter>"
				+ "<bean id=\"logService\" class=\"com.torvolia.myesb.connect.service.MyESBLogService\"><property name=\"logMessage\" value=\"Flow got \"/></bean></beans>",
				"flow.properties", "flow.dir=" + new File("flow").getAbsolutePath() + "\n");
		// Left out of the scan by dontStartContexts.
		bundle("adapters/skipped-1.0.0.jar", "skipped-adapter.xml", HEAD + "</beans>");
		// Names a class that is nowhere on the class path, so its context fails and getLastError
		// mentions that class.
		bundle("adapters/broken-1.0.0.jar", "broken-adapter.xml", HEAD + "<bean class=\"com.example.NoSuchClass\"/></beans>");

		classPath = System.getProperty("java.class.path");
		// Puts the licence folder, which holds the licence adapter jar, ahead of the class path;
		// stopAgent restores the old value.
		System.setProperty("java.class.path", new File("licence").getAbsolutePath() + File.pathSeparator + classPath);
		ConnectAgent.main(new String[0]);
		// The licence adapter's error is polled, so startAgent goes on only once the licence gate
		// has refused.
		waitFor(() -> "License not found or invalid".equals(agent("getLastError", "myesb-license-adapter")));
		namesAfterStart = names();

		// Loads the bundles in adapters explicitly. The wait lasts until orders and flow are
		// online and broken has an error, which the tests rely on.
		ctx.getBean(MyESBAdapterExtender.class).scanAdapterDirectory();
		waitFor(() -> "ONLINE".equals(state("orders")) && "ONLINE".equals(state("flow")) && agent("getLastError", "broken") != null);
	}

	@AfterClass
	public static void stopAgent() {
		// ctx stays null when assumeTrue stopped startAgent before main, and then there is nothing
		// to close or restore.
		if (ctx != null) {
			ctx.close();
			System.setProperty("java.class.path", classPath);
		}
	}

	@Test
	public void startRunsTheLicenceGateThatRefuses() throws Exception {
		assertEquals(Collections.singletonList("myesb-license-adapter"), namesAfterStart);
		assertEquals("OFFLINE", state("myesb-license-adapter"));
		assertTrue(mbs.isRegistered(new ObjectName("com.torvolia.myesb.connect.management:name=myesb-license-adapter")));
		assertFalse(new File("shutdown").exists());
	}

	@Test
	public void scanLoadsBundlesByFileNameWithAutostartAndDontStart() throws Exception {
		assertTrue(names().containsAll(Arrays.asList("orders", "paused-adapter", "broken")));
		assertFalse(names().contains("skipped"));
		assertEquals("OFFLINE", state("paused-adapter"));
		// The skipped jar is in adapters, yet it is not listed as installed.
		assertFalse(Arrays.asList((String[]) mbs.getAttribute(name(AGENT), "InstalledBundles")).contains("skipped-1.0.0.jar"));
		AdapterContext orders = contexts().get("orders");
		// Placeholders resolve from the bundle's own properties (greeting) and from the agent's
		// config (port).
		assertEquals("hello", orders.findBeanInContext("greeting"));
		assertEquals("18080", orders.findBeanInContext("port"));
		// e.Greeter exists only in the embedded jar, so this shows that the bundle's class loader
		// reads lib/greeter.jar.
		assertEquals("hi from lib", orders.findBeanInContext("greeter").toString());
	}

	@Test
	public void contextsStartAndStopOverJmxWithNotifications() throws Exception {
		// Synchronized because notifications arrive on other threads.
		final List<Object> states = Collections.synchronizedList(new ArrayList<Object>());
		NotificationListener listener = (Notification n, Object h) -> {
			if (n instanceof AttributeChangeNotification) {
				states.add(((AttributeChangeNotification) n).getNewValue());
			}
		};
		ObjectName orders = name("com.torvolia.myesb.connect.management:name=orders");
		mbs.addNotificationListener(orders, listener, null, null);
		try {
			// The state is checked right after stop but polled after start, since start finishes
			// later than the call returns.
			agent("stop", "orders");
			assertEquals("OFFLINE", state("orders"));
			agent("start", "orders");
			waitFor(() -> "ONLINE".equals(state("orders")));
			assertEquals("AdapterContext status is online", mbs.invoke(orders, "status", null, null));
			waitFor(() -> states.contains("ONLINE"));
			// The expected notification sequence for one stop followed by one start.
			assertEquals(Arrays.asList("STOPPING", "OFFLINE", "STARTING", "ONLINE"), states);
		} finally {
			mbs.removeNotificationListener(orders, listener);
		}
		// the scan left it stopped (autostart="false"); the agent MBean starts it on request
		agent("start", "paused-adapter");
		waitFor(() -> "ONLINE".equals(state("paused-adapter")));
		agent("stop", "paused-adapter");
		assertEquals("OFFLINE", state("paused-adapter"));
		assertEquals("OFFLINE", state("broken"));
		// The error text doubles as the assertion message, so a failure shows it.
		assertTrue((String) agent("getLastError", "broken"), ((String) agent("getLastError", "broken")).contains("com.example.NoSuchClass"));
		try {
			agent("start", "nosuch");
			fail();
		} catch (Exception e) {
			// The MBeanServer wraps the agent's exception, so the message is on the cause;
			// String.valueOf keeps a null message from throwing.
			assertTrue(String.valueOf(e.getCause().getMessage()).contains("does not exists"));
		}
	}

	@Test
	public void bundlesInstallAndUninstallOverJmx() throws Exception {
		// The jar is written to licence, not adapters, so only the install call can place it in
		// adapters.
		byte[] jar = Files.readAllBytes(bundle("licence/billing.jar", "billing-adapter.xml", HEAD + "</beans>").toPath());
		// The call returns the context name, which is the file name without its version:
		// billing-1.10.0.jar becomes billing.
		assertEquals("billing", mbs.invoke(name(AGENT), "installAdapterBundle", new Object[] { "billing-1.10.0.jar", jar },
				new String[] { "java.lang.String", "[B" }));
		assertEquals("OFFLINE", state("billing"));
		assertTrue(Arrays.asList((String[]) mbs.getAttribute(name(AGENT), "InstalledBundles")).contains("billing-1.10.0.jar"));
		mbs.invoke(name(AGENT), "uninstallAdapterBundle", new Object[] { "billing-1.10.0.jar" }, new String[] { "java.lang.String" });
		assertFalse(names().contains("billing"));
		assertFalse(new File("adapters/billing-1.10.0.jar").exists());
		assertFalse(mbs.isRegistered(name("com.torvolia.myesb.connect.management:name=billing")));
		try {
			// A name containing "../" must end in an exception and leave no evil.jar in the
			// working folder.
			mbs.invoke(name(AGENT), "installAdapterBundle", new Object[] { "../evil.jar", jar }, new String[] { "java.lang.String", "[B" });
			fail();
		} catch (Exception e) {
			assertFalse(new File("evil.jar").exists());
		}
		// a jar that could not be deleted counts as gone until the next start deletes it
		Files.write(new File("adapters/locked-1.0.0.jar").toPath(), jar);
		// Once registered, the jar drops out of InstalledBundles while still in adapters;
		// deleteFiles then removes it and clears the registration.
		RegisteredFileDeleter.registerFileToDelete("locked-1.0.0.jar");
		assertFalse(Arrays.asList((String[]) mbs.getAttribute(name(AGENT), "InstalledBundles")).contains("locked-1.0.0.jar"));
		RegisteredFileDeleter.deleteFiles();
		assertFalse(new File("adapters/locked-1.0.0.jar").exists());
		assertFalse(RegisteredFileDeleter.fileDeleted("locked-1.0.0.jar"));
	}

	@Test
	public void bundleInformation() throws Exception {
		File jar = new File("adapters/orders-1.0.0.jar");
		assertEquals(jar.getAbsolutePath(), agent("getBundleLocation", "orders"));
		assertEquals(String.valueOf(jar.length()), agent("getBundleSize", "orders"));
		// Only the yyyy/MM/dd HH:mm:ss shape is checked, as the jar's time varies between runs.
		assertTrue(((String) agent("getBundleDateTime", "orders")).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// only the files directly in META-INF/conf
		assertEquals(Collections.singletonList("paused.properties"), agent("getBundlePropertyFilenames", "paused-adapter"));
		assertEquals("hello", ((Properties) agent("getBundleProperties", "orders")).getProperty("orders.greeting"));
		Properties props = new Properties();
		props.setProperty("paused.autostart", "true");
		// Writes paused.properties inside the bundle, then reads it back and expects exactly the
		// same properties.
		mbs.invoke(name(AGENT), "setBundleProperties", new Object[] { "paused-adapter", "paused.properties", props },
				new String[] { "java.lang.String", "java.lang.String", "java.util.Properties" });
		assertEquals(props, mbs.invoke(name(AGENT), "getBundleProperties", new Object[] { "paused-adapter", "paused.properties" },
				new String[] { "java.lang.String", "java.lang.String" }));
	}

	@Test
	public void logsAndLevelsOverJmx() throws Exception {
		ObjectName agent = name(AGENT);
		// The int-only signature reads a large tail so that it reaches the bundle instantiation
		// line logged at startup.
		assertTrue(((String) mbs.invoke(agent, "getLogTail", new Object[] { 500000 }, new String[] { "int" })).contains("Instantiating bundle orders-1.0.0.jar"));
		List<String> files = Arrays.asList((String[]) mbs.getAttribute(agent, "LogFileNames"));
		assertTrue(files.toString(), files.containsAll(Arrays.asList("connectplaza-agent.log", "orders.log")));
		assertTrue(((String) agent("getLogTail", "orders", 5000)).contains("Initializing heartbeat components"));
		// A path leading out of the log folder gives null instead of file content.
		assertNull(mbs.invoke(agent, "getLogFile", new Object[] { "../version.xml" }, new String[] { "java.lang.String" }));
		// commons-logging: each adapter's loggers write to its own log (flow has a MyESBLogService too)
		((MyESBLogService) contexts().get("orders").findBeanInContext("ordersLog")).invoke("x");
		assertTrue(((String) agent("getLogTail", "orders", 5000)).contains("Orders got x"));

		assertEquals("DEBUG", agent("setLogLevel", "orders", "com.torvolia.myesb.agent", "DEBUG"));
		assertEquals("DEBUG", agent("getLogLevel", "orders", "com.torvolia.myesb.agent"));
		// The same logger without a context name is read from a different context, which the
		// orders change leaves at INFO.
		assertEquals("INFO", agent("getLogLevel", "com.torvolia.myesb.agent"));
		assertTrue(Arrays.asList((String[]) agent("getCurrentLoggers", "orders")).contains("com.torvolia.myesb.agent"));

		// The connect level MINIMAL shows up as WARN on the adapter's connect package logger.
		assertEquals("MINIMAL", agent("setConnectLogLevel", "orders", "MINIMAL"));
		assertEquals("WARN", agent("getLogLevel", "orders", "com.torvolia.myesb.connect"));
		assertEquals("MINIMAL", agent("getConnectLogLevel", "orders"));
		assertEquals("the agent's own level stays", "NORMAL", agent("getConnectLogLevel", ""));
		// Bad levels come back as text rather than as exceptions: an error message here, an empty
		// string from setLogLevel.
		assertEquals("Unknown level LOUD", agent("setConnectLogLevel", "", "LOUD"));
		assertEquals("", agent("setLogLevel", "com.torvolia.myesb", "LOUD"));
	}

	@Test
	public void licenceIsRefused() throws Exception {
		// A licence file with invalid content still reports that no licence is found.
		write("conf/license.lic", "customer=test\n");
		assertEquals("No license found.", mbs.getAttribute(name(AGENT), "LicenseInformation"));
		new File("conf/license.lic").delete();
		// updateLicense with invalid bytes must not write conf/license.lic.
		mbs.invoke(name(AGENT), "updateLicense", new Object[] { "customer=test\n".getBytes() }, new String[] { "[B" });
		assertFalse(new File("conf/license.lic").exists());
	}

	@Test
	public void versionFromVersionXml() throws Exception {
		assertEquals("1.2.3", mbs.getAttribute(name(AGENT), "VersionNumber"));
	}

	@Test
	public void messagesCrossAdapters() throws Exception {
		PollableChannel in = (PollableChannel) contexts().get("orders").findBeanInContext("ordersIn");
		// interAdapterSendChannel delivers to the channel named in the sendToChannel header, here
		// a queue inside the orders context.
		ctx.getBean("interAdapterSendChannel", MessageChannel.class)
				.send(MessageBuilder.withPayload("a").setHeader("sendToChannel", "ordersIn").build());
		assertEquals("a", in.receive(5000).getPayload());
		// resendChannel delivers to the channel in its resendChannel header after resendDelay.
		ctx.getBean("resendChannel", MessageChannel.class)
				.send(MessageBuilder.withPayload("b").setHeader("resendChannel", "ordersIn").setHeader("resendDelay", "10").build());
		assertEquals("b", in.receive(5000).getPayload());

		// an error of the orders flow reaches the channel its exception mapping names, and the adapter's log
		((MessageChannel) contexts().get("orders").findBeanInContext("failing"))
				.send(MessageBuilder.withPayload("c").setHeader("myesb-adapter-id", "orders").build());
		// The myesb-adapter-id header ties the failure to orders, whose exception mapper sends the
		// ErrorMessage to ordersErrors.
		Message<?> error = ((PollableChannel) contexts().get("orders").findBeanInContext("ordersErrors")).receive(5000);
		assertTrue(error instanceof ErrorMessage);
		// Polled, since the log line may be written after the error message arrives.
		waitFor(() -> ((String) agent("getLogTail", "orders", 20000)).contains("Adapter orders: "));
	}

	@Test
	public void componentsAreManagedOverJmx() throws Exception {
		// ObjectName prefix for the flow adapter's channel c; the adapter's own name drops the
		// ChannelName key.
		String base = "com.torvolia.myesb.connect.management:AdapterName=flow,ChannelName=c,";
		ObjectName channel = name(base + "Type=Channel");
		ObjectName consumer = name(base + "ComponentType=Consumer,ComponentName=in");
		assertTrue(mbs.isRegistered(name(base.replace("ChannelName=c,", "") + "Type=Adapter")));
		assertTrue(mbs.isRegistered(name(base + "ComponentType=Producer,ComponentName=out")));
		// Stopping the channel must also stop its consumer, and starting it must restart the
		// consumer.
		mbs.invoke(channel, "stop", null, null);
		assertEquals(false, mbs.getAttribute(consumer, "Running"));
		mbs.invoke(channel, "start", null, null);
		assertEquals(true, mbs.getAttribute(consumer, "Running"));

		// the watching consumer's scheduled work has threads of its own beside the adapter's heartbeat
		write("flow/in/a.txt", "text");
		write("flow/in/b.txt", "text");
		waitFor(() -> new File("flow/out/a.txt").isFile() && new File("flow/out/b.txt").isFile());
		// Both files must be counted by the channel, which is running again since the start above.
		waitFor(() -> ((Integer) mbs.getAttribute(channel, "TotalMessages")) == 2);
		assertTrue(((String) agent("getLogTail", "flow", 20000)).contains("Heartbeat components total"));
		// commons-logging (the services, Spring) goes to the adapter's log file too
		waitFor(() -> ((String) agent("getLogTail", "flow", 20000)).contains("Flow got "));
	}

	// ---- helpers

	private static java.util.Map<String, AdapterContext> contexts() {
		// The agent's live adapter contexts by name, taken from its MBean bean.
		return ctx.getBean(ConnectAgentMultiChildMBean.class).getAdapterContexts();
	}

	private static ObjectName name(String n) throws Exception {
		return new ObjectName(n);
	}

	private static List<String> names() throws Exception {
		return Arrays.asList((String[]) mbs.getAttribute(name(AGENT), "AdapterContextNames"));
	}

	private static String state(String context) throws Exception {
		return (String) agent("getAdapterContextState", context);
	}

	/** Invokes an operation of the agent MBean with String/int arguments. */
	private static Object agent(String op, Object... args) throws Exception {
		// Builds the JMX signature from the argument types: Integer becomes int and everything
		// else String, so only those two types may be passed.
		String[] sig = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			sig[i] = args[i] instanceof Integer ? "int" : "java.lang.String";
		}
		return mbs.invoke(name(AGENT), op, args, sig);
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 50 ms for up to 15 s, then fails the test.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("condition not reached in time");
			}
			Thread.sleep(50);
		}
	}

	private static void write(String path, String content) throws Exception {
		File f = new File(path);
		// Creates parent folders so paths such as conf/x or flow/in/a.txt need no setup.
		f.getAbsoluteFile().getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	/** A jar with class e.Greeter, compiled here so that only the bundle's class loader has it. */
	private static byte[] greeterJar() throws Exception {
		// Compiled at run time into licence/classes, which is not on the test class path, so only
		// the bundle's loader can load the class.
		write("licence/src/e/Greeter.java", "package e; public class Greeter { public String toString() { return \"hi from lib\"; } }");
		// The run result is not checked; a failed compile shows up when the class file is read
		// below.
		ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", "licence/classes", "licence/src/e/Greeter.java");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		JarOutputStream jar = new JarOutputStream(bytes);
		jar.putNextEntry(new ZipEntry("e/Greeter.class"));
		jar.write(Files.readAllBytes(new File("licence/classes/e/Greeter.class").toPath()));
		jar.close();
		return bytes.toByteArray();
	}

	/**
	 * A bundle jar: META-INF/spring/&lt;xmlName&gt; and META-INF/conf/ with name/content pairs (a
	 * byte[] content, e.g. an embedded jar, goes under its name from the jar root).
	 */
	private static File bundle(String path, String xmlName, String xml, Object... conf) throws Exception {
		File f = new File(path);
		f.getAbsoluteFile().getParentFile().mkdirs();
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(f));
		// Writes the directory entries before the files inside them; the Spring XML goes under
		// META-INF/spring.
		jar.putNextEntry(new ZipEntry("META-INF/spring/"));
		jar.putNextEntry(new ZipEntry("META-INF/spring/" + xmlName));
		jar.write(xml.getBytes(StandardCharsets.UTF_8));
		jar.putNextEntry(new ZipEntry("META-INF/conf/"));
		// conf arrives as name/content pairs: ("orders.properties", text) goes under
		// META-INF/conf/, while ("lib/greeter.jar", bytes) goes from the jar root. An odd count
		// throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < conf.length; i += 2) {
			boolean raw = conf[i + 1] instanceof byte[];
			jar.putNextEntry(new ZipEntry((raw ? "" : "META-INF/conf/") + conf[i]));
			jar.write(raw ? (byte[]) conf[i + 1] : ((String) conf[i + 1]).getBytes(StandardCharsets.UTF_8));
		}
		jar.close();
		return f;
	}
}
