/*
 * JAXB binding holding three optional strings for one connection parameter, written in the order
 * propertyName, description, defaultValue using field access. It has no nested types and performs
 * no checks, so any of the values is null after unmarshalling when its element is absent.
 */
package com.torvolia.myesb.deployment.xml.impl.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ParameterDefinition complex type: one connection parameter of an interface
 * definition, the value of a {@link ConnectionDefinition.Parameters.Entry}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ParameterDefinition", propOrder = { "propertyName", "description", "defaultValue" })
public class ParameterDefinition {

	protected String propertyName;
	protected String description;
	protected String defaultValue;

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String value) {
		this.propertyName = value;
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

}
