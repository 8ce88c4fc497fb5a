/*
 * Checks MyESBAgentController against the fake agent in AgentEndpoint, mostly by calling the
 * endpoint in process with ServiceRequest JSON built by request(). Each test gets two new empty
 * JKS stores and a new endpoint in setUp, and tearDown closes the endpoint. The certificate tests
 * read the trust store file back from disk, and the start test shortens the controller's wait
 * through reflection. The last test loads the shipped management bundle into a Spring context and
 * posts requests to it over HTTPS.
 */
package com.torvolia.myesb.web.deploy.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import com.torvolia.myesb.agent.mbean.interfaces.IConnectAgentMultiChildMBean;
import com.torvolia.myesb.connect.NetworkAdapters;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.security.KeyStore;
import java.util.Properties;

import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.IOUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * The agent side of management: a ServiceRequest as JSON in msgprt0 of a ConnectMessage goes
 * through JSONReflectionService to MyESBAgentController, which asks the agent MBean
 * (see AgentEndpoint).
 */
public class MyESBAgentControllerTest {

	/** A self-signed certificate, Base64 DER as the console sends it. */
	static final String CERT = "MIIBzTCCAXOgAwIBAgIIFYU4V2CMDHAwCgYIKoZIzj0EAwIwWjELMAkGA1UECBMCWkgxDjAMBgNVBAcTBURlbGZ0MQswCQYDVQQGEwJOTDEUMBIGA1UEChMLRXhhbXBsZSBPcmcxGDAWBgNVBAMTD3BhcnRuZXIuZXhhbXBsZTAgFw0yNjEyMTcwNDA2MjBaGA8yMDUxMDgwODA0MDYyMFowWjELMAkGA1UECBMCWkgxDjAMBgNVBAcTBURlbGZ0MQswCQYDVQQGEwJOTDEUMBIGA1UEChMLRXhhbXBsZSBPcmcxGDAWBgNVBAMTD3BhcnRuZXIuZXhhbXBsZTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABHx/MMGc+HU1aCJ3RyGZ77LZqX8wbynlBe9I4x2yhu7AMFmaDWUczfyB4K7QVGAvJTaZW6WL5PDDsttzLb8qnYmjITAfMB0GA1UdDgQWBBTnP92feySi0dtFqrF/X69Bog73LzAKBggqhkjOPQQDAgNIADBFAiAwAp6ve7XJO4HQh0uKTIy8+SSEHqUjxjxUgPd5f4bXFAIhAMUAtU82NyuR+AbIgsSNU27+jshFqLvDWM7sHdcRFp+t";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final ObjectMapper mapper = new ObjectMapper();
	private AgentEndpoint agent;
	/**
	 * Kept so a test can reopen the trust store file after the controller has written it.
	 */
	private File trustStore;

	@Before
	public void setUp() throws Exception {
		// Both stores start empty under the password handed to the endpoint, which uses one
		// password for both.
		trustStore = emptyStore("trust.jks");
		agent = new AgentEndpoint(trustStore, emptyStore("key.jks"), "storepw");
	}

	@After
	public void tearDown() {
		// No test here serves the endpoint, so closing only shuts down its Spring context.
		agent.close();
	}

	@Test
	public void answersPingLicenceVersionAndContextNames() throws Exception {
		// A request without controller or parameters; the answer is a bare JSON string, not a str
		// object.
		assertEquals("\"Alive\"", call("{\"method\":\"isAlive\"}"));
		assertEquals("No licence installed", str(request("getLicense")));
		// The controller prefixes the agent's version number with Version:.
		assertEquals("Version:4.2.1", str(request("getVersion")));
		// The key itself never leaves the agent, only its hash.
		assertTrue(str(request("getLicenseKey")).startsWith("KEY:"));
		JsonNode names = mapper.readTree(request("getAdapterContextNames"));
		assertEquals("orders", names.get(0).get("str").asText());
		// Both context names the fake agent lists, in its order.
		assertEquals(2, names.size());
		try {
			// An unknown controller name comes back as a thrown exception, not as an answer.
			call("{\"controller\":\"Other\",\"method\":\"getVersion\"}");
			fail();
		} catch (Exception e) {
			assertEquals("Controller not found", e.getMessage());
		}
	}

	@Test
	public void listsInstalledBundlesWithTheirContextState() throws Exception {
		JsonNode bundles = mapper.readTree(request("getInstalledBundles"));
		assertEquals(1, bundles.size());
		// The fake agent's preloaded bundle. Name and version are split from the file name, while
		// the status and location come from the agent, with the location being its adapters/
		// prefix plus the file name.
		JsonNode orders = bundles.get(0);
		assertEquals("orders-adapter-1.2.3.jar", orders.get("filename").asText());
		assertEquals("orders-adapter", orders.get("name").asText());
		assertEquals("1.2.3", orders.get("version").asText());
		assertEquals("ONLINE", orders.get("status").asText());
		assertEquals("adapters/orders-adapter-1.2.3.jar", orders.get("location").asText());
	}

