/*
 * Runs JMS flows against an embedded, non-persistent ActiveMQ broker, started fresh on a free port
 * for each test. Channel send hands messages to a JMS outbound adapter that uses
 * ReconnectableJMSTemplate and MyESBJmsMessageConverter to write to queue orders. Channel receive
 * runs MyESBJmsConsumeService, which reads one message from orders into part jms. Queue print
 * feeds a ReliableChannelMessageListenerContainer whose messages are wrapped as ConnectMessages
 * and rendered by a fop-service, with failures landing on a queued errorChannel. tearDown closes
 * the context before stopping the broker.
 */
package com.torvolia.myesb.connect.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torvolia.connectmessage.utils.ConnectMessageUtils;
import com.torvolia.myesb.connect.OutsideAdapterFile;
import com.torvolia.myesb.connect.jndi.ReconnectableJndiObjectFactory;
import com.torvolia.myesb.connect.util.ConnectUtils;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;

import java.io.ByteArrayInputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;

import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.naming.Context;
import javax.naming.NamingException;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import org.apache.activemq.broker.TransportConnection;
import org.apache.activemq.command.ConnectionId;
import org.apache.activemq.state.ConnectionState;

import org.apache.activemq.broker.BrokerService;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandlingException;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.PollableChannel;

public class MyESBJmsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Set in setUp and reused by startBroker, so a restarted broker listens on the same address
	 * the context's JNDI URL points to.
	 */
	private int port;
	private BrokerService broker;
	private ConfigurableApplicationContext ctx;

	private void startBroker() throws Exception {
		broker = new BrokerService();
		broker.setBrokerName("test");
		// Non-persistent, so messages held when the broker stops are gone after a restart.
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://127.0.0.1:" + port);
		broker.start();
	}

	@Before
	public void setUp() throws Exception {
		// Binding port 0 and closing the socket picks a port for the broker to take over.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		startBroker();
		// The ActiveMQ JNDI factory is looked up through ReconnectableJndiObjectFactory. The
		// template, the consumer and the listener all reach the broker through that bean; the
		// template gets it wrapped in the connection factory class declared after it.
		ctx = OutsideAdapterFile.load(folder.getRoot(), "<myesb:adapter id='jms'>"
				+ "<myesb:channel id='send'/>"
				+ "<myesb:channel id='receive'><myesb:generic-service id='consume' ref='consumer' messagepart-in='ALL'/></myesb:channel>"
				+ "<myesb:channel id='print'><myesb:fop-service id='render'/></myesb:channel></myesb:adapter>"
				+ "<bean id='brokerFactory' class='com.torvolia.myesb.connect.jndi.ReconnectableJndiObjectFactory'>"
				+ "<property name='jndiName' value='ConnectionFactory'/><property name='jndiEnvironment'><props>"
				+ "<prop key='java.naming.factory.initial'>org.apache.activemq.jndi.ActiveMQInitialContextFactory</prop>"
				+ "<prop key='java.naming.provider.url'>tcp://127.0.0.1:" + port + "</prop></props></property></bean>"
				+ "<bean id='sonicFactory' class='progress.message.jclient.ConnectionFactory'><constructor-arg ref='brokerFactory'/></bean>"
				+ "<bean id='sendTemplate' class='com.torvolia.myesb.connect.jms.ReconnectableJMSTemplate'><constructor-arg ref='sonicFactory'/>"
				+ "<property name='messageConverter'><bean class='com.torvolia.myesb.connect.converter.MyESBJmsMessageConverter'/></property></bean>"
				+ "<int-jms:outbound-channel-adapter channel='jms.send.OutboundServiceChannel' jms-template='sendTemplate' destination-name='orders'/>"
				+ "<bean id='consumer' class='com.torvolia.myesb.connect.jms.MyESBJmsConsumeService'><property name='messagePartOut' value='jms'/>"
				+ "<property name='jmsTemplate'><bean class='org.springframework.jms.core.JmsTemplate'><constructor-arg ref='brokerFactory'/>"
				+ "<property name='defaultDestinationName' value='orders'/><property name='receiveTimeout' value='2000'/></bean></property></bean>"
				+ "<bean id='listener' class='com.torvolia.myesb.connect.jms.ReliableChannelMessageListenerContainer'>"
				+ "<property name='connectionFactory' ref='brokerFactory'/><property name='destinationName' value='print'/>"
				+ "<property name='errorHandler'><bean class='com.torvolia.myesb.connect.jms.ReliableChannelErrorHandler'/></property></bean>"
				+ "<int-jms:message-driven-channel-adapter container='listener' channel='printIn'/>"
				+ "<int:transformer input-channel='printIn' output-channel='jms.print.InboundServiceChannel'"
				+ " expression='T(com.torvolia.connectmessage.utils.ConnectMessageUtils).addStringToConnectMessage(payload)'/>"
				+ "<int:channel id='errorChannel'><int:queue/></int:channel>");
	}

	@After
	public void tearDown() throws Exception {
		// The context goes first, so its listener and template close their connections before the
		// broker disappears.
		ctx.close();
		broker.stop();
	}

	private void send(ConnectMessage cm) {
		// The send is synchronous, so broker failures come back to the caller as a
		// MessagingException.
		ctx.getBean("jms.send.InboundServiceChannel", MessageChannel.class).send(MessageBuilder.withPayload(cm).build());
	}

	/**
	 * Each call runs channel receive once; the consumer's template waits up to 2000 ms for a
	 * message and puts it in part jms. A null result from the run gives null.
	 */
	private String receive() throws Exception {
		ConnectMessage out = OutsideAdapterFile.run(ctx, "jms.receive", ConnectMessageUtils.addStringToConnectMessage("trigger"));
		return out == null ? null : out.getPartById("jms").getStringContent();
	}

	@Test
	public void sendsAndReceivesPlainXmlAndMultipartMessages() throws Exception {
		// Three messages are queued in order and read back in the same order by the three
		// receive() calls below.
		send(ConnectMessageUtils.addStringToConnectMessage("msgprt0", "plain order"));
		send(ConnectMessageUtils.addDocumentToConnectMessage("msgprt0", ConnectUtils.stringToDocument("<order id='1'/>")));
		ConnectMessage two = ConnectMessageUtils.addStringToConnectMessage("msgprt0", "order text");
		ConnectMessageUtils.addDocumentToConnectMessage(two, "customer", "<customer id='c1'/>");
		two.getPartById("customer").addProperty("source", "crm");
		send(two);

		assertEquals("plain order", receive());
		assertTrue(receive().endsWith("<order id=\"1\"/>"));
		// The two-part message is expected to arrive as MIME multipart text; parsing it with a
		// null mail session is enough to read its parts.
		MimeMultipart parts = (MimeMultipart) new MimeMessage(null, new ByteArrayInputStream(receive().getBytes("UTF-8"))).getContent();
		assertEquals(2, parts.getCount());
		MimeBodyPart customer = (MimeBodyPart) parts.getBodyPart(1);
		assertEquals("customer", customer.getContentID());
		// Part properties are expected to become MIME headers of their body part.
		assertEquals("crm", customer.getHeader("source", null));
		assertTrue(customer.getContentType().startsWith("text/xml"));
		assertTrue(((String) customer.getContent()).endsWith("<customer id=\"c1\"/>"));
		assertEquals("order text", parts.getBodyPart(0).getContent());
	}

	@Test
	public void sendTemplateReconnectsAfterBrokerRestart() throws Exception {
		// This message dies with the non-persistent broker, so the only one received must be the
		// one sent after the restart.
		send(ConnectMessageUtils.addStringToConnectMessage("msgprt0", "lost with the old broker"));
		broker.stop();
		broker.waitUntilStopped();
		startBroker();
		send(ConnectMessageUtils.addStringToConnectMessage("msgprt0", "after restart"));
		assertEquals("after restart", receive());
	}

	/** The listener's failures, also one whose cause is no MessagingException (e.g. a service activator's). */
	@Test
	public void failingMessageGoesToErrorChannel() throws Exception {
		// Plain text that is no FO document makes the fop-service fail inside the listener's flow.
		new JmsTemplate(ctx.getBean("brokerFactory", javax.jms.ConnectionFactory.class)).convertAndSend("print", "no FO document");
		Message<?> error = ctx.getBean("errorChannel", PollableChannel.class).receive(10000);
		assertNotNull(error);
		MessagingException e = (MessagingException) error.getPayload();
		// The failed message is the ConnectMessage built by the transformer, so its first part
		// holds the original JMS text.
		assertEquals("no FO document", ((ConnectMessage) e.getFailedMessage().getPayload()).getFirstPart().getStringContent());
		e = new MessageHandlingException(MessageBuilder.withPayload("order").build(), "error occurred in message handler", new IllegalStateException());
		// A handler failure whose cause is no MessagingException, handed to the error handler
		// directly.
		ctx.getBean("listener", ReliableChannelMessageListenerContainer.class).getErrorHandler().handleError(e);
		// receive(0) does not wait, because handleError has already put the exception on the queue
		// by then.
		assertEquals(e, ctx.getBean("errorChannel", PollableChannel.class).receive(0).getPayload());
	}

	@Test
	public void closedBrokerFailsTheReceiveAndTheSend() throws Exception {
		// A first send opens the template's connection, so the loop below first meets a dropped
		// connection.
		send(ConnectMessageUtils.addStringToConnectMessage("msgprt0", "opens the send connection"));
		broker.stop();
		broker.waitUntilStopped();
		try {
			receive();
			fail("received from a closed broker");
		} catch (MessagingException e) {
			// The consumer's connection attempt is refused, and this shows up as the root cause.
			assertTrue(String.valueOf(e), NestedExceptionUtils.getRootCause(e) instanceof ConnectException);
		}
		// the dropped connection, then none to be had: both sends fail with the broker's error
		for (int i = 0; i < 2; i++) {
			try {
				send(ConnectMessageUtils.addStringToConnectMessage("msgprt0", "not delivered"));
				fail("sent to a closed broker");
			} catch (MessagingException e) {
				// indexOfType searches the whole cause chain, so the JMSException may sit at any
				// depth.
				assertTrue(String.valueOf(e), ExceptionUtils.indexOfType(e, JMSException.class) >= 0);
			}
		}
	}

	@Test
	public void temporaryQueueOutlivesItsSession() throws Exception {
		ReconnectableJMSTemplate template = ctx.getBean("sendTemplate", ReconnectableJMSTemplate.class);
		// Prepared twice; the session count below shows that the extra sessions were not kept.
		TemporaryQueue queue = template.prepareTemporaryQueue();
		template.prepareTemporaryQueue();
		MessageConsumer consumer = template.createConsumer(queue);
		// the connection's own session and the consumer's are all that is left
		assertEquals(2, sessions(template.createConnection().getClientID()));
		// sent on the connection that made the queue: another connection may not yet have heard of it
		Session session = template.createSession(false, Session.AUTO_ACKNOWLEDGE);
		session.createProducer(queue).send(session.createTextMessage("reply"));
		assertEquals("reply", ((TextMessage) consumer.receive(5000)).getText());
	}

	/** Sessions the broker holds for the connection with this client id. */
	private int sessions(String clientId) throws Exception {
		for (org.apache.activemq.broker.Connection c : broker.getBroker().getClients()) {
			// The broker tracks sessions per connection state, looked up by the connection's id.
			ConnectionState state = ((TransportConnection) c).lookupConnectionState(new ConnectionId(c.getConnectionId()));
			if (clientId.equals(state.getInfo().getClientId())) {
				return state.getSessionIds().size();
			}
		}
		return 0;
	}

	@Test
	public void failedJndiLookupLogsNoCredentials() throws Exception {
		ReconnectableJndiObjectFactory factory = new ReconnectableJndiObjectFactory();
		Properties environment = new Properties();
		environment.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
		environment.put(Context.SECURITY_CREDENTIALS, "s3cret");
		factory.setJndiEnvironment(environment);
		// Captures everything logged by the JNDI factory's logger during the lookup.
		ListAppender<ILoggingEvent> log = new ListAppender<ILoggingEvent>();
		log.start();
		Logger logger = (Logger) LoggerFactory.getLogger(ReconnectableJndiObjectFactory.class);
		logger.addAppender(log);
		// an interrupted thread stops retrying after the first failure
		Thread.currentThread().interrupt();
		try {
			factory.lookup("NoSuchObject", Object.class);
			fail("looked up a missing object");
		} catch (NamingException e) {
			// Thread.interrupted() both checks that the flag survived and clears it, so later
			// tests do not run on an interrupted thread.
			assertTrue(Thread.interrupted());
		} finally {
			// Detached in finally so later tests' log output is not captured.
			logger.detachAppender(log);
		}
		String lines = log.list.toString();
		// The credential property is expected to be logged with its value masked, and the plain
		// value must not appear anywhere.
		assertTrue(lines, lines.contains("Property java.naming.security.credentials Value ********"));
		assertFalse(lines, lines.contains("s3cret"));
	}
}
