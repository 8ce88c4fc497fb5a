package com.torvolia.myesb.connect.pojo;

/**
 * One notification an adapter channel announces over JMX: its name, type and description.
 */
public class NotificationInfo {

	private String name;
	private String type;
	private String description;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
