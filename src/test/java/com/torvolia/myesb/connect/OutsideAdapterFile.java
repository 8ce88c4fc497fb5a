/*
 * Writes an adapter body to test-adapter.xml in a given folder and loads it as a file-system XML
 * context. The parent of that context exposes the platform MBean server as mbeanServer. The file
 * header declares the beans, myesb-si, integration, JMS and mail namespaces, so a body may mix
 * these elements. run then drives one message through a loaded adapter channel: it sends to the
 * channel's InboundServiceChannel and collects from its OutboundServiceChannel.
 */
package com.torvolia.myesb.connect;

import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.io.FileUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.context.support.StaticApplicationContext;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.SubscribableChannel;

/** Writes an adapter file into a folder and loads it as the agent loads a bundle's adapter context. */
public final class OutsideAdapterFile {

	/**
	 * A body may only use the namespace prefixes declared here; an element with any other prefix
	 * is not bound and the file fails to parse.
	 */
	private static final String HEAD = "<beans xmlns='http://www.springframework.org/schema/beans'"
			+ " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
			+ " xmlns:myesb='http://www.torvolia.com/schema/myesb-si'"
			+ " xmlns:int='http://www.springframework.org/schema/integration'"
			+ " xmlns:int-jms='http://www.springframework.org/schema/integration/jms'"
			+ " xmlns:int-mail='http://www.springframework.org/schema/integration/mail'"
			+ " xsi:schemaLocation='http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd"
			+ " http://www.torvolia.com/schema/myesb-si http://www.torvolia.com/schema/myesb-si/myesb-si.xsd"
			+ " http://www.springframework.org/schema/integration http://www.springframework.org/schema/integration/spring-integration.xsd"
			+ " http://www.springframework.org/schema/integration/jms http://www.springframework.org/schema/integration/jms/spring-integration-jms.xsd"
			+ " http://www.springframework.org/schema/integration/mail http://www.springframework.org/schema/integration/mail/spring-integration-mail.xsd'>";

	private OutsideAdapterFile() {
	}

	public static ConfigurableApplicationContext load(File folder, String body) throws Exception {
		File file = new File(folder, "test-adapter.xml");
		// The file name is fixed, so a second load into the same folder overwrites the first file.
		FileUtils.writeStringToFile(file, HEAD + body + "</beans>", "UTF-8");
		// The agent's context is the parent; adapters see its MBean server as "mbeanServer".
		StaticApplicationContext agent = new StaticApplicationContext();
		agent.getBeanFactory().registerSingleton("mbeanServer", ManagementFactory.getPlatformMBeanServer());
		agent.refresh();
		// This constructor refreshes at once, so adapter beans are created before load returns.
		// The file: prefix turns the absolute path into a file URL. Each call builds a fresh
		// parent context.
		return new FileSystemXmlApplicationContext(new String[] { "file:" + file.getAbsolutePath() }, agent);
	}

	/** Sends the message into channel "adapter.channel" and returns what leaves it, null if nothing does. */
	public static ConnectMessage run(ApplicationContext ctx, String adapterChannel, ConnectMessage in) throws Exception {
		// Collects payloads leaving the adapter, in arrival order.
		final BlockingQueue<Object> out = new LinkedBlockingQueue<Object>();
		MessageHandler collector = new MessageHandler() {
			public void handleMessage(Message<?> message) throws MessagingException {
				out.add(message.getPayload());
			}
		};
		SubscribableChannel outbound = ctx.getBean(adapterChannel + ".OutboundServiceChannel", SubscribableChannel.class);
		// Subscribing before the send means a message that leaves the channel during send is
		// caught.
		outbound.subscribe(collector);
		try {
			ctx.getBean(adapterChannel + ".InboundServiceChannel", MessageChannel.class).send(MessageBuilder.withPayload(in).build());
			// poll does not wait. A result is returned only if the message reached the outbound
			// channel while send ran on this thread; otherwise the result is null.
			return (ConnectMessage) out.poll();
		} finally {
			// Unsubscribing in finally stops collectors piling up on the channel across calls,
			// even when send throws.
			outbound.unsubscribe(collector);
		}
	}
}
