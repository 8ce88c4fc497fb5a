/*
 * Stands in for a management agent in tests. A Spring context holds a dynamic-proxy agent MBean, a
 * private MBeanServer and the real MyESBAgentController, and JSONReflectionService routes JSON
 * ServiceRequests to that controller. Requests reach it either through call() directly or through
 * the /jmx/ handler that serve() starts, which passes the request body to call(). The proxy keeps
 * its state in the endpoint's maps, so tests can preset or inspect bundles, stored bytes,
 * unreported contexts and log levels between calls. close() stops the server if one was started
 * and then closes the Spring context.
 */
package com.torvolia.myesb.web.deploy.controller;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.torvolia.connectmessage.utils.ConnectMessageUtils;
import com.torvolia.myesb.agent.mbean.interfaces.IConnectAgentMultiChildMBean;
import com.torvolia.myesb.connect.controller.AbstractController;
import com.torvolia.myesb.connect.service.JSONReflectionService;
import com.torvolia.myesb.deployment.support.BundleSupport;

import java.io.Closeable;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;
import javax.management.StandardEmitterMBean;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.springframework.context.support.StaticApplicationContext;

/**
 * The agent's /jmx/ side as the management bundle joins it: JSONReflectionService with
 * MyESBAgentController under its key, the controller finding beans connectAgentMBean and
 * mbeanServer. The agent MBean keeps its bundles in memory and announces a started context with a
 * JMX notification on com.torvolia.myesb.connect.management:name=&lt;context&gt;, unless the context is
 * in unreported. serve() puts the service behind http://127.0.0.1:&lt;port&gt;/jmx/,
 * or https://&lt;any local address&gt;:&lt;port&gt;/jmx/ with the SSLContext given.
 */
class AgentEndpoint implements Closeable {

	/**
	 * Created through the factory without the factory keeping it, so it is separate from the
	 * platform MBeanServer. installAdapterBundle registers each context's emitter here, and the
	 * controller receives this same server as bean mbeanServer.
	 */
	final MBeanServer mbeanServer = MBeanServerFactory.newMBeanServer();
	/** Installed bundle file name to context state. */
	final Map<String, String> bundles = new TreeMap<String, String>();
	/**
	 * Maps an installed bundle file name to the bytes handed to installAdapterBundle, so tests can
	 * open the jar that reached the agent.
	 */
	final Map<String, byte[]> bundleData = new HashMap<String, byte[]>();
	/**
	 * Context names for which start does nothing: the state stays as installed and no notification
	 * is sent.
	 */
	final Set<String> unreported = new HashSet<String>();
	/**
	 * Maps a context name to the broadcaster behind its registered MBean; start looks the
	 * broadcaster up by the context name it is given.
	 */
	private final Map<String, NotificationBroadcasterSupport> emitters = new HashMap<String, NotificationBroadcasterSupport>();
	/**
	 * Maps a context name to the level last set for it; getConnectLogLevel answers null for a
	 * context that was never set.
	 */
	private final Map<String, String> levels = new HashMap<String, String>();
	final StaticApplicationContext ctx = new StaticApplicationContext();
	private final JSONReflectionService service = new JSONReflectionService();
	private HttpServer http;

	/**
	 * Both singletons and the controller's store properties must be in place before refresh(),
	 * because refresh creates the controller and injects them. The one password serves as both the
	 * trust store and the key store password.
	 */
	AgentEndpoint(File trustStore, File keyStore, String storePassword) throws Exception {
		// Preloaded so that a fresh endpoint already lists one installed, running bundle.
		bundles.put("orders-adapter-1.2.3.jar", "ONLINE");
		ctx.getBeanFactory().registerSingleton("connectAgentMBean", agent());
		ctx.getBeanFactory().registerSingleton("mbeanServer", mbeanServer);
		// Registers a bean definition rather than an instance, so the property values added next
		// are applied when refresh builds the controller.
		ctx.registerSingleton("MyESBAgentController", MyESBAgentController.class);
		ctx.getBeanDefinition("MyESBAgentController").getPropertyValues()
				.add("trustStoreLoc", trustStore.getPath()).add("trustStorePw", storePassword)
				.add("keyStoreLoc", keyStore.getPath()).add("keyStorePw", storePassword);
		ctx.refresh();
		// Only this key is routed, so a request naming any other controller never reaches it.
		service.setControllerMap(Collections.<String, AbstractController> singletonMap("MyESBAgentController",
				ctx.getBean(MyESBAgentController.class)));
	}

	/**
	 * Wraps the ServiceRequest JSON as the msgprt0 string of a ConnectMessage, the form the
	 * service reads, and returns the service's answer; exceptions from the service reach the
	 * caller.
	 */
	String call(String json) throws Exception {
		return (String) service.invoke(ConnectMessageUtils.addStringToConnectMessage("msgprt0", json));
	}