	@Test
	public void givesLogFilesTailsAndLevels() throws Exception {
		assertEquals("agent.log", mapper.readTree(request("getLogFileNames")).get(0).get("str").asText());
		// File content arrives as Base64 of the agent's bytes.
		assertEquals("log line\n", new String(java.util.Base64.getMimeDecoder().decode(str(request("getLogFile", "String", "agent.log")))));
		// An empty bundle name asks for the agent's own log.
		assertEquals("tail of agent 100", str(request("getLogTail", "String", "", "Integer", 100)));
		// With a bundle name, the two-argument tail is used.
		assertEquals("tail of orders 20", str(request("getLogTail", "String", "orders", "Integer", 20)));
		assertEquals("FULL", str(request("setLogLevel", "String", "orders", "String", "FULL")));
		assertEquals("FULL", str(request("getLogLevel", "String", "orders")));
		try {
			// A name that is not among the agent's log file names is refused with an exception.
			request("getLogFile", "String", "../../etc/passwd");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Unknown log file"));
		}
	}

	@Test
	public void addsListsAndDeletesTrustedAndKeyCertificates() throws Exception {
		// The same round trip for the trust store and the key store: each add and each delete
		// answers the whole remaining list.
		for (String kind : new String[] { "Trusted", "Key" }) {
			JsonNode list = mapper.readTree(request("add" + kind + "Certificate", "String", "partner", "String", CERT));
			assertEquals(1, list.size());
			JsonNode model = list.get(0);
			assertEquals("partner", model.get("alias").asText());
			assertEquals("partner.example", model.get("cn").asText());
			assertEquals("Example Org", model.get("o").asText());
			assertEquals("NL", model.get("c").asText());
			assertEquals(1, mapper.readTree(request("getAll" + kind + "Certificates")).size());
			assertEquals(0, mapper.readTree(request("delete" + kind + "Certificate", "String", "partner")).size());
		}
		KeyStore ks = KeyStore.getInstance("JKS");
		// Reading the trust store file from disk shows that the deletion was written to the file.
		ks.load(new java.io.FileInputStream(trustStore), "storepw".toCharArray());
		assertEquals(0, ks.size());
		// A certificate that cannot be read is reported in the answer, not thrown.
		assertTrue(str(request("addKeyCertificate", "String", "x", "String", "bm90IGEgY2VydA=="))
				.startsWith("Error adding key certificate. Reason:"));
	}

	@Test(timeout = 20000)
	public void installStartBundleAnswersForAContextWhoseStartIsNotReported() throws Exception {
		// The agent's start(name) leaves it stopped and sends no notification.
		agent.unreported.add("manual");
		// startTimeout is private. Setting it on the bean built by the endpoint's context makes
		// the wait for the missing notification end early, well inside the test timeout.
		Field timeout = MyESBAgentController.class.getDeclaredField("startTimeout");
		timeout.setAccessible(true);
		timeout.set(agent.ctx.getBean(MyESBAgentController.class), 500L);
		// The expected answer holds the context name, the OFFLINE state the fake install leaves,
		// the not-started message and the error line; a short Base64 string is sent as the bundle
		// content.
		assertEquals("[{\"str\":\"manual\"},{\"str\":\"State OFFLINE\"},{\"str\":\"Configurations not started.\"},{\"str\":\"Error : null\"}]",
				request("installStartBundle", "String", "manual-1.0.0.jar", "String", "amFy"));
	}

