/*
 * Service activator that forwards a message to requestChannel and blocks for the reply, returning
 * that reply as its result. A timeout (null reply) or a failed send becomes an ErrorMessage. That
 * error goes to the configured errorChannel, or else to the message's own error channel header,
 * resolved by name through the bean factory when the header is a String. In either case the
 * activator then returns null. With neither channel available, the failure is rethrown as a
 * MessagingException. requestChannel must be set before service is called.
 */
package com.torvolia.myesb.connect.service;

import com.torvolia.myesb.connect.exception.MyESBTimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.integration.annotation.ServiceActivator;
import org.springframework.integration.core.MessagingTemplate;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.integration.support.channel.BeanFactoryChannelResolver;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.support.ErrorMessage;
import org.springframework.util.Assert;

public class MyESBGateway implements BeanFactoryAware {
	
	private Logger log = LoggerFactory.getLogger(MyESBGateway.class);
	private BeanFactory beanFactory;
	
	private MessageChannel requestChannel;	
	private MessageChannel errorChannel;	
	/**
	 * Zero or less keeps the template's own default receive timeout.
	 */
	private long receiveTimeout = 0;
	
	public void setRequestChannel(MessageChannel requestChannel) {
		this.requestChannel = requestChannel;
	}

	
	public void setErrorChannel(MessageChannel errorChannel) {
		this.errorChannel = errorChannel;
	}

	@Override
	public void setBeanFactory(BeanFactory beanFactory) {
		this.beanFactory = beanFactory;
	}

	
	
	public long getReceiveTimeout() {
		return receiveTimeout;
	}


	public void setReceiveTimeout(long receiveTimeout) {
		this.receiveTimeout = receiveTimeout;
	}


	@ServiceActivator
	public Object service(Message<?> message) throws Exception {
		Assert.notNull(requestChannel, "gatewaychannel must not be null");
		log.debug("Entering MyESBGateway to channel {}",requestChannel.toString());
		Object reply = null;
		Message<?> response = null;
		// A new template per call, so the timeout set on it is not shared between calls.
		MessagingTemplate template = new MessagingTemplate();
		if (receiveTimeout > 0)
			template.setReceiveTimeout(receiveTimeout);
		try {
			//Blocking send to the request channel, waiting for the reply
			reply = template.sendAndReceive(requestChannel, message);
			// sendAndReceive gives null when no reply arrives in time; that case is then handled
			// like a failure.
			if (reply == null) {
				log.debug("Throw Timeout exception");
				MyESBTimeoutException e = new MyESBTimeoutException(message,"Timeout in MyEBSGateway channel " + requestChannel.toString());
				reply = new ErrorMessage(e);
			}
		} catch (Exception e) {
			//exception occured, wrap it in an error message
			reply = new ErrorMessage(e);
		}
		
		//Errorhandler
		if ( reply instanceof ErrorMessage) {
			log.debug("Error in gatewaychannel");
			MessageChannel errorReplyChannel = null;
			// A locally set errorChannel wins over the message's header.
			if (errorChannel != null) {
				//use local errorchannel for reply
				errorReplyChannel = errorChannel;
			} else if (message.getHeaders().getErrorChannel() != null) {
				//use global errorchannel for reply; a channel name is resolved in this bean's context
				Object header = message.getHeaders().getErrorChannel();
				// For example, a header "myErrors" is looked up as the channel bean named
				// myErrors; any other header value is cast to MessageChannel.
				errorReplyChannel = header instanceof String ? new BeanFactoryChannelResolver(beanFactory).resolveDestination((String) header)
						: (MessageChannel) header;
			} else {
				//No errorchannel available
				throw new MessagingException(message, "failure occurred in MyESBGateway", ((ErrorMessage) reply).getPayload());
			}
			// The error payload is sent with the original message's headers, so handlers on the
			// error channel can still tie it to the failed request.
			response = MessageBuilder.withPayload(((Message<?>)reply).getPayload())
					.copyHeaders(message.getHeaders())
					.build();			
			MessagingTemplate errorReply = new MessagingTemplate();
			// A plain send; no reply is awaited from the error channel.
			errorReply.send(errorReplyChannel, response);
			//The error was sent to the errorchannel, no reply is returned
			reply = null;
		}
		log.debug("Exit MyESBGateway to channel {}. response = {}",requestChannel.toString(), reply);
		// null here means the error was handed to an error channel, so this activator produces no
		// reply.
		return reply;
	}

}
