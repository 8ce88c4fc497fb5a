package com.torvolia.myesb.deployment.xml.impl.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for InterfaceDefinitionType complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InterfaceDefinitionType", propOrder = { "channelImage", "channelTitle", "description",
		"destinationDefinition", "id", "image", "mappingDefinition", "name", "adapterName", "adapterVersion",
		"sourceDefinition", "resources" })
@XmlSeeAlso({ InterfaceInstance.class, InterfaceDefinition.class })
public class InterfaceDefinitionType {

	// Field access means JAXB reads and writes these fields directly and does not call the
	// setters. Every field must also appear in propOrder, whose order fixes the element order on
	// output. @XmlSeeAlso lets a context built from this class also bind InterfaceInstance and
	// InterfaceDefinition.
	protected String channelImage;
	protected String channelTitle;
	protected String description;
	protected ConnectionDefinition destinationDefinition;
	// Boxed so an absent id element stays null rather than 0. Unboxing a null id throws
	// NullPointerException.
	protected Integer id;
	protected String image;
	// required only marks the element as mandatory in a generated schema. Without a schema set on
	// the unmarshaller, a missing element just leaves the field null.
	@XmlElement(required = true)
	protected MappingDefinition mappingDefinition;
	protected String name;
	@XmlElement(required = true)
	protected String adapterName;
	protected String adapterVersion;
	protected ConnectionDefinition sourceDefinition;
	@XmlElement(required = true)
	protected Resources resources;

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
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setChannelImage(String value) {
		this.channelImage = value;
	}

	/**
	 * Gets the value of the channelTitle property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getChannelTitle() {
		return channelTitle;
	}

	/**
	 * Sets the value of the channelTitle property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setChannelTitle(String value) {
		this.channelTitle = value;
	}

	/**
	 * Gets the value of the description property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the value of the description property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setDescription(String value) {
		this.description = value;
	}

	/**
	 * Gets the value of the destinationDefinition property.
	 * 
	 * @return possible object is {@link ConnectionDefinition }
	 * 
	 */
	public ConnectionDefinition getDestinationDefinition() {
		return destinationDefinition;
	}

	/**
	 * Sets the value of the destinationDefinition property.
	 * 
	 * @param value allowed object is {@link ConnectionDefinition }
	 * 
	 */
	public void setDestinationDefinition(ConnectionDefinition value) {
		this.destinationDefinition = value;
	}

	/**
	 * Gets the value of the id property.
	 * 
	 * @return possible object is {@link Integer }
	 * 
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * Sets the value of the id property.
	 * 
	 * @param value allowed object is {@link Integer }
	 * 
	 */
	public void setId(Integer value) {
		this.id = value;
	}

	/**
	 * Gets the value of the image property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getImage() {
		return image;
	}

	/**
	 * Sets the value of the image property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setImage(String value) {
		this.image = value;
	}

	/**
	 * Gets the value of the mappingDefinition property.
	 * 
	 * @return possible object is {@link MappingDefinition }
	 * 
	 */
	public MappingDefinition getMappingDefinition() {
		return mappingDefinition;
	}

	/**
	 * Sets the value of the mappingDefinition property.
	 * 
	 * @param value allowed object is {@link MappingDefinition }
	 * 
	 */
	public void setMappingDefinition(MappingDefinition value) {
		this.mappingDefinition = value;
	}

	/**
	 * Gets the value of the name property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the value of the name property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setName(String value) {
		this.name = value;
	}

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
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setAdapterName(String value) {
		this.adapterName = value;
	}

	/**
	 * Gets the value of the adapterVersion property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getAdapterVersion() {
		return adapterVersion;
	}

	/**
	 * Sets the value of the adapterVersion property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setAdapterVersion(String value) {
		this.adapterVersion = value;
	}

	/**
	 * Gets the value of the sourceDefinition property.
	 * 
	 * @return possible object is {@link ConnectionDefinition }
	 * 
	 */
	public ConnectionDefinition getSourceDefinition() {
		return sourceDefinition;
	}

	/**
	 * Sets the value of the sourceDefinition property.
	 * 
	 * @param value allowed object is {@link ConnectionDefinition }
	 * 
	 */
	public void setSourceDefinition(ConnectionDefinition value) {
		this.sourceDefinition = value;
	}

