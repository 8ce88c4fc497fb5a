/*
 * A message made of Properties plus parts held by id; addPart gives each part its id and a dense
 * part number. Lookup by id goes through the map, while lookup by number, and with it
 * getFirstPart, getLastPart, toXML and toString, scans the parts for a matching number. Each new
 * message is stamped with a random UUID id property at construction.
 */
package com.torvolia.myesb.eaf.pojo.impl;

import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessageHeaders;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePart;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Properties and parts keyed by id. Part numbers stay dense from 0: a new key takes the next
 * number, a replaced key keeps its number.
 */
public class ConnectMessageImpl implements ConnectMessage {

	private static final long serialVersionUID = 1L;

	private static final String EOL = System.getProperty("line.separator");

	private Properties properties = new Properties();
	/**
	 * Insertion-ordered map; putting an existing key again keeps its original position.
	 */
	private Map<String, ConnectMessagePart<?>> parts = new LinkedHashMap<String, ConnectMessagePart<?>>();

	public ConnectMessageImpl() {
		// A random UUID per message; addProperties or setProperties can overwrite or drop it.
		properties.put(ConnectMessageHeaders.CONNECTMESSAGE_ID, UUID.randomUUID().toString());
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public Map<String, ConnectMessagePart<?>> getParts() {
		return parts;
	}

	public void setParts(Map<String, ConnectMessagePart<?>> parts) {
		this.parts = parts;
	}

	public Object getPropertyValue(Object key) {
		return properties.get(key);
	}

	public String getStringPropertyValue(Object key) {
		Object value = properties.get(key);
		return value == null ? null : value.toString();
	}

	public ConnectMessagePart<?> getPartById(String partId) {
		return parts.get(partId);
	}

	public ConnectMessagePart<?> getPartByPartNumber(int partNumber) {
		// Linear scan: the first part found with that number is returned, or null when none
		// matches.
		for (ConnectMessagePart<?> part : parts.values()) {
			if (part.getPartNumber() == partNumber) {
				return part;
			}
		}
		return null;
	}

	public void addPart(String partKey, ConnectMessagePart<?> part) {
		// Read the old entry before the put so that its number can be reused.
		ConnectMessagePart<?> old = parts.get(partKey);
		part.setId(partKey);
		// A new key takes the current count: adding a, b, c gives 0, 1, 2; adding b again keeps 1
		// and the size stays 3.
		part.setPartNumber(old == null ? parts.size() : old.getPartNumber());
		parts.put(partKey, part);
	}

	public void addProperty(Object key, Object value) {
		properties.put(key, value);
	}

	public void addProperties(Properties properties) {
		this.properties.putAll(properties);
	}

	public void addProperties(Map<Object, Object> properties) {
		this.properties.putAll(properties);
	}

	public int getNumberOfParts() {
		return parts.size();
	}

	public boolean containsProperty(Object key) {
		return properties.containsKey(key);
	}

	public ConnectMessagePart<?> getFirstPart() {
		return getPartByPartNumber(0);
	}

	public ConnectMessagePart<?> getLastPart() {
		// On an empty message this asks for number -1 and so returns null.
		return getPartByPartNumber(parts.size() - 1);
	}

	/** The envelope ConnectMessageToObjectTransformer writes for "ALL-XML". */
	public String toXML() {
		StringBuilder sb = new StringBuilder();
		sb.append("<ConnectMessage>").append(EOL).append("<props>").append(EOL);
		// Same prop layout as a part's toXML; the order follows the hash table, not insertion.
		for (Object key : properties.keySet()) {
			sb.append("<prop name=\"").append(StringEscapeUtils.escapeXml(String.valueOf(key))).append("\" value=\"")
					.append(StringEscapeUtils.escapeXml(String.valueOf(properties.get(key)))).append("\"/>").append(EOL);
		}
		sb.append("</props>").append(EOL).append("<parts>").append(EOL);
		// Walks numbers 0 to size-1 instead of the map, so parts come out in number order; this
		// relies on the numbers being dense, as addPart keeps them.
		for (int i = 0; i < parts.size(); i++) {
			sb.append(getPartByPartNumber(i).toXML());
		}
		sb.append("</parts>").append(EOL).append("</ConnectMessage>").append(EOL);
		return sb.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("ConnectMessage properties=").append(properties);
		for (int i = 0; i < parts.size(); i++) {
			sb.append(EOL).append(getPartByPartNumber(i));
		}
		return sb.toString();
	}
}
