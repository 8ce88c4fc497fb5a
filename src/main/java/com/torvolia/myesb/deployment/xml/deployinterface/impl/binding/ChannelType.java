package com.torvolia.myesb.deployment.xml.deployinterface.impl.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * 
 * <p>
 * Java class for channelType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="channelType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="channelName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="channelDescription" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="channelImage" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="properties" type="{http://www.torvolia.com/deploy-interface}properties"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "channelType", propOrder = { "channelName", "channelDescription", "channelImage", "properties" })
public class ChannelType {

	// JAXB binds fields directly, so the getters and setters are not involved in reading XML.
	// propOrder must list the field names in the schema sequence order; renaming a field means
	// updating propOrder. required only shapes the schema and marshalling. Without schema
	// validation, unmarshalling leaves this field null if the element is missing.
	@XmlElement(required = true)
	protected String channelName;

	// Optional in the schema, so this is null when the element is absent. The same applies to
	// channelImage.
	protected String channelDescription;

	protected String channelImage;

	// Required in the schema, but null after unmarshalling a document that lacks it. Callers check
	// for null before use.
	@XmlElement(required = true)
	protected ChannelType.Properties properties;

	/**
	 * Gets the value of the channelName property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getChannelName() {
		return channelName;
	}

	/**
	 * Sets the value of the channelName property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setChannelName(String value) {
		this.channelName = value;
	}

	/**
	 * Gets the value of the channelDescription property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getChannelDescription() {
		return channelDescription;
	}

	/**
	 * Sets the value of the channelDescription property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setChannelDescription(String value) {
		this.channelDescription = value;
	}

	/**
	 * Gets the value of the channelImage property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getChannelImage() {
		return channelImage;
	}

	/**
	 * Sets the value of the channelImage property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setChannelImage(String value) {
		this.channelImage = value;
	}

	/**
	 * Gets the value of the properties property.
	 * 
	 * @return possible object is {@link ChannelType.Properties }
	 * 
	 */
	public ChannelType.Properties getProperties() {
		return properties;
	}

	/**
	 * Sets the value of the properties property.
	 * 
	 * @param value
	 *            allowed object is {@link ChannelType.Properties }
	 * 
	 */
	public void setProperties(ChannelType.Properties value) {
		this.properties = value;
	}

	/**
	 * <p>
	 * Java class for anonymous complex type.
	 * 
	 * <p>
	 * The following schema fragment specifies the expected content contained
	 * within this class.
	 * 
	 * <pre>
	 * &lt;complexType>
	 *   &lt;complexContent>
	 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
	 *       &lt;sequence>
	 *         &lt;element name="property" type="{http://www.torvolia.com/deploy-interface}propertyType" maxOccurs="unbounded"/>
	 *       &lt;/sequence>
	 *     &lt;/restriction>
	 *   &lt;/complexContent>
	 * &lt;/complexType>
	 * </pre>
	 * 
	 * 
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "property" })
	public static class Properties {

		// Stays null until the element is unmarshalled or getProperty is first called.
		protected List<PropertyType> property;

		/**
		 * Gets the value of the property property.
		 * 
		 * <p>
		 * This accessor method returns a reference to the live list, not a
		 * snapshot. Therefore any modification you make to the returned list
		 * will be present inside the JAXB object. This is why there is not a
		 * <CODE>set</CODE> method for the property property.
		 * 
		 * <p>
		 * For example, to add a new item, do as follows:
		 * 
		 * <pre>
		 * getProperty().add(newItem);
		 * </pre>
		 * 
		 * 
		 * <p>
		 * Objects of the following type(s) are allowed in the list
		 * {@link PropertyType }
		 * 
		 * 
		 */
		public List<PropertyType> getProperty() {
			// Created on demand, so getProperty never returns null. Callers add to this same list
			// directly.
			if (property == null) {
				property = new ArrayList<PropertyType>();
			}
			return this.property;
		}

	}

}
