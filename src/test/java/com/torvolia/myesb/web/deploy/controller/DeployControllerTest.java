/*
 * Drives DeployController through JSONReflectionService with ServiceRequests built the way the
 * console sends them. Each test starts from a fresh controller whose deploy store is redirected
 * into the test's temporary folder. Bundles are built in memory as Base64 jars by bundle() and
 * added per profile before they are listed, merged with their deploy interface, configured or
 * deployed. The agent-facing tests start an AgentEndpoint, pass its URL as the agent parameter and
 * read back what the fake agent received from its maps. The HTTPS test swaps the JVM default
 * SSLContext and the trust store properties, then restores them in a finally block.
 */
package com.torvolia.myesb.web.deploy.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torvolia.connectmessage.utils.ConnectMessageUtils;
import com.torvolia.myesb.connect.NetworkAdapters;
import com.torvolia.myesb.connect.controller.AbstractController;
import com.torvolia.myesb.connect.service.JSONReflectionService;
import com.torvolia.myesb.deployment.support.BundleSupport;
import com.torvolia.myesb.json.domain.Parameter;
import com.torvolia.myesb.json.domain.ServiceRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The console side: ServiceRequests for DeployController as the console's JSON service gets them.
 * The deploy store lives in a temporary folder; unless a test serves an AgentEndpoint, the agent
 * URL points at a closed local port, so values come from the bundle copy in the store.
 */
public class DeployControllerTest {

	/**
	 * A deploy interface with two generic properties, one carrying a display name and a default
	 * and one a list of select values, plus one channel property whose UUID suffix differs from
	 * the one in PROPS.
	 */
	static final String DI = "<DeployInterface xmlns=\"http://www.torvolia.com/deploy-interface\">"
			+ "<adapterName>orders</adapterName><adapterDescription>Orders to ERP</adapterDescription>"
			+ "<adapterDisplayName>Orders</adapterDisplayName><propertyFileName>orders.properties</propertyFileName>"
			+ "<businessAdapterId>B-1</businessAdapterId><adapterId>A-1</adapterId>"
			+ "<genericProperties><property><key>orders.dir</key><displayName>Input folder</displayName>"
			+ "<defaultValue>in</defaultValue></property><property><key>orders.mode</key>"
			+ "<selectValues><value>batch</value><value>single</value></selectValues></property></genericProperties>"
			+ "<channels><channel><channelName>erp</channelName><properties><property>"
			+ "<key>erp.url-0f8fad5b-d9cb-469f-a165-70867728950e</key></property></properties></channel></channels>"
			+ "</DeployInterface>";
	static final String PROPS = "orders.dir=/data/in\norders.mode=batch\nerp.url-7c9e6679-7425-40de-944b-e07fc1f90ae7=http://erp\n";

