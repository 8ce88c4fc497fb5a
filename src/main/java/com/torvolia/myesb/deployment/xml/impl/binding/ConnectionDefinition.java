package com.torvolia.myesb.deployment.xml.impl.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ConnectionDefinition complex type: the source or destination side of an
 * interface definition, its parameters keyed by display name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConnectionDefinition", propOrder = { "parameters" })
public class ConnectionDefinition {

	protected ConnectionDefinition.Parameters parameters;

	public ConnectionDefinition.Parameters getParameters() {
		return parameters;
	}

	public void setParameters(ConnectionDefinition.Parameters value) {
		this.parameters = value;
	}

	/**
	 * <p>Java class for anonymous complex type.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "entry" })
	public static class Parameters {

		protected List<Entry> entry;

		public List<Entry> getEntry() {
			if (entry == null) {
				entry = new ArrayList<Entry>();
			}
			return this.entry;
		}

		/**
		 * <p>Java class for anonymous complex type.
		 */
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = { "key", "value" })
		public static class Entry {

			protected String key;
			protected ParameterDefinition value;

			public String getKey() {
				return key;
			}

			public void setKey(String value) {
				this.key = value;
			}

			public ParameterDefinition getValue() {
				return value;
			}

			public void setValue(ParameterDefinition value) {
				this.value = value;
			}

		}

	}

}
