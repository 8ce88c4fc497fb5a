/*
 * Configures the nested FOP service element on a service-activator, passing the id property name,
 * its template resource, and in and out message parts that both fall back to msgprt0.
 */
package com.torvolia.myesb.connect.config;

public class MyESBFOPServiceParser extends AbstractMyESBNestedComponentParser {

	private static final String RESOURCELOCATION = "/com/torvolia/myesb/connect/config/xml/myesb-fop-service.xml";
	private static final String MAINCOMPONENT = "service-activator";

	public MyESBFOPServiceParser(){
		super(MAINCOMPONENT);
	}
	
	@Override
	protected void parseInit() {
		setIdPropertyName("myesb-component-id");
		setResourceLocation(RESOURCELOCATION);

		addAttribute("messagepart-in", "msgprt0");
		addAttribute("messagepart-out", "msgprt0");
	}

}
