/*
 * Configures the unmarshalling transformer as a nested component; its constructor passes
 * service-activator to the base. parseInit registers the resource, the component id property,
 * msgprt0 for both messagepart-in and messagepart-out, and unmarshaller with null.
 */
package com.torvolia.myesb.connect.config;

/**
 * Parser for the 'unmarshalling-transformer' element.
 * 
 */
public class MyESBUnmarshallingTransformerParser extends
		AbstractMyESBNestedComponentParser {

	private static final String RESOURCELOCATION = "/com/torvolia/myesb/connect/config/xml/myesb-unmarshalling-transformer.xml";
	private static final String MAINCOMPONENT = "service-activator";
	
	public MyESBUnmarshallingTransformerParser() {
		super(MAINCOMPONENT);
	}
	
	@Override
	protected void parseInit() {
		this.setIdPropertyName("myesb-component-id");
		setResourceLocation(RESOURCELOCATION);
		addAttribute("messagepart-in", "msgprt0");
		addAttribute("messagepart-out", "msgprt0");
		addAttribute("unmarshaller", null);
	}

}
