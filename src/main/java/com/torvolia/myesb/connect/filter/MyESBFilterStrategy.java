package com.torvolia.myesb.connect.filter;

import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;

/**
 * Strategy consulted by MyESBMessagingFilter to decide whether a ConnectMessage passes.
 */
public interface MyESBFilterStrategy {

	/**
	 * This method returns true or false a message acceptable (passes the filter test)
	 * @param message The ConnectMessage to test.
	 * @return true if the message passes the filter test.
	 */
	public boolean accept(ConnectMessage message);
	
}
