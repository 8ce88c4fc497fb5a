/*
 * Creates empty messages and parts of each content kind, through a shared instance returned by
 * getFactory. The factory keeps no state; each create call returns a new object. A new part has id
 * null and part number 0 until ConnectMessageImpl.addPart assigns both, so a part's number means
 * nothing before it is added.
 */
package com.torvolia.myesb.eaf.pojo.impl;

import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessageFactory;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePart;

import java.io.File;
import java.io.Serializable;

import org.w3c.dom.Document;

/** The one factory of messages and parts; a plain singleton, as it is used from static code. */
public class ConnectMessageFactoryImpl implements ConnectMessageFactory {

	private static final ConnectMessageFactoryImpl FACTORY = new ConnectMessageFactoryImpl();

	public static ConnectMessageFactory getFactory() {
		return FACTORY;
	}

	public ConnectMessage createConnectMessage() {
		return new ConnectMessageImpl();
	}

	public ConnectMessagePart<Document> createDocumentMessagePart() {
		return new ConnectMessagePartDocumentImpl();
	}

	public ConnectMessagePart<String> createStringMessagePart() {
		return new ConnectMessagePartStringImpl();
	}

	public ConnectMessagePart<Serializable> createObjectMessagePart() {
		return new ConnectMessagePartObjectImpl();
	}

	public ConnectMessagePart<byte[]> createByteArrayMessagePart() {
		return new ConnectMessagePartByteArrayImpl();
	}

	public ConnectMessagePart<File> createFileMessagePart() {
		return new ConnectMessagePartFileImpl();
	}
}
