/**
 * Places the binding classes of this package in one XML namespace, with qualified element names.
 */
@XmlSchema(namespace = "http://www.esbvendor.example/myesb/connect/interfacedefinitions", elementFormDefault = XmlNsForm.QUALIFIED)
package com.torvolia.myesb.deployment.xml.impl.binding;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
