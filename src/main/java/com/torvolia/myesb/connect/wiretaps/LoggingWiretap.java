/*
 * Logs every message sent through the intercepted channel at info level and lets it pass on
 * unchanged.
 */
package com.torvolia.myesb.connect.wiretaps;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.ChannelInterceptorAdapter;

public class LoggingWiretap extends ChannelInterceptorAdapter {

	private Logger log = LoggerFactory.getLogger(LoggingWiretap.class);

	@Override
	public Message<?> preSend(Message<?> message, MessageChannel channel) {
		// The message's toString includes both its headers and its payload.
		log.info("Intercepted : {}", message.toString());
		return message;
	}
}
