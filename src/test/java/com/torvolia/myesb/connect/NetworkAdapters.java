/*
 * Builds the Spring contexts that network adapter tests run in, plus small endpoints those tests
 * plug into adapters. agent creates a parent context holding a started Jetty server and an HTTP
 * configuration. start loads an adapter body into a child of that context, resolving ${...}
 * placeholders from the given settings, and stop shuts the server and the parent down. Each child
 * gets a QueueChannel named errorChannel, which nextError drains to turn a routed failure into
 * text. Source and Sink are consumer and producer beans that hand out fixed payloads and record
 * deliveries.
 */
package com.torvolia.myesb.connect;

import com.torvolia.myesb.connect.adapter.MyESBConsumer;
import com.torvolia.myesb.connect.adapter.MyESBProducer;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.integration.channel.QueueChannel;
import org.springframework.messaging.Message;

/**
 * Loads adapter files the way the agent does: a child of a context holding what the agent's
 * myesb-connect-common.xml offers (the shared Jetty server and its HTTP configuration), with the
 * agent settings as ${...} placeholders. Each adapter file gets a queue "errorChannel".
 */
public final class NetworkAdapters {

	/**
	 * The default settings use this one file as both keystore and truststore.
	 */
	public static final String KEYSTORE = "src/test/resources/com/torvolia/myesb/connect/network-test.jks";

	private NetworkAdapters() {
	}

	/**
	 * The server is started here with an empty ContextHandlerCollection as its handler, before any
	 * adapter context exists. Adapter contexts reach it and the HttpConfiguration through the
	 * parent, by the names jettyServer and httpConfiguration.
	 */
	public static GenericApplicationContext agent() throws Exception {
		GenericApplicationContext agent = new GenericApplicationContext();
		Server server = new Server();
		server.setHandler(new ContextHandlerCollection());
		server.start();
		agent.getBeanFactory().registerSingleton("jettyServer", server);
		agent.getBeanFactory().registerSingleton("httpConfiguration", new HttpConfiguration());
		agent.refresh();
		return agent;
	}

	public static void stop(GenericApplicationContext agent) throws Exception {
		// The server was started outside the context's own lifecycle, so it is stopped explicitly
		// before the context closes.
		agent.getBean(Server.class).stop();
		agent.close();
	}

	/** Agent settings plus name/value pairs for the test's own placeholders. */
	public static Properties settings(String... pairs) {
		Properties p = new Properties();
		p.put("connect.jetty.connector.host", "localhost");
		p.put("connect.jetty.connector.port", "8080");
		p.put("connect.jetty.sslconnector.keystore", KEYSTORE);
		p.put("connect.jetty.sslconnector.keystore.password", "changeit");
		p.put("connect.jetty.sslconnector.truststore", KEYSTORE);
		p.put("connect.jetty.sslconnector.truststore.password", "changeit");
		// Pairs are read as name, value, name, value. A later name replaces a default, so
		// settings("connect.jetty.connector.port", "9090") moves the port. An odd count throws
		// ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < pairs.length; i += 2) {
			p.put(pairs[i], pairs[i + 1]);
		}
		return p;
	}

	/** Starts an adapter file whose body (adapter element and beans) is given. */
	public static GenericApplicationContext start(GenericApplicationContext agent, String body, Properties settings) {
		// The body goes after an errorChannel QueueChannel bean, inside a beans root that declares
		// the beans and myesb-si namespaces. The body may therefore use myesb: elements and refer
		// to errorChannel.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<beans xmlns=\"http://www.springframework.org/schema/beans\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
				+ " xmlns:myesb=\"http://www.torvolia.com/schema/myesb-si\"\n"
				+ " xsi:schemaLocation=\"http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd\n"
				+ "  http://www.torvolia.com/schema/myesb-si http://www.torvolia.com/schema/myesb-si/myesb-si.xsd\">\n"
				+ "<bean id=\"errorChannel\" class=\"org.springframework.integration.channel.QueueChannel\"/>\n"
				+ body + "\n</beans>";
		// The agent is the parent, so beans in the body can reference jettyServer and
		// httpConfiguration without defining them.
		GenericApplicationContext ctx = new GenericApplicationContext(agent);
		new XmlBeanDefinitionReader(ctx).loadBeanDefinitions(new ByteArrayResource(xml.getBytes(StandardCharsets.UTF_8)));
		PropertySourcesPlaceholderConfigurer placeholders = new PropertySourcesPlaceholderConfigurer();
		placeholders.setProperties(settings);
		// The configurer is registered before refresh. It then runs as a bean factory
		// post-processor during refresh and replaces ${...} in the loaded definitions with the
		// given settings.
		ctx.getBeanFactory().registerSingleton("settings", placeholders);
		ctx.refresh();
		return ctx;
	}

	/** The next error routed to the adapter's errorChannel, as the text of its whole cause chain. */
	public static String nextError(GenericApplicationContext ctx, long millis) {
		// Waits up to millis; null means no error arrived in that time.
		Message<?> error = ctx.getBean("errorChannel", QueueChannel.class).receive(millis);
		if (error == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		// Writes each throwable in the cause chain on its own line with its toString, outermost
		// first. For example, a MessagingException caused by an IOException gives two lines. The
		// payload is cast to Throwable.
		for (Throwable t = (Throwable) error.getPayload(); t != null; t = t.getCause()) {
			sb.append(t).append('\n');
		}
		return sb.toString();
	}

	public static int freePort() throws IOException {
		// Binding port 0 lets the system pick an unused port. The socket is closed on return, so
		// the number can be handed to an adapter.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** generic-consumer source: hands out the given payloads, one per poll. */
	public static class Source implements MyESBConsumer {
		private final Queue<Object> payloads = new ArrayDeque<Object>();

		public Source(Object... payloads) {
			Collections.addAll(this.payloads, payloads);
		}

		/**
		 * Synchronized because the ArrayDeque is not thread-safe, so concurrent polls each take a
		 * different payload. Once the queue is empty, every call returns null.
		 */
		@Override
		public synchronized Object invoke() {
			return payloads.poll();
		}
	}

	/** generic-producer target: collects what arrives. */
	public static class Sink implements MyESBProducer {
		private final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();

		@Override
		public void invoke(Object payload) {
			received.add(payload);
		}

		/**
		 * Waits up to millis for the next payload in arrival order and returns null on timeout.
		 */
		public Object next(long millis) throws InterruptedException {
			return received.poll(millis, TimeUnit.MILLISECONDS);
		}
	}
}
