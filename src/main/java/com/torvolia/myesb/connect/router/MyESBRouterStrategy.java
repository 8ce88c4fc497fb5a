package com.torvolia.myesb.connect.router;

import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;

import java.util.List;

public interface MyESBRouterStrategy {

	/**
	 * Each returned element is used as one channel key by MyESBMessagingRouter.
	 */
	public List<Object> determineChannels(ConnectMessage connectMessage);

}
