/*
 * Loads one context before each test and closes it after. It holds an adapter flow whose backend
 * channel runs a log and a throughput service, and whose slow channel has no service. A part-only
 * transformer sits on the backend outbound side, SynchronizeService feeds the backend, two
 * MyESBGateway beans send to the slow channel, and a keep chain preserves properties, builds a
 * reply and restores them. sendAndReceive sends on a named channel and waits for the reply. The
 * FTP file name fixer is tested on its own.
 */
package com.torvolia.myesb.connect.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.torvolia.connectmessage.utils.ConnectMessageUtils;
import com.torvolia.myesb.connect.OutsideAdapterFile;
import com.torvolia.myesb.connect.exception.MyESBTimeoutException;
import com.torvolia.myesb.connect.transformer.ConnectMessageToConnectMessageTransformer;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.integration.core.MessagingTemplate;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.PollableChannel;

/** Log, throughput, synchronize, gateway, property preserve/restore and part-only transformer in one adapter; FTP file name fixer. */
public class MyESBSmallServicesTest {

	/**
	 * A SpEL type reference, so the keep chain's expression can call ConnectMessageUtils' static
	 * methods.
	 */
	private static final String UTILS = "T(com.torvolia.connectmessage.utils.ConnectMessageUtils)";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ConfigurableApplicationContext ctx;

	@Before
	public void load() throws Exception {
		// Nothing answers on flow.slow, so both gateways get no reply and time out after 200 ms.
		// gatewayErrors is a queue so the test can poll it. gatewayFailures turns an exception
		// into a ConnectMessage before passing it on to gatewayErrors.
		ctx = OutsideAdapterFile.load(folder.getRoot(), "<myesb:adapter id='flow'>"
				+ "<myesb:channel id='backend'><myesb:generic-service id='log' ref='log'/><myesb:generic-service id='count' ref='throughput'/></myesb:channel>"
				+ "<myesb:channel id='slow'/></myesb:adapter>"
				+ "<bean id='log' class='com.torvolia.myesb.connect.service.MyESBLogService'><property name='logLevel' value='WARN'/></bean>"
				+ "<bean id='throughput' class='com.torvolia.myesb.connect.service.ThroughputService'/>"
				+ "<int:chain input-channel='flow.backend.OutboundServiceChannel'><int:transformer ref='firstPart' method='transform'/></int:chain>"
				+ "<bean id='firstPart' class='com.torvolia.myesb.connect.transformer.ConnectMessageToConnectMessageTransformer'>"
				+ "<property name='messagePartName' value='note'/></bean>"
				+ "<int:service-activator input-channel='sync' method='invoke'><bean class='com.torvolia.myesb.connect.service.SynchronizeService'>"
				+ "<property name='outputChannel' ref='flow.backend.InboundServiceChannel'/></bean></int:service-activator>"
				+ "<int:service-activator input-channel='ask'><bean class='com.torvolia.myesb.connect.service.MyESBGateway'>"
				+ "<property name='requestChannel' ref='flow.slow.InboundServiceChannel'/><property name='receiveTimeout' value='200'/>"
				+ "<property name='errorChannel' ref='gatewayErrors'/></bean></int:service-activator>"
				+ "<int:service-activator input-channel='askByHeader'><bean class='com.torvolia.myesb.connect.service.MyESBGateway'>"
				+ "<property name='requestChannel' ref='flow.slow.InboundServiceChannel'/><property name='receiveTimeout' value='200'/></bean></int:service-activator>"
				+ "<int:channel id='gatewayErrors'><int:queue/></int:channel>"
				+ "<int:transformer input-channel='gatewayFailures' output-channel='gatewayErrors'>"
				+ "<bean class='com.torvolia.myesb.connect.transformer.ExceptionToConnectMessageTransformer'/></int:transformer>"
				+ "<int:chain input-channel='keep'><int:service-activator ref='preserve'/>"
				+ "<int:transformer expression=\"" + UTILS + ".addStringToConnectMessage('msgprt0', 'reply to ' + payload.getPartById('msgprt0').getStringContent())\"/>"
				+ "<int:service-activator><bean class='com.torvolia.myesb.connect.service.ConnectMessagePropertyRestoreService'/></int:service-activator></int:chain>"
				+ "<bean id='preserve' class='com.torvolia.myesb.connect.service.ConnectMessagePropertyPreserveService'/>");
	}

	@After
	public void close() {
		ctx.close();
	}

	private ConnectMessage order() {
		ConnectMessage cm = ConnectMessageUtils.addStringToConnectMessage("msgprt0", "order 1");
		ConnectMessageUtils.addStringToConnectMessage(cm, "note", "deliver fast");
		cm.addProperty("customer", "Ann");
		return cm;
	}

