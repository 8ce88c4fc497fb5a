/*
 * Base for services that implement invoke. Spring hands it the bean name, and setHeaders hands it
 * header Properties, which subclasses read through the protected field. A running flag starts true
 * and is switched by start and stop. It also keeps the context class loader of the thread that
 * built the instance.
 */
package com.torvolia.myesb.connect.service;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.BeanNameAware;

public abstract class AbstractMyESBService implements MyESBService, BeanNameAware, HeadersAware {
	protected Log log = LogFactory.getLog(getClass());
	private String name;
	private boolean running = true;
	/**
	 * Captured once at construction, so it is the loader of whichever thread created the bean.
	 */
	private ClassLoader bundleClassLoader = Thread.currentThread().getContextClassLoader();
	protected Properties properties;
	
	public ClassLoader getBundleClassLoader() {
		return bundleClassLoader;
	}
	
	@Override
	public void start() {
		running = true;
	}

	@Override
	public void stop() {
		running = false;
	}

	@Override
	public boolean isRunning() {
		return running;
	}
	
	@Override
	public void setBeanName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	@Override
	public void setHeaders(Properties properties) {
		this.properties = properties;
	}
}
