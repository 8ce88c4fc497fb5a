/*
 * Exercises message flows declared in four adapter files that share one agent context. start loads
 * the agent from its two Spring XML files, starts each adapter file as a child, hands it to the
 * agent's channel resolver and keeps it by short name. Tests push ConnectMessages into a channel's
 * InboundServiceChannel, or fill an Items queue that a consumer polls, and then read the outcome
 * from Sink beans or, through take, from pollable queue channels. Sinks are emptied before each
 * test but queue channels are not, so each test takes what it produces.
 */
package com.torvolia.myesb.connect.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torvolia.connectmessage.utils.ConnectMessageUtils;
import com.torvolia.myesb.connect.adapter.MyESBConsumer;
import com.torvolia.myesb.connect.config.ProcessingElementsTest.Sink;
import com.torvolia.myesb.connect.router.MyESBChannelResolver;
import com.torvolia.myesb.connect.transformer.ConnectMessageToObjectTransformer;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.PollableChannel;
import org.springframework.messaging.support.ErrorMessage;

/**
 * Routers, wiretaps, notifications and exception handling, each from an adapter file loaded
 * under the agent's own channel resolver, inter-adapter send channel and exception router
 * (its META-INF/spring/common.xml and inter-adapter-send-channel.xml).
 */
public class AdapterFlowsTest {

	private static GenericApplicationContext agent;
	/**
	 * Keyed by the short file names used in start (route, tap, tap-b, exception); the tests look
	 * adapters up by these keys.
	 */
	private static final Map<String, GenericApplicationContext> adapters = new HashMap<String, GenericApplicationContext>();

	@BeforeClass
	public static void start() {
		agent = new GenericApplicationContext();
		agent.getBeanFactory().registerSingleton("mbeanServer", ManagementFactory.getPlatformMBeanServer());
		new XmlBeanDefinitionReader(agent).loadBeanDefinitions("classpath:/META-INF/spring/common.xml", "classpath:/META-INF/spring/inter-adapter-send-channel.xml");
		agent.refresh();
		for (String file : new String[] { "route", "tap", "tap-b", "exception" }) {
			// Each file resolves relative to this class's package, and all four are started before
			// any test runs, so a flow in one adapter that delivers into another, such as tap into
			// tap-b's sink b, finds its target.
			GenericApplicationContext ctx = AdapterFiles.start(agent, new ClassPathResource("processing/" + file + "-adapter.xml", AdapterFlowsTest.class), new Properties());
			agent.getBean("myesbChannelResolver", MyESBChannelResolver.class).addContext(ctx);
			adapters.put(file, ctx);
		}
	}

	@AfterClass
	public static void close() {
		// Adapters are closed before the agent, their parent.
		for (GenericApplicationContext ctx : adapters.values()) {
			ctx.close();
		}
		agent.close();
	}

	@Before
	public void clear() {
		for (GenericApplicationContext ctx : adapters.values()) {
			// Sink here is ProcessingElementsTest.Sink; every Sink bean of every adapter is
			// emptied, so counts start at zero in each test.
			for (Sink sink : ctx.getBeansOfType(Sink.class).values()) {
				sink.received.clear();
			}
		}
	}

	@Test(timeout = 20000)
	public void routersSendByMappingPartNameAndXPath() {
		GenericApplicationContext ctx = adapters.get("route");
		ConnectMessage typed = text("msgprt0", "x");
		typed.addProperty("type", "a");
		send(ctx, "route.byMapping", typed);
		send(ctx, "route.byPart", text("invoice", "i"));
		send(ctx, "route.byXPath", text("msgprt0", "<doc kind='c'/>"));
		// take does not wait, so each router must have delivered before send returned; an empty
		// other queue shows that none of the three messages fell through to the default.
		assertEquals("x", content(take(ctx, "a"), "msgprt0"));
		assertEquals("i", content(take(ctx, "b"), "invoice"));
		assertEquals("<doc kind='c'/>", content(take(ctx, "c"), "msgprt0"));
		assertNull(take(ctx, "other"));
	}

	@Test(timeout = 20000)
	public void unknownRouteGoesToDefaultChannel() {
		GenericApplicationContext ctx = adapters.get("route");
		ConnectMessage typed = text("msgprt0", "x");
		typed.addProperty("type", "zzz");
		send(ctx, "route.byMapping", typed);
		assertEquals("x", content(take(ctx, "other"), "msgprt0"));
		assertNull(take(ctx, "a"));
		assertNull(take(ctx, "b"));
	}

