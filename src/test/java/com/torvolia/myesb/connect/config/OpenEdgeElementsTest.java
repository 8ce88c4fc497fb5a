/*
 * Runs the adapter file examples/openedge/openedge-adapter.xml against two local AppServerStandIn
 * servers that both accept user myesb, each with its own password. start copies
 * appservers.properties with the servers' real ports patched in, builds the settings the adapter's
 * placeholders read, and starts the adapter under an AdapterFiles agent context; stop closes the
 * contexts before the servers. Tests send ConnectMessages into the adapter's
 * InboundServiceChannels and then check the files written to out or answers, the ProcessException
 * texts found in cause chains, or the service MBeans.
 */
package com.torvolia.myesb.connect.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torvolia.connectmessage.utils.ConnectMessageUtils;
import com.torvolia.myesb.connect.progress.OpenEdgeService;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;
import com.torvolia.myesb.eaf.progress.dynamicopenclient.exception.ProcessException;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import openedge.standin.AppServerStandIn;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.MessageChannel;

/**
 * The OpenEdge elements through the shipped example adapter (examples/openedge/openedge-adapter.xml)
 * against two AppServer stand-ins on this machine.
 */
public class OpenEdgeElementsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static AppServerStandIn appServer1;
	private static AppServerStandIn appServer2;
	private static GenericApplicationContext parent;
	private static GenericApplicationContext ctx;
	private static Properties settings = new Properties();
	private static File out;
	private static File answers;

	@BeforeClass
	public static void start() throws Exception {
		appServer1 = new AppServerStandIn(0, "myesb", "secret");
		appServer2 = new AppServerStandIn(0, "myesb", "secret2");
		// The file refers to ports 3090 and 3091; these become the ports of appServer1 and
		// appServer2, so the adapter reaches these servers. getFile requires the resource to lie
		// in a classpath directory.
		String appServers = new String(Files.readAllBytes(new ClassPathResource("examples/openedge/appservers.properties").getFile().toPath()),
				StandardCharsets.UTF_8).replace(":3090", ":" + appServer1.getPort()).replace(":3091", ":" + appServer2.getPort());
		File appServersFile = tmp.newFile("appservers.properties");
		Files.write(appServersFile.toPath(), appServers.getBytes(StandardCharsets.UTF_8));
		out = tmp.newFolder("out");
		answers = tmp.newFolder("answers");
		// The keys feed ${...} placeholders in the adapter file; user and password match
		// appServer1, so logins made with these settings succeed.
		settings.put("in", tmp.newFolder("in").getPath());
		settings.put("out", out.getPath());
		settings.put("documents", tmp.newFolder("documents").getPath());
		settings.put("answers", answers.getPath());
		settings.put("openedge.url", "AppServerDC://localhost:" + appServer1.getPort());
		settings.put("openedge.user", "myesb");
		settings.put("openedge.password", "secret");
		settings.put("openedge.appservers", appServersFile.getPath());
		parent = AdapterFiles.agentContext();
		ctx = AdapterFiles.start(parent, new ClassPathResource("examples/openedge/openedge-adapter.xml"), settings);
	}

	@AfterClass
	public static void stop() throws Exception {
		ctx.close();
		parent.close();
		appServer1.close();
		appServer2.close();
	}

	@Before
	public void clear() {
		// Only out is emptied between tests; tests read out.listFiles()[0], which needs out to
		// hold only their own file.
		for (File f : out.listFiles()) {
			f.delete();
		}
	}

	@Test(timeout = 20000)
	public void producerSendsFileTextAndConsumerPollsItBackThroughService() throws Exception {
		Files.write(new File(settings.getProperty("in"), "a.txt").toPath(), "hello queue".getBytes(StandardCharsets.UTF_8));
		// Polls until the flow writes a file; the 20-second test timeout bounds this loop, and the
		// test waits a further 300 ms before reading.
		while (out.list().length == 0) {
			Thread.sleep(100);
		}
		Thread.sleep(300);
		// The text comes back upper-cased after passing through the queue and the consuming
		// service.
		assertEquals("HELLO QUEUE", read(out.listFiles()[0]));
		// the polls of the now empty queue answer nothing: no further message
		Thread.sleep(1200);
		assertEquals(1, out.list().length);
	}

	@Test
	public void serviceCallsProcedureNamedByPropertyAndEmptyAnswerEndsFlow() throws Exception {
		ConnectMessage cm = text("abc");
		// The property picks the procedure for this message only; reverse.p is expected to turn
		// abc into cba.
		cm.addProperty("openedge_procedure_name", "reverse.p");
		send("fromAppServer", cm);
		assertEquals("cba", read(out.listFiles()[0]));

		// Empty text produces no new file, so out still holds one.
		send("fromAppServer", text(""));
		assertEquals(1, out.list().length);
	}

	@Test
	public void gatewayMapsMessagesByPropertyToProceduresOnTwoAppServers() throws Exception {
		// file_name decides the mapping: order.txt is answered in upper case and invoice.txt
		// reversed, and each answer is written to answers under its own name.
		ConnectMessage order = text("Order 1");
		order.addProperty("file_name", "order.txt");
		send("documents", order);
		ConnectMessage invoice = text("Invoice 2");
		invoice.addProperty("file_name", "invoice.txt");
		send("documents", invoice);
		assertEquals("ORDER 1", read(new File(answers, "order.txt")));
		assertEquals("2 eciovnI", read(new File(answers, "invoice.txt")));

		ConnectMessage other = text("x");
		other.addProperty("file_name", "other.txt");
		assertProcessException(() -> send("documents", other), "No mappingrule");
	}

	@Test
	public void unknownProcedureFailsTheService() throws Exception {
		ConnectMessage cm = text("abc");
		cm.addProperty("openedge_procedure_name", "missing.p");
		assertProcessException(() -> send("fromAppServer", cm), "Procedure missing.p not found");
		// The failure happens before anything reaches out.
		assertEquals(0, out.list().length);
	}

	/** A refused login fails the producer; the consumer's poll gives no message and it polls again. */
	@Test
	public void refusedLoginFailsTheProducerAndGivesTheConsumerNoMessage() throws Exception {
		// Wrong password on both elements. Channel c only produces through enqueue.p. Channel d
		// polls dequeue.p on a cron schedule that fires only at midnight on 1 January, so the test
		// runs the poll itself.
		String adapter = "<beans xmlns='http://www.springframework.org/schema/beans' xmlns:myesb='http://www.torvolia.com/schema/myesb-si'"
				+ " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:schemaLocation='http://www.springframework.org/schema/beans"
				+ " http://www.springframework.org/schema/beans/spring-beans.xsd http://www.torvolia.com/schema/myesb-si"
				+ " http://www.torvolia.com/schema/myesb-si/myesb-si.xsd'><myesb:adapter id='refused'><myesb:channel id='c'><myesb:producer>"
				+ "<myesb:openedge-producer id='p' appserver-url='${openedge.url}' username='myesb' password='wrong' procedure='enqueue.p'"
				+ " param-in='text'/></myesb:producer></myesb:channel><myesb:channel id='d'><myesb:consumer><myesb:openedge-consumer id='poll'"
				+ " appserver-url='${openedge.url}' username='myesb' password='wrong' procedure='dequeue.p' param-out='text' cron-expression='0 0 0 1 1 ?'/>"
				+ "</myesb:consumer><myesb:producer/></myesb:channel></myesb:adapter></beans>";
		// Started under the same parent and settings, so ${openedge.url} points at appServer1.
		GenericApplicationContext refused = AdapterFiles.start(parent, new ByteArrayResource(adapter.getBytes(StandardCharsets.UTF_8)), settings);
		try {
			assertProcessException(() -> refused.getBean("refused.c.InboundServiceChannel", MessageChannel.class)
					.send(MessageBuilder.withPayload(text("abc")).build()), "Login refused for user myesb");
			// The bean name joins the adapter, channel and consumer ids; its invoke must return
			// null rather than throw.
			assertNull(refused.getBean("refused.d.poll.service", OpenEdgeService.class).invoke());
		} finally {
			// Closed even when an assert fails, so its beans and exported MBeans do not remain for
			// later tests.
			refused.close();
		}
	}

	@Test
	public void serviceMBeansShowTheLoginButNotThePassword() throws Exception {
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		// An ObjectName pattern with any domain and a wildcard value for name; the non-empty check
		// stops the loop from passing when there is nothing to check.
		Set<ObjectName> names = mbs.queryNames(new ObjectName("*:type=OpenEdgeService,name=openedgeAdapter.*"), null);
		assertFalse(names.isEmpty());
		for (ObjectName name : names) {
			assertEquals("myesb", mbs.getAttribute(name, "Username"));
			for (MBeanAttributeInfo attribute : mbs.getMBeanInfo(name).getAttributes()) {
				assertFalse(name.toString(), attribute.getName().equals("Password"));
			}
		}
	}

	private static void send(String channel, ConnectMessage cm) {
		ctx.getBean("openedgeAdapter." + channel + ".InboundServiceChannel", MessageChannel.class).send(MessageBuilder.withPayload(cm).build());
	}

	/**
	 * fail throws AssertionError, which is not a RuntimeException and so escapes the catch; a
	 * RuntimeException passes only if some exception in its chain is a ProcessException whose
	 * message contains the text.
	 */
	private static void assertProcessException(Runnable call, String message) {
		try {
			call.run();
			fail("no error");
		} catch (RuntimeException e) {
			Throwable cause = e;
			while (cause != null && !(cause instanceof ProcessException)) {
				cause = cause.getCause();
			}
			assertTrue(String.valueOf(e), cause != null && cause.getMessage().contains(message));
		}
	}

	private static ConnectMessage text(String s) {
		return ConnectMessageUtils.addStringToConnectMessage("msgprt0", s);
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
