/*
 * Starts adapters from XML on top of an agent context from NetworkAdapters, on free localhost
 * ports. The first test loads the servers first: an MLLP-framed tcp-consumer feeding a Sink, and a
 * TLS tcp-consumer answered by a reply-producer. It waits until they listen, then loads clients
 * whose Sources are polled every 200 ms: an MLLP tcp-producer sends HL7 text, and a TLS
 * tcp-outbound-gateway sends "ping" and stores the reply in part "answer". The second test points
 * a gateway at a port with nothing listening and expects a refused connection. Contexts close
 * before the agent stops.
 */
package com.torvolia.myesb.connect.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvolia.myesb.connect.NetworkAdapters;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.springframework.integration.ip.tcp.connection.AbstractServerConnectionFactory;
import org.springframework.context.support.GenericApplicationContext;

/**
 * tcp-producer and tcp-consumer with MLLP framing, and a TLS request/reply between
 * tcp-outbound-gateway and tcp-consumer with reply-producer, on localhost ports.
 */
public class TcpElementsTest {

	/**
	 * Segments are separated by \r; the text also holds an &, so both need escaping when the text
	 * is put into bean XML.
	 */
	private static final String HL7 = "MSH|^~\\&|LAB|HOSP|||20240101||ORU^R01|1|P|2.5\rPID|1||4711";

	/**
	 * Sinks receive raw byte[] payloads, so they are decoded as UTF-8 before comparing.
	 */
	private static String text(Object bytes) {
		return new String((byte[]) bytes, StandardCharsets.UTF_8);
	}

	@Test
	public void mllpMessageIsSentAndReceivedAndRequestIsAnswered() throws Exception {
		GenericApplicationContext agent = NetworkAdapters.agent();
		// Both ports are picked before the XML is written, because the servers listen on them and
		// the clients connect to them.
		int mllpPort = NetworkAdapters.freePort();
		int askPort = NetworkAdapters.freePort();
		GenericApplicationContext servers = NetworkAdapters.start(agent, "<myesb:adapter id=\"servers\">"
				+ "<myesb:channel id=\"hl7in\"><myesb:consumer><myesb:tcp-consumer id=\"in\" port=\"" + mllpPort
				+ "\" serializer=\"mllp\" deserializer=\"mllp\" reply-timeout=\"100\"/></myesb:consumer>"
				+ "<myesb:producer><myesb:generic-producer id=\"out\" ref=\"sink\"/></myesb:producer></myesb:channel>"
				+ "<myesb:channel id=\"answer\"><myesb:consumer><myesb:tcp-consumer id=\"in\" port=\"" + askPort + "\" secure=\"true\"/></myesb:consumer>"
				+ "<myesb:producer><myesb:reply-producer id=\"reply\"/></myesb:producer></myesb:channel>"
				+ "</myesb:adapter>"
				+ "<bean id=\"mllp\" class=\"com.torvolia.myesb.connect.tcp.serializer.MLLPSerializer\"/>"
				+ "<bean id=\"sink\" class=\"com.torvolia.myesb.connect.NetworkAdapters$Sink\"/>", NetworkAdapters.settings());
		// the servers listen from a thread of their own; the clients send once, so they start when both listen
		for (AbstractServerConnectionFactory server : servers.getBeansOfType(AbstractServerConnectionFactory.class).values()) {
			// Each server is polled up to 100 times at 100 ms, about 10 s; if it is still not
			// listening, the test goes on and fails at its assertions.
			for (int i = 0; i < 100 && !server.isListening(); i++) {
				Thread.sleep(100);
			}
		}
		GenericApplicationContext clients = NetworkAdapters.start(agent, "<myesb:adapter id=\"clients\">"
				+ "<myesb:channel id=\"hl7out\"><myesb:consumer><myesb:generic-consumer id=\"go\" ref=\"hl7\" fixed-delay=\"200\"/></myesb:consumer>"
				+ "<myesb:producer><myesb:tcp-producer id=\"out\" host=\"localhost\" port=\"" + mllpPort + "\" serializer=\"mllp\"/></myesb:producer></myesb:channel>"
				+ "<myesb:channel id=\"ask\"><myesb:consumer><myesb:generic-consumer id=\"go\" ref=\"ping\" fixed-delay=\"200\"/></myesb:consumer>"
				+ "<myesb:tcp-outbound-gateway id=\"gw\" port=\"" + askPort + "\" secure=\"true\" messagepart-out=\"answer\"/>"
				+ "<myesb:producer><myesb:generic-producer id=\"out\" ref=\"sink2\" messagepart=\"answer\"/></myesb:producer></myesb:channel>"
				+ "</myesb:adapter>"
				+ "<bean id=\"mllp\" class=\"com.torvolia.myesb.connect.tcp.serializer.MLLPSerializer\"/>"
				+ "<bean id=\"hl7\" class=\"com.torvolia.myesb.connect.NetworkAdapters$Source\"><constructor-arg value=\"" + HL7.replace("&", "&amp;").replace("\r", "&#13;") + "\"/></bean>"
				+ "<bean id=\"ping\" class=\"com.torvolia.myesb.connect.NetworkAdapters$Source\"><constructor-arg value=\"ping\"/></bean>"
				+ "<bean id=\"sink2\" class=\"com.torvolia.myesb.connect.NetworkAdapters$Sink\"/>", NetworkAdapters.settings());
		try {
			// next waits up to 10000 ms for the first payload to arrive in the server's sink.
			assertEquals(HL7, text(servers.getBean("sink", NetworkAdapters.Sink.class).next(10000)));
			// The reply-producer answers with the request, so "ping" comes back through the
			// gateway's answer part into sink2.
			assertEquals("ping", text(clients.getBean("sink2", NetworkAdapters.Sink.class).next(10000)));
		} finally {
			// Clients close before servers, so no client keeps polling against a closed port; the
			// agent stops last.
			clients.close();
			servers.close();
			NetworkAdapters.stop(agent);
		}
	}

	@Test
	public void outboundGatewayToUnreachablePortFails() throws Exception {
		GenericApplicationContext agent = NetworkAdapters.agent();
		GenericApplicationContext ctx = NetworkAdapters.start(agent, "<myesb:adapter id=\"down\"><myesb:channel id=\"c\">"
				+ "<myesb:consumer><myesb:generic-consumer id=\"go\" ref=\"ping\" fixed-delay=\"200\"/></myesb:consumer>"
				+ "<myesb:tcp-outbound-gateway id=\"gw\" port=\"" + NetworkAdapters.freePort() + "\"/></myesb:channel></myesb:adapter>"
				+ "<bean id=\"ping\" class=\"com.torvolia.myesb.connect.NetworkAdapters$Source\"><constructor-arg value=\"ping\"/></bean>",
				NetworkAdapters.settings());
		try {
			// nextError waits up to 5000 ms for an error text from the context.
			String error = NetworkAdapters.nextError(ctx, 5000);
			assertTrue(error, error.contains("Connection refused"));
		} finally {
			ctx.close();
			NetworkAdapters.stop(agent);
		}
	}
}
