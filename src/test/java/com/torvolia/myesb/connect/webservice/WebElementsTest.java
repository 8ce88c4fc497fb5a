/*
 * Starts one agent and one adapter context whose channels pair an HTTP or SOAP consumer with an
 * optional outbound call and a reply-producer, then drives them with plain HttpURLConnection
 * requests and asserts on "code body" strings. The start method builds the adapter XML through the
 * channel helper, and the post and read helpers send a UTF-8 text body and return the status code
 * joined to the body. Several tests start extra adapter contexts against the same agent and port
 * while the class-level channels stay up, and close them again. The nested interceptor acts as the
 * SOAP server side that checks the UsernameToken.
 */
package com.torvolia.myesb.connect.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.sun.net.httpserver.HttpServer;
import com.torvolia.myesb.connect.NetworkAdapters;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.soap.SOAPHeader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.FileSystemResource;
import org.springframework.integration.channel.AbstractMessageChannel;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.ChannelInterceptorAdapter;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.soap.SoapHeaderElement;
import org.springframework.ws.soap.SoapMessage;
import org.springframework.ws.soap.saaj.SaajSoapMessage;
import org.springframework.ws.soap.server.SoapEndpointInterceptor;

/**
 * http-consumer with reply-producer (plain and secure), http-outbound-service, ws-consumer,
 * ws-outbound-gateway with a WS-Security UsernameToken the server checks, and proxy-consumer, all
 * on the agent's shared Jetty server.
 */
public class WebElementsTest {

	/**
	 * Agent context created once for the class; every adapter context in these tests is started
	 * against it, and stop tears it down last.
	 */
	private static GenericApplicationContext agent;
	/**
	 * Adapter context holding all class-level channels; it is closed before the agent is stopped.
	 */
	private static GenericApplicationContext web;
	/**
	 * Both ports are picked in start. Every plain http-consumer and ws-consumer here shares port,
	 * told apart by context path (and by pathspec in one test), while securePort carries only the
	 * TLS echo.
	 */
	private static int port, securePort;

	@BeforeClass
	public static void start() throws Exception {
		agent = NetworkAdapters.agent();
		port = NetworkAdapters.freePort();
		securePort = NetworkAdapters.freePort();
		// The prefix is left open after contextpath="/ so each use appends a path and closes the
		// tag, e.g. http + "call\"/>" yields contextpath="/call".
		String http = "<myesb:http-consumer id=\"in\" port=\"" + port + "\" contextpath=\"/";
		// callSoap, callSoapText and callSoapWrong all reach /ws, which tokenCheck guards, with
		// digest, plain-text and wrong-password tokens. callSoapOpen reaches /ws2, which has no
		// interceptor. callSoapNoToken reaches /ws without wssecurity. The allowAll bean is the
		// request factory that lets callSecure reach the TLS echo.
		web = NetworkAdapters.start(agent, "<myesb:adapter id=\"web\">"
				+ channel("echo", http + "echo\"/>", "")
				+ channel("secureEcho", "<myesb:http-consumer id=\"in\" port=\"" + securePort + "\" secure=\"true\" contextpath=\"/echo\"/>", "")
				+ channel("call", http + "call\"/>", "<myesb:http-outbound-service id=\"http\" url=\"http://localhost:" + port + "/echo/\"/>")
				+ channel("callSecure", http + "callSecure\"/>", "<myesb:http-outbound-service id=\"https\" url=\"https://localhost:"
						+ securePort + "/echo/\" request-factory=\"allowAll\"/>")
				+ channel("soap", "<myesb:ws-consumer id=\"in\" port=\"" + port + "\" contextpath=\"/ws\" payloadendpoint=\"{urn:test}order\" interceptors-ref=\"tokenCheck\"/>", "")
				+ channel("callSoap", http + "callSoap\"/>", "<myesb:ws-outbound-gateway id=\"ws\" ws-uri=\"http://localhost:" + port
						+ "/ws/\" wssecurity=\"PasswordDigest\" username=\"tester\" password=\"secret\"/>")
				+ channel("callSoapText", http + "callSoapText\"/>", "<myesb:ws-outbound-gateway id=\"ws\" ws-uri=\"http://localhost:" + port
						+ "/ws/\" wssecurity=\"PasswordText\" username=\"tester\" password=\"secret\"/>")
				+ channel("callSoapWrong", http + "callSoapWrong\"/>", "<myesb:ws-outbound-gateway id=\"ws\" ws-uri=\"http://localhost:" + port
						+ "/ws/\" wssecurity=\"PasswordDigest\" username=\"tester\" password=\"wrong\"/>")
				+ channel("soapOpen", "<myesb:ws-consumer id=\"in\" port=\"" + port + "\" contextpath=\"/ws2\" payloadendpoint=\"{urn:test}order\"/>", "")
				+ channel("callSoapOpen", http + "callSoapOpen\"/>", "<myesb:ws-outbound-gateway id=\"ws\" ws-uri=\"http://localhost:" + port + "/ws2/\"/>")
				+ channel("callSoapNoToken", http + "callSoapNoToken\"/>", "<myesb:ws-outbound-gateway id=\"ws\" ws-uri=\"http://localhost:" + port + "/ws/\"/>")
				+ "</myesb:adapter>"
				+ "<bean id=\"allowAll\" class=\"com.torvolia.myesb.connect.http.HttpsAllowAllHostnameRequestFactory\"/>"
				+ "<bean id=\"tokenCheck\" class=\"" + UsernameTokenCheck.class.getName() + "\"/>", NetworkAdapters.settings());
	}