	@Test(timeout = 20000)
	public void wiretapsCopyToChannelOtherAdapterAndAnalyseOnlyWhatTheSelectorTakes() {
		GenericApplicationContext a = adapters.get("tap");
		send(a, "tapA.main", text("msgprt0", "copy me"));
		send(a, "tapA.main", text("msgprt0", "keep"));
		// Both messages reach main and both reach sink b in tap-b, but the copy queue gets only
		// the first: the second take returns null.
		assertEquals(2, a.getBean("main", Sink.class).received.size());
		assertEquals(2, adapters.get("tap-b").getBean("b", Sink.class).received.size());
		assertEquals("copy me", content(take(a, "copy"), "msgprt0"));
		assertNull(take(a, "copy"));
		// The analysed message must carry the logging location and process with fixed values, plus
		// a message id.
		ConnectMessage analysed = (ConnectMessage) take(a, "analysed");
		assertEquals("warehouse", analysed.getPropertyValue("torvolia.logging.message_location"));
		assertEquals("picking", analysed.getPropertyValue("torvolia.logging.message_process"));
		assertTrue(analysed.containsProperty("torvolia.logging.message_id"));
	}

	@Test(timeout = 20000)
	public void notificationWiretapPublishesEverySecondMessageAsJmxNotification() throws Exception {
		GenericApplicationContext ctx = adapters.get("tap");
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		// Name of the publisher registered for channel tapA.notify; its MBean info must already
		// declare order.count as its notification type before anything is sent.
		ObjectName name = new ObjectName("com.torvolia.myesb.connect.notification:type=MyESBNotificationPublisher,name=tapA.notify.NotificationPublisher");
		assertEquals("order.count", mbs.getMBeanInfo(name).getNotifications()[0].getNotifTypes()[0]);
		final List<Notification> got = new CopyOnWriteArrayList<Notification>();
		NotificationListener listener = new NotificationListener() {
			@Override
			public void handleNotification(Notification notification, Object handback) {
				got.add(notification);
			}
		};
		// The listener is attached on the platform server by name and removed before the asserts,
		// so nothing sent later can add to got.
		mbs.addNotificationListener(name, listener, null, null);
		// Worked count: four sends give two notifications, and the second reads Count:2 Total:4,
		// so one notification goes out for every two messages.
		for (int i = 0; i < 4; i++) {
			send(ctx, "tapA.notify", text("msgprt0", "order " + i));
		}
		mbs.removeNotificationListener(name, listener);
		assertEquals(2, got.size());
		assertEquals("order.count", got.get(1).getType());
		assertEquals("orders Count:2 Total:4", got.get(1).getMessage());
	}

