/*
 * Prepares the parse of a consumer element: its id, or "Consumer" when the id is absent or empty,
 * becomes the component type id.
 */
package com.torvolia.myesb.connect.config;

import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class MyESBConsumerParser extends AbstractMyESBRootComponentParser {

	@Override
	protected void parseInit() {
	}

	@Override
	protected void preParseInternal(Element element, ParserContext parserContext) {
		
		String id = element.getAttribute("id");
		if (id == null || id.length() == 0){
			id = "Consumer";
		}
		getMyesbProperties().put("myesb-componenttype-id", id);
		// With no component id, an exception-handling rule nested here gets a location id that
		// ends at the type, for example "a.c.Consumer".
		getMyesbProperties().remove("myesb-component-id");
		
	}
	

}
