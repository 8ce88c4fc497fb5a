package com.torvolia.myesb.json.domain;

import java.util.List;

/**
 * A management request as JSON: the controller (key of the JSON service's controller map), the
 * method to call on it and the method's parameters in order.
 */
public class ServiceRequest {

	private String controller;
	private String method;
	private List<Parameter> parameters;

	public String getController() {
		return controller;
	}

	public void setController(String controller) {
		this.controller = controller;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public List<Parameter> getParameters() {
		return parameters;
	}

	public void setParameters(List<Parameter> parameters) {
		this.parameters = parameters;
	}

}