	@Test(timeout = 20000)
	public void exceptionsGoToTheChannelOfTheMostSpecificRule() throws Exception {
		GenericApplicationContext ctx = adapters.get("exception");
		// The queues are filled after the context has started and the consumers poll them, so each
		// result is awaited for up to 10 seconds.
		Items items = ctx.getBean("items", Items.class);
		items.queue.add("state");
		items.queue.add("arg");
		items.queue.add("other");
		// Channel rule for the class; the consumer component's rule before the channel default;
		// the channel default for the rest.
		ConnectMessage failed = (ConnectMessage) take(ctx, "stateMessages", 10000);
		assertEquals("state", content(failed, "msgprt0"));
		// The failed message keeps its original part and gains an exception part: a
		// MessagingException whose cause chain holds the service's IllegalStateException.
		assertCause((MessagingException) content(failed, "exception"), IllegalStateException.class);
		assertTrue(failed.toString().contains("MessagingException"));
		// the exception part as XML, nothing for a message without one
		ConnectMessageToObjectTransformer exceptionXml = new ConnectMessageToObjectTransformer();
		exceptionXml.setMessagePartName("EXCEPTION-XML");
		assertTrue(exceptionXml.transform(failed).toString().contains("IllegalStateException"));
		// A message without an exception part transforms to null.
		assertNull(exceptionXml.transform(text("msgprt0", "state")));
		assertCause((MessagingException) take(ctx, "argErrors", 10000), IllegalArgumentException.class);
		assertCause((MessagingException) take(ctx, "generalErrors", 10000), UnsupportedOperationException.class);

		// Rules in <consumer> (a service failing on the consumer's message), in <producer> and in the producer element
		Queue<String> out = ctx.getBean("outItems", Items.class).queue;
		out.add("service");
		out.add("arg");
		out.add("other");
		// "service" fails inside gate, because check throws UnsupportedOperationException for it;
		// arg and other pass gate and are expected to fail on the producer side.
		assertCause((MessagingException) take(ctx, "consumerErrors", 10000), UnsupportedOperationException.class);
		assertCause((MessagingException) take(ctx, "sendArgErrors", 10000), IllegalArgumentException.class);
		assertCause((MessagingException) take(ctx, "producerErrors", 10000), UnsupportedOperationException.class);
		// A take with no wait: none of these six failures may reach the general error channel.
		assertNull(take(ctx, "generalErrors"));

		// An exception without a failed message goes by the error message's headers (none: logged as unmapped)
		agent.getBean("errorChannel", MessageChannel.class).send(new ErrorMessage(new MessagingException("poll failed")));
		Map<String, Object> headers = new HashMap<String, Object>();
		headers.put("myesb-adapter-id", "exc");
		headers.put("myesb-channel-id", "work");
		// The same failure, now with headers naming adapter exc and channel work and with an
		// IllegalStateException cause, so it routes like the consumer failure above into
		// stateMessages; the take below does not wait, so routing must finish inside send.
		agent.getBean("errorChannel", MessageChannel.class).send(new ErrorMessage(new MessagingException("poll failed", new IllegalStateException()), headers));
		failed = (ConnectMessage) take(ctx, "stateMessages");
		assertCause((MessagingException) content(failed, "exception"), IllegalStateException.class);
	}

	/**
	 * Walks the cause chain starting at e itself, so an e of the given type passes as well; on
	 * failure the assertion message shows e.
	 */
	private static void assertCause(MessagingException e, Class<?> type) {
		Throwable t = e;
		while (t != null && !type.isInstance(t)) {
			t = t.getCause();
		}
		assertTrue(e.toString(), t != null);
	}

	private static void send(GenericApplicationContext ctx, String channel, ConnectMessage cm) {
		ctx.getBean(channel + ".InboundServiceChannel", MessageChannel.class).send(MessageBuilder.withPayload(cm).build());
	}

	/**
	 * Per PollableChannel, a timeout of 0 returns at once, giving null when the queue is empty.
	 */
	private static Object take(GenericApplicationContext ctx, String queue) {
		return take(ctx, queue, 0);
	}

	private static Object take(GenericApplicationContext ctx, String queue, long timeout) {
		Message<?> message = ctx.getBean(queue, PollableChannel.class).receive(timeout);
		// Unwraps the payload, or null when nothing came.
		return message == null ? null : message.getPayload();
	}

	private static ConnectMessage text(String part, String s) {
		return ConnectMessageUtils.addStringToConnectMessage(part, s);
	}

	private static Object content(Object cm, String part) {
		return ((ConnectMessage) cm).getPartById(part).getContent();
	}

	/** MyESBConsumer handing out what the test puts in its queue. */
	public static class Items implements MyESBConsumer {
		/**
		 * ConcurrentLinkedQueue lets the test add while the flow polls through invoke; an empty
		 * queue makes invoke return null.
		 */
		final Queue<String> queue = new ConcurrentLinkedQueue<String>();

		@Override
		public Object invoke() {
			return queue.poll();
		}
	}

	/** Service failing with the exception its input names. */
	public static class Thrower {
		/**
		 * Every branch throws, so check never returns normally: "state" gives
		 * IllegalStateException, "arg" gives IllegalArgumentException, and anything else gives
		 * UnsupportedOperationException with the content as its message.
		 */
		public Object check(Object content) {
			if ("state".equals(content)) {
				throw new IllegalStateException("state");
			} else if ("arg".equals(content)) {
				throw new IllegalArgumentException("arg");
			}
			throw new UnsupportedOperationException(content.toString());
		}

		/** Passes all but "service" on. */
		public Object gate(Object content) {
			return "service".equals(content) ? check(content) : content;
		}

		/** As a generic producer. */
		public void invoke(Object content) {
			// Always throws, through check.
			check(content);
		}
	}
}