	/**
	 * A new folder is made for each test and removed afterwards, so stores never carry over
	 * between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final ObjectMapper mapper = new ObjectMapper();
	private JSONReflectionService service;
	private String agent;

	@Before
	public void setUp() throws Exception {
		DeployController dc = new DeployController(8443);
		// The controller keeps its store in ./temp/deploystore; here it goes to a temporary folder.
		Field store = DeployController.class.getDeclaredField("deployStoreBaseDir");
		// The field is private, so access must be opened before the store path can be replaced.
		// This happens before any request, so nothing is written to the default location.
		store.setAccessible(true);
		store.set(dc, tmp.getRoot().getPath() + "/deploystore");
		service = new JSONReflectionService();
		service.setControllerMap(Collections.<String, AbstractController> singletonMap("DeployController", dc));
		// Port 0 takes a free port and the socket closes at the end of the block, so the agent URL
		// names a port with no listener.
		try (ServerSocket s = new ServerSocket(0)) {
			agent = "http://127.0.0.1:" + s.getLocalPort();
		}
	}

	@Test
	public void storeAddsListsAndDeletesBundlesOfAProfile() throws Exception {
		// Adding a bundle answers a message object whose str field holds the result text.
		assertEquals("Adapter has been succesfully added to the deploy store",
				str(request("addDeployableBundle", "test", "orders-1.2.3.jar", bundle("orders", DI, PROPS))));
		// A SNAPSHOT suffix still counts as one version part; this bundle is listed later with
		// version 2.0.0-SNAPSHOT.
		request("addDeployableBundle", "test", "invoices-2.0.0-SNAPSHOT.jar",
				bundle("invoices", DI.replace("Orders", "Invoices"), PROPS));
		// Names without exactly one version part are kept but never offered for deployment.
		request("addDeployableBundle", "test", "orders.jar", bundle("orders", DI, PROPS));
		request("addDeployableBundle", "test", "orders-1.2.3-1.2.4.jar", bundle("orders", DI, PROPS));
		assertEquals("an upper-case extension is a valid name too", "1.2.3", BundleSupport.getVersionFromAdapterFileName("orders-1.2.3.JAR"));
		// A different profile, whose bundle must not show up in the test profile's list.
		request("addDeployableBundle", "other", "misc-1.0.0.jar", bundle("misc", DI, PROPS));

		JsonNode list = mapper.readTree(request("getDeployableBundles", "test"));
		// Two entries, orders-1.2.3 and invoices-2.0.0-SNAPSHOT. orders.jar and
		// orders-1.2.3-1.2.4.jar are kept but not offered, and misc belongs to the other profile.
		assertEquals(2, list.size());
		// The list order is not relied on, so orders is picked out by name.
		JsonNode orders = list.get(0).get("name").asText().equals("orders") ? list.get(0) : list.get(1);
		assertEquals("1.2.3", orders.get("version").asText());
		assertEquals("Orders", orders.get("displayName").asText());
		assertEquals("Orders to ERP", orders.get("description").asText());
		// The store drops the ids a bundle came with.
		assertTrue(orders.get("adapterId").isNull());
		assertTrue(orders.get("businessAdapterId").isNull());

		// An empty name is refused with an error and leaves both bundles in place.
		assertEquals("ERROR Unable to delete", str(request("deleteDeployableBundle", "test", "")));
		assertEquals("an empty name deletes nothing", 2, mapper.readTree(request("getDeployableBundles", "test")).size());
		assertEquals("OK", str(request("deleteDeployableBundle", "test", "orders-1.2.3.jar")));
		list = mapper.readTree(request("getDeployableBundles", "test"));
		assertEquals(1, list.size());
		assertEquals("2.0.0-SNAPSHOT", list.get(0).get("version").asText());
		// Deleting a bundle that is already gone gives the same error as an empty name.
		assertEquals("ERROR Unable to delete", str(request("deleteDeployableBundle", "test", "orders-1.2.3.jar")));
		// A profile that climbs out of the store is refused before anything is written, and no jar
		// appears in the temporary root.
		assertTrue(str(request("addDeployableBundle", "../..", "x-1.0.0.jar", bundle("x", DI, PROPS))).startsWith("ERROR Invalid location"));
		assertFalse(new File(tmp.getRoot(), "x-1.0.0.jar").exists());
		assertEquals("nothing outside the store is listed", 0, mapper.readTree(request("getDeployableBundles", "..")).size());
	}

	@Test
	public void deployInterfaceIsMergedWithBundlePropertiesAndPropertiesAreSet() throws Exception {
		request("addDeployableBundle", "test", "orders-1.2.3.jar", bundle("orders", DI, PROPS));
		// The parameters are agent URL, profile, adapter name and version.
		JsonNode di = mapper.readTree(request("getDeployInterface", agent, "test", "orders", "1.2.3"));
		assertEquals("orders.properties", di.get("propertyFileName").asText());
		// The first generic property combines the interface's display name with the bundle's
		// value.
		JsonNode dir = di.get("genericProperties").get(0);
		assertEquals("Input folder", dir.get("displayName").asText());
		assertEquals("/data/in", dir.get("value").asText());
		// Select values come back as a JSON array in their XML order.
		assertEquals("[\"batch\",\"single\"]", di.get("genericProperties").get(1).get("selectValues").toString());
		// Channel keys match across their UUID suffixes.
		assertEquals("http://erp", di.get("channels").get(0).get("channelProperties").get(0).get("value").asText());

		// A Properties parameter takes a JSON object as its value; the key that is not in the
		// interface is dropped, as checked below.
		Parameter props = new Parameter("java.util.Properties", "{\"orders.dir\":\"/data/new\",\"unknown.key\":\"x\"}");
		assertEquals("OK", str(send("setBundleProperties", new String[] { agent, "test", "orders", "1.2.3" }, props)));
		JsonNode now = mapper.readTree(request("getBundleProperties", agent, "test", "orders", "1.2.3"));
		assertEquals("/data/new", now.get("orders.dir").asText());
		// get returns Java null for an absent field, so this checks that the key was not kept at
		// all.
		assertTrue(now.get("unknown.key") == null);
		// The change goes into this agent's copy, the stored bundle keeps its values.
		assertEquals("/data/in", mapper.readTree(request("getDeployInterface", agent.replace("127.0.0.1", "localhost"), "test", "orders", "1.2.3"))
				.get("genericProperties").get(0).get("value").asText());
		request("addDeployableBundle", "test", "plain-1.0.0.jar", bundle("plain", null, PROPS));
		// The answer is the JSON literal null, not an error.
		assertEquals("a bundle without one has no deploy interface", "null", request("getDeployInterface", agent, "test", "plain", "1.0.0"));
	}

	@Test
	public void interfaceDefinitionFormGivesDestinationThenSourceParameters() throws Exception {
		// An InterfaceDefinition instead of a DeployInterface: one destination parameter with a
		// default, one source parameter without, and no property file name of its own.
		String idef = "<InterfaceDefinition xmlns=\"http://www.esbvendor.example/myesb/connect/interfacedefinitions\">"
				+ "<description>Files</description>"
				+ "<destinationDefinition><parameters><entry><key>Target folder</key><value><propertyName>out.dir</propertyName>"
				+ "<defaultValue>out</defaultValue></value></entry></parameters></destinationDefinition>"
				+ "<name>files</name><adapterName>files</adapterName>"
				+ "<sourceDefinition><parameters><entry><key>Source folder</key><value><propertyName>in.dir</propertyName>"
				+ "</value></entry></parameters></sourceDefinition>"
				+ "<resources><resourcebasepath>/</resourcebasepath><channelcontextname>files</channelcontextname>"
				+ "<extraresources><resource>a.xsl</resource></extraresources></resources></InterfaceDefinition>";
		// The properties give a value only for the source parameter.
		request("addDeployableBundle", "test", "files-1.0.0.jar", bundle("files", idef, "in.dir=/in\n"));
		JsonNode di = mapper.readTree(request("getDeployInterface", agent, "test", "files", "1.0.0"));
		// The property file name is reported as files.properties even though the XML names none.
		assertEquals("files.properties", di.get("propertyFileName").asText());
		assertEquals("Files", di.get("adapterDescription").asText());
		JsonNode props = di.get("genericProperties");
		// Destination parameters come first: the key from propertyName, the display name from the
		// entry key and the default from defaultValue.
		assertEquals("out.dir", props.get(0).get("key").asText());
		assertEquals("Target folder", props.get(0).get("displayName").asText());
		assertEquals("out", props.get(0).get("defaultValue").asText());
		// The source parameter follows, carrying the bundle's value.
		assertEquals("/in", props.get(1).get("value").asText());
	}

	@Test
	public void agentLogsAreReadAndBundleIsDeployedAndUndeployed() throws Exception {
		// The store files are empty; nothing in this test touches certificates.
		try (AgentEndpoint endpoint = new AgentEndpoint(tmp.newFile("t.jks"), tmp.newFile("k.jks"), "pw")) {
			// Without an SSLContext the endpoint serves plain HTTP on loopback and returns a full
			// http URL.
			String url = endpoint.serve(null);
			assertEquals("OK", str(request("testConnection", url)));
			// Logs through the console: the agent's context names, log files, tails and levels.
			assertEquals("[{\"str\":\"orders\"},{\"str\":\"invoices\"}]", request("getAdapterContextNames", url));
			assertEquals("[{\"str\":\"agent.log\"}]", request("getLogFileNames", url));
			// Log file content arrives Base64-encoded; the MIME decoder also accepts line-wrapped
			// text.
			assertEquals("log line\n", new String(Base64.getMimeDecoder().decode(str(request("getLogFile", url, "agent.log")))));
			// The Integer line count follows the string parameters and reaches the fake agent's
			// two-argument tail.
			assertEquals("tail of orders 20", str(send("getLogTail", new String[] { url, "orders" }, new Parameter("Integer", 20))));
			assertEquals("FULL", str(request("setLogLevel", url, "orders", "FULL")));
			assertEquals("FULL", str(request("getLogLevel", url, "orders")));
			// Takes no agent; the answer is an object keyed by the available level names.
			assertTrue(mapper.readTree(request("getLogLevels")).has("FULL"));
			request("addDeployableBundle", "test", "orders-1.2.3.jar", bundle("orders", DI, PROPS));
			// Set for this agent before deploying, so the jar sent to it carries /data/agent1
			// instead of the stored /data/in.
			Parameter props = new Parameter("java.util.Properties", "{\"orders.dir\":\"/data/agent1\"}");
			send("setBundleProperties", new String[] { url, "test", "orders", "1.2.3" }, props);

			// The agent gets this agent's copy under the stored name, starts it and waits for its
			// start notification.
			assertEquals("[{\"str\":\"orders\"},{\"str\":\"State ONLINE\"},{\"str\":\"Configurations successfully started\"}]",
					request("deployBundle", url, "test", "orders", "1.2.3"));
			// Reads the jar the fake agent stored under the stored file name, skipping entries up
			// to the first properties file; bundle() writes the interface entry first.
			java.util.Properties deployed = new java.util.Properties();
			try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(
					new java.io.ByteArrayInputStream(endpoint.bundleData.get("orders-1.2.3.jar")))) {
				while (!zip.getNextEntry().getName().endsWith(".properties")) {
				}
				deployed.load(zip);
			}
			assertEquals("/data/agent1", deployed.getProperty("orders.dir"));

			// Here the profile comes before the agent URL.
			JsonNode active = mapper.readTree(request("getActiveBundles", "test", url));
			assertEquals(1, active.size());
			assertEquals("Orders", active.get(0).get("displayName").asText());
			// The status is the context state the fake agent holds, set to ONLINE by its start.
			assertEquals("ONLINE", active.get(0).get("status").asText());

			// Undeploy removes the file from the fake agent's installed bundles, so the active
			// list is empty afterwards.
			assertEquals("[{\"str\":\"Bundle orders-1.2.3.jar succesfully uninstalled\"}]",
					request("undeployBundle", url, "test", "orders", "1.2.3"));
			assertEquals(0, mapper.readTree(request("getActiveBundles", "test", url)).size());
		}
		// Uses the unreachable agent URL from setUp, not the endpoint's; the error text starts
		// with the connection failure.
		assertTrue(str(request("testConnection", agent)).startsWith("ERROR Connection refused"));
	}

	@Test
	public void agentIsReachedOverHttpsOnlyUnderANameInItsCertificate() throws Exception {
		// As the README starts the console: the agent's certificate is in the JVM's trust store.
		SSLContext jvmDefault = SSLContext.getDefault();
		// These properties point the default trust manager at the shared test keystore; the JVM
		// default context saved above is restored in the finally block.
		System.setProperty("javax.net.ssl.trustStore", NetworkAdapters.KEYSTORE);
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		// A context initialized with null managers falls back to the default trust manager, which
		// reads the trust store properties just set. Making it the JVM default lets the console's
		// connection trust the agent's certificate.
		SSLContext trusting = SSLContext.getInstance("TLS");
		trusting.init(null, null, null);
		SSLContext.setDefault(trusting);
		try (AgentEndpoint endpoint = new AgentEndpoint(tmp.newFile("t.jks"), tmp.newFile("k.jks"), "pw")) {
			// Builds a fresh controller, service and agent URL after the trust settings have
			// changed.
			setUp();
			// The agent side presents the key from the same keystore; the server needs no trust
			// managers.
			KeyStore ks = KeyStore.getInstance("JKS");
			try (FileInputStream in = new FileInputStream(NetworkAdapters.KEYSTORE)) {
				ks.load(in, "changeit".toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, "changeit".toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			// With SSL the endpoint returns localhost:port, which is given to the console as the
			// agent.
			String url = endpoint.serve(ssl);
			assertEquals("OK", str(request("testConnection", url)));
			// The certificate names localhost and 127.0.0.1, not this machine's other addresses.
			assertTrue(str(request("testConnection", url.replace("localhost", "127.0.0.2"))).startsWith("ERROR Connection refused"));
		} finally {
			// Restores the default context and removes the properties even when an assertion
			// fails.
			SSLContext.setDefault(jvmDefault);
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
		}
	}

	/** A bundle jar; without interface file for interfaceXml null. */
	static String bundle(String name, String interfaceXml, String props) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(bytes)) {
			// The interface entry, when present, comes before the properties entry, and both are
			// named after the adapter. The jar is returned Base64-encoded, the form
			// addDeployableBundle takes.
			if (interfaceXml != null) {
				jar.putNextEntry(new ZipEntry("META-INF/interfaces/" + name + "-interface.xml"));
				jar.write(interfaceXml.getBytes("UTF-8"));
			}
			jar.putNextEntry(new ZipEntry("META-INF/conf/" + name + ".properties"));
			jar.write(props.getBytes("UTF-8"));
		}
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	/** A ServiceRequest as the console page sends it, String parameters first. */
	String request(String method, String... values) throws Exception {
		return send(method, values, null);
	}

	/**
	 * Each value becomes a String parameter in order, followed by the optional extra. The request
	 * is serialized with Jackson and wrapped as the msgprt0 string of a ConnectMessage, and the
	 * raw JSON answer is returned.
	 */
	String send(String method, String[] values, Parameter extra) throws Exception {
		ServiceRequest req = new ServiceRequest();
		req.setController("DeployController");
		req.setMethod(method);
		req.setParameters(new ArrayList<Parameter>());
		for (String v : values) {
			req.getParameters().add(new Parameter("String", v));
		}
		if (extra != null) {
			req.getParameters().add(extra);
		}
		String json = mapper.writeValueAsString(req);
		return (String) service.invoke(ConnectMessageUtils.addStringToConnectMessage("msgprt0", json));
	}

	/**
	 * Reads the str field of a single-message answer such as {"str":"OK"}.
	 */
	String str(String json) throws Exception {
		return mapper.readTree(json).get("str").asText();
	}
}
