/*
 * Adapts a ConnectMessage handler to a Spring Integration service activator. service unwraps a
 * ConnectMessage payload, passes it to the subclass's handleService, and rebuilds the message from
 * the result and the original headers. start and stop are also exposed as JMX operations and
 * switch a volatile flag; while it is off, messages pass through unchanged. Exceptions from the
 * handler are rethrown as a MessagingException that carries the message.
 */
package com.torvolia.myesb.connect.service;

import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.Lifecycle;
import org.springframework.integration.annotation.ServiceActivator;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessagingException;

public abstract class AbstractMyESBServiceLifecycleSupport implements MyESBConnectService, Lifecycle {

	private final Logger log = LoggerFactory.getLogger(AbstractMyESBServiceLifecycleSupport.class);

	/**
	 * Volatile, so a start or stop made through JMX is seen by the threads handling messages.
	 */
	private volatile boolean running = true;
	
	private String channelName = "";
	
	private String adapterName = "";
	
	public String getChannelName() {
		return channelName;
	}

	@Override
	public void setChannelName(String channelName) {
		log.info("set channel name {}", channelName);
		this.channelName = channelName;
	}

	public String getAdapterName() {
		return adapterName;
	}

	public void setAdapterName(String adapterName) {
		this.adapterName = adapterName;
	}

	@Override
	@ManagedAttribute
	public boolean isRunning() {
		return running;
	}

	@Override
	@ManagedOperation
	public void start() {
		running = true;
	}

	@Override
	@ManagedOperation
	public void stop() {
		running = false;
	}

	@ServiceActivator
	public Message<?> service(Message<?> message) {

		try {
			// When stopped, or when the payload is not a ConnectMessage, the incoming message is
			// returned as it is.
			if (running) {
				if (message.getPayload() instanceof ConnectMessage) {
					ConnectMessage connectMessage = (ConnectMessage) message.getPayload();
					connectMessage = handleService(connectMessage);
					if (connectMessage != null) {
						// The original headers are carried onto the new payload; a null result
						// from the handler keeps the original message instead.
						message = MessageBuilder.withPayload(connectMessage)
								.copyHeaders(message.getHeaders()).build();
					}
				}
			}
		} catch (Exception e) {
			// Checked and runtime failures are wrapped alike, so callers see one exception type
			// holding the failing message.
			throw new MessagingException(message, e);
		}
		return message;
	}

	
	/**
	 * Processes the ConnectMessage payload. A non-null result replaces the
	 * payload of the outgoing message.
	 * 
	 * @param connectMessage
	 *            - the incoming ConnectMessage
	 * @return the resulting ConnectMessage, or null to keep the original message
	 */
	@Override
	public abstract ConnectMessage handleService(ConnectMessage connectMessage) throws Exception;
}
