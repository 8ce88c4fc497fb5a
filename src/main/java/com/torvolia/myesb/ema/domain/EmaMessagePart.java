/*
 * One part of an EmaMessage: its text content, logical id, number and properties.
 * MessageStoreService writes it under keys prefixed "part.N.", where N is the number.
 */
package com.torvolia.myesb.ema.domain;

import java.util.LinkedHashMap;
import java.util.Map;

/** One part of an {@link EmaMessage}: its id, number, properties and content as text. */
public class EmaMessagePart {

	private String messagePartLogicalID;
	/**
	 * Defaults to 0. It names the part's keys in the stored file, so two parts of one message need
	 * different numbers for both to be kept.
	 */
	private int messagePartNumber;
	private String messagePartContent;
	/**
	 * Insertion-ordered; each entry is stored as "part.N.property.KEY".
	 */
	private final Map<String, String> properties = new LinkedHashMap<String, String>();

	public String getMessagePartLogicalID() {
		return messagePartLogicalID;
	}

	public void setMessagePartLogicalID(String messagePartLogicalID) {
		this.messagePartLogicalID = messagePartLogicalID;
	}

	public int getMessagePartNumber() {
		return messagePartNumber;
	}

	public void setMessagePartNumber(int messagePartNumber) {
		this.messagePartNumber = messagePartNumber;
	}

	public String getMessagePartContent() {
		return messagePartContent;
	}

	public void setMessagePartContent(String messagePartContent) {
		this.messagePartContent = messagePartContent;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public void setProperty(String key, String value) {
		properties.put(key, value);
	}
}
