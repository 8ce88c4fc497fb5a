/*
 * Declares one serializable message part: content typed as T, its own Properties, a string id, an
 * int part number, a content-kind tag and an XML rendering.
 */
package com.torvolia.myesb.eaf.pojo.interfaces;

import java.io.Serializable;
import java.util.Properties;

public interface ConnectMessagePart<T> extends Serializable{
	
	public Properties getProperties();

	public void setProperties(Properties properties);
	
	public ConnectMessagePartContentType getType();
	
	public String getId();
	
	public void setId(String id);
	
	public int getPartNumber();
	
	public void setPartNumber(int partNumber);
	
	public T getContent();
	
	public void setContent(T content);
	
	public Object getPropertyValue(Object key);
	
	public void addProperty(Object key, Object value);
	
	public void addProperties(Properties properties);
	
	/**
	 * Offers the content as a String, alongside the typed getContent and setContent.
	 */
	public String getStringContent();
	
	public void setStringContent(String content);
	
	public boolean containsProperty(Object key);
	
	public String toXML();
}
