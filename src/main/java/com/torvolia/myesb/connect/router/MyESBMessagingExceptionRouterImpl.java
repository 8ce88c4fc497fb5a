/*
 * Routes error messages to one channel chosen by exception-type rules. getChannelKeys takes the
 * MessagingException from the payload or from a ConnectMessage "exception" part, builds ids from
 * four headers, reports the exception to the adapter found through MyESBChannelResolver, then asks
 * findMostSpecificRule at component, component-type, channel and adapter level in that order.
 * Rules arrive through addChannelMapping, and adapter reporting needs setChannelResolver to have
 * received a MyESBChannelResolver.
 */
package com.torvolia.myesb.connect.router;

import com.torvolia.myesb.connect.component.Adapter;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePart;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.router.AbstractMappingMessageRouter;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.core.DestinationResolver;

/**
 * Router that routes messaging exceptions to channels according to
 * the most specific matching exception rule.
 *
 */
@ManagedResource
public class MyESBMessagingExceptionRouterImpl extends AbstractMappingMessageRouter implements MyESBMessagingExceptionRouter {

	private final Logger log = LoggerFactory.getLogger(MyESBMessagingExceptionRouterImpl.class);

	/**
	 * The payload is either a ConnectMessage with an "exception" part or a MessagingException
	 */
	@Override
	@ManagedAttribute
	protected List<Object> getChannelKeys(Message<?> message) {


		log.info("MyESBMessagingExceptionRouter");
		log.debug("message in router : {}", message);

		String mostSpecificRule = null; // {adapterId}.{channelId}.{componentTypeId}.{componentId}:{className}

		Object payload = message.getPayload();
		MessagingException messagingException = null;

		if(payload instanceof ConnectMessage) {
			log.debug("Exception is ConnectMessage");
			ConnectMessage connectMessage = (ConnectMessage)payload;
			ConnectMessagePart<?> msgPart = connectMessage.getPartById("exception");
			if(msgPart != null && msgPart.getContent() instanceof MessagingException) {
				messagingException = (MessagingException)msgPart.getContent();
			}
		}
		else if(payload instanceof MessagingException) {
			log.debug("Exception is MessagingException");
			messagingException = (MessagingException)message.getPayload();
			// From here on the headers come from the failed message, not from the error message
			// carrying the exception; an exception without a failed message keeps the error message's.
			if(messagingException.getFailedMessage() != null) {
				message = messagingException.getFailedMessage();
			}
		}

		if(messagingException != null) {
			// Find most specific rule
			String adapterId = (String)message.getHeaders().get("myesb-adapter-id");
			// Each id extends the previous one: adapter "a1", channel "c1", type "t" and component
			// "x" give "a1.c1", "a1.c1.t" and "a1.c1.t.x"; a missing header is concatenated as the
			// text "null".
			String channelId = adapterId + "." + (String)message.getHeaders().get("myesb-channel-id");
			String componentTypeId = channelId + "." + (String)message.getHeaders().get("myesb-componenttype-id");
			String componentId = componentTypeId + "." + (String)message.getHeaders().get("myesb-component-id");

			if(resolver != null) {
				// Without an adapter header no lookup is made, so the error below is logged with a
				// null id.
				Adapter adapter = adapterId == null ? null : resolver.resolveAdapter(adapterId);
				if(adapter != null) {
					log.info("Logging exception to adapter {}",  adapter.getAdapterName());
					adapter.logMessagingException(messagingException);
				} else {
					log.error("Unable to resolve adapter. Cannot log exception to adapter {}.", adapterId);
				}
			}

			// Levels are tried from most to least specific and the first non-null answer wins, so
			// a component rule beats a channel rule for the same exception.
			mostSpecificRule = findMostSpecificRule(messagingException, componentId); 
			if(mostSpecificRule == null) {
				mostSpecificRule = findMostSpecificRule(messagingException, componentTypeId); 
			}
			if(mostSpecificRule == null) {
				mostSpecificRule = findMostSpecificRule(messagingException, channelId); 
			}
			if(mostSpecificRule == null) {
				mostSpecificRule = findMostSpecificRule(messagingException, adapterId); 
			}

		}

		if (mostSpecificRule != null && !mostSpecificRule.isEmpty()) {
			log.info("Most specific rule : {} routes to {}", mostSpecificRule, this.getChannelMappings().get(mostSpecificRule));
		}
		else {
			log.info("Most specific rule : {}", mostSpecificRule);
		}		 

		// When nothing matches, the list holds a single null key and the outcome is left to the
		// base router's handling of an unresolved key.
		return Collections.singletonList((Object)mostSpecificRule);
	}

	@Override
	@ManagedOperation
	public void addChannelMapping(String key, String channelName)
	{
		// A new key goes through setChannelMapping, an identical mapping is a no-op, and a changed
		// one is applied by copying all mappings, replacing the value and installing the whole map
		// with setChannelMappings.
		Map<String, String> oldMap = getChannelMappings();
		String keyValue = oldMap.get(key);
		if (keyValue == null) {
			setChannelMapping(key, channelName);
		} else if (channelName.equals(keyValue)) {
			return;
		} else {
			ConcurrentHashMap<String, String> newMap = new ConcurrentHashMap<String, String>();
			newMap.putAll(oldMap);			
			newMap.replace(key, channelName);
			setChannelMappings(newMap);
		}
	}

	/**
	 * Walks the whole cause chain from outermost to innermost and keeps overwriting the match, so
	 * the innermost mapped type wins: with rules for both a wrapper exception and its
	 * FileNotFoundException cause, the cause's rule is returned.
	 */
	private String findMostSpecificRule(MessagingException messagingException, String id) {
		String mostSpecificRule = null;

		if (id != null) {
			// The deepest matching cause in the chain wins
			Throwable cause = messagingException;
			while (cause != null) {

				String routerRule = id + ":" + cause.getClass().getName();
				log.debug("Try rule : {}", routerRule);
				if(this.getChannelMappings().keySet().contains(routerRule)) {
					mostSpecificRule = routerRule;
				}
				cause = cause.getCause();
			}

			// No exception-specific rule found, fall back to the id itself
			if (mostSpecificRule == null) {
				String routerRule = id;
				log.debug("Try rule : {}", routerRule);
				if(this.getChannelMappings().keySet().contains(routerRule)) {
					mostSpecificRule = routerRule;
				}
			}
		}
		return mostSpecificRule;
	}

	private void printMappings(Map<String, String> map) {
		log.info("MyESB router mappings :");
		if(map != null && !map.isEmpty()) {
			Iterator<String> it = map.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				log.info("Key:{} - Channel:{}", key, map.get(key));
			}
		}
		else {
			log.info("  no mappings");			
		}
	}

	/**
	 * Set only by setChannelResolver; while null, exceptions are still routed but reported to no
	 * adapter.
	 */
	private MyESBChannelResolver resolver = null;

	@Override
	public void setChannelResolver(DestinationResolver<MessageChannel> channelResolver){
		super.setChannelResolver(channelResolver);

		if(channelResolver instanceof MyESBChannelResolver) {
			this.resolver = (MyESBChannelResolver)channelResolver;
		}
	};
}
