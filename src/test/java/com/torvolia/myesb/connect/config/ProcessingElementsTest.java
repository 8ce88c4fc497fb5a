/*
 * Checks each processing element of one adapter file: it sends a ConnectMessage into channel
 * proc.<name> and reads what the Sink bean sink received, while filters put discarded messages
 * into the Sink bean rejects. One context under an AdapterFiles agent context serves all tests,
 * and both sinks are emptied before each test, so index 0 holds that test's first output. Some
 * tests also drive ConnectMessageHeaderEnricher, JsonToXMLService and MyESBFileReaderService
 * directly as plain objects.
 */
package com.torvolia.myesb.connect.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torvolia.connectmessage.utils.ConnectMessageUtils;
import com.torvolia.myesb.connect.adapter.MyESBProducer;
import com.torvolia.myesb.connect.config.processing.Order;
import com.torvolia.myesb.connect.enricher.ConnectMessageHeaderEnricher;
import com.torvolia.myesb.connect.enricher.HeaderAdd;
import com.torvolia.myesb.connect.enricher.HeaderCopy;
import com.torvolia.myesb.connect.file.MyESBFileReaderService;
import com.torvolia.myesb.connect.service.JsonToXMLService;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessagingException;
import org.w3c.dom.Document;

/**
 * The processing elements of an adapter file, each in a channel of processing/transform-adapter.xml:
 * a ConnectMessage sent into the channel, what its producer got.
 */
public class ProcessingElementsTest {

	private static GenericApplicationContext parent;
	private static GenericApplicationContext ctx;
	private static Sink sink;
	private static Sink rejects;

	@BeforeClass
	public static void load() {
		parent = AdapterFiles.agentContext();
		ctx = AdapterFiles.start(parent, new ClassPathResource("processing/transform-adapter.xml", ProcessingElementsTest.class), new Properties());
		sink = ctx.getBean("sink", Sink.class);
		rejects = ctx.getBean("rejects", Sink.class);
	}

	@AfterClass
	public static void close() {
		ctx.close();
		parent.close();
	}

	@Before
	public void clear() {
		sink.received.clear();
		rejects.received.clear();
	}

	@Test
	public void headerEnricherAddsCopiesMovesDeletesAndEvaluates() throws Exception {
		ConnectMessage cm = text("<order total='120'/>");
		// Worked input: message properties id, cust and secret plus part property shipTo. The
		// asserts expect status added, count added as the Integer 3, id copied to orderId, cust
		// renamed to customer, secret deleted, shipTo moved up, total equal to the XML attribute
		// 120, and upper derived from id (a7 to A7).
		cm.addProperty("id", "a7");
		cm.addProperty("cust", "acme");
		cm.addProperty("secret", "x");
		cm.getPartById("msgprt0").addProperty("shipTo", "Oslo");
		ConnectMessage out = send("enrich", cm).get(0);
		assertEquals("new", out.getPropertyValue("status"));
		assertEquals("a7", out.getPropertyValue("id"));
		assertEquals(3, out.getPropertyValue("count"));
		assertEquals("a7", out.getPropertyValue("orderId"));
		assertEquals("acme", out.getPropertyValue("customer"));
		assertFalse(out.containsProperty("cust"));
		assertFalse(out.containsProperty("secret"));
		// moved from the part onto the message under the same key
		assertEquals("Oslo", out.getPropertyValue("shipTo"));
		assertFalse(out.getPartById("msgprt0").containsProperty("shipTo"));
		assertEquals("120", out.getPropertyValue("total"));
		assertEquals("A7", out.getPropertyValue("upper"));

		// as a bean: an add whose key the map lacks keeps its value, a copy without type copies as is
		HeaderAdd add = new HeaderAdd();
		add.setKey("state");
		add.setValue("open");
		add.setType("java.lang.String");
		HeaderCopy copy = new HeaderCopy();
		copy.setKey("amount");
		copy.setSrckey("count");
		ConnectMessageHeaderEnricher enricher = new ConnectMessageHeaderEnricher();
		enricher.setHeaders(Collections.<String, Object>singletonMap("other", "x"));
		enricher.setHeaderActions(Arrays.<Object>asList(add, copy));
		// invoke changes out in place: the asserts read the same object, not a return value.
		enricher.invoke(out);
		assertEquals("open", out.getPropertyValue("state"));
		assertEquals(3, out.getPropertyValue("amount"));
	}

	@Test
	public void filterPassesAcceptedAndDiscardsRejected() {
		send("filter", text("big order"));
		send("filter", text("small order"));
		assertEquals("big order", content(sink.received.get(0), "msgprt0"));
		// The size check shows that the rejected message did not also reach sink.
		assertEquals(1, sink.received.size());
		assertEquals("small order", content(rejects.received.get(0), "msgprt0"));
	}

	@Test
	public void inverseXPathFilterPassesWhatTheExpressionRejects() {
		send("xfilter", text("<order total='20'/>"));
		send("xfilter", text("<order total='200'/>"));
		assertEquals("<order total='20'/>", content(sink.received.get(0), "msgprt0"));
		assertEquals(1, sink.received.size());
		assertEquals("<order total='200'/>", content(rejects.received.get(0), "msgprt0"));
	}

	@Test
	public void xpathSplitterGivesOneMessagePerItem() {
		List<ConnectMessage> out = send("split", text("<order><item>a</item><item>b</item><item>c</item></order>"));
		assertEquals(3, out.size());
		// Each split message holds one item, and the second ends with <item>b</item>.
		assertTrue(content(out.get(1), "msgprt0").toString().endsWith("<item>b</item>"));
		// content that is no XML fails the message instead of losing it
		try {
			send("split", text("no xml"));
			// fail throws AssertionError, not MessagingException, so it escapes the catch if the
			// send succeeds.
			fail();
		} catch (MessagingException e) {
			// out is the live sink list, so a size of 3 still shows that the bad message added
			// nothing.
			assertEquals(3, out.size());
		}
	}