	/**
	 * The shipped management bundle, loaded as the agent loads an adapter file (child of a context
	 * with the shared Jetty server, the bundle's properties for its placeholders), answers
	 * ServiceRequests POSTed to https://localhost:&lt;port&gt;/jmx/, reaching the agent MBean through JMX.
	 */
	@Test
	public void managementBundleAnswersOnJmxOverHttps() throws Exception {
		// Registered on the platform MBeanServer, not the endpoint's own. A StandardMBean with the
		// interface given explicitly wraps a new proxy that shares the endpoint's maps.
		ObjectName name = new ObjectName("com.torvolia.myesb.connect.management:name=ConnectAgentMBean");
		ManagementFactory.getPlatformMBeanServer().registerMBean(new StandardMBean(agent.agent(), IConnectAgentMultiChildMBean.class), name);
		GenericApplicationContext parent = NetworkAdapters.agent();
		String bundle = "src/main/resources/bundles/myesb-management-adapter/META-INF/";
		// Shared settings come first, then the bundle's own property file, then overrides for a
		// free Jetty port and for both stores pointing at the shared test keystore.
		Properties settings = NetworkAdapters.settings();
		PropertiesLoaderUtils.fillProperties(settings, new FileSystemResource(bundle + "conf/myesb-management-adapter.properties"));
		settings.put("management.jetty.port", String.valueOf(NetworkAdapters.freePort()));
		for (String store : new String[] { "management.keystore", "management.truststore" }) {
			settings.put(store, NetworkAdapters.KEYSTORE);
			settings.put(store + ".password", "changeit");
		}
		// A child of the shared agent context, so beans defined in the bundle XML can use beans
		// from the parent.
		GenericApplicationContext ctx = new GenericApplicationContext(parent);
		new XmlBeanDefinitionReader(ctx).loadBeanDefinitions(new FileSystemResource(bundle + "spring/management-adapter.xml"));
		PropertySourcesPlaceholderConfigurer placeholders = new PropertySourcesPlaceholderConfigurer();
		placeholders.setProperties(settings);
		// Added before refresh so that placeholders in the bundle XML resolve from the settings.
		ctx.addBeanFactoryPostProcessor(placeholders);
		try {
			ctx.refresh();
			// The client trusts the certificates in the same keystore the server presents its key
			// from.
			KeyStore trust = KeyStore.getInstance("JKS");
			try (FileInputStream in = new FileInputStream(NetworkAdapters.KEYSTORE)) {
				trust.load(in, "changeit".toCharArray());
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trust);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(null, tmf.getTrustManagers(), null);
			String url = "https://localhost:" + settings.getProperty("management.jetty.port") + "/jmx/";
			// isAlive answers a bare JSON string, while getVersion answers a str object.
			for (String[] call : new String[][] { { "isAlive", "\"Alive\"" }, { "getVersion", "{\"str\":\"Version:4.2.1\"}" } }) {
				// A new connection is opened for each call, each using the trusting socket
				// factory.
				HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
				c.setSSLSocketFactory(ssl.getSocketFactory());
				c.setDoOutput(true);
				c.setRequestMethod("POST");
				c.setRequestProperty("Content-Type", "application/json");
				try (OutputStream out = c.getOutputStream()) {
					out.write(("{\"controller\":\"MyESBAgentController\",\"method\":\"" + call[0] + "\",\"parameters\":[]}").getBytes("UTF-8"));
				}
				assertEquals(call[1], IOUtils.toString(c.getInputStream(), "UTF-8"));
				assertTrue(c.getContentType(), c.getContentType().startsWith("application/json"));
			}
		} finally {
			// Cleanup runs even when refresh or an assertion fails. Unregistering frees the name,
			// since registering an MBean under a name already taken throws.
			ctx.close();
			NetworkAdapters.stop(parent);
			ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);
		}
	}

	private File emptyStore(String name) throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		// Loading with null initializes an empty keystore, which is then saved under the shared
		// password.
		ks.load(null, null);
		File f = tmp.newFile(name);
		try (FileOutputStream os = new FileOutputStream(f)) {
			ks.store(os, "storepw".toCharArray());
		}
		return f;
	}

	/** Builds the ServiceRequest JSON the console sends: method, then (type, value) pairs. */
	String request(String method, Object... typesAndValues) throws Exception {
		// Values are written with Jackson, so strings are quoted and numbers stay numbers, and
		// arguments must come in pairs. For example, request("getLogTail", "String", "orders",
		// "Integer", 20) gives parameters
		// [{"type":"String","value":"orders"},{"type":"Integer","value":20}]; with no pairs, the
		// parameters field is left out.
		StringBuilder sb = new StringBuilder("{\"controller\":\"MyESBAgentController\",\"method\":\"" + method + "\"");
		if (typesAndValues.length > 0) {
			sb.append(",\"parameters\":[");
			for (int i = 0; i < typesAndValues.length; i += 2) {
				sb.append(i > 0 ? "," : "").append("{\"type\":\"").append(typesAndValues[i]).append("\",\"value\":")
						.append(mapper.writeValueAsString(typesAndValues[i + 1])).append("}");
			}
			sb.append("]");
		}
		return call(sb.append("}").toString());
	}

	/**
	 * Goes straight to the endpoint's service, with no HTTP involved.
	 */
	String call(String json) throws Exception {
		return agent.call(json);
	}

	/**
	 * Reads the str field of a single-object answer.
	 */
	String str(String json) throws Exception {
		return mapper.readTree(json).get("str").asText();
	}
}
