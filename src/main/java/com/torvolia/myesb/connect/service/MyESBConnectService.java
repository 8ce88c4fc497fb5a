package com.torvolia.myesb.connect.service;

import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;

/**
 * Contract for connect services. 
 *
 */
public interface MyESBConnectService {
	
	/**
	 * Processes the given ConnectMessage.
	 * @param connectMessage
	 * @return
	 * @throws Exception
	 */
	public ConnectMessage handleService(ConnectMessage connectMessage) throws Exception;
	
	/**
	 * Sets the name of the incoming channel.
	 * @param channelName
	 */
	public void setChannelName(String channelName);
}