	/**
	 * Gets the value of the resources property.
	 * 
	 * @return possible object is {@link Resources }
	 * 
	 */
	public Resources getResources() {
		return resources;
	}

	/**
	 * Sets the value of the resources property.
	 * 
	 * @param value allowed object is {@link Resources }
	 * 
	 */
	public void setResources(Resources value) {
		this.resources = value;
	}

	/**
	 * <p>
	 * Java class for anonymous complex type.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "entry" })
	public static class MappingDefinition {

		// Filled by JAXB through the field. There is no setter, so callers add entries to the list
		// that getEntry returns.
		protected List<Entry> entry;

		/**
		 * Gets the value of the entry property.
		 * 
		 * @return possible object is {@link Entry }
		 * 
		 */
		public List<Entry> getEntry() {
			// Created on first access so the getter never returns null. The list returned is the
			// backing list itself, so changes to it change this object.
			if (entry == null) {
				entry = new ArrayList<Entry>();
			}
			return this.entry;
		}

		/**
		 * <p>
		 * Java class for anonymous complex type.
		 */
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = { "key", "value" })
		public static class Entry {

			// Entries form a plain list, so nothing here stops two entries from sharing the same
			// key or keeps them in key order.
			protected String key;
			// This resolves to the top-level Mapping class, because nothing named Mapping is
			// nested in InterfaceDefinitionType.
			protected Mapping value;

			/**
			 * Gets the value of the key property.
			 * 
			 * @return possible object is {@link String }
			 * 
			 */
			public String getKey() {
				return key;
			}

			/**
			 * Sets the value of the key property.
			 * 
			 * @param value allowed object is {@link String }
			 * 
			 */
			public void setKey(String value) {
				this.key = value;
			}

			/**
			 * Gets the value of the value property.
			 * 
			 * @return possible object is {@link Mapping }
			 * 
			 */
			public Mapping getValue() {
				return value;
			}

			/**
			 * Sets the value of the value property.
			 * 
			 * @param value allowed object is {@link Mapping }
			 * 
			 */
			public void setValue(Mapping value) {
				this.value = value;
			}

		}

	}

	/**
	 * <p>
	 * Java class for anonymous complex type.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "resourcebasepath", "channelcontextname", "extraresources" })
	public static class Resources {

		// All three are marked required, but as with the outer fields this is only checked when a
		// schema is applied.
		@XmlElement(required = true)
		protected String resourcebasepath;
		@XmlElement(required = true)
		protected String channelcontextname;
		@XmlElement(required = true)
		protected Extraresources extraresources;

		/**
		 * Gets the value of the resourcebasepath property.
		 * 
		 * @return possible object is {@link String }
		 * 
		 */
		public String getResourcebasepath() {
			return resourcebasepath;
		}

		/**
		 * Sets the value of the resourcebasepath property.
		 * 
		 * @param value allowed object is {@link String }
		 * 
		 */
		public void setResourcebasepath(String value) {
			this.resourcebasepath = value;
		}

		/**
		 * Gets the value of the channelcontextname property.
		 * 
		 * @return possible object is {@link String }
		 * 
		 */
		public String getChannelcontextname() {
			return channelcontextname;
		}

		/**
		 * Sets the value of the channelcontextname property.
		 * 
		 * @param value allowed object is {@link String }
		 * 
		 */
		public void setChannelcontextname(String value) {
			this.channelcontextname = value;
		}

		/**
		 * Gets the value of the extraresources property.
		 * 
		 * @return possible object is {@link Extraresources }
		 * 
		 */
		public Extraresources getExtraresources() {
			return extraresources;
		}

		/**
		 * Sets the value of the extraresources property.
		 * 
		 * @param value allowed object is {@link Extraresources }
		 * 
		 */
		public void setExtraresources(Extraresources value) {
			this.extraresources = value;
		}

		/**
		 * <p>
		 * Java class for anonymous complex type.
		 */
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = { "resource" })
		public static class Extraresources {

			// Filled by JAXB through the field and reached only through getResource, which has no
			// matching setter.
			protected List<ResourceType> resource;

			/**
			 * Gets the value of the resource property.
			 * 
			 * @return possible object is {@link ResourceType }
			 * 
			 */
			public List<ResourceType> getResource() {
				// Lazily created so callers can add to it directly; it is never null after this
				// call.
				if (resource == null) {
					resource = new ArrayList<ResourceType>();
				}
				return this.resource;
			}

		}

	}

}
