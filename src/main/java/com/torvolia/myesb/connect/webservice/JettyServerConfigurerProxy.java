/*
 * Sets up a proxy endpoint: instead of registering a Spring handler, it records an inbound channel
 * and target in a ProxyInfo and gives a MyESBProxyServlet the map of all such records together
 * with a prefix.
 */
package com.torvolia.myesb.connect.webservice;

import com.torvolia.myesb.connect.pojo.ProxyInfo;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.Servlet;

import org.springframework.context.ApplicationContext;
import org.springframework.messaging.MessageChannel;

public class JettyServerConfigurerProxy extends AbstractJettyServerConfigurer {

	private MessageChannel inboundChannel;
	private String proxyTo;
	private String prefix;

	/**
	 * Shared by all instances and keyed by host:port, for example "localhost:8080"; a later
	 * configurer on the same host and port overwrites the earlier entry, and every servlet created
	 * here holds this same map.
	 */
	private static Map<String,ProxyInfo> proxyInfo = new HashMap<String,ProxyInfo>(); // hostport --> ProxyInfo
	private ProxyInfo proxy = new ProxyInfo();


	public MessageChannel getInboundChannel() {
		return inboundChannel;
	}

	public void setInboundChannel(MessageChannel inboundChannel) {
		this.inboundChannel = inboundChannel;
	}

	public String getProxyTo() {
		return proxyTo;
	}

	public void setProxyTo(String proxyTo) {
		this.proxyTo = proxyTo;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public Object getRequestHandler() throws Exception {
		// Stores this instance's channel and target under its host:port and returns null;
		// registerRequestHandler below ignores the value.
		proxy.setInboundChannel(inboundChannel);
		proxy.setProxyTo(proxyTo);
		proxyInfo.put(this.getHost()+":"+String.valueOf(this.getPort()), proxy);
		return null;
	}

	@Override
	public Servlet getDispatcherServlet() {
		return new MyESBProxyServlet(proxyInfo,prefix); 
	}

	@Override
	public Map getInitParameters() {
		// Returning null makes the base init skip setting init parameters on the servlet holder.
		return null;
	}

	@Override
	public void registerRequestHandler(ApplicationContext appContext,
			String servletHandlerName, Object requestHandler) throws Exception {
		return;
	}

}