	private ConnectMessage sendAndReceive(String channel, ConnectMessage cm) {
		// The template adds a temporary reply channel to the message and waits up to 2000 ms; a
		// reply that does not come in time returns null.
		MessagingTemplate template = new MessagingTemplate();
		template.setReceiveTimeout(2000);
		Message<?> reply = template.sendAndReceive(ctx.getBean(channel, MessageChannel.class), MessageBuilder.withPayload(cm).build());
		return reply == null ? null : (ConnectMessage) reply.getPayload();
	}

	@Test
	public void synchronizeWaitsForTheBackendsReply() throws Exception {
		// the backend's transformer takes part "note", else the first part (for that message only)
		ConnectMessage reply = sendAndReceive("sync", ConnectMessageUtils.addStringToConnectMessage("msgprt0", "order 1"));
		// A message without a note part keeps its first part, msgprt0.
		assertEquals("order 1", reply.getPartById("msgprt0").getStringContent());
		reply = sendAndReceive("sync", order());
		// With a note part present, only that part survives, while message properties such as
		// customer are carried over.
		assertEquals(1, reply.getNumberOfParts());
		assertEquals("deliver fast", reply.getPartById("note").getStringContent());
		assertEquals("Ann", reply.getStringPropertyValue("customer"));
		// a message without parts keeps its properties
		ConnectMessage empty = ConnectMessageUtils.getConnectMessagefactory().createConnectMessage();
		empty.addProperty("customer", "Bob");
		// The transformer is called directly, without channels, to cover a message with zero
		// parts.
		reply = ctx.getBean("firstPart", ConnectMessageToConnectMessageTransformer.class).transform(empty);
		assertEquals(0, reply.getNumberOfParts());
		assertEquals("Bob", reply.getStringPropertyValue("customer"));
	}

	@Test
	public void ftpInboundFilenameFixerDropsTheLastUnderscorePart() throws Exception {
		MyESBFTPInboundFilenameFixer fixer = new MyESBFTPInboundFilenameFixer();
		// Each pair is input, expected: the last underscore segment before the extension is
		// dropped (order_17.xml gives order.xml), and a name without an underscore stays as it is.
		for (String[] name : new String[][] { { "order_17.xml", "order.xml" }, { "order_17", "order" }, { "order.xml", "order.xml" } }) {
			assertEquals(name[1], fixer.service(MessageBuilder.withPayload("x").setHeader("file_name", name[0]).build()).getHeaders().get("file_name"));
		}
	}

	@Test
	public void gatewayTimeoutGoesToItsErrorChannel() throws Exception {
		ConnectMessage cm = order();
		// The gateway forwards to flow.slow, gets no reply within 200 ms, and sends a
		// MyESBTimeoutException to its own errorChannel, gatewayErrors.
		ctx.getBean("ask", MessageChannel.class).send(MessageBuilder.withPayload(cm).build());
		// The 2000 ms receive window is well above the gateway's 200 ms timeout.
		Message<?> error = ctx.getBean("gatewayErrors", PollableChannel.class).receive(2000);
		MyESBTimeoutException timeout = (MyESBTimeoutException) error.getPayload();
		// The exception's failed message carries the very ConnectMessage instance that was sent.
		assertSame(cm, timeout.getFailedMessage().getPayload());
		// without one of its own, to the error channel the message names, there made a ConnectMessage
		ctx.getBean("askByHeader", MessageChannel.class).send(MessageBuilder.withPayload(cm).setErrorChannelName("gatewayFailures").build());
		error = ctx.getBean("gatewayErrors", PollableChannel.class).receive(2000);
		// On this path the exception reaches gatewayErrors wrapped as the content of part
		// "exception" of a ConnectMessage.
		timeout = (MyESBTimeoutException) ((ConnectMessage) error.getPayload()).getPartById("exception").getContent();
		assertSame(cm, timeout.getFailedMessage().getPayload());
	}

	@Test
	public void preservedPropertiesOrMessageComeBackAfterTheReply() throws Exception {
		// The reply is built with one part and no properties; customer is there only because the
		// restore service puts back what preserve kept.
		ConnectMessage reply = sendAndReceive("keep", order());
		assertEquals("Ann", reply.getStringPropertyValue("customer"));
		assertEquals(1, reply.getNumberOfParts());
		assertEquals("reply to order 1", reply.getPartById("msgprt0").getStringContent());

		// With storeCM set, restore brings back the whole request: the note part returns next to
		// the reply's msgprt0. The context is rebuilt before each test, so the change does not
		// reach other tests.
		ctx.getBean("preserve", ConnectMessagePropertyPreserveService.class).setStoreCM(true);
		reply = sendAndReceive("keep", order());
		assertEquals("Ann", reply.getStringPropertyValue("customer"));
		assertEquals("reply to order 1", reply.getPartById("msgprt0").getStringContent());
		assertEquals("deliver fast", reply.getPartById("note").getStringContent());
	}
}
