/*
 * Passes ConnectMessage payloads to a MyESBConnectService. The service is either given directly or
 * named as a bean, which is resolved from the ApplicationContext on the first message. The reply
 * carries the returned ConnectMessage as payload plus the inbound headers. Any other payload, or
 * no resolvable service, returns the message unchanged.
 */
package com.torvolia.myesb.connect.service;

import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.integration.annotation.ServiceActivator;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;

public class MyESBServiceActivator implements ApplicationContextAware {
	private Logger log = LoggerFactory.getLogger(MyESBServiceActivator.class);

	/**
	 * Only the String constructor sets this; the other constructor leaves it null and supplies the
	 * service directly.
	 */
	private final String connectServiceReference;
	private MyESBConnectService connectService = null;
	private ApplicationContext context;

	public MyESBServiceActivator(MyESBConnectService connectService) {
		log.info("Vreate Service activator for type {}", connectService.getClass().getName());
		this.connectServiceReference = null;
		this.connectService = connectService;
	}

	public MyESBServiceActivator(String connectServiceReference) {
		log.info("Create Service activator for {}", connectServiceReference);
		this.connectServiceReference = connectServiceReference;
	}

	@ServiceActivator
	public Message<?> service(Message<?> message) throws Exception {
		// The lookup waits until the first message, so the bean need not exist when this activator
		// is built. After that the result is cached. An empty reference means the message always
		// passes through.
		if (connectService == null && connectServiceReference != null && connectServiceReference.length() > 0) {
			connectService = context.getBean(connectServiceReference, MyESBConnectService.class);
		}
		if (connectService != null) {
			if (message.getPayload() instanceof ConnectMessage) {
				ConnectMessage connectMessage = (ConnectMessage) message.getPayload();
				connectMessage = connectService.handleService(connectMessage);
				message = MessageBuilder.withPayload(connectMessage).copyHeaders(message.getHeaders()).build();
			}
			
		}
		return message;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.context = applicationContext;

	}
}
