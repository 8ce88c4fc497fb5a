/*
 * Configures the nested file reader service element on a service-activator: the file URI has no
 * fallback, the return type falls back to TEXT and both message parts fall back to msgprt0.
 */
package com.torvolia.myesb.connect.config;

public class MyESBFileReaderServiceParser extends AbstractMyESBNestedComponentParser {

	private static final String RESOURCELOCATION = "/com/torvolia/myesb/connect/config/xml/myesb-filereader-service.xml";
	private static final String MAINCOMPONENT = "service-activator";

	public MyESBFileReaderServiceParser(){
		super(MAINCOMPONENT);
	}
	
	@Override
	protected void parseInit() {
		setIdPropertyName("myesb-component-id");
		setResourceLocation(RESOURCELOCATION);
		addAttribute("file-uri", null);
		addAttribute("return-type", "TEXT");
		addAttribute("messagepart-in", "msgprt0");
		addAttribute("messagepart-out", "msgprt0");
	}

}
