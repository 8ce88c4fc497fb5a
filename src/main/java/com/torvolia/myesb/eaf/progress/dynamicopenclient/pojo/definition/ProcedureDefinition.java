/*
 * A procedure's name plus its parameter definitions keyed by parameter name; ProcedureFactory
 * fills the map in place through getParameters.
 */
package com.torvolia.myesb.eaf.progress.dynamicopenclient.pojo.definition;

import java.util.HashMap;
import java.util.Map;

/** A procedure on the AppServer and its parameters by name. */
public class ProcedureDefinition {

	private String name;
	/**
	 * A HashMap, so iteration and toString order do not follow the parameter index; use
	 * ParameterDefinition.getIndex for position.
	 */
	private Map<String, ParameterDefinition> parameters = new HashMap<String, ParameterDefinition>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Map<String, ParameterDefinition> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, ParameterDefinition> parameters) {
		this.parameters = parameters;
	}

	@Override
	public String toString() {
		return name + " " + parameters.values();
	}
}
