package com.torvolia.myesb.deployment.xml.impl.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>InterfaceInstance entry
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "destination", "mapping", "source", "testResultPrototype", "testResultText",
		"deploymentStates", "deploymentMode", "installState" })
@XmlRootElement(name = "InterfaceInstance")
public class InterfaceInstance extends InterfaceDefinitionType {

	// The class inherits every InterfaceDefinitionType element, and those are written first. The
	// elements here follow them in propOrder order.
	protected Connection destination;
	@XmlElement(required = true)
	protected Mapping mapping;
	protected Connection source;
	// nillable means a null item in the list is written as an empty element marked xsi:nil instead
	// of being dropped.
	@XmlElement(nillable = true)
	protected List<String> testResultPrototype;
	protected String testResultText;
	@XmlElement(required = true)
	protected DeploymentStatesType deploymentStates;
	@XmlElement(required = true)
	protected DeploymentModeType deploymentMode;
	@XmlElement(required = true)
	protected InstallStateType installState;

	/**
	 * Gets the value of the destination property.
	 * 
	 * @return possible object is {@link Connection }
	 * 
	 */
	public Connection getDestination() {
		return destination;
	}

	/**
	 * Sets the value of the destination property.
	 * 
	 * @param value allowed object is {@link Connection }
	 * 
	 */
	public void setDestination(Connection value) {
		this.destination = value;
	}

	/**
	 * Gets the value of the mapping property.
	 * 
	 * @return possible object is {@link Mapping }
	 * 
	 */
	public Mapping getMapping() {
		return mapping;
	}

	/**
	 * Sets the value of the mapping property.
	 * 
	 * @param value allowed object is {@link Mapping }
	 * 
	 */
	public void setMapping(Mapping value) {
		this.mapping = value;
	}

	/**
	 * Gets the value of the source property.
	 * 
	 * @return possible object is {@link Connection }
	 * 
	 */
	public Connection getSource() {
		return source;
	}

	/**
	 * Sets the value of the source property.
	 * 
	 * @param value allowed object is {@link Connection }
	 * 
	 */
	public void setSource(Connection value) {
		this.source = value;
	}

	/**
	 * Gets the value of the testResultPrototype property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public List<String> getTestResultPrototype() {
		// Lazily created so it is never null. There is no setter, so contents are replaced through
		// this list.
		if (testResultPrototype == null) {
			testResultPrototype = new ArrayList<String>();
		}
		return this.testResultPrototype;
	}

	/**
	 * Gets the value of the testResultText property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getTestResultText() {
		return testResultText;
	}

	/**
	 * Sets the value of the testResultText property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setTestResultText(String value) {
		this.testResultText = value;
	}

	/**
	 * Gets the value of the deploymentStates property.
	 * 
	 * @return possible object is {@link DeploymentStatesType }
	 * 
	 */
	public DeploymentStatesType getDeploymentStates() {
		return deploymentStates;
	}

	/**
	 * Sets the value of the deploymentStates property.
	 * 
	 * @param value allowed object is {@link DeploymentStatesType }
	 * 
	 */
	public void setDeploymentStates(DeploymentStatesType value) {
		this.deploymentStates = value;
	}

	/**
	 * Gets the value of the deploymentMode property.
	 * 
	 * @return possible object is {@link DeploymentModeType }
	 * 
	 */
	public DeploymentModeType getDeploymentMode() {
		return deploymentMode;
	}

	/**
	 * Sets the value of the deploymentMode property.
	 * 
	 * @param value allowed object is {@link DeploymentModeType }
	 * 
	 */
	public void setDeploymentMode(DeploymentModeType value) {
		this.deploymentMode = value;
	}

	/**
	 * Gets the value of the installState property.
	 * 
	 * @return possible object is {@link InstallStateType }
	 * 
	 */
	public InstallStateType getInstallState() {
		return installState;
	}

	/**
	 * Sets the value of the installState property.
	 * 
	 * @param value allowed object is {@link InstallStateType }
	 * 
	 */
	public void setInstallState(InstallStateType value) {
		this.installState = value;
	}

	/**
	 * <p>
	 * Java class for anonymous complex type.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "entry" })
	public static class Mapping {

		// Filled by JAXB through the field; callers add entries through getEntry.
		protected List<Entry> entry;

		/**
		 * Gets the value of the entry property.
		 * 
		 * @return possible object is {@link Entry }
		 * 
		 */
		public List<Entry> getEntry() {
			// Created on first access; the list returned is the backing list itself.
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

			protected String key;
			// Fully qualified because the enclosing nested Mapping hides the top-level Mapping
			// inside InterfaceInstance.
			protected com.torvolia.myesb.deployment.xml.impl.binding.Mapping value;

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
			 * @return possible object is {@link com.torvolia.myesb.deployment.xml.impl.binding.Mapping }
			 * 
			 */
			public com.torvolia.myesb.deployment.xml.impl.binding.Mapping getValue() {
				return value;
			}

			/**
			 * Sets the value of the value property.
			 * 
			 * @param value allowed object is {@link com.torvolia.myesb.deployment.xml.impl.binding.Mapping }
			 * 
			 */
			public void setValue(com.torvolia.myesb.deployment.xml.impl.binding.Mapping value) {
				this.value = value;
			}

		}

	}

}
