/*
 * Binds the deploymentModeType schema enumeration; value and fromValue convert through the
 * constant names.
 */
package com.torvolia.myesb.deployment.xml.impl.binding;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for deploymentModeType.
 */
@XmlType(name = "deploymentModeType")
@XmlEnum
public enum DeploymentModeType {


	ADD, EDIT, DELETE;

	public String value() {
		return name();
	}

	/**
	 * Matching is exact and case-sensitive, so unknown text throws IllegalArgumentException.
	 */
	public static DeploymentModeType fromValue(String v) {
		return valueOf(v);
	}

}
