/*
 * Configures a nested component whose main element is a splitter, with method defaulting to invoke
 * and both message parts to msgprt0. It also publishes apply-sequence as a shared property.
 */
package com.torvolia.myesb.connect.config;

import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class MyESBGenericServiceParser extends AbstractMyESBNestedComponentParser {

	private static final String RESOURCELOCATION = "/com/torvolia/myesb/connect/config/xml/myesb-generic-service.xml";
	private static final String MAINCOMPONENT = "splitter";

	public MyESBGenericServiceParser() {
		super(MAINCOMPONENT);
	}

	@Override
	protected void parseInit() {
		setIdPropertyName("myesb-component-id");
		setResourceLocation(RESOURCELOCATION);
		addAttribute("ref", null);
		addAttribute("method", "invoke");
		addAttribute("messagepart-in", "msgprt0");
		addAttribute("messagepart-out", "msgprt0");
	}

	@Override
	protected void preParseInternal(Element element, ParserContext parserContext) {
		// Only a value that parses as true, in any case, gives "true". Absent, empty or other text
		// such as "yes" gives "false", and the result always lands in the shared properties.
		String applySequence = "false";
		if (element.hasAttribute("apply-sequence")) {
			String applySequenceValue = element.getAttribute("apply-sequence");
			if (applySequenceValue != null && applySequenceValue.length() > 0) {
				if (Boolean.parseBoolean(applySequenceValue)) {
					applySequence = "true";
				}
			}
		}
		getMyesbProperties().put("apply-sequence", applySequence);
	}

}
