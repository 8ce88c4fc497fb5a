/*
 * Pairs a configured message text with validate, which derives notification text from a
 * ConnectMessage.
 */
package com.torvolia.myesb.connect.notification;

import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;

public interface NotificationService {

	void setMessage(String message);
	
	String validate(ConnectMessage connectMessage);

}
