/*
 * Text part that stores and returns the string unchanged, so getContent and getStringContent
 * always give the same value, null included.
 */
package com.torvolia.myesb.eaf.pojo.impl;

import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePartContentType;

/** A TEXT part holding a String. */
public class ConnectMessagePartStringImpl extends AbstractConnectMessagePart<String> {

	private static final long serialVersionUID = 1L;

	public ConnectMessagePartStringImpl() {
		super(ConnectMessagePartContentType.TEXT);
	}

	public String getStringContent() {
		return content;
	}

	public void setStringContent(String content) {
		this.content = content;
	}
}
