/*
 * Logs at debug level whether each AbstractComponent and MyESBGenericService bean in the Spring
 * context is running. Spring hands in the context through setApplicationContext. The first run()
 * then loads both bean maps once through init() and reuses them on later calls. A failure reading
 * one bean's state is swallowed, so the remaining beans are still logged.
 */
package com.torvolia.myesb.connect.jmx;

import com.torvolia.myesb.connect.component.AbstractComponent;
import com.torvolia.myesb.connect.service.MyESBGenericService;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Periodical check
 *
 * Logs the running state of all components and generic services found in the spring context.
 */
public class MyESBComponentHeartbeatTask implements ApplicationContextAware {

	private Logger log = LoggerFactory.getLogger(MyESBComponentHeartbeatTask.class);
	
	private ApplicationContext ctx;
	
	/**
	 * Both maps stay null until the first run() and then hold a snapshot, so beans added to the
	 * context later are not checked.
	 */
	private Map<String,AbstractComponent> mapAbstractComponents = null;
	private Map<String,MyESBGenericService> mapGenericServices = null;
	
	
    public void run() {
    	
    	// setApplicationContext must have run before this, or init() fails on a null ctx.
    	if (mapAbstractComponents == null && mapGenericServices == null) {
    		init();
    	}
    	for (String key : mapAbstractComponents.keySet()) {
    		try{
    			AbstractComponent cmp = mapAbstractComponents.get(key);
				boolean state = cmp.isRunning();
    			log.debug("Heartbeat component {} State = {}",cmp.getBeanName(),state?"RUNNING":"STOPPED");
    		}
    		catch (Exception e) {}
    	}

    	for (String key : mapGenericServices.keySet()) {
    		try{
    			MyESBGenericService cmp = mapGenericServices.get(key);
    			boolean state = cmp.isRunning();
    			log.debug("Heartbeat generic service {} State = {}",cmp.getName(),state?"RUNNING":"STOPPED");
    		}
    		catch (Exception e) {}
    	}
    	    	
    }
    
    private void init() {
    	log.info("Initializing heartbeat components");
    	mapAbstractComponents = ctx.getBeansOfType(AbstractComponent.class);
    	mapGenericServices = ctx.getBeansOfType(MyESBGenericService.class);
    	// A bean of both types is counted once per map, e.g. 3 components plus 2 services log 5.
    	log.info("Heartbeat components total {}",mapAbstractComponents.size()+mapGenericServices.size());
		log.debug("Heartbeat abstract components : {}",mapAbstractComponents.size());
    	log.debug("Heartbeat generic services    : {}",mapGenericServices.size());
    }

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		ctx = applicationContext;
	}
 
}
