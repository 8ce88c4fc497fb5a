/*
 * Loads an adapter whose orders channel wiretaps each message into an analyse channel, where
 * AnalyseMessageStoreService hands it to a MessageStoreService writing into a given folder. The
 * tests read the stored files back as XML properties. The first checks the file name and the
 * message, part and property keys. The second calls invoke directly from two threads for 500
 * messages that carry their own time as text, then checks each stored time value.
 */
package com.torvolia.myesb.connect.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.torvolia.connectmessage.utils.ConnectMessageUtils;
import com.torvolia.myesb.connect.OutsideAdapterFile;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.ConfigurableApplicationContext;

public class AnalyseMessageStoreServiceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The wiretap's location and process attributes show up as messageLocation and messageProcess
	 * in every stored file.
	 */
	private ConfigurableApplicationContext load(File store) throws Exception {
		return OutsideAdapterFile.load(folder.getRoot(), "<myesb:adapter id='shop'>"
				+ "<myesb:channel id='orders'><myesb:analyse-wiretap channel='shop.analyse.InboundServiceChannel' location='shop' process='order'/></myesb:channel>"
				+ "<myesb:channel id='analyse'><myesb:generic-service id='store' ref='analyseStore' messagepart-in='ALL'/></myesb:channel>"
				+ "</myesb:adapter>"
				+ "<bean id='analyseStore' class='com.torvolia.myesb.connect.service.AnalyseMessageStoreService'><property name='storeService'>"
				+ "<bean class='com.torvolia.myesb.ema.services.MessageStoreService'><property name='directory' value='" + store + "'/></bean>"
				+ "</property></bean>");
	}

	/**
	 * Each stored file is in java.util.Properties XML format, so loadFromXML reads it back as flat
	 * keys.
	 */
	private static Properties stored(File file) throws Exception {
		Properties p = new Properties();
		InputStream in = new FileInputStream(file);
		p.loadFromXML(in);
		in.close();
		return p;
	}

	@Test
	public void tappedMessageIsStoredWithPartsAndProperties() throws Exception {
		File store = folder.newFolder("store");
		ConfigurableApplicationContext ctx = load(store);
		try {
			ConnectMessage cm = ConnectMessageUtils.addStringToConnectMessage("msgprt0", "<order id='1'/>");
			cm.getPartById("msgprt0").addProperty("content-name", "order.xml");
			cm.addProperty("customer", "Ann");
			OutsideAdapterFile.run(ctx, "shop.orders", cm);
		} finally {
			ctx.close();
		}
		// The wiretap copy is stored once, giving exactly one file in the folder.
		File[] stored = store.listFiles();
		assertEquals(1, stored.length);
		Properties p = stored(stored[0]);
		// The file is named after the generated message id, for example <messageID>.xml.
		assertEquals(stored[0].getName(), p.getProperty("messageID") + ".xml");
		assertNotNull(p.getProperty("messageCorrelationID"));
		assertEquals("shop", p.getProperty("messageLocation"));
		assertEquals("order", p.getProperty("messageProcess"));
		// No sender was set, and it is stored as an empty string rather than left out.
		assertEquals("", p.getProperty("messageSender"));
		assertEquals("Ann", p.getProperty("property.customer"));
		// Parts are keyed by index as part.0.*; their own properties nest as part.0.property.*,
		// while message properties use property.*.
		assertEquals("msgprt0", p.getProperty("part.0.logicalID"));
		assertEquals("<order id='1'/>", p.getProperty("part.0.content"));
		assertEquals("order.xml", p.getProperty("part.0.property.content-name"));
	}

	/** Messages carrying their own time as text, stored by two threads at once. */
	@Test
	public void messageTimeAndLogTimeAreKeptApart() throws Exception {
		File store = folder.newFolder("store");
		ConfigurableApplicationContext ctx = load(store);
		// The service bean is taken from the context and called without any channel, so the two
		// threads hit one instance at once.
		final AnalyseMessageStoreService service = ctx.getBean(AnalyseMessageStoreService.class);
		// The pattern carries milliseconds and a zone offset, so each text denotes an exact
		// instant; it is used only on this thread while the messages are built.
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS Z");
		final long day = 86400000L;
		ExecutorService threads = Executors.newFixedThreadPool(2);
		List<Future<Object>> stores = new ArrayList<Future<Object>>();
		try {
			for (int i = 0; i < 500; i++) {
				final ConnectMessage cm = ConnectMessageUtils.addStringToConnectMessage("msgprt0", "order " + i);
				cm.addProperty("torvolia.logging.message_id", "m" + i);
				cm.addProperty("torvolia.logging.message_correlation_id", "c" + i);
				// The time is i*37 days plus i ms; for example, i=2 gives 2*37*86400000+2 =
				// 6393600002, so every message has a different date and millisecond.
				cm.addProperty("torvolia.logging.message_timestamp", format.format(new Date(i * 37 * day + i)));
				// The lambda returns invoke's result, which makes it a Callable, so any exception
				// thrown in the pool comes back through Future.get.
				stores.add(threads.submit(() -> service.invoke(cm)));
			}
			// Every store is awaited, and its failure rethrown, before the context is closed and
			// the files are read.
			for (Future<Object> f : stores) {
				f.get();
			}
		} finally {
			threads.shutdown();
			ctx.close();
		}
		for (int i = 0; i < 500; i++) {
			// The file name comes from the message's own torvolia.logging.message_id property, m0
			// to m499.
			Properties p = stored(new File(store, "m" + i + ".xml"));
			// The stored messageTimestamp must be the epoch millis the text was made from, e.g.
			// 6393600002 for m2, however the two threads interleave.
			assertEquals(String.valueOf(i * 37 * day + i), p.getProperty("messageTimestamp"));
			// The two log-time keys must hold the same value for each message.
			assertEquals(p.getProperty("messageLogTimestamp"), p.getProperty("messageLogTimestampMillis"));
		}
	}
}
