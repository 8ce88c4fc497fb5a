package com.torvolia.myesb.deployment.xml.impl.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Mapping complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "mapping", propOrder = { "recipientName", "recipientValue", "sourceName", "sourceValue" })
public class Mapping {

	// Bound under the schema type name mapping in the package namespace. It serves as the entry
	// value in both MappingDefinition.Entry and InterfaceInstance.Mapping.Entry. All four elements
	// are optional, so any of them may be null after unmarshalling.
	protected String recipientName;
	protected String recipientValue;
	protected String sourceName;
	protected String sourceValue;

	/**
	 * Gets the value of the recipientName property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getRecipientName() {
		return recipientName;
	}

	/**
	 * Sets the value of the recipientName property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setRecipientName(String value) {
		this.recipientName = value;
	}

	/**
	 * Gets the value of the recipientValue property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getRecipientValue() {
		return recipientValue;
	}

	/**
	 * Sets the value of the recipientValue property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setRecipientValue(String value) {
		this.recipientValue = value;
	}

	/**
	 * Gets the value of the sourceName property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getSourceName() {
		return sourceName;
	}

	/**
	 * Sets the value of the sourceName property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setSourceName(String value) {
		this.sourceName = value;
	}

	/**
	 * Gets the value of the sourceValue property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getSourceValue() {
		return sourceValue;
	}

	/**
	 * Sets the value of the sourceValue property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setSourceValue(String value) {
		this.sourceValue = value;
	}

}
