/*
 * Marks a producer component for JMX export under a fixed producer object name; it adds no members
 * to AbstractComponent.
 */
package com.torvolia.myesb.connect.component;

import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(objectName = "com.torvolia.myesb.connect.management:type=Adapter,adapterName=adaptername,channelName=channelname,componentType=producer,bean=producer", description = "MyESB Connect Producer component")
public class Producer extends AbstractComponent {

}