	/** Starts the endpoint on a free local port and returns its base URL (host:port for HTTPS). */
	String serve(SSLContext ssl) throws Exception {
		// Port 0 lets the system pick a free port. Plain HTTP listens on loopback only, while
		// HTTPS listens on every local address.
		if (ssl == null) {
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		} else {
			http = HttpsServer.create(new InetSocketAddress(0), 0);
			((HttpsServer) http).setHttpsConfigurator(new HttpsConfigurator(ssl));
		}
		http.createContext("/jmx/", exchange -> {
			byte[] answer;
			int status = 200;
			// Any exception, including one raised while reading the body, becomes a 500 answer
			// whose body is the message text, or "null" when the message is null.
			try {
				answer = call(IOUtils.toString(exchange.getRequestBody(), "UTF-8")).getBytes("UTF-8");
			} catch (Exception e) {
				answer = String.valueOf(e.getMessage()).getBytes("UTF-8");
				status = 500;
			}
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			// The length given is the exact byte count; for the built-in server, a length of 0
			// would switch to chunked output instead of an empty fixed-length body.
			exchange.sendResponseHeaders(status, answer.length);
			// Closing the response stream completes the exchange.
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(answer);
			}
		});
		http.start();
		// The HTTPS form is host:port without a scheme and names localhost.
		return (ssl == null ? "http://127.0.0.1:" : "localhost:") + http.getAddress().getPort();
	}

	@Override
	public void close() {
		// serve may never have run, so the server can still be null here; stop(0) stops without a
		// grace period.
		if (http != null) {
			http.stop(0);
		}
		ctx.close();
	}

	/**
	 * Finds the installed file whose name maps to the given context, by a linear scan in sorted
	 * file-name order; returns null when no file matches.
	 */
	private String fileOf(Object context) {
		for (String f : bundles.keySet()) {
			if (BundleSupport.getNameFromAdapterFileName(f).equals(context)) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Builds a new proxy on each call, and all of them share this endpoint's maps. Dispatch goes
	 * by method name alone, so overloads share one case and any method not listed answers null.
	 */
	IConnectAgentMultiChildMBean agent() {
		return (IConnectAgentMultiChildMBean) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IConnectAgentMultiChildMBean.class }, (proxy, m, a) -> {
					switch (m.getName()) {
					case "isRunning": return false;
					case "getLicenseInformation": return "No licence installed";
					case "getLicenseKey": return "ABCD-1234";
					case "getVersionNumber": return "4.2.1";
					case "getAdapterContextNames": return new String[] { "orders", "invoices" };
					case "getInstalledBundles": return bundles.keySet().toArray(new String[0]);
					case "getBundleLocation": return "adapters/" + fileOf(a[0]);
					case "getAdapterContextState": return bundles.get(fileOf(a[0]));
					case "getLogFileNames": return new String[] { "agent.log" };
					case "getLogFile": return "log line\n".getBytes();
					// One argument means the agent's own log; two mean a context and a line count,
					// so ("orders", 20) gives "tail of orders 20".
					case "getLogTail": return a.length == 1 ? "tail of agent " + a[0] : "tail of " + a[0] + " " + a[1];
					// Records the level per context and echoes the level back.
					case "setConnectLogLevel": levels.put((String) a[0], (String) a[1]); return a[1];
					case "getConnectLogLevel": return levels.get(a[0]);
					// Takes a file name and bytes, records the file as OFFLINE and registers an
					// emitter MBean under the context's ObjectName. The no-op Runnable only gives
					// the MBean an interface, so it can be registered and send notifications.
					case "installAdapterBundle": {
						String context = BundleSupport.getNameFromAdapterFileName((String) a[0]);
						bundles.put((String) a[0], "OFFLINE");
						bundleData.put((String) a[0], (byte[]) a[1]);
						NotificationBroadcasterSupport emitter = new NotificationBroadcasterSupport();
						emitters.put(context, emitter);
						mbeanServer.registerMBean(new StandardEmitterMBean((Runnable) () -> { }, Runnable.class, emitter),
								new ObjectName("com.torvolia.myesb.connect.management:name=" + context));
						return context;
					}
					// Takes a context name here, not a file name.
					case "start":
						if (unreported.contains(a[0])) {
							return null;
						}
						// The file is marked ONLINE before the notification goes out, so a
						// listener that then asks for the state sees ONLINE.
						bundles.put(fileOf(a[0]), "ONLINE");
						// The notification has type adaptercontext.state.start, the context name
						// as its source and sequence number 1.
						emitters.get(a[0]).sendNotification(new Notification("adaptercontext.state.start", a[0], 1));
						return null;
					// Removes by file name only; the stored bytes, the emitter and the registered
					// MBean all stay.
					case "uninstallAdapterBundle":
						bundles.remove(a[0]);
						return null;
					default: return null;
					}
				});
	}
}
