/*
 * Sends a notification text to a channel whenever a message it taps is accepted, reached either as
 * a channel interceptor or as a service activator. The text is the configured value unless a
 * NotificationService is set and the payload is a ConnectMessage; in that case the result of the
 * service's validate is used instead. A null text sends nothing. The outgoing message has the text
 * as its payload and the configured type in the jmx_notificationType header, and the tapped
 * message is returned unchanged.
 */
package com.torvolia.myesb.connect.wiretaps;

import com.torvolia.myesb.connect.component.AbstractInterceptorComponent;
import com.torvolia.myesb.connect.notification.NotificationService;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.annotation.ServiceActivator;
import org.springframework.integration.core.MessageSelector;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.util.Assert;

@ManagedResource
public class NotificationWiretap extends AbstractInterceptorComponent {

	private final Logger log = LoggerFactory.getLogger(NotificationWiretap.class);

	private final MessageChannel channel;
	/**
	 * Defaults to 0; a negative value selects the untimed send.
	 */
	private volatile long timeout = 0;
	private final MessageSelector selector;

	/**
	 * Optional; while it is null, the fixed value is sent for every accepted message.
	 */
	private NotificationService notificationService = null;
	private String value, type;

	public NotificationWiretap(MessageChannel channel, String value, String type) {
		this(channel, value, type, null);
	}

	public NotificationWiretap(MessageChannel channel, String value, String type,  MessageSelector selector) {
		Assert.notNull(channel, "channel must not be null");
		this.channel = channel;
		this.selector = selector;
		this.value = value;
		this.type = type;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public void setNotificationService(NotificationService service) {
		this.notificationService = service;
	}

	@Override
	public Message<?> preSend(Message<?> message, MessageChannel channel) {
		log.debug("channel interceptor");
		// Never notifies about messages on its own notification channel, which would otherwise
		// loop.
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

				String notifMessage = value;

				if(notificationService != null && message.getPayload() instanceof ConnectMessage) {
						// The value is handed to the service just before validate on each message;
						// validate returning null suppresses the notification.
						notificationService.setMessage(value);
						notifMessage = notificationService.validate((ConnectMessage) message.getPayload());
				}
					
				if(notifMessage != null) {
					Message<?> notificationMessage = MessageBuilder.withPayload(notifMessage)
							.setHeader("jmx_notificationType", type).build();

					// A single attempt with no retry; a failure is only logged.
					boolean sent = (this.timeout >= 0 ? this.channel.send(notificationMessage, this.timeout) : this.channel.send(notificationMessage));
					if (! sent && log.isWarnEnabled()) {
						log.warn("failed to send message to WireTap channel '{}'", this.channel);
					}
				}
			}
		}
		return message;
	}
}
