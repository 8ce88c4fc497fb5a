/*
 * Turns a one-way message into a request-reply on outputChannel. It sends the message and blocks
 * for a reply, which becomes this activator's output.
 */
package com.torvolia.myesb.connect.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.annotation.ServiceActivator;
import org.springframework.integration.core.MessagingTemplate;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;

public class SynchronizeService {
	private Logger log = LoggerFactory.getLogger(SynchronizeService.class);
	private MessageChannel outputChannel;
	/**
	 * Both timeouts are in milliseconds and default to 10 seconds.
	 */
	private long sendTimeout = 10000;
	private long receiveTimeout = 10000;

	public MessageChannel getOutputChannel() {
		return outputChannel;
	}

	public void setOutputChannel(MessageChannel outputChannel) {
		this.outputChannel = outputChannel;
	}

	public long getSendTimeout() {
		return sendTimeout;
	}

	public void setSendTimeout(long sendTimeout) {
		this.sendTimeout = sendTimeout;
	}

	public long getReceiveTimeout() {
		return receiveTimeout;
	}

	public void setReceiveTimeout(long receiveTimeout) {
		this.receiveTimeout = receiveTimeout;
	}

	@ServiceActivator
	public Message<?> invoke(Message<?> message) {
		log.info("Synchronize message {}", message);
		log.info("SendAndReceice to channel {}", outputChannel);
		// outputChannel must be set before the first call. The reply is null when nothing arrives
		// within receiveTimeout.
		Message<?> reply = sendAndReceive(outputChannel, message);
		log.info("Received sync message {}", reply);
		return reply;
	}

	private Message<?> sendAndReceive(MessageChannel channel, Message<?> message) {
		// A new template is built per call, so the current timeout values apply each time. The
		// downstream flow must answer on the temporary reply channel that sendAndReceive puts in
		// the replyChannel header.
		MessagingTemplate messagingTemplate = new MessagingTemplate();
		messagingTemplate.setSendTimeout(this.sendTimeout);
		messagingTemplate.setReceiveTimeout(this.receiveTimeout);
		return messagingTemplate.sendAndReceive(channel, message);
	}

}
