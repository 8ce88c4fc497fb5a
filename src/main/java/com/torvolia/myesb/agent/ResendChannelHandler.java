/*
 * Redirects a message to the channel named in its resend header, "resendChannel" unless configured
 * otherwise. It looks the channel up by bean name across all of the agent's adapter contexts.
 */
package com.torvolia.myesb.agent;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.annotation.ServiceActivator;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;

public class ResendChannelHandler {

	private Logger log = LoggerFactory.getLogger(ResendChannelHandler.class);
	private ConnectAgentMultiChildMBean agent;
	private String channelHeader = "resendChannel";
	
	public ConnectAgentMultiChildMBean getAgent() {
		return agent;
	}


	public void setAgent(ConnectAgentMultiChildMBean agent) {
		this.agent = agent;
	}

	public String getChannelHeader() {
		return channelHeader;
	}

	public void setChannelHeader(String channelHeader) {
		this.channelHeader = channelHeader;
	}


	@ServiceActivator
    public Message<?> service(
    		Message<?> message) throws Exception {
    
		String resendChannelName = (String)message.getHeaders().get(this.channelHeader);
		
    	if (resendChannelName != null && resendChannelName.length() > 0){
    		
    		Map<String, AdapterContext> map = agent.getAdapterContexts();
    		if (map != null && !map.isEmpty()){
    			// Contexts are searched in map order. The first bean with that name that is a
    			// MessageChannel receives the message, and null is returned so no reply is
    			// produced. A bean with that name that is not a channel is passed over.
    			for (String context : map.keySet()){
    				AdapterContext ctx = map.get(context);
					Object bean = ctx.findBeanInContext(resendChannelName);
					if (bean != null){
						if (bean instanceof MessageChannel){
							log.info("Send message on channel {} in adaptercontext {}", resendChannelName, context);
	    					((MessageChannel)bean).send(message);
	    					return null;
						}
					}
						
    			}
        	}
    	}
		
		// Without the header, or without a matching channel, the message is returned unchanged as
		// the reply.
		return message;
    }
}
