package com.torvolia.myesb.connect.wiretaps;

import com.torvolia.connectmessage.utils.ConnectMessageUtils;
import com.torvolia.myesb.connect.component.AbstractInterceptorComponent;
import com.torvolia.myesb.connect.util.ConnectUtils;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.integration.annotation.ServiceActivator;
import org.springframework.integration.core.MessageSelector;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHeaders;
import org.springframework.util.Assert;

/**
 * Tap that forwards a copy of each message to a given channel. When built with a target name, it
 * forwards to the "interAdapterSendChannel" bean instead, with that name in a "sendToChannel"
 * header.
 */
@ManagedResource
public class ChannelWiretap extends AbstractInterceptorComponent implements ApplicationContextAware {

	private final Logger log = LoggerFactory.getLogger(ChannelWiretap.class);

	private MessageChannel channel;
	private volatile long timeout = 0;
	private final MessageSelector selector;

	private String channelSendToName;
	
	
	/**
	 * Create a <code>WireTap</code> that sends messages to the specified channel
	 * 
	 * @param channel  message channel to send messages to
	 */
	public ChannelWiretap(MessageChannel channel, boolean autoStart) {
		this(channel, null, autoStart);
	}

	/**
	 * Create a <code>WireTap</code> that sends messages to the specified channel
	 * when accepted by the selector
	 * 
	 * @param channel  message channel to send messages to
	 * @param selector message selector
	 */
	public ChannelWiretap(MessageChannel channel, MessageSelector selector, boolean autoStart) {
		Assert.notNull(channel, "channel must not be null");
		this.channel = channel;
		this.selector = selector;
		
		if(autoStart) start();
		else stop();
	}

	/**
	 * Create a <code>WireTap</code> that sends messages to the inter-adapter send channel,
	 * tagged with the given target channel name
	 * @param channelSendTo name put into the "sendToChannel" header
	 */
	public ChannelWiretap(String channelSendTo, boolean autoStart) {
		this(channelSendTo, null, autoStart);
	}

	/**
	 * Create a <code>WireTap</code> that sends messages to the inter-adapter send channel,
	 * tagged with the given target channel name, when accepted by the selector
	 * @param channelSendTo name put into the "sendToChannel" header
	 * @param selector message selector
	 */
	public ChannelWiretap(String channelSendTo, MessageSelector selector, boolean autoStart) {
		Assert.notNull(channelSendTo, "channelSendTo must not be null");
		this.channelSendToName = channelSendTo;
		this.selector = selector;
		
		if(autoStart) start();
		else stop();
	}
	/**
	 * Specify a timeout in milliseconds for sending to the WireTap channel.
	 * 
	 * @param timeout the send timeout
	 */
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	@Override
	public Message<?> preSend(Message<?> message, MessageChannel channel) {
		log.debug("channel interceptor");
		// In the name-based mode channel stays null until setApplicationContext runs, so this
		// check needs the context to be set first.
		if (this.channel.equals(channel)) {
			if (log.isDebugEnabled()) {
				log.debug("WireTap is refusing to intercept its own channel '{}'", this.channel);
			}
			return message;
		}
		return action(message);
	}

	@ServiceActivator
	public Message<?> service(Message<?> message) throws Exception {
		log.debug("service activator");
		return action(message);
	}
	
	private Message<?> action(Message<?> message) {
		if (this.isRunning()) {
			if (this.selector == null || this.selector.accept(message)) {

				Object payload = message.getPayload();
				if(payload instanceof ConnectMessage) {
					try {
						// A failed clone keeps the original payload, so the copy then shares the
						// payload object with the main flow.
						payload = ConnectMessageUtils.cloneConnectMessage((ConnectMessage) payload);
					} catch (Exception e) {
						// keep the original payload when cloning fails
					}
				}
				MessageBuilder<?> builder = MessageBuilder.withPayload(payload).copyHeaders(message.getHeaders());

				if(payload instanceof ConnectMessage) {
					// These are copied after the message headers, so a payload property overrides
					// a header of the same name.
					builder.copyHeaders(ConnectUtils.convertPropertiesToMessageHeaders(((ConnectMessage)payload).getProperties()));
				}

				Message<?> copyMessage = builder.removeHeader(MessageHeaders.REPLY_CHANNEL)	
						.removeHeader(MessageHeaders.ERROR_CHANNEL)
						.setHeader("sendToChannel", channelSendToName)
						.build();

				// A single attempt with no retry; an exception from send reaches the caller.
				boolean sent = (this.timeout >= 0 ? this.channel.send(copyMessage, this.timeout) : this.channel.send(copyMessage));
				if (! sent && log.isWarnEnabled()) {
					log.warn("failed to send message to WireTap channel '{}'", this.channel);
				}
			}
		}

		return message;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		// Only fills the channel when none was given to the constructor.
		if(channel == null) {
			channel = applicationContext.getBean("interAdapterSendChannel", MessageChannel.class);
			log.debug("InterAdapterSendTO channel set");
		}

	}

}
