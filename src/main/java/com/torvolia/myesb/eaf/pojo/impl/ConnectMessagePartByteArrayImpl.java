/*
 * Byte-array part that converts to and from text as UTF-8 in both directions. Text round-trips
 * exactly, but bytes that are not valid UTF-8 come back altered after a pass through the text
 * form, and null maps to null both ways.
 */
package com.torvolia.myesb.eaf.pojo.impl;

import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePartContentType;

import java.nio.charset.StandardCharsets;

/** A BYTE_ARRAY part; its text form is the bytes read as UTF-8. */
public class ConnectMessagePartByteArrayImpl extends AbstractConnectMessagePart<byte[]> {

	private static final long serialVersionUID = 1L;

	public ConnectMessagePartByteArrayImpl() {
		super(ConnectMessagePartContentType.BYTE_ARRAY);
	}

	public String getStringContent() {
		return content == null ? null : new String(content, StandardCharsets.UTF_8);
	}

	public void setStringContent(String content) {
		this.content = content == null ? null : content.getBytes(StandardCharsets.UTF_8);
	}
}
