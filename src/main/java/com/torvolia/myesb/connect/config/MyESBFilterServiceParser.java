/*
 * Configures the nested filter service element, built on a filter, with the filter strategy, an
 * inverse flag that falls back to false and a discard channel.
 */
package com.torvolia.myesb.connect.config;

public class MyESBFilterServiceParser extends AbstractMyESBNestedComponentParser {

	private static final String RESOURCELOCATION = "/com/torvolia/myesb/connect/config/xml/myesb-filter-service.xml";
	private static final String MAINCOMPONENT = "filter";

	public MyESBFilterServiceParser(){
		super(MAINCOMPONENT);
	}
	
	@Override
	protected void parseInit() {
		setIdPropertyName("myesb-component-id");
		setResourceLocation(RESOURCELOCATION);
		addAttribute("filter-strategy", null);
		addAttribute("inverse", "false");
		// Rejected messages go to nullChannel, the Spring Integration channel that drops whatever
		// it receives, unless another channel is given.
		addAttribute("discard-channel", "nullChannel");
	}

}
