package com.torvolia.myesb.connect.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torvolia.connectmessage.utils.ConnectMessageUtils;
import com.torvolia.myesb.connect.OutsideAdapterFile;
import com.torvolia.myesb.connect.util.ConnectUtils;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;

import java.io.ByteArrayInputStream;
import java.net.ConnectException;
import java.net.ServerSocket;

import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.PollableChannel;

public class MyESBJmsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private int port;
	private BrokerService broker;
	private ConfigurableApplicationContext ctx;

	private void startBroker() throws Exception {
		broker = new BrokerService();
		broker.setBrokerName("test");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://127.0.0.1:" + port);
		broker.start();
	}

	@Before
	public void setUp() throws Exception {
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		startBroker();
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
		ctx.close();
		broker.stop();
	}

	private void send(ConnectMessage cm) {
		ctx.getBean("jms.send.InboundServiceChannel", MessageChannel.class).send(MessageBuilder.withPayload(cm).build());
	}

	private String receive() throws Exception {
		ConnectMessage out = OutsideAdapterFile.run(ctx, "jms.receive", ConnectMessageUtils.addStringToConnectMessage("trigger"));
		return out == null ? null : out.getPartById("jms").getStringContent();
	}

	@Test
	public void sendsAndReceivesPlainXmlAndMultipartMessages() throws Exception {
		send(ConnectMessageUtils.addStringToConnectMessage("msgprt0", "plain order"));
		send(ConnectMessageUtils.addDocumentToConnectMessage("msgprt0", ConnectUtils.stringToDocument("<order id='1'/>")));
		ConnectMessage two = ConnectMessageUtils.addStringToConnectMessage("msgprt0", "order text");
		ConnectMessageUtils.addDocumentToConnectMessage(two, "customer", "<customer id='c1'/>");
		two.getPartById("customer").addProperty("source", "crm");
		send(two);

		assertEquals("plain order", receive());
		assertTrue(receive().endsWith("<order id=\"1\"/>"));
		MimeMultipart parts = (MimeMultipart) new MimeMessage(null, new ByteArrayInputStream(receive().getBytes("UTF-8"))).getContent();
		assertEquals(2, parts.getCount());
		MimeBodyPart customer = (MimeBodyPart) parts.getBodyPart(1);
		assertEquals("customer", customer.getContentID());
		assertEquals("crm", customer.getHeader("source", null));
		assertTrue(customer.getContentType().startsWith("text/xml"));
		assertTrue(((String) customer.getContent()).endsWith("<customer id=\"c1\"/>"));
		assertEquals("order text", parts.getBodyPart(0).getContent());
	}

	@Test
	public void sendTemplateReconnectsAfterBrokerRestart() throws Exception {
		send(ConnectMessageUtils.addStringToConnectMessage("msgprt0", "lost with the old broker"));
		broker.stop();
		broker.waitUntilStopped();
		startBroker();
		send(ConnectMessageUtils.addStringToConnectMessage("msgprt0", "after restart"));
		assertEquals("after restart", receive());
	}

	@Test
	public void failingMessageGoesToErrorChannel() throws Exception {
		new org.springframework.jms.core.JmsTemplate(ctx.getBean("brokerFactory", javax.jms.ConnectionFactory.class)).convertAndSend("print", "no FO document");
		Message<?> error = ctx.getBean("errorChannel", PollableChannel.class).receive(10000);
		assertNotNull(error);
		MessagingException e = (MessagingException) error.getPayload();
		assertEquals("no FO document", ((ConnectMessage) e.getFailedMessage().getPayload()).getFirstPart().getStringContent());
	}

	@Test
	public void closedBrokerFailsTheReceive() throws Exception {
		broker.stop();
		broker.waitUntilStopped();
		try {
			receive();
			fail("received from a closed broker");
		} catch (MessagingException e) {
			assertTrue(String.valueOf(e), NestedExceptionUtils.getRootCause(e) instanceof ConnectException);
		}
	}
}
