/*
 * Declares creation of an empty message and of empty parts, one method per content kind: DOM
 * Document, String, Serializable object, byte array and File.
 */
package com.torvolia.myesb.eaf.pojo.interfaces;

import java.io.File;
import java.io.Serializable;

import org.w3c.dom.Document;

public interface ConnectMessageFactory {

	public ConnectMessage createConnectMessage();
	
	public ConnectMessagePart<Document> createDocumentMessagePart();
	
	public ConnectMessagePart<String> createStringMessagePart();
	
	public ConnectMessagePart<Serializable> createObjectMessagePart();
	
	public ConnectMessagePart<byte[]> createByteArrayMessagePart();
	
	public ConnectMessagePart<File> createFileMessagePart();
}
