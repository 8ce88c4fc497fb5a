package com.torvolia.myesb.connect.router;

import com.torvolia.myesb.connect.component.Adapter;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.core.DestinationResolutionException;
import org.springframework.messaging.core.DestinationResolver;

/**
 * Looks up channels and adapters by bean name across several application contexts, searched in the
 * order they were added.
 */
public class MyESBChannelResolver implements DestinationResolver<MessageChannel>, ApplicationContextAware {

	private Logger log = LoggerFactory.getLogger(MyESBChannelResolver.class);
	
	// List of application contexts in which a suitable messaging route could be found
	private List<ApplicationContext> contexts = new ArrayList<ApplicationContext>();
	
	public void addContext(ApplicationContext ctx) {
		log.debug("Add context to channel resolver {}", ctx.getDisplayName());
		contexts.add(ctx);
	}

	/**
	 * The same context can be added twice; this removes only one occurrence.
	 */
	public void removeContext(ApplicationContext ctx) {
		log.debug("Remove context from channel resolver {}", ctx.getDisplayName());
		contexts.remove(ctx);
	}

	@Override
	public MessageChannel resolveDestination(String channelName) throws DestinationResolutionException {
		// The first context holding a MessageChannel bean of that name wins. Returns null instead
		// of throwing DestinationResolutionException when no context has it.
		MessageChannel msgChannel = null;
		if( contexts != null && !contexts.isEmpty() ) {
			for( ApplicationContext ctx : contexts ) {
				try {
				msgChannel = ctx.getBean(channelName, MessageChannel.class);
				return msgChannel;
				}
				catch(BeansException e) {
				// channel does not exist in context. Continue searching in other context
				}
			}
		}
		return msgChannel;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		// The context that created this bean joins the same list in call order, with no priority
		// over contexts from addContext.
		contexts.add(applicationContext);
	}
	
	/**
	 * Return an adapter bean found in one of the registered application contexts
	 * @param adapterName name of the adapter bean
	 * @return the adapter, or null if none was found
	 */
	public Adapter resolveAdapter(String adapterName) {
		Adapter adapter = null;
		log.debug("Resolve adapter bean {}", adapterName);
		if( contexts != null && !contexts.isEmpty() ) {
			for( ApplicationContext ctx : contexts ) {
				try {
					adapter = ctx.getBean(adapterName, Adapter.class);
					log.debug("Adapter bean {} found!", adapterName);
					return adapter;
				}
				catch(BeansException e) {
				// adapter does not exist in context. Continue searching in other context
				}
			}
		}
		return adapter;
	}

}
