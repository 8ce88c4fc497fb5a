package com.torvolia.myesb.connect.mapper;

import com.torvolia.myesb.connect.router.MyESBMessagingExceptionRouter;

import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 
 * Class to map exceptions to making decisions of message flow.
 * The class is created as a single Spring-Bean. 
 * When its init method is called, the MyESBExceptionMapper adds all
 * exception mappings to a MyESBMessagingExceptionRouter.
 * 
 * Adapters use the MyESBMessagingExceptionRouter to decide which 
 * message route to take when an exception has occurred.
 * 
 * Example: a chain of exceptions while writing a local file:<br/>
 * <tt>GenericFileOperationFailedException -> FileNotFoundException</tt><br/>
 * or while reading a remote file:<br/>
 * <tt>GenericFileOperationFailedException -> FtpOperationFailedException</tt><br/>
 * 
 * To log a specific reason, you can define exception mappings for every
 * single exception in the chain:<br/>
 * Each mapping is created for each type of an exception or cause:<br/>
 * {adapterId}.{channelId}.{componentTypeId}.{componentId}:{className}<br/>
 *  
 *  <ul>
 *   <li>{adapterId} = myesb-adapter-id header</li>
 *   <li>{channelId} = myesb-channel-id header</li>
 *   <li>{componentTypeId} = myesb-componenttype-id header</li>
 *   <li>{componentId} = myesb-component-id header</li>
 *   <li>{className} = class name of exception or cause</li>
 *  </ul>
 * 
 * A mapping may also consist of a prefix of the id only, without a class name.
 * 
 */
public class MyESBExceptionMapper implements ApplicationContextAware {
	
	private final Logger log = LoggerFactory.getLogger(MyESBExceptionMapper.class);
	
	private ApplicationContext ctx;
	
	private MyESBMessagingExceptionRouter router = null;
	
	private String routerId = null;

	private Map<String, String> mappings;
	
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		ctx = applicationContext;
	}

	public String getRouterId() {
		return routerId;
	}

	public void setRouterId(String routerId) {
		this.routerId = routerId;
	}

	public Map<String, String> getMappings() {
		return mappings;
	}

	public void setMappings(Map<String, String> mappings) {
		this.mappings = mappings;
	}

	/**
	 * Resolves the router once and caches it. With routerId set, the named bean is fetched.
	 * Otherwise the first router found in this context or any ancestor is used, which is an
	 * arbitrary pick when several exist.
	 */
	public MyESBMessagingExceptionRouter getRouter() {
		if(router == null) {
			if(routerId == null) {
				// Wait until a MyESBMessagingExceptionRouter bean is available
				boolean fRouterFound = false;
				// Polls once a second, so the calling thread blocks until some router bean is
				// registered or the thread is interrupted (then no router is returned).
				while(!fRouterFound) {
					    Map<String, MyESBMessagingExceptionRouter> routers = BeanFactoryUtils.beansOfTypeIncludingAncestors(ctx, MyESBMessagingExceptionRouter.class);
						if(routers.size() >= 1) {
							router = routers.values().iterator().next();
							fRouterFound = true;
						} else {
							log.warn("MyESBMessagingExceptionRouter not set yet. Wait...");
							try { Thread.sleep(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return null; }
						}
				}
				
			}
			else {
				router = ctx.getBean(routerId, MyESBMessagingExceptionRouter.class);
			}
		}
		return router;
	}
	
	/**
	 * Null or empty mappings do nothing and never touch the router. Each entry goes through
	 * addChannelMapping, so a key already mapped to another channel is overwritten. A key mapped
	 * to the same channel is left as is.
	 */
	public void init() {
		// Add mappings
		if( mappings != null && !mappings.isEmpty() ) {
			Iterator<Map.Entry<String, String>> it = mappings.entrySet().iterator();
			while( it.hasNext() ) {
				Map.Entry<String, String> entry = it.next();
				if(getRouter() != null) {
					log.info("Add exception mapping for {} to channel {}", entry.getKey(), entry.getValue());
					getRouter().addChannelMapping(entry.getKey(), entry.getValue());
				}else {
					log.error("No exception router found. Unable to add mapping for {} to channel {}", entry.getKey(), entry.getValue());
				}
			}
		}
	}
}
