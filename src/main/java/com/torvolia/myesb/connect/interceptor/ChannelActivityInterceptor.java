/*
 * Counts successful sends on an injected Channel: postSend increments its message count only when
 * sent is true. The Channel must be set before the first send, and the MessageChannel argument is
 * not used.
 */
package com.torvolia.myesb.connect.interceptor;

import com.torvolia.myesb.connect.component.Channel;

import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.ChannelInterceptorAdapter;

public class ChannelActivityInterceptor extends ChannelInterceptorAdapter {
	
	private Channel channel;
	
	public void postSend(Message<?> message, MessageChannel channel, boolean sent) {
		if(sent) {
			this.channel.incMessages();
		}
	}

	public Channel getChannel() {
		return channel;
	}

	public void setChannel(Channel channel) {
		this.channel = channel;
	}
	

	
	
}
