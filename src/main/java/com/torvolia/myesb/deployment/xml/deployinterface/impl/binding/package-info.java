/**
 * Places every type in this package in the deploy-interface namespace and namespace-qualifies
 * their local elements.
 */
@XmlSchema(namespace = "http://www.torvolia.com/deploy-interface", elementFormDefault = XmlNsForm.QUALIFIED)
package com.torvolia.myesb.deployment.xml.deployinterface.impl.binding;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
