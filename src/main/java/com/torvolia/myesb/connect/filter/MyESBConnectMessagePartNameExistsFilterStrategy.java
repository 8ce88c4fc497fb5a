package com.torvolia.myesb.connect.filter;

import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This implementation of a MyESBFilterStrategy filters by testing
 * if a message part exists in a ConnectMessage.
 * When used by a selector within Spring Integration (e.g. filters)
 * acceptance is determined by the name of a message part.
 * 
 */
public class MyESBConnectMessagePartNameExistsFilterStrategy implements MyESBFilterStrategy {

    private final Logger log = LoggerFactory.getLogger(MyESBConnectMessagePartNameExistsFilterStrategy.class);
	
	/**
	 * Part id looked up by accept; defaults to "msgprt0".
	 */
	private String messagePart = "msgprt0";
	

	/**
	 * The message part to examine. 
	 */
	public String getMessagePart() {
		return messagePart;
	}

	/**
	 * The message part to examine. 
	 */
	public void setMessagePart(String messagePart) {
		this.messagePart = messagePart;
	}

	@Override
	public boolean accept(ConnectMessage message) {
		// Accepts only when getPartById returns a non-null part for this id; the part's content
		// and type are never examined.
		boolean result = message.getPartById(messagePart) != null;
		log.debug("Found result for messagepart {} = {}", messagePart, result);
		return result;
	}

}
