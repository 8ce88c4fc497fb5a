/*
 * Base class for a message part: keeps the id, part number, a Properties table and generic
 * content, and leaves the text conversion (getStringContent) to subclasses. toXML and toString
 * both go through that conversion. Java serialisation writes the content separately through
 * serialForm and reads it back through restore; subclasses override these when their content type
 * cannot be serialised as is.
 */
package com.torvolia.myesb.eaf.pojo.impl;

import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePart;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePartContentType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Common state of every part: id, part number, properties and content. Subclasses fix the type and
 * how the content reads and writes as text.
 */
public abstract class AbstractConnectMessagePart<T> implements ConnectMessagePart<T> {

	private static final long serialVersionUID = 1L;

	/**
	 * Platform line separator, so the XML text differs between systems in its line endings.
	 */
	private static final String EOL = System.getProperty("line.separator");

	private Properties properties = new Properties();
	private String id;
	private int partNumber;
	/**
	 * Transient so default serialisation skips it; writeObject and readObject carry it instead,
	 * through serialForm and restore.
	 */
	protected transient T content;

	/**
	 * Fixed by each subclass constructor and never changed afterwards.
	 */
	private final ConnectMessagePartContentType type;

	protected AbstractConnectMessagePart(ConnectMessagePartContentType type) {
		this.type = type;
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public ConnectMessagePartContentType getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getPartNumber() {
		return partNumber;
	}

	public void setPartNumber(int partNumber) {
		this.partNumber = partNumber;
	}

	public T getContent() {
		return content;
	}

	public void setContent(T content) {
		this.content = content;
	}

	public Object getPropertyValue(Object key) {
		return properties.get(key);
	}

	public void addProperty(Object key, Object value) {
		properties.put(key, value);
	}

	public void addProperties(Properties properties) {
		this.properties.putAll(properties);
	}

	public boolean containsProperty(Object key) {
		return properties.containsKey(key);
	}

	/**
	 * The same part layout ConnectMessageToObjectTransformer writes for exception parts: id, index
	 * and type, the properties, and the text content in CDATA.
	 */
	public String toXML() {
		StringBuilder sb = new StringBuilder();
		// The id and the property names and values are XML-escaped; the part number and type are
		// written unescaped, the type through its toString.
		sb.append("<part id=\"").append(StringEscapeUtils.escapeXml(id)).append("\" index=\"").append(partNumber)
				.append("\" type=\"").append(type).append("\">").append(EOL);
		sb.append("<props>").append(EOL);
		// Properties is a hash table, so the prop elements come out in no fixed order.
		for (Object key : properties.keySet()) {
			sb.append("<prop name=\"").append(StringEscapeUtils.escapeXml(String.valueOf(key))).append("\" value=\"")
					.append(StringEscapeUtils.escapeXml(String.valueOf(properties.get(key)))).append("\"/>").append(EOL);
		}
		sb.append("</props>").append(EOL);
		String text = getStringContent();
		// A null text gives an empty CDATA section. Each "]]>" inside is split across two sections
		// so it cannot end the CDATA early, e.g. a]]>b becomes a]]]]><![CDATA[>b, which a parser
		// reads back as a]]>b.
		sb.append("<content><![CDATA[").append(text == null ? "" : text.replace("]]>", "]]]]><![CDATA[>")).append("]]></content>").append(EOL);
		sb.append("</part>").append(EOL);
		return sb.toString();
	}

	/** What the content is written as when the part is serialised. */
	protected Object serialForm() {
		return content;
	}

	@SuppressWarnings("unchecked")
	protected void restore(Object serialForm) {
		content = (T) serialForm;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// Default fields first, then the content object; readObject must read them in the same
		// order.
		out.defaultWriteObject();
		out.writeObject(serialForm());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Runs after defaultReadObject, so id, number and properties are already set when a
		// subclass rebuilds its content.
		restore(in.readObject());
	}

	@Override
	public String toString() {
		return "part " + partNumber + " id=" + id + " type=" + type + " properties=" + properties + " content=" + getStringContent();
	}
}
