/*
 * Mapping router whose channel keys come from one source fixed at construction: a
 * MyESBRouterStrategy given the ConnectMessage, or a script processor given the whole message.
 * Payloads that are not ConnectMessages yield null keys.
 */
package com.torvolia.myesb.connect.router;

import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;

import java.util.ArrayList;
import java.util.List;

import org.springframework.integration.router.AbstractMappingMessageRouter;
import org.springframework.integration.scripting.jsr223.ScriptExecutingMessageProcessor;
import org.springframework.messaging.Message;

public class MyESBMessagingRouter extends AbstractMappingMessageRouter {

	/**
	 * Typed as Object so either constructor's argument fits; getChannelKeys dispatches on its
	 * runtime type.
	 */
	private final Object routerStrategy;

	public MyESBMessagingRouter(MyESBRouterStrategy strategy) {
		routerStrategy = strategy;
	}

	public MyESBMessagingRouter(ScriptExecutingMessageProcessor script) {
		routerStrategy = script;
	}

	@Override
	protected List<Object> getChannelKeys(Message<?> msg) {
		List<Object> resultList = null;

		if(msg.getPayload() instanceof ConnectMessage) {
			if(routerStrategy instanceof MyESBRouterStrategy ) {
				resultList = ((MyESBRouterStrategy)routerStrategy).determineChannels((ConnectMessage)msg.getPayload());
			} else if(routerStrategy instanceof ScriptExecutingMessageProcessor ) {
				Object result = ((ScriptExecutingMessageProcessor)routerStrategy).processMessage(msg);
				// A single script result, such as one channel name, is wrapped in a one-element
				// list; a list result is used as is.
				if( ! (result instanceof List) ) {
					resultList = new ArrayList<Object>();
					resultList.add(result);
				}
				else {
					resultList = (List)result;
				}
			}
		}

		return resultList;
	}
}
