/*
 * Writes trace entries that join an adapter, channel and component into one dotted string at INFO,
 * e.g. "in.queueA.parse", and logs the whole message at DEBUG when one is passed. The
 * three-argument constructor fixes the names. With the no-argument constructor, invoke reads the
 * names from the message headers on each call.
 */
package com.torvolia.myesb.connect.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.annotation.ServiceActivator;
import org.springframework.messaging.Message;

public class TraceLogger {

	private final Logger log = LoggerFactory.getLogger(TraceLogger.class);

	private boolean staticSet = false;

	private String adapter;
	private String channel;
	private String component;

	public TraceLogger() {
		super();
	}

	public TraceLogger(String adapter, String channel, String component) {
		super();
		this.adapter = adapter;
		this.channel = channel;
		this.component = component;
		this.staticSet = true;
	}

	@ServiceActivator
	public Object invoke(Message msg) {
		// Without fixed names, each call overwrites the shared fields from the headers. A missing
		// header becomes null and is printed as "null" in the trace.
		if(!staticSet) {
			this.adapter = (String)msg.getHeaders().get("myesb-adapter-id");
			this.channel = (String)msg.getHeaders().get("myesb-channel-id");
			this.component = (String)msg.getHeaders().get("myesb-component-id");
		}
		trace(this.adapter, this.channel, this.component, msg);
		// Returns the same message so the activator passes it on unchanged.
		return msg;
	}

	public void trace() {
		trace(this.adapter, this.channel, this.component);
	}

	public void trace(Message msg) {
		trace(this.adapter, this.channel, this.component, msg);
	}

	public void trace(String adapter, String channel, String component, Message msg) {
		trace(adapter, channel, component);
		log.debug(msg.toString());
	}

	public void trace(String adapter, String channel, String component) {
		trace(adapter + "." + channel + "." + component);
	}

	public void trace(String str) {
		log.info("Trace : {}", str);
	}
}
