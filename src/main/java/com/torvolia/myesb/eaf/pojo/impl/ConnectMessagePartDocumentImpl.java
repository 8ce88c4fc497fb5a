package com.torvolia.myesb.eaf.pojo.impl;

import com.torvolia.myesb.connect.util.ConnectUtils;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePartContentType;

import org.w3c.dom.Document;

/**
 * A DOCUMENT part. A DOM is not serialisable, so the part writes its text form and parses it back.
 */
public class ConnectMessagePartDocumentImpl extends AbstractConnectMessagePart<Document> {

	private static final long serialVersionUID = 1L;

	public ConnectMessagePartDocumentImpl() {
		super(ConnectMessagePartContentType.DOCUMENT);
	}

	public String getStringContent() {
		return content == null ? null : ConnectUtils.documentToString(content);
	}

	/** Parses namespace-aware; text that is no XML leaves the part empty. */
	public void setStringContent(String content) {
		this.content = content == null ? null : ConnectUtils.stringToDocument(content);
	}

	@Override
	protected Object serialForm() {
		return getStringContent();
	}

	@Override
	protected void restore(Object serialForm) {
		setStringContent((String) serialForm);
	}
}
