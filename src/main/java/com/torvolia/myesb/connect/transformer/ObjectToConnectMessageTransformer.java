package com.torvolia.myesb.connect.transformer;

import com.torvolia.connectmessage.utils.ConnectMessageUtils;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;

/**
 * Puts a service's result into the message: a ConnectMessage result replaces the message, any
 * other result becomes the part messagePartName, typed by what it is.
 */
public class ObjectToConnectMessageTransformer {

	private String messagePartName = "msgprt0";

	public String getMessagePartName() {
		return messagePartName;
	}

	public void setMessagePartName(String messagePartName) {
		this.messagePartName = messagePartName;
	}

	public ConnectMessage transform(Object result, ConnectMessage cm) {
		if (result instanceof ConnectMessage) {
			return (ConnectMessage) result;
		}
		return ConnectMessageUtils.addObjectToConnectMessage(cm, messagePartName, result);
	}
}
