/*
 * Binds the installStateType schema enumeration of two constants, and XML text equals the constant
 * name both ways.
 */
package com.torvolia.myesb.deployment.xml.impl.binding;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for installStateType.
 */
@XmlType(name = "installStateType")
@XmlEnum
public enum InstallStateType {

	READYTOINSTALL, INSTALLED;

	public String value() {
		return name();
	}

	public static InstallStateType fromValue(String v) {
		return valueOf(v);
	}

}
