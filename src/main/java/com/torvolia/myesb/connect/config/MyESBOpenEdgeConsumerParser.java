/*
 * Parses an OpenEdge consumer element as a root component from the openedge-consumer XML resource.
 * Before parsing, a symbolic session value on the element is rewritten to the numeric code the
 * registered attributes use.
 */
package com.torvolia.myesb.connect.config;

import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * OpenEdge consumer parser for the myesb 'consumer' namespace
 * 
 *
 */
public class MyESBOpenEdgeConsumerParser extends
        AbstractMyESBRootComponentParser {

    private static final String RESOURCELOCATION = "/com/torvolia/myesb/connect/config/xml/myesb-openedge-consumer.xml";

    @Override
    protected void parseInit() {
        setIdPropertyName("myesb-component-id");
        setResourceLocation(RESOURCELOCATION);
        addAttribute("appserver-url", null);
        addAttribute("username", null);
        addAttribute("password", null);
        addAttribute("appserver-info", null);
        addAttribute("procedure", null);
        addAttribute("session", "1"); // 0 = session managed, 1 = free
        addAttribute("param-out", null);
        addAttribute("messagepart-out", "msgprt0");
        // One message per poll, and the cron expression fires at second zero of every minute in
        // Spring's six-field form.
        addAttribute("max-messages-per-poll", "1");
        addAttribute("cron-expression", "0 */1 * * * *");
    }

    @Override
    protected void preParseInternal(Element element, ParserContext parserContext) {
        if (element.hasAttribute("session")) {
            String setting = element.getAttribute("session");
            // The match ignores case: 'managed' becomes 0, 'FREE' becomes 1, and any other value,
            // including a number already given, is left untouched.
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
