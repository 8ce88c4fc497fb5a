package com.torvolia.myesb.deployment.xml.deployinterface.impl.binding;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the
 * com.torvolia.myesb.deployment.xml.deployinterface.impl.binding package.
 * 
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * Create a new ObjectFactory that can be used to create new instances of
	 * schema derived classes for package:
	 * com.torvolia.myesb.deployment.xml.deployinterface.impl.binding
	 * 
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link DeployInterfaceType }
	 * 
	 */
	public DeployInterfaceType createDeployInterfaceType() {
		// A JAXB context built from this package name finds this registry class and learns the
		// package's bound types through its create methods. Each method returns a new, empty
		// instance with every field null and no defaults filled in.
		return new DeployInterfaceType();
	}

	/**
	 * Create an instance of {@link ChannelType }
	 * 
	 */
	public ChannelType createChannelType() {
		return new ChannelType();
	}

	/**
	 * Create an instance of {@link PropertyType }
	 * 
	 */
	public PropertyType createPropertyType() {
		return new PropertyType();
	}

	/**
	 * Create an instance of {@link DeployInterface }
	 * 
	 */
	public DeployInterface createDeployInterface() {
		// DeployInterface is the only class here marked as a root element, so a whole document
		// unmarshals to this type.
		return new DeployInterface();
	}

	/**
	 * Create an instance of
	 * {@link DeployInterfaceType.GenericProperties }
	 * 
	 */
	public DeployInterfaceType.GenericProperties createDeployInterfaceTypeGenericProperties() {
		// The nested list holders start empty, and their getters create the list on first access.
		return new DeployInterfaceType.GenericProperties();
	}

	/**
	 * Create an instance of {@link DeployInterfaceType.Channels }
	 * 
	 */
	public DeployInterfaceType.Channels createDeployInterfaceTypeChannels() {
		return new DeployInterfaceType.Channels();
	}

	/**
	 * Create an instance of {@link ChannelType.Properties }
	 * 
	 */
	public ChannelType.Properties createChannelTypeProperties() {
		return new ChannelType.Properties();
	}

	/**
	 * Create an instance of {@link PropertyType.SelectValues }
	 * 
	 */
	public PropertyType.SelectValues createPropertyTypeSelectValues() {
		// SelectValues is nested in PropertyType and needs its own create method to be registered.
		return new PropertyType.SelectValues();
	}

}
