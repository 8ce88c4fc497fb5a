package com.torvolia.myesb.eaf.pojo.impl;

import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePartContentType;

import java.io.Serializable;

/** An OBJECT part holding any Serializable; its text form is the object's toString. */
public class ConnectMessagePartObjectImpl extends AbstractConnectMessagePart<Serializable> {

	private static final long serialVersionUID = 1L;

	public ConnectMessagePartObjectImpl() {
		super(ConnectMessagePartContentType.OBJECT);
	}

	public String getStringContent() {
		return content == null ? null : content.toString();
	}

	public void setStringContent(String content) {
		this.content = content;
	}
}