	/**
	 * Wraps one consumer element, an optional service element (an empty string for none) and a
	 * reply-producer in a channel with the given id; the service sits between consumer and
	 * producer.
	 */
	private static String channel(String id, String consumer, String service) {
		return "<myesb:channel id=\"" + id + "\"><myesb:consumer>" + consumer + "</myesb:consumer>" + service
				+ "<myesb:producer><myesb:reply-producer id=\"reply\"/></myesb:producer></myesb:channel>";
	}

	/**
	 * The adapter context is closed before the agent it was started against.
	 */
	@AfterClass
	public static void stop() throws Exception {
		web.close();
		NetworkAdapters.stop(agent);
	}

	/**
	 * setDoOutput must come before getOutputStream. The stream is closed before read so that the
	 * whole body has been written when the response is requested.
	 */
	private static String post(HttpURLConnection c, String body) throws Exception {
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "text/plain");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return read(c);
	}

	/**
	 * getResponseCode sends the request if it has not gone out yet. For codes of 400 and above
	 * getInputStream would throw, so the error stream is read instead; it may be null, which the
	 * loop condition allows, giving e.g. "500 " with an empty body.
	 */
	private static String read(HttpURLConnection c) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			for (int b; in != null && (b = in.read()) >= 0;) {
				bytes.write(b);
			}
		}
		// The second getResponseCode call returns the code already received, so the result looks
		// like "200 hello".
		return c.getResponseCode() + " " + new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Only the path varies; every plain consumer in this class listens on the same port.
	 */
	private static HttpURLConnection open(String path) throws Exception {
		return (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
	}

	@Test
	public void httpPostIsAnsweredByReplyProducer() throws Exception {
		// The echo channel has no service, so the reply-producer answers with the posted text
		// unchanged.
		assertEquals("200 hello", post(open("/echo/"), "hello"));
	}

	@Test
	public void secureHttpConsumerAnswersOverTls() throws Exception {
		// The trust store is loaded from the agent's keystore so that the server's certificate is
		// accepted without touching the JVM's default trust.
		KeyStore trust = KeyStore.getInstance("JKS");
		try (InputStream in = new FileSystemResource(NetworkAdapters.KEYSTORE).getInputStream()) {
			trust.load(in, "changeit".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext ssl = SSLContext.getInstance("TLS");
		// Null key managers: the client presents no certificate; only the trust side is set.
		ssl.init(null, tmf.getTrustManagers(), null);
		HttpsURLConnection c = (HttpsURLConnection) new URL("https://localhost:" + securePort + "/echo/").openConnection();
		// The socket factory is set on this connection only; other connections keep the default
		// trust.
		c.setSSLSocketFactory(ssl.getSocketFactory());
		assertEquals("200 over tls", post(c, "over tls"));
	}

	/** Derived default request factory (plain) and an explicit one (https, self-signed). */
	@Test
	public void httpOutboundServiceCallsMidFlow() throws Exception {
		// /call/ relays to /echo/ over plain HTTP with the derived factory; /callSecure/ relays
		// over HTTPS to securePort through the allowAll factory. Each reply carries the original
		// text.
		assertEquals("200 relayed", post(open("/call/"), "relayed"));
		assertEquals("200 relayed securely", post(open("/callSecure/"), "relayed securely"));
	}

	@Test
	public void httpOutboundServiceToUnreachablePortFails() throws Exception {
		// Nothing is started on this port, so the outbound connection is refused.
		int closed = NetworkAdapters.freePort();
		// The generic-consumer polls the source every 200 ms and hands each message to the
		// outbound service. The channel has no producer, so only the error is observed.
		GenericApplicationContext ctx = NetworkAdapters.start(agent, "<myesb:adapter id=\"down\"><myesb:channel id=\"c\">"
				+ "<myesb:consumer><myesb:generic-consumer id=\"go\" ref=\"source\" fixed-delay=\"200\"/></myesb:consumer>"
				+ "<myesb:http-outbound-service id=\"http\" url=\"http://localhost:" + closed + "/\"/></myesb:channel></myesb:adapter>"
				+ "<bean id=\"source\" class=\"com.torvolia.myesb.connect.NetworkAdapters$Source\"><constructor-arg value=\"x\"/></bean>",
				NetworkAdapters.settings());
		try {
			// Waits up to 5000 ms for the first error the context reports.
			String error = NetworkAdapters.nextError(ctx, 5000);
			assertTrue(error, error.contains("Connection refused"));
		} finally {
			// Closing in finally stops the polling even when the assertion fails.
			ctx.close();
		}
	}

	/** The ws-consumer answers a SOAP call whose UsernameToken (digest or text) it checks; one without interceptors answers any. */
	@Test
	public void soapCallWithUsernameTokenIsAnsweredByWsConsumer() throws Exception {
		// The root element matches the consumers' payloadendpoint {urn:test}order.
		String order = "<order xmlns=\"urn:test\">42</order>";
		// matches needs the whole string to fit: the status 200, any text, then the echoed order
		// element at the very end.
		assertTrue(post(open("/callSoap/"), order).matches("200 .*<order xmlns=\"urn:test\">42</order>"));
		assertTrue(post(open("/callSoapText/"), order).matches("200 .*<order xmlns=\"urn:test\">42</order>"));
		// With the wrong password the digest that UsernameTokenCheck computes differs, so it adds
		// the fault and returns false; the caller receives status 500 with the fault text.
		String rejected = post(open("/callSoapWrong/"), order);
		assertTrue(rejected, rejected.startsWith("500") && rejected.contains("UsernameToken rejected"));
		// two ws-consumers of one adapter: each answers only its own requests
		assertTrue(post(open("/callSoapOpen/"), order).matches("200 .*<order xmlns=\"urn:test\">42</order>"));
		// With no wssecurity there is no Password element: the type is "", no digest is made, and
		// the password text is null, so expected.equals(null) is false and the request is
		// rejected.
		assertTrue(post(open("/callSoapNoToken/"), order).contains("UsernameToken rejected"));
	}

	/** Two adapters' http-consumers in one context path: one stops and starts again, the other keeps answering. */
	@Test
	public void consumersSharingAContextPathStopOneByOne() throws Exception {
		// Kept as a string because adapter b is started twice.
		String b = "<myesb:adapter id=\"b\">" + channel("c", "<myesb:http-consumer id=\"in\" port=\"" + port + "\" contextpath=\"/shared\" pathspec=\"/b/*\"/>", "")
				+ "</myesb:adapter>";
		GenericApplicationContext a = NetworkAdapters.start(agent, "<myesb:adapter id=\"a\">" + channel("c", "<myesb:http-consumer id=\"in\" port=\"" + port
				+ "\" contextpath=\"/shared\" pathspec=\"/a/*\"/>", "") + "</myesb:adapter>", NetworkAdapters.settings());
		try {
			// b is started and closed at once; the next assert checks that its close left a's
			// handler in /shared answering.
			NetworkAdapters.start(agent, b, NetworkAdapters.settings()).close();
			assertEquals("200 to a", post(open("/shared/a/"), "to a"));
			// Starting b again in the same context path must make /shared/b/ answer once more.
			GenericApplicationContext again = NetworkAdapters.start(agent, b, NetworkAdapters.settings());
			assertEquals("200 to b", post(open("/shared/b/"), "to b"));
			again.close();
		} finally {
			a.close();
		}
	}

	/** An adapter's ws-consumer and http-consumer on context paths of their own stop without a failed destroy and answer again after a start. */
	@Test
	public void consumersOnContextPathsOfTheirOwnAnswerAgainAfterAStopAndAStart() throws Exception {
		// The string is reused for two starts. The call channel's gateway targets the /ws3
		// ws-consumer of the same adapter.
		String adapter = "<myesb:adapter id=\"wsnet\">" + channel("ws", "<myesb:ws-consumer id=\"in\" port=\"" + port + "\" contextpath=\"/ws3\" payloadendpoint=\"{urn:test}order\"/>", "")
				+ channel("call", "<myesb:http-consumer id=\"in\" port=\"" + port + "\" contextpath=\"/call3\"/>", "<myesb:ws-outbound-gateway id=\"ws\" ws-uri=\"http://localhost:"
						+ port + "/ws3/\"/>") + "</myesb:adapter>";
		// Collects events from the logger that Spring uses to report failing destroy methods, so
		// an empty list shows that every destroy during the close succeeded.
		ListAppender<ILoggingEvent> log = new ListAppender<ILoggingEvent>();
		log.start();
		Logger logger = (Logger) LoggerFactory.getLogger("org.springframework.beans.factory.support.DisposableBeanAdapter");
		logger.addAppender(log);
		try {
			// Start and close, then start again on the same paths; the second start must serve
			// requests.
			NetworkAdapters.start(agent, adapter, NetworkAdapters.settings()).close();
			GenericApplicationContext again = NetworkAdapters.start(agent, adapter, NetworkAdapters.settings());
			assertTrue(post(open("/call3/"), "<order xmlns=\"urn:test\">42</order>").matches("200 .*<order xmlns=\"urn:test\">42</order>"));
			again.close();
		} finally {
			// Detached in finally so the appender stops collecting once the test ends.
			logger.detachAppender(log);
		}
		// Checked after detaching; the message lists any captured events.
		assertTrue(log.list.toString(), log.list.isEmpty());
	}

	/** A slow request's report names its own target, though another request was proxied meanwhile. */
	@Test
	public void proxiedGetReachesTargetAndReportsToChannel() throws Exception {
		// slowArrived tells the test that /slow has reached the target; release lets that handler
		// answer. Together they keep /slow open while /fast passes.
		CountDownLatch slowArrived = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		// Port 0 takes a free ephemeral port, read back through getAddress. The cached pool lets
		// /fast be handled while the /slow handler waits.
		HttpServer target = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		target.setExecutor(Executors.newCachedThreadPool());
		target.createContext("/", exchange -> {
			if (exchange.getRequestURI().getPath().equals("/slow")) {
				slowArrived.countDown();
				try {
					// The wait is bounded at 5 s, so a missing release cannot hang the target.
					release.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			// The body echoes the path, e.g. "pong /hello".
			byte[] body = ("pong " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		target.start();
		int proxyPort = NetworkAdapters.freePort();
		// The proxy-consumer forwards each request to the target and sends a report into the
		// channel, whose producer hands it to the Sink bean.
		GenericApplicationContext ctx = NetworkAdapters.start(agent, "<myesb:adapter id=\"proxy\"><myesb:channel id=\"c\">"
				+ "<myesb:consumer><myesb:proxy-consumer id=\"in\" host=\"127.0.0.1\" port=\"" + proxyPort + "\" proxyTo=\"http://127.0.0.1:"
				+ target.getAddress().getPort() + "\"/></myesb:consumer>"
				+ "<myesb:producer><myesb:generic-producer id=\"out\" ref=\"sink\"/></myesb:producer></myesb:channel></myesb:adapter>"
				+ "<bean id=\"sink\" class=\"com.torvolia.myesb.connect.NetworkAdapters$Sink\"/>", NetworkAdapters.settings());
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + proxyPort + "/hello").openConnection();
			// read without a body sends a GET through the proxy.
			assertEquals("200 pong /hello", read(c));
			// The report for /hello reaches the sink with the body "Proxy body".
			assertEquals("Proxy body", ctx.getBean("sink", NetworkAdapters.Sink.class).next(5000));

			BlockingQueue<Message<?>> reports = new LinkedBlockingQueue<Message<?>>();
			// Added after the /hello round trip, so the queue records only the reports for /slow
			// and /fast, each seen just before it is sent.
			ctx.getBean("proxy.c.in.request", AbstractMessageChannel.class).addInterceptor(new ChannelInterceptorAdapter() {
				@Override
				public Message<?> preSend(Message<?> message, MessageChannel channel) {
					reports.add(message);
					return message;
				}
			});
			// Runs on its own thread because read blocks until the target releases /slow.
			Future<String> slow = Executors.newSingleThreadExecutor().submit(() -> read((HttpURLConnection) new URL("http://127.0.0.1:" + proxyPort + "/slow").openConnection()));
			// Makes sure /slow is in flight before /fast is sent.
			assertTrue(slowArrived.await(5, TimeUnit.SECONDS));
			assertEquals("200 pong /fast", read((HttpURLConnection) new URL("http://127.0.0.1:" + proxyPort + "/fast").openConnection()));
			// /slow is released only after /fast has answered, so /fast's report is made while
			// /slow is still open.
			release.countDown();
			assertEquals("200 pong /slow", slow.get(5, TimeUnit.SECONDS));
			// The two reports may come in either order. Each report's destination must end with
			// the path of its own client URL, e.g. a /slow report ends with "/slow".
			for (int i = 0; i < 2; i++) {
				Message<?> report = reports.poll(5, TimeUnit.SECONDS);
				String path = new URL(report.getHeaders().get("Request URL used by client", String.class)).getPath();
				assertTrue(String.valueOf(report.getHeaders()), report.getHeaders().get("Destination address", String.class).endsWith(path));
			}
		} finally {
			// The proxy context is closed before the target; stop(0) does not wait for open
			// exchanges.
			ctx.close();
			target.stop(0);
		}
	}

	/** Server side of the test: accepts the request only with user tester and password secret. */
	public static class UsernameTokenCheck implements SoapEndpointInterceptor {
		/**
		 * Taken from WSSecurityInterceptor so that the client and this check use the same
		 * namespace.
		 */
		private static final String WSSE = WSSecurityInterceptor.WSSE_NS;

		/**
		 * Claims any header whose local name is Security, so a mustUnderstand Security header is
		 * accepted rather than faulted.
		 */
		@Override
		public boolean understands(SoapHeaderElement header) {
			return "Security".equals(header.getName().getLocalPart());
		}

		/**
		 * Returning true lets the request reach the endpoint. On a mismatch it adds a client fault
		 * to the response and returns false, which ends handling with that fault. The casts expect
		 * SAAJ messages.
		 */
		@Override
		public boolean handleRequest(MessageContext messageContext, Object endpoint) throws Exception {
			SOAPHeader header = ((SaajSoapMessage) messageContext.getRequest()).getSaajMessage().getSOAPHeader();
			String password = text(header, WSSE, "Password");
			// Type attribute of the first Password element, or "" when there is none; a non-digest
			// type leaves expected at the plain password.
			String type = header.getElementsByTagNameNS(WSSE, "Password").getLength() > 0
					? ((org.w3c.dom.Element) header.getElementsByTagNameNS(WSSE, "Password").item(0)).getAttribute("Type") : "";
			String expected = "secret";
			// UsernameToken digest: Base64(SHA-1(decoded nonce bytes, then the Created text, then
			// the password)). The update order must match the sender's, or every digest differs.
			if (type.endsWith("#PasswordDigest")) {
				MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
				sha1.update(Base64.getDecoder().decode(text(header, WSSE, "Nonce")));
				sha1.update(text(header, WSSecurityInterceptor.WSU_NS, "Created").getBytes(StandardCharsets.UTF_8));
				sha1.update(expected.getBytes(StandardCharsets.UTF_8));
				expected = Base64.getEncoder().encodeToString(sha1.digest());
			}
			// The username must be tester; with a text token the password must equal secret, and
			// with a digest token it must equal the digest just computed.
			if ("tester".equals(text(header, WSSE, "Username")) && expected.equals(password)) {
				return true;
			}
			((SoapMessage) messageContext.getResponse()).getSoapBody().addClientOrSenderFault("UsernameToken rejected", Locale.ENGLISH);
			return false;
		}

		/**
		 * Returns the text of the first matching element, or null when the header is missing or
		 * has no such element.
		 */
		private static String text(SOAPHeader header, String ns, String name) {
			return header == null || header.getElementsByTagNameNS(ns, name).getLength() == 0 ? null
					: header.getElementsByTagNameNS(ns, name).item(0).getTextContent();
		}

		/**
		 * Responses pass through unchanged.
		 */
		@Override
		public boolean handleResponse(MessageContext messageContext, Object endpoint) {
			return true;
		}

		/**
		 * Faults, including the one added in handleRequest, pass through unchanged.
		 */
		@Override
		public boolean handleFault(MessageContext messageContext, Object endpoint) {
			return true;
		}

		/**
		 * Nothing is held between calls, so there is nothing to release.
		 */
		@Override
		public void afterCompletion(MessageContext messageContext, Object endpoint, Exception ex) {
		}
	}
}
