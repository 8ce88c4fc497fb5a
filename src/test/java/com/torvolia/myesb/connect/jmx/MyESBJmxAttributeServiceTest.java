/*
 * Checks the JMX attribute service and consumer inside adapter contexts loaded in a temporary
 * folder. The service test sends a multi-line request and parses the XML reply. That reply must
 * have one result per matched MBean, with values compared against the platform MXBeans. The
 * consumer test subscribes to the adapter's outbound channel and waits for the first polled value.
 */
package com.torvolia.myesb.connect.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torvolia.connectmessage.utils.ConnectMessageUtils;
import com.torvolia.myesb.connect.OutsideAdapterFile;
import com.torvolia.myesb.connect.util.ConnectUtils;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.SubscribableChannel;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MyESBJmxAttributeServiceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsAttributesOfTheAgentsMBeanServerAsXml() throws Exception {
		ConfigurableApplicationContext ctx = OutsideAdapterFile.load(folder.getRoot(), "<myesb:adapter id='monitor'>"
				+ "<myesb:channel id='jmx'><myesb:generic-service id='attributes' ref='jmxAttributes'/></myesb:channel></myesb:adapter>"
				+ "<bean id='jmxAttributes' class='com.torvolia.myesb.connect.jmx.MyESBJmxAttributeService'><property name='xmloutput' value='true'/></bean>");
		try {
			// One request line per query in the form "objectname attribute". The line starting
			// with # gives no result, which the count below relies on.
			String request = "# runtime and every memory pool" + System.lineSeparator() + "java.lang:type=Runtime VmName"
					+ System.lineSeparator() + "java.lang:type=MemoryPool,* Name";
			ConnectMessage out = OutsideAdapterFile.run(ctx, "monitor.jmx", ConnectMessageUtils.addStringToConnectMessage("msgprt0", request));
			Document xml = ConnectUtils.stringToDocument(out.getPartById("msgprt0").getStringContent());
			int pools = ManagementFactory.getMemoryPoolMXBeans().size();
			// The Runtime line matches one MBean and the MemoryPool pattern matches every pool;
			// with 5 pools that is 6 result elements.
			assertEquals(1 + pools, xml.getElementsByTagName("result").getLength());
			Element first = (Element) xml.getElementsByTagName("result").item(0);
			assertEquals("java.lang", ((Element) first.getElementsByTagName("object").item(0)).getAttribute("domain"));
			Element attribute = (Element) first.getElementsByTagName("attribute").item(0);
			assertEquals("VmName", attribute.getAttribute("name"));
			assertEquals(ManagementFactory.getRuntimeMXBean().getVmName(), attribute.getTextContent());
			// pool names hold spaces (e.g. "G1 Eden Space"), as do the object names with them
			Set<String> names = new HashSet<String>();
			for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
				names.add(pool.getName());
			}
			// Results 1 to pools belong to the memory pools; remove() fails for an unknown or
			// repeated name, so each pool must appear exactly once.
			for (int i = 1; i <= pools; i++) {
				attribute = (Element) ((Element) xml.getElementsByTagName("result").item(i)).getElementsByTagName("attribute").item(0);
				assertEquals("Name", attribute.getAttribute("name"));
				assertTrue(attribute.getTextContent(), names.remove(attribute.getTextContent()));
			}
		} finally {
			ctx.close();
		}
	}

	@Test
	public void consumerPollsOneAttributeValuePerMessage() throws Exception {
		// The consumer bean reads ThreadCount from the context's mbeanServer bean, polled every 50
		// ms.
		ConfigurableApplicationContext ctx = OutsideAdapterFile.load(folder.getRoot(), "<myesb:adapter id='monitor'>"
				+ "<myesb:channel id='threads'><myesb:consumer><myesb:generic-consumer id='poll' ref='threadCount' fixed-delay='50'/></myesb:consumer></myesb:channel></myesb:adapter>"
				+ "<bean id='threadCount' class='com.torvolia.myesb.connect.jmx.MyESBJmxAttributeConsumer'>"
				+ "<property name='mbsc' ref='mbeanServer'/><property name='objectname' value='java.lang:type=Threading'/><property name='attributename' value='ThreadCount'/></bean>");
		final BlockingQueue<ConnectMessage> out = new LinkedBlockingQueue<ConnectMessage>();
		try {
			// Subscribing collects each produced message on a queue that the test thread can wait
			// on.
			ctx.getBean("monitor.threads.OutboundServiceChannel", SubscribableChannel.class).subscribe(new MessageHandler() {
				public void handleMessage(Message<?> message) {
					out.add((ConnectMessage) message.getPayload());
				}
			});
			ConnectMessage cm = out.poll(5, TimeUnit.SECONDS);
			assertNotNull(cm);
			String value = cm.getPartById("msgprt0").getStringContent();
			// The thread count changes from run to run, so only the form "objectname
			// attribute=number" is checked.
			assertTrue(value, value.matches("java.lang:type=Threading ThreadCount=\\d+"));
		} finally {
			ctx.close();
		}
	}
}
