package com.torvolia.myesb.deployment.xml.deployinterface.impl.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * 
 * <p>
 * Java class for deployInterfaceType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="deployInterfaceType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="adapterName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="adapterDescription" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="adapterImage" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="adapterDisplayName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="propertyFileName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="businessAdapterId" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="adapterId" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="genericProperties">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="property" type="{http://www.torvolia.com/deploy-interface}propertyType" maxOccurs="unbounded"/>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="channels">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="channel" type="{http://www.torvolia.com/deploy-interface}channelType" maxOccurs="unbounded"/>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "deployInterfaceType", propOrder = { "adapterName", "adapterDescription", "adapterImage",
		"adapterDisplayName", "propertyFileName", "businessAdapterId", "adapterId", "genericProperties", "channels" })
@XmlSeeAlso({ DeployInterface.class })
public class DeployInterfaceType {

	// Fields are bound directly, and propOrder lists them in the schema sequence. A field renamed
	// without updating propOrder breaks the JAXB context. @XmlSeeAlso makes a context built for
	// this type also know DeployInterface, the root element subclass. required is not checked on
	// unmarshalling without a schema, so adapterName can still be null.
	@XmlElement(required = true)
	protected String adapterName;
	
	// Optional in the schema (minOccurs 0). Like adapterImage, adapterDisplayName,
	// businessAdapterId and adapterId, it is null when the element is absent.
	protected String adapterDescription;
	
	protected String adapterImage;
	
	// When this is null or empty, DeployInterfaceFactory substitutes adapterName.
	protected String adapterDisplayName;
	
	// Required in the schema, but null after unmarshalling a document that omits it, unless a
	// schema validates the input.
	@XmlElement(required = true)
	protected String propertyFileName;
	
	protected String businessAdapterId;
	
	protected String adapterId;
	
	// Required in the schema. A document that lacks the element still unmarshals, leaving this
	// null, so readers check it before use.
	@XmlElement(required = true)
	protected DeployInterfaceType.GenericProperties genericProperties;
	
	// Same rule as genericProperties: null when the element is missing, so readers check before
	// use.
	@XmlElement(required = true)
	protected DeployInterfaceType.Channels channels;

	/**
	 * Gets the value of the adapterName property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getAdapterName() {
		return adapterName;
	}

	/**
	 * Sets the value of the adapterName property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setAdapterName(String value) {
		this.adapterName = value;
	}

	/**
	 * Gets the value of the adapterDescription property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getAdapterDescription() {
		return adapterDescription;
	}

	/**
	 * Sets the value of the adapterDescription property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setAdapterDescription(String value) {
		this.adapterDescription = value;
	}

	/**
	 * Gets the value of the adapterImage property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getAdapterImage() {
		return adapterImage;
	}

	/**
	 * Sets the value of the adapterImage property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setAdapterImage(String value) {
		this.adapterImage = value;
	}

	/**
	 * Gets the value of the adapterDisplayName property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getAdapterDisplayName() {
		return adapterDisplayName;
	}

	/**
	 * Sets the value of the adapterDisplayName property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setAdapterDisplayName(String value) {
		this.adapterDisplayName = value;
	}

	/**
	 * Gets the value of the propertyFileName property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getPropertyFileName() {
		return propertyFileName;
	}

	/**
	 * Sets the value of the propertyFileName property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setPropertyFileName(String value) {
		this.propertyFileName = value;
	}

	/**
	 * Gets the value of the businessAdapterId property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getBusinessAdapterId() {
		return businessAdapterId;
	}

	/**
	 * Sets the value of the businessAdapterId property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setBusinessAdapterId(String value) {
		this.businessAdapterId = value;
	}

	/**
	 * Gets the value of the adapterId property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getAdapterId() {
		return adapterId;
	}

	/**
	 * Sets the value of the adapterId property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setAdapterId(String value) {
		this.adapterId = value;
	}

	/**
	 * Gets the value of the genericProperties property.
	 * 
	 * @return possible object is {@link DeployInterfaceType.GenericProperties }
	 * 
	 */
	public DeployInterfaceType.GenericProperties getGenericProperties() {
		return genericProperties;
	}

	/**
	 * Sets the value of the genericProperties property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link DeployInterfaceType.GenericProperties }
	 * 
	 */
	public void setGenericProperties(DeployInterfaceType.GenericProperties value) {
		this.genericProperties = value;
	}

	/**
	 * Gets the value of the channels property.
	 * 
	 * @return possible object is {@link DeployInterfaceType.Channels }
	 * 
	 */
	public DeployInterfaceType.Channels getChannels() {
		return channels;
	}

	/**
	 * Sets the value of the channels property.
	 * 
	 * @param value
	 *            allowed object is {@link DeployInterfaceType.Channels }
	 * 
	 */
	public void setChannels(DeployInterfaceType.Channels value) {
		this.channels = value;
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
	 *         &lt;element name="channel" type="{http://www.torvolia.com/deploy-interface}channelType" maxOccurs="unbounded"/>
	 *       &lt;/sequence>
	 *     &lt;/restriction>
	 *   &lt;/complexContent>
	 * &lt;/complexType>
	 * </pre>
	 * 
	 * 
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "channel" })
	public static class Channels {

		// Stays null until a channel element is unmarshalled or getChannel is first called.
		protected List<ChannelType> channel;

		/**
		 * Gets the value of the channel property.
		 * 
		 * <p>
		 * This accessor method returns a reference to the live list, not a
		 * snapshot. Therefore any modification you make to the returned list
		 * will be present inside the JAXB object. This is why there is not a
		 * <CODE>set</CODE> method for the channel property.
		 * 
		 * <p>
		 * For example, to add a new item, do as follows:
		 * 
		 * <pre>
		 * getChannel().add(newItem);
		 * </pre>
		 * 
		 * 
		 * <p>
		 * Objects of the following type(s) are allowed in the list
		 * {@link ChannelType }
		 * 
		 * 
		 */
		public List<ChannelType> getChannel() {
			// Created on demand, so getChannel never returns null, and an empty list means no
			// channels. Changes to the returned list go straight into this object.
			if (channel == null) {
				channel = new ArrayList<ChannelType>();
			}
			return this.channel;
		}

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
	public static class GenericProperties {

		// Stays null until a property element is unmarshalled or getProperty is first called.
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
			// Created on demand, so getProperty never returns null. The returned list is the one
			// held here, not a copy.
			if (property == null) {
				property = new ArrayList<PropertyType>();
			}
			return this.property;
		}

	}

}
