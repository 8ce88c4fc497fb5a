/*
 * Configures a file producer element with its template resource, the id property name and the
 * file-writing attributes with their fallback values.
 */
package com.torvolia.myesb.connect.config;

public class MyESBFileProducerParser extends AbstractMyESBRootComponentParser {

	private static final String RESOURCELOCATION = "classpath:/com/torvolia/myesb/connect/config/xml/myesb-file-producer.xml";

	@Override
	protected void parseInit() {
		setIdPropertyName("myesb-component-id");
		setResourceLocation(RESOURCELOCATION);
		addAttribute("directory", null);
		addAttribute("messagepart", "msgprt0");
		addAttribute("serialize", "false");
		addAttribute("filename-extension", "");
		addAttribute("filename-from-header", "connectmessageID");
		// The fallback uses the __key__ form that MyESBDocumentLoader replaces. With adapter "a",
		// channel "c" and component "p" it would read "a.c.p.MyESBHeaderFilenameGenerator".
		addAttribute("filename-generator", "__myesb-adapter-id__.__myesb-channel-id__.__myesb-component-id__.MyESBHeaderFilenameGenerator");
	}

	
}
