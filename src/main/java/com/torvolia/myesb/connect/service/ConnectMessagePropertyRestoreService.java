/*
 * Counterpart to the preserve step. If a ConnectMessage was saved in "connectmessage-input", the
 * current payload's parts are merged into it. That saved message then becomes the new payload and
 * the header is dropped. Otherwise any Properties in "connectmessage-properties" are added to the
 * current ConnectMessage in place. Only ConnectMessage payloads are handled.
 */
package com.torvolia.myesb.connect.service;

import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.annotation.ServiceActivator;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;

public class ConnectMessagePropertyRestoreService {

	private Logger log = LoggerFactory.getLogger(ConnectMessagePropertyRestoreService.class);
	
	@ServiceActivator
	public Message<?> service(Message<?> message) throws Exception {
		if (message.getPayload() instanceof ConnectMessage) {
			ConnectMessage connectMessage = (ConnectMessage) message.getPayload();
			ConnectMessage cmPreserved = (ConnectMessage) message.getHeaders().get("connectmessage-input");
			if (cmPreserved != null) {
				log.info("Restore preserved message");
				// Each part of the current payload is added to the saved message under its id, so
				// parts produced downstream join the saved properties.
				for (String partName : connectMessage.getParts().keySet()) {
					log.info("Merge part {} into preserved message", partName);
					cmPreserved.addPart(partName, connectMessage.getPartById(partName));
				}
				message = MessageBuilder.withPayload(cmPreserved)
						.copyHeaders(message.getHeaders())
						.removeHeader("connectmessage-input")
						.build();
			} else {
				log.info("Restore preserved properties");
				Properties props = (Properties) message.getHeaders().get("connectmessage-properties");
				if (props != null) {
					connectMessage.addProperties(props);
				}
			}
		}
		return message;
	}
	
}
