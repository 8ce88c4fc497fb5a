/*
 * Saves ConnectMessage data into headers so it can be put back after a step that replaces the
 * payload. With storeCM on, the whole ConnectMessage goes into "connectmessage-input"; otherwise
 * its properties go into "connectmessage-properties". Other payloads pass through unchanged.
 */
package com.torvolia.myesb.connect.service;

import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;

import java.util.Properties;

import org.springframework.integration.annotation.ServiceActivator;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;

public class ConnectMessagePropertyPreserveService {

	/**
	 * false keeps only the properties; true keeps the whole ConnectMessage object.
	 */
	private boolean storeCM = false;
	
	public boolean isStoreCM() {
		return storeCM;
	}

	public void setStoreCM(boolean storeCM) {
		this.storeCM = storeCM;
	}

	@ServiceActivator
	public Message<?> service(Message<?> message) throws Exception {
		if (message.getPayload() instanceof ConnectMessage) {
			//Store the entire ConnectMessage
			ConnectMessage cm = (ConnectMessage) message.getPayload();
			if (storeCM) {
				message = MessageBuilder.withPayload(message.getPayload())
						.copyHeaders(message.getHeaders())
						.setHeader("connectmessage-input", cm)
						.build();
			} else {
				//Store the properties
				Properties props = cm.getProperties();
				// Null or empty properties add no header, and the message is returned as it came
				// in.
				if (props != null && !props.isEmpty()) {
					message = MessageBuilder.withPayload(message.getPayload())
							.copyHeaders(message.getHeaders())
							.setHeader("connectmessage-properties", props)
							.build();
				}
			}
		} 
		return message;
	}

}