	@Test
	public void xsltXmlToJsonAndJsonToXml() throws Exception {
		ConnectMessage out = send("xml", text("<order total=\"9\"><item>a</item><item>b</item></order>")).get(0);
		String summary = content(out, "summary").toString();
		assertTrue(summary, summary.startsWith("<summary") && summary.contains("items=\"2\"") && summary.contains("total=\"9\""));
		assertTrue(content(out, "json").toString().contains("\"total\": 9"));
		String back = content(out, "back").toString();
		assertTrue(back, back.startsWith("<order>") && back.contains("<item>a</item><item>b</item>") && back.contains("<total>9</total>"));
		// an object of several keys as one document
		JsonToXMLService json2xml = new JsonToXMLService();
		json2xml.setOutputType("DOCUMENT");
		// Keys a and b become two child nodes of the one document element.
		assertEquals(2, ((Document) json2xml.invoke("{\"a\": 1, \"b\": 2}")).getDocumentElement().getChildNodes().getLength());
	}

	@Test
	public void objectToXmlToObjectToJsonAndOxmRound() {
		Order order = new Order();
		order.item = "widget";
		order.qty = 2;
		ConnectMessage cm = ConnectMessageUtils.getConnectMessagefactory().createConnectMessage();
		// The Order goes in as an object part, not as text.
		ConnectMessageUtils.addObjectToConnectMessage(cm, "msgprt0", order);
		ConnectMessage out = send("obj", cm).get(0);
		assertTrue(content(out, "xml").toString().contains("<order><item>widget</item><qty>2</qty></order>"));
		assertEquals(2, ((Order) content(out, "copy")).qty);
		assertEquals("\"widget\"", content(out, "json"));
		assertEquals("widget", ((Document) content(out, "oxm")).getDocumentElement().getFirstChild().getTextContent());
		assertEquals("widget", ((Order) content(out, "oxmcopy")).item);
	}

	@Test
	public void encodingConvertorDropsBomAndConvertsAndFileReaderReads() throws Exception {
		byte[] bom = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };
		byte[] cafe = "café".getBytes(StandardCharsets.UTF_8);
		byte[] in = new byte[bom.length + cafe.length];
		System.arraycopy(bom, 0, in, 0, bom.length);
		// in is the three bom bytes followed by the 5 UTF-8 bytes of café (é takes two), 8 bytes
		// in all; the expected output is the 4 ISO-8859-1 bytes of café, so the leading bytes are
		// gone and é shrinks to one byte.
		System.arraycopy(cafe, 0, in, bom.length, cafe.length);
		ConnectMessage cm = ConnectMessageUtils.addBinaryToConnectMessage("msgprt0", in);
		// 14 characters give 14 ISO-8859-1 bytes; in UTF-8, ü, ß and ö take two bytes each, 17
		// bytes in all.
		ConnectMessageUtils.addBinaryToConnectMessage(cm, "latin", "Grüße aus Köln".getBytes(StandardCharsets.ISO_8859_1));
		ConnectMessageUtils.addStringToConnectMessage(cm, "text", "Grüße");
		// Grüße is 7 UTF-8 bytes in and is expected back as 10 UTF-16BE bytes, two per character.
		ConnectMessageUtils.addBinaryToConnectMessage(cm, "wide", "Grüße".getBytes(StandardCharsets.UTF_8));
		ConnectMessage out = send("bytes", cm).get(0);
		assertArrayEquals("café".getBytes(StandardCharsets.ISO_8859_1), (byte[]) content(out, "msgprt0"));
		// the target needs more bytes than the source
		assertEquals("Grüße aus Köln", new String((byte[]) content(out, "latin"), StandardCharsets.UTF_8));
		assertTrue(content(out, "file").toString().contains("xsl:stylesheet"));
		// text stays text in another target encoding; a replacement in a target of two bytes a character
		assertEquals("Grüße", content(out, "text"));
		assertArrayEquals("Grüße".getBytes(StandardCharsets.UTF_16BE), (byte[]) content(out, "wide"));

		// the file reader closes what it read
		MyESBFileReaderService reader = new MyESBFileReaderService();
		reader.setApplicationContext(ctx);
		reader.setFileName("classpath:com/torvolia/myesb/connect/config/processing/order.xsl");
		// Counts this process's open file descriptors through Linux /proc. After 100 reads, fewer
		// than 50 new descriptors may be open, so one leak per read would fail.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 100; i++) {
			reader.invoke(null);
		}
		assertTrue(new File("/proc/self/fd").list().length < open + 50);
	}

	@Test
	public void scriptSeesItsVariablesAndPart() {
		assertEquals("Hello, world!", content(send("script", text("world")).get(0), "msgprt0"));
	}

	private static ConnectMessage text(String s) {
		return ConnectMessageUtils.addStringToConnectMessage("msgprt0", s);
	}

	private static Object content(Object cm, String part) {
		return ((ConnectMessage) cm).getPartById(part).getContent();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static List<ConnectMessage> send(String channel, ConnectMessage cm) {
		ctx.getBean("proc." + channel + ".InboundServiceChannel", MessageChannel.class).send(MessageBuilder.withPayload(cm).build());
		return (List) sink.received;
	}

	/** MyESBProducer keeping what it receives. */
	public static class Sink implements MyESBProducer {
		/**
		 * Thread-safe list, since flows driven by pollers may add from a thread other than the
		 * test's.
		 */
		final List<Object> received = new CopyOnWriteArrayList<Object>();

		@Override
		public void invoke(Object payload) {
			received.add(payload);
		}
	}
}
