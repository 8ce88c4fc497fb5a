/*
 * Registers the ref attribute with no value and messagepart with msgprt0 for the generic producer
 * template; all other work falls to the shared root-component parsing.
 */
package com.torvolia.myesb.connect.config;

public class MyESBGenericProducerParser extends AbstractMyESBRootComponentParser {
	private static final String RESOURCELOCATION = "classpath:/com/torvolia/myesb/connect/config/xml/myesb-generic-producer.xml";

	@Override
	protected void parseInit() {
		setIdPropertyName("myesb-component-id");
		setResourceLocation(RESOURCELOCATION);

		addAttribute("ref", null);
		addAttribute("messagepart", "msgprt0");
	}
}
