/*
 * Marks a service component for JMX export under a fixed service object name; it adds no members
 * to AbstractComponent.
 */
package com.torvolia.myesb.connect.component;

import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(objectName = "com.torvolia.myesb.connect.management:type=Adapter,adapterName=adaptername,channelName=channelname,componentType=service,bean=bean", description = "MyESB Connect Service component")
public class Service extends AbstractComponent {

}
