/*
 * A mutable data holder with no behaviour of its own. The outer object carries adapter-wide fields
 * plus two lists, and the two inner classes model the list elements, with ChannelType reusing
 * PropertyDescriptor for its own properties. Both inner classes are non-static, so each instance
 * must be created through an enclosing object, as in outer.new PropertyDescriptor(). Every field
 * defaults to null, lists included. Each setter stores the reference it is given, so a list the
 * caller changes later changes here too.
 */
package com.torvolia.myesb.deployment.pojo;

import java.util.List;

/**
 * The deploy interface of an adapter bundle as the console shows and edits it: the adapter's
 * texts and image, its property file, the generic properties and the channels with their
 * properties. Property values are filled in from the bundle's property file.
 */
public class DeployInterface {

	/**
	 * adapterName and adapterDisplayName are independent strings; nothing here fills one from the
	 * other.
	 */
	private String adapterName;
	private String adapterDisplayName;
	private String adapterDescription;
	/**
	 * The image location is kept alongside the encoded image and its media type. Setting one
	 * leaves the others untouched, so they can disagree.
	 */
	private String adapterImageLocation;
	private String adapterImage;
	private String adapterImageMediaType;
	private String businessAdapterId;
	private String adapterId;
	/**
	 * Only the name is held; this class reads and writes no file.
	 */
	private String propertyFileName;
	/**
	 * Null until set, so callers iterating it must handle null as well as an empty list.
	 */
	private List<PropertyDescriptor> genericProperties;
	/**
	 * Each channel holds its own property list, separate from genericProperties, so nothing here
	 * stops one key from appearing in both.
	 */
	private List<ChannelType> channels;

	public String getAdapterName() {
		return adapterName;
	}

	public void setAdapterName(String adapterName) {
		this.adapterName = adapterName;
	}

	public String getAdapterDisplayName() {
		return adapterDisplayName;
	}

	public void setAdapterDisplayName(String adapterDisplayName) {
		this.adapterDisplayName = adapterDisplayName;
	}

	public String getAdapterDescription() {
		return adapterDescription;
	}

	public void setAdapterDescription(String adapterDescription) {
		this.adapterDescription = adapterDescription;
	}

	public String getAdapterImageLocation() {
		return adapterImageLocation;
	}

	public void setAdapterImageLocation(String adapterImageLocation) {
		this.adapterImageLocation = adapterImageLocation;
	}

	/** The adapter image, Base64 encoded. */
	public String getAdapterImage() {
		return adapterImage;
	}

	public void setAdapterImage(String adapterImage) {
		this.adapterImage = adapterImage;
	}

	public String getAdapterImageMediaType() {
		return adapterImageMediaType;
	}

	public void setAdapterImageMediaType(String adapterImageMediaType) {
		this.adapterImageMediaType = adapterImageMediaType;
	}

	public String getBusinessAdapterId() {
		return businessAdapterId;
	}

	public void setBusinessAdapterId(String businessAdapterId) {
		this.businessAdapterId = businessAdapterId;
	}

	public String getAdapterId() {
		return adapterId;
	}

	public void setAdapterId(String adapterId) {
		this.adapterId = adapterId;
	}

	public String getPropertyFileName() {
		return propertyFileName;
	}

	public void setPropertyFileName(String propertyFileName) {
		this.propertyFileName = propertyFileName;
	}

	public List<PropertyDescriptor> getGenericProperties() {
		return genericProperties;
	}

	public void setGenericProperties(List<PropertyDescriptor> genericProperties) {
		this.genericProperties = genericProperties;
	}

	public List<ChannelType> getChannels() {
		return channels;
	}

	public void setChannels(List<ChannelType> channels) {
		this.channels = channels;
	}

	/**
	 * One property: its key in the property file, how it is shown and chosen, and its value.
	 */
	public class PropertyDescriptor {

		/**
		 * Just a string; uniqueness across properties or channels is not checked here.
		 */
		private String key;
		private String displayName;
		private String description;
		/**
		 * defaultValue and value are separate fields. Setting one never changes the other, and
		 * value stays null until assigned.
		 */
		private String defaultValue;
		/**
		 * Free text; this class enforces no set of allowed types.
		 */
		private String valueType;
		private String imageLocation;
		/**
		 * parentPropertyKey and parentPropertyKeyTriggerValue are plain strings; nothing in this
		 * class looks up the key or compares the value.
		 */
		private String parentPropertyKey;
		private String parentPropertyKeyTriggerValue;
		/**
		 * Null or a list stored as given; nothing checks value against its entries.
		 */
		private List<String> selectValues;
		private String value;

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public String getDisplayName() {
			return displayName;
		}

		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getDefaultValue() {
			return defaultValue;
		}

		public void setDefaultValue(String defaultValue) {
			this.defaultValue = defaultValue;
		}

		public String getValueType() {
			return valueType;
		}

		public void setValueType(String valueType) {
			this.valueType = valueType;
		}

		public String getImageLocation() {
			return imageLocation;
		}

		public void setImageLocation(String imageLocation) {
			this.imageLocation = imageLocation;
		}

		public String getParentPropertyKey() {
			return parentPropertyKey;
		}

		public void setParentPropertyKey(String parentPropertyKey) {
			this.parentPropertyKey = parentPropertyKey;
		}

		public String getParentPropertyKeyTriggerValue() {
			return parentPropertyKeyTriggerValue;
		}

		public void setParentPropertyKeyTriggerValue(String parentPropertyKeyTriggerValue) {
			this.parentPropertyKeyTriggerValue = parentPropertyKeyTriggerValue;
		}

		public List<String> getSelectValues() {
			return selectValues;
		}

		public void setSelectValues(List<String> selectValues) {
			this.selectValues = selectValues;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

	}

	/**
	 * One channel of the adapter with its own properties.
	 */
	public class ChannelType {

		/**
		 * channelName, channelDescription and channelImageLocation are plain strings with no
		 * checks or defaults.
		 */
		private String channelName;
		private String channelDescription;
		private String channelImageLocation;
		/**
		 * Elements are the same PropertyDescriptor type as genericProperties, so a channel's
		 * properties carry the same fields as the generic ones.
		 */
		private List<PropertyDescriptor> channelProperties;

		public String getChannelName() {
			return channelName;
		}

		public void setChannelName(String channelName) {
			this.channelName = channelName;
		}

		public String getChannelDescription() {
			return channelDescription;
		}

		public void setChannelDescription(String channelDescription) {
			this.channelDescription = channelDescription;
		}

		public String getChannelImageLocation() {
			return channelImageLocation;
		}

		public void setChannelImageLocation(String channelImageLocation) {
			this.channelImageLocation = channelImageLocation;
		}

		public List<PropertyDescriptor> getChannelProperties() {
			return channelProperties;
		}

		public void setChannelProperties(List<PropertyDescriptor> channelProperties) {
			this.channelProperties = channelProperties;
		}

	}

}
