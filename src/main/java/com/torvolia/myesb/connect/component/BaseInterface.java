package com.torvolia.myesb.connect.component;

/**
 * Names a component within its adapter and channel; MyESBNamingStrategy builds the JMX object
 * name from these.
 */
public interface BaseInterface {

	String getAdapterName();

	String getChannelName();

	String getBeanName();

	int getIndexNr();
}
