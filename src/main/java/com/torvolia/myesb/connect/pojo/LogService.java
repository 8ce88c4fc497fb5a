/*
 * Service activator that logs each incoming message with a configurable prefix, picking level and
 * detail by payload type: messaging exceptions, other exceptions or ordinary payloads.
 */
package com.torvolia.myesb.connect.pojo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.annotation.ServiceActivator;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessagingException;

public class LogService {

	private final Logger log = LoggerFactory.getLogger(LogService.class);

	private String logMessage = "Received message : ";

	/**
	 * A null argument is ignored, so the default prefix stays in place.
	 */
	public void setlogMessage(String logMessage) { if (logMessage != null) this.logMessage = logMessage; }
	
	@ServiceActivator
	public void log(Message<?> message) {

		if (message.getPayload() instanceof MessagingException) {
			MessagingException ex = (MessagingException) message.getPayload();
			log.error("{} {} {}", logMessage, ex.getClass().getCanonicalName(), ex.getMessage());
			log.error("Failed Message : {}",ex.getFailedMessage()); 
		}

		else if (message.getPayload() instanceof Exception) {
			Exception ex = (Exception) message.getPayload();
			// The single placeholder takes the prefix; SLF4J treats the trailing exception as the
			// throwable and logs its stack trace.
			log.error("{}", logMessage, ex);
		}

		else {
			log.info("{} {}", logMessage, message.toString());
		}
		
	}

}
