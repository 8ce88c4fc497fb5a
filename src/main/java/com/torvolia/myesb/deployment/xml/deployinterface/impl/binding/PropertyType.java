/*
 * JAXB binding of one property entry, using field access and writing elements in the propOrder
 * sequence. Every value is kept as a String except the optional nested list of select values.
 * Nothing here is validated or converted, so the class itself gives no meaning to valueType, image
 * or the two parent fields; they are carried exactly as read.
 */
package com.torvolia.myesb.deployment.xml.deployinterface.impl.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for propertyType complex type: one property of a deploy interface, in the generic
 * properties or in a channel's properties.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "propertyType", propOrder = { "key", "displayName", "description", "defaultValue", "valueType",
		"image", "parentProperty", "parentPropertyTriggerValue", "selectValues" })
public class PropertyType {

	// Marked required for the schema this binding describes; the setter itself still accepts null,
	// and so does the field after construction.
	@XmlElement(required = true)
	protected String key;
	protected String displayName;
	protected String description;
	protected String defaultValue;
	protected String valueType;
	protected String image;
	protected String parentProperty;
	protected String parentPropertyTriggerValue;
	// Stays null when the XML has no selectValues element, unlike the list inside it, which is
	// created on first read.
	protected PropertyType.SelectValues selectValues;

	public String getKey() {
		return key;
	}

	public void setKey(String value) {
		this.key = value;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String value) {
		this.displayName = value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String value) {
		this.defaultValue = value;
	}

	public String getValueType() {
		return valueType;
	}

	public void setValueType(String value) {
		this.valueType = value;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String value) {
		this.image = value;
	}

	public String getParentProperty() {
		return parentProperty;
	}

	public void setParentProperty(String value) {
		this.parentProperty = value;
	}

	public String getParentPropertyTriggerValue() {
		return parentPropertyTriggerValue;
	}

	public void setParentPropertyTriggerValue(String value) {
		this.parentPropertyTriggerValue = value;
	}

	public PropertyType.SelectValues getSelectValues() {
		return selectValues;
	}

	public void setSelectValues(PropertyType.SelectValues value) {
		this.selectValues = value;
	}

	/**
	 * <p>
	 * Java class for anonymous complex type: the values a select property offers.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "value" })
	public static class SelectValues {

		// Left null until first read; getValue creates it.
		protected List<String> value;

		// Creates the list on the first call and returns the live list, so callers add values
		// through it directly; there is no setter, and this getter never returns null.
		public List<String> getValue() {
			if (value == null) {
				value = new ArrayList<String>();
			}
			return this.value;
		}

	}

}
