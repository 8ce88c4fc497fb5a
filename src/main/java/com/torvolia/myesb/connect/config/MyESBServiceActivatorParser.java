/*
 * Configures the service-activator nested component. The constructor passes service-activator to
 * the nested-component base, and parseInit registers the component id property, the XML resource
 * and the ref attribute with a null value.
 */
package com.torvolia.myesb.connect.config;

/**
 * Parser for the 'service-activator' element.
 * 
 */
public class MyESBServiceActivatorParser extends
		AbstractMyESBNestedComponentParser {

	private static final String RESOURCELOCATION = "/com/torvolia/myesb/connect/config/xml/myesb-service-activator.xml";
	private static final String MAINCOMPONENT = "service-activator";
	
	public MyESBServiceActivatorParser() {
		super(MAINCOMPONENT);
	}
	
	@Override
	protected void parseInit() {
		this.setIdPropertyName("myesb-component-id");
		setResourceLocation(RESOURCELOCATION);
		addAttribute("ref", null);
	}

}
