package com.torvolia.myesb.json.domain;

/**
 * One parameter of a {@link ServiceRequest}: the Java type name of the method's parameter and its
 * value.
 */
public class Parameter {

	private String type;
	private Object value;

	public Parameter() {
	}

	public Parameter(String type, Object value) {
		this.type = type;
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

}
