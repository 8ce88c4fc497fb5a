/*
 * Tests that adapter files load into a child of an agent context and run end to end. The cases
 * cover file adapters moving files between temporary folders, a generic consumer feeding a service
 * and producers, schema errors for misspelt markup, and UTF-8 text in templates. Each test starts
 * its adapter through AdapterFiles with placeholder settings, then polls folders or beans until
 * the expected output appears. If it never does, the test timeout ends the test. The nested
 * Source, Marker and Sink classes are beans the generic adapter file can name.
 */
package com.torvolia.myesb.connect.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torvolia.myesb.connect.component.Channel;
import com.torvolia.connectmessage.utils.ConnectMessageUtils;
import com.torvolia.myesb.connect.adapter.MyESBConsumer;
import com.torvolia.myesb.connect.adapter.MyESBProducer;
import com.torvolia.myesb.connect.component.Consumer;
import com.torvolia.myesb.connect.component.Producer;
import com.torvolia.myesb.connect.service.MyESBConnectService;
import com.torvolia.myesb.connect.util.ConnectUtils;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.ClassPathResource;

public class AdapterFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit builds a new instance for each test, so each test gets its own agent context. close
	 * shuts the adapter context before its parent.
	 */
	private GenericApplicationContext parent = AdapterFiles.agentContext();
	private GenericApplicationContext ctx;

	@After
	public void close() {
		if (ctx != null) {
			ctx.close();
		}
		parent.close();
	}

	@Test(timeout = 20000)
	public void readmeAdapterMovesFilesThroughServiceWithMBeans() throws Exception {
		File in = tmp.newFolder("in");
		File out = tmp.newFolder("out");
		File backup = tmp.newFolder("backup");
		write(new File(in, "a.txt"), "first");
		write(new File(in, "b.txt"), "second");

		// The in, out and backup placeholders are filled with the three temporary folders.
		ctx = AdapterFiles.start(parent, new ClassPathResource("readme-adapter.xml", getClass()), settings(in, out, backup));

		waitForFiles(out, 2);
		// The expected contents show each file's text upper-cased on its way to out. The source
		// folder must end empty, and both originals must land in backup.
		assertEquals("FIRST", read(new File(out, "a.txt")));
		assertEquals("SECOND", read(new File(out, "b.txt")));
		assertEquals(0, in.list().length);
		assertEquals(2, backup.list().length);

		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		// Every MBean name shares this domain and AdapterName key. Channels add ChannelName, and
		// components add ComponentType and ComponentName as well.
		String d = "com.torvolia.myesb.connect.management:AdapterName=fileAdapter";
		assertTrue(mbs.isRegistered(new ObjectName(d + ",Type=Adapter")));
		assertTrue(mbs.isRegistered(new ObjectName(d + ",ChannelName=orders,Type=Channel")));
		assertTrue(mbs.isRegistered(new ObjectName(d + ",ChannelName=orders,ComponentType=Consumer,ComponentName=in")));
		assertTrue(mbs.isRegistered(new ObjectName(d + ",ChannelName=orders,ComponentType=Service,ComponentName=upper")));
		assertTrue(mbs.isRegistered(new ObjectName(d + ",ChannelName=orders,ComponentType=Producer,ComponentName=out")));

		Channel channel = ctx.getBean("fileAdapter.orders", Channel.class);
		assertEquals(2, channel.getTotalMessages());
		// Stopping the channel is expected to stop its consumer too.
		channel.stop();
		assertFalse(ctx.getBean("fileAdapter.orders.in", Consumer.class).isRunning());
	}

	@Test(timeout = 20000)
	public void newFileConsumerMovesAndDeletesFiles() throws Exception {
		File in = tmp.newFolder("in");
		File out = tmp.newFolder("out");
		write(new File(in, "a.xml"), "<a/>");
		write(new File(in, "b.xml"), "<b/>");

		// No backup folder is given here, so the backup placeholder is left out of the settings.
		ctx = AdapterFiles.start(parent, new ClassPathResource("new-file-consumer-adapter.xml", getClass()), settings(in, out, null));

		waitForFiles(out, 2);
		assertEquals("<a/>", read(new File(out, "a.xml")));
		assertEquals("<b/>", read(new File(out, "b.xml")));
		// The input files are expected to be removed, not kept.
		assertEquals(0, in.list().length);
	}

	@Test(timeout = 20000)
	public void genericConsumerServiceActivatorGenericAndNullProducer() throws Exception {
		ctx = AdapterFiles.start(parent, new ClassPathResource("generic-adapter.xml", getClass()), new Properties());

		Sink sink = ctx.getBean("sink", Sink.class);
		Source source2 = ctx.getBean("source2", Source.class);
		// Waits until the sink holds two payloads and source2 is drained, so every item has been
		// polled.
		while (sink.received.size() < 2 || !source2.items.isEmpty()) {
			Thread.sleep(20);
		}
		// Each payload carries the "marked " prefix that Marker adds.
		assertEquals(Arrays.asList("marked one", "marked two"), sink.received);
		// The producer without producer elements got the null producer, which takes the message.
		assertTrue(ctx.getBean("genericAdapter.drop.nullproducer", Producer.class).isRunning());
		// Exactly one message is expected on the drop channel.
		assertEquals(1, ctx.getBean("genericAdapter.drop", Channel.class).getTotalMessages());
	}

	@Test(timeout = 10000)
	public void misspeltAttributeOrUnknownElementFailsWithSchemaMessage() {
		// The first call misspells an attribute and the second an element name. In each case the
		// file must be rejected, and the exception message must name the bad token.
		assertLoadFails("<myesb:file-consumer id='in' directry='x'/>", "directry");
		assertLoadFails("<myesb:file-consumr id='in' directory='x'/>", "file-consumr");
	}

	/** A template's UTF-8 text, also where a character spans the reader's 1024-byte chunks. */
	@Test
	public void templateKeepsUtf8Text() throws Exception {
		StringBuilder text = new StringBuilder("<a>");
		// "<a>" plus x characters up to 1023 ASCII bytes puts the two-byte é at bytes 1023 and
		// 1024. Its first byte therefore ends the first 1024-byte chunk and its second byte starts
		// the next.
		while (text.length() < 1023) {
			text.append('x');
		}
		File template = tmp.newFile("template.xml");
		Files.write(template.toPath(), text.append("é</a>").toString().getBytes(StandardCharsets.UTF_8));
		// The text ends with "xé" only if both bytes of é are decoded together.
		assertTrue(ConnectUtils.loadDocument(template.getPath()).getDocumentElement().getTextContent().endsWith("xé"));
	}

	private void assertLoadFails(String consumer, String expected) {
		// The markup under test is wrapped in an adapter, a channel and a consumer, so only that
		// markup can be at fault.
		String xml = "<beans xmlns='http://www.springframework.org/schema/beans'"
				+ " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:myesb='http://www.torvolia.com/schema/myesb-si'"
				+ " xsi:schemaLocation='http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd"
				+ " http://www.torvolia.com/schema/myesb-si http://www.torvolia.com/schema/myesb-si/myesb-si.xsd'>"
				+ "<myesb:adapter id='bad'><myesb:channel id='c'><myesb:consumer>" + consumer
				+ "</myesb:consumer></myesb:channel></myesb:adapter></beans>";
		try {
			// read must fail while reading definitions with a BeanDefinitionStoreException; any
			// other outcome fails the test.
			AdapterFiles.read(parent, new ByteArrayResource(xml.getBytes(StandardCharsets.UTF_8)), new Properties());
			fail("adapter file loaded");
		} catch (BeanDefinitionStoreException e) {
			// The message doubles as the assertion text, so a mismatch shows what was reported.
			assertTrue(e.getMessage(), e.getMessage().contains(expected));
		}
	}

	/** MyESBConsumer handing out the configured items, then nothing. */
	public static class Source implements MyESBConsumer {
		/**
		 * A concurrent queue, because the adapter polls it while the test thread checks isEmpty.
		 */
		final Queue<String> items = new ConcurrentLinkedQueue<String>();

		/**
		 * Items are appended, so repeated calls add to those still queued.
		 */
		public void setItems(String[] items) {
			this.items.addAll(Arrays.asList(items));
		}

		@Override
		public Object invoke() {
			// Returns null once all items have been handed out.
			return items.poll();
		}
	}

	/** MyESBConnectService prefixing the text of the first part. */
	public static class Marker implements MyESBConnectService {
		@Override
		public ConnectMessage handleService(ConnectMessage cm) {
			return ConnectMessageUtils.addStringToConnectMessage("msgprt0", "marked " + cm.getFirstPart().getContent());
		}

		/**
		 * The channel name is not used.
		 */
		@Override
		public void setChannelName(String channelName) {
		}
	}

	/** MyESBProducer keeping what it receives. */
	public static class Sink implements MyESBProducer {
		/**
		 * A copy-on-write list, so the test can read and compare it while the producer adds.
		 */
		final List<Object> received = new CopyOnWriteArrayList<Object>();

		@Override
		public void invoke(Object payload) {
			received.add(payload);
		}
	}

	private static Properties settings(File in, File out, File backup) {
		Properties p = new Properties();
		p.setProperty("in", in.getPath());
		p.setProperty("out", out.getPath());
		// Without a backup folder, the key stays absent rather than being set.
		if (backup != null) {
			p.setProperty("backup", backup.getPath());
		}
		return p;
	}

	static void write(File f, String s) throws Exception {
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	static void waitForFiles(File dir, int n) throws InterruptedException {
		// Polls every 100 ms until the folder lists at least n entries.
		while (dir.list().length < n) {
			Thread.sleep(100);
		}
		// The extra pause gives the files just listed time to be fully written before the test
		// reads them.
		Thread.sleep(200);
	}
}
