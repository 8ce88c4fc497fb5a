/*
 * Parses an OpenEdge producer element as a root component from the openedge-producer XML resource,
 * with an input parameter and input message part instead of the consumer's output and polling
 * settings.
 */
package com.torvolia.myesb.connect.config;

import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * OpenEdge producer parser for the myesb 'producer' namespace
 * 
 *
 */
public class MyESBOpenEdgeProducerParser extends
        AbstractMyESBRootComponentParser {

    private static final String RESOURCELOCATION = "/com/torvolia/myesb/connect/config/xml/myesb-openedge-producer.xml";

    @Override
    protected void parseInit() {
        setIdPropertyName("myesb-component-id");
        setResourceLocation(RESOURCELOCATION);
        addAttribute("appserver-url", null);
        addAttribute("username", null);
        addAttribute("password", null);
        addAttribute("appserver-info", null);
        addAttribute("procedure", null);
        // Registered as '1', the same code that FREE is mapped to below.
        addAttribute("session", "1");
        addAttribute("param-in", null);
        addAttribute("messagepart-in", "msgprt0");
    }

    @Override
    protected void preParseInternal(Element element, ParserContext parserContext) {
        // The element attribute is rewritten in place, and only on elements that set session;
        // 'Managed' becomes 0, 'free' becomes 1, and anything else stays as written.
        if (element.hasAttribute("session")) {
            String setting = element.getAttribute("session");
            if (setting.equalsIgnoreCase("MANAGED")) {
                element.setAttribute("session", "0");
            } else {
                if (setting.equalsIgnoreCase("FREE")) {
                    element.setAttribute("session", "1");
                }
            }
        }
    }
}
