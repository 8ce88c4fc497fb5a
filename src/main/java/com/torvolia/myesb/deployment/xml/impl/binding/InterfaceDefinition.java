package com.torvolia.myesb.deployment.xml.impl.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>InterfaceDefinition entry
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "InterfaceDefinition")
public class InterfaceDefinition extends InterfaceDefinitionType {


}
