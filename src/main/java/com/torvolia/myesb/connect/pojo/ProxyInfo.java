/*
 * Holder pairing a proxy target string with an inbound message channel; both are plain settable
 * properties with no checks.
 */
package com.torvolia.myesb.connect.pojo;

import org.springframework.messaging.MessageChannel;

public class ProxyInfo {
	
	private String proxyTo;
	private MessageChannel inboundChannel;
	
	public String getProxyTo() {
		return proxyTo;
	}
	public void setProxyTo(String proxyTo) {
		this.proxyTo = proxyTo;
	}
	public MessageChannel getInboundChannel() {
		return inboundChannel;
	}
	public void setInboundChannel(MessageChannel inboundChannel) {
		this.inboundChannel = inboundChannel;
	}

}
