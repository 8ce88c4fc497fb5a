/*
 * Copies each message passing through the channel and adds two headers: resendChannel, holding the
 * channel's toString() value, and resendDelay, holding "30000". The payload and existing headers
 * are kept.
 */
package com.torvolia.myesb.connect.interceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.ChannelInterceptorAdapter;

public class ServiceChannelInterceptor extends ChannelInterceptorAdapter {
	private Logger log = LoggerFactory.getLogger(ServiceChannelInterceptor.class);
	
    @Override
    public Message<?> preSend(Message<?> message,MessageChannel channel) {
        // The delay is stored as a String, so readers of the header must parse it themselves.
        log.debug("Intercepting message on channel {} Add channel as header {}", channel.toString(), "resendChannel");
        return MessageBuilder.fromMessage(message)
                .setHeader("resendChannel", channel.toString())
                .setHeader("resendDelay","30000")
                .build();
    }

}
