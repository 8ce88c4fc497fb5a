/*
 * Carries the naming properties and an on/off flag for a channel interceptor. start and stop only
 * flip the flag that isRunning reports. Nothing in this class holds back messages itself, so
 * switching it off takes effect only where a subclass consults isRunning.
 */
package com.torvolia.myesb.connect.component;

import org.springframework.beans.factory.BeanNameAware;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.messaging.support.ChannelInterceptorAdapter;

/**
 * Channel interceptor (wiretap) that can be switched on and off over JMX. Names are set by
 * AbstractMyESBInterceptorBeanDefinitionParser; the bean name comes from the context.
 */
public abstract class AbstractInterceptorComponent extends ChannelInterceptorAdapter implements BaseInterface, BeanNameAware {

	private String adapterName;
	private String channelName;
	private String componentType;
	private String beanName;
	private int indexNr;
	/**
	 * volatile so that a flip made by a JMX call on one thread is seen at once by other threads
	 * reading isRunning. It starts true, so the interceptor is active without any start call.
	 */
	private volatile boolean running = true;

	@ManagedOperation
	public void start() {
		running = true;
	}

	@ManagedOperation
	public void stop() {
		running = false;
	}

	@ManagedAttribute
	public boolean isRunning() {
		return running;
	}

	@Override
	@ManagedAttribute
	public String getAdapterName() {
		return adapterName;
	}

	public void setAdapterName(String adapterName) {
		this.adapterName = adapterName;
	}

	@Override
	@ManagedAttribute
	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	@ManagedAttribute
	public String getComponentType() {
		return componentType;
	}

	public void setComponentType(String componentType) {
		this.componentType = componentType;
	}

	@Override
	@ManagedAttribute
	public String getBeanName() {
		return beanName;
	}

	@Override
	public void setBeanName(String beanName) {
		this.beanName = beanName;
	}

	@Override
	public int getIndexNr() {
		// Stays 0 unless the parser sets it.
		return indexNr;
	}

	public void setIndexNr(int indexNr) {
		this.indexNr = indexNr;
	}
}
