package com.torvolia.myesb.deployment.xml.impl.binding;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java element interface in the com.torvolia.myesb.deployment.xml.impl.binding package.
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.torvolia.myesb.deployment.xml.impl.binding
	 * 
	 */
	public ObjectFactory() {
	}

	/**
	* Create an instance of {@link InterfaceDefinitionType }
	* 
	*/
	public InterfaceDefinitionType createInterfaceDefinitionType() {
		// Building a JAXBContext from this package name starts from the classes these methods
		// return. A new bound root class therefore needs a method here. Each call returns a new,
		// empty instance.
		return new InterfaceDefinitionType();
	}

	/**
	* Create an instance of {@link InterfaceInstance }
	* 
	*/
	public InterfaceInstance createInterfaceInstance() {
		// InterfaceInstance and InterfaceDefinition both extend InterfaceDefinitionType, so each
		// has its own method and root element.
		return new InterfaceInstance();
	}

	/**
	* Create an instance of {@link InterfaceInstance.Mapping }
	* 
	*/
	public InterfaceInstance.Mapping createInterfaceInstanceMapping() {
		// Nested types are named by their full outer path, so InterfaceInstance.Mapping and the
		// top-level Mapping have separate methods.
		return new InterfaceInstance.Mapping();
	}

	/**
	* Create an instance of {@link Connection }
	* 
	*/
	public Connection createConnection() {
		return new Connection();
	}

	/**
	* Create an instance of {@link Connection.Parameters }
	* 
	*/
	public Connection.Parameters createConnectionParameters() {
		return new Connection.Parameters();
	}

	/**
	* Create an instance of {@link InterfaceDefinitionType.Resources }
	* 
	*/
	public InterfaceDefinitionType.Resources createInterfaceDefinitionTypeResources() {
		return new InterfaceDefinitionType.Resources();
	}

	/**
	* Create an instance of {@link InterfaceDefinitionType.MappingDefinition }
	* 
	*/
	public InterfaceDefinitionType.MappingDefinition createInterfaceDefinitionTypeMappingDefinition() {
		return new InterfaceDefinitionType.MappingDefinition();
	}

	/**
	* Create an instance of {@link ConnectionDefinition }
	* 
	*/
	public ConnectionDefinition createConnectionDefinition() {
		return new ConnectionDefinition();
	}

	/**
	* Create an instance of {@link ConnectionDefinition.Parameters }
	* 
	*/
	public ConnectionDefinition.Parameters createConnectionDefinitionParameters() {
		return new ConnectionDefinition.Parameters();
	}

	/**
	* Create an instance of {@link InterfaceDefinitions }
	* 
	*/
	public InterfaceDefinitions createInterfaceDefinitions() {
		return new InterfaceDefinitions();
	}

	/**
	* Create an instance of {@link InterfaceDefinition }
	* 
	*/
	public InterfaceDefinition createInterfaceDefinition() {
		return new InterfaceDefinition();
	}

	/**
	* Create an instance of {@link ResourceType }
	* 
	*/
	public ResourceType createResourceType() {
		return new ResourceType();
	}

	/**
	* Create an instance of {@link ParameterDefinition }
	* 
	*/
	public ParameterDefinition createParameterDefinition() {
		return new ParameterDefinition();
	}

	/**
	* Create an instance of {@link Mapping }
	* 
	*/
	public Mapping createMapping() {
		// This is the top-level Mapping, not InterfaceInstance.Mapping.
		return new Mapping();
	}

	/**
	* Create an instance of {@link InterfaceInstance.Mapping.Entry }
	* 
	*/
	public InterfaceInstance.Mapping.Entry createInterfaceInstanceMappingEntry() {
		return new InterfaceInstance.Mapping.Entry();
	}

	/**
	* Create an instance of {@link Connection.Parameters.Entry }
	* 
	*/
	public Connection.Parameters.Entry createConnectionParametersEntry() {
		return new Connection.Parameters.Entry();
	}

	/**
	* Create an instance of {@link InterfaceDefinitionType.Resources.Extraresources }
	* 
	*/
	public InterfaceDefinitionType.Resources.Extraresources createInterfaceDefinitionTypeResourcesExtraresources() {
		return new InterfaceDefinitionType.Resources.Extraresources();
	}

	/**
	* Create an instance of {@link InterfaceDefinitionType.MappingDefinition.Entry }
	* 
	*/
	public InterfaceDefinitionType.MappingDefinition.Entry createInterfaceDefinitionTypeMappingDefinitionEntry() {
		return new InterfaceDefinitionType.MappingDefinition.Entry();
	}

	/**
	* Create an instance of {@link ConnectionDefinition.Parameters.Entry }
	* 
	*/
	public ConnectionDefinition.Parameters.Entry createConnectionDefinitionParametersEntry() {
		return new ConnectionDefinition.Parameters.Entry();
	}

}
