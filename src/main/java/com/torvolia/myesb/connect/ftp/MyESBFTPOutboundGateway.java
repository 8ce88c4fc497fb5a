/*
 * Forwards each message to a configured request channel and returns the same message as the
 * service-activator result, so the flow continues with its input unchanged.
 */
package com.torvolia.myesb.connect.ftp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.annotation.ServiceActivator;
import org.springframework.integration.core.MessagingTemplate;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.util.Assert;

/**
 * Sends the message to the request channel and returns the original message.
 */
public class MyESBFTPOutboundGateway {

    private Logger log = LoggerFactory.getLogger(MyESBFTPOutboundGateway.class);
    
    private MessageChannel requestChannel;

    public void setRequestChannel(MessageChannel requestChannel) {
        this.requestChannel = requestChannel;
    }

    @ServiceActivator
    public Object service(Message<?> message) throws Exception {
		log.info("Entering MyESBFTPOutboundGateway... ");

		// setRequestChannel must be called before the first message, or this assertion throws
		// IllegalArgumentException.
		Assert.notNull(this.requestChannel, "channel must not be null");
        MessagingTemplate t = new MessagingTemplate();
		t.send(this.requestChannel, message);
		log.debug("Exit MyESBFTPOutboundGateway. response = {}", message);
		// The original message object is returned, not anything produced on the request channel.
		return message;	
    }

}
