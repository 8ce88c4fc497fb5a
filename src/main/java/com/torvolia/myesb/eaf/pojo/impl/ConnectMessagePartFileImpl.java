/*
 * File part whose text form is the path exactly as given, neither resolved nor read. Setting text
 * builds a File from that path, and null maps to null in both directions.
 */
package com.torvolia.myesb.eaf.pojo.impl;

import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePartContentType;

import java.io.File;

/** A FILE part; its text form is the file's path. */
public class ConnectMessagePartFileImpl extends AbstractConnectMessagePart<File> {

	private static final long serialVersionUID = 1L;

	public ConnectMessagePartFileImpl() {
		super(ConnectMessagePartContentType.FILE);
	}

	public String getStringContent() {
		return content == null ? null : content.getPath();
	}

	public void setStringContent(String content) {
		this.content = content == null ? null : new File(content);
	}
}
