package com.torvolia.myesb.deployment.xml.impl.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "interfaceDefinition" })
@XmlRootElement(name = "interfaceDefinitions")
public class InterfaceDefinitions {

	// Each list item is written as an InterfaceDefinition element. An empty list writes no
	// children, and required is not checked without a schema.
	@XmlElement(name = "InterfaceDefinition", required = true)
	protected List<InterfaceDefinition> interfaceDefinition;

	/**
	 * Gets the value of the interfaceDefinition property.
	 * 
	 * @return possible object is {@link InterfaceDefinition }
	 * 
	 */
	public List<InterfaceDefinition> getInterfaceDefinition() {
		// Lazily created, so this never returns null; callers add to this list directly.
		if (interfaceDefinition == null) {
			interfaceDefinition = new ArrayList<InterfaceDefinition>();
		}
		return this.interfaceDefinition;
	}

}
