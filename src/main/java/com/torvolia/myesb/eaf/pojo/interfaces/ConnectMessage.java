/*
 * Declares a serializable message made of a Properties header set and a map of named parts whose
 * content types may differ, with property lookup by key, part lookup by string id or by int part
 * number, and an XML rendering.
 */
package com.torvolia.myesb.eaf.pojo.interfaces;

import java.io.Serializable;
import java.util.Map;
import java.util.Properties;

public interface ConnectMessage extends Serializable{

	public Properties getProperties();

	public void setProperties(Properties properties);
	
	/**
	 * Wildcard part types let one message hold document, text, byte, object and file parts
	 * together.
	 */
	public Map<String,ConnectMessagePart<?>> getParts();
	
	public void setParts(Map<String,ConnectMessagePart<?>> parts);
	
	public Object getPropertyValue(Object key);
	
	public String getStringPropertyValue(Object key);
	
	public ConnectMessagePart<?> getPartById(String partId);
	
	public ConnectMessagePart<?> getPartByPartNumber(int partNumber);
	
	public void addPart(String partKey, ConnectMessagePart<?> part);
	
	public void addProperty(Object key, Object value);
	
	public void addProperties(Properties properties);
	
	public void addProperties(Map<Object,Object> properties);
	
	public int getNumberOfParts();
	
	public boolean containsProperty(Object key);
	
	public ConnectMessagePart<?> getFirstPart();
	
	public ConnectMessagePart<?> getLastPart();
	
	public String toXML();
}
