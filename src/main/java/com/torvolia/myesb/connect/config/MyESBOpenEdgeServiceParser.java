/*
 * Parses an OpenEdge service element as a nested service-activator component that takes both input
 * and output parameters and message parts. Pre-parsing turns a symbolic session value into its
 * numeric code, and post-parsing rejects a configuration where neither parameter is set.
 */
package com.torvolia.myesb.connect.config;

import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.Assert;
import org.w3c.dom.Element;

/**
 * OpenEdge service parser for the myesb 'service' namespace
 * 
 *
 */
public class MyESBOpenEdgeServiceParser extends
        AbstractMyESBNestedComponentParser {

    private static final String RESOURCELOCATION = "/com/torvolia/myesb/connect/config/xml/myesb-openedge-service.xml";
    
    private static final String MAINCOMPONENT    = "service-activator";

    public MyESBOpenEdgeServiceParser() {
        super(MAINCOMPONENT);
    }

    @Override
    protected void parseInit() {
        setIdPropertyName("myesb-component-id");
        setResourceLocation(RESOURCELOCATION);
        addAttribute("appserver-url", null);
        addAttribute("username", null);
        addAttribute("password", null);
        addAttribute("appserver-info", null);
        addAttribute("procedure", null);
        addAttribute("session", "1");
        addAttribute("param-in", null);
        addAttribute("param-out", null);
        addAttribute("messagepart-in", "msgprt0");
        addAttribute("messagepart-out", "msgprt0");
    }

    @Override
    protected void preParseInternal(Element element, ParserContext parserContext) {
        // Only MANAGED and FREE, in any case, are mapped to 0 and 1; other values pass through
        // unchanged.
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

    @Override
    protected void postParseInternal(Element element,
            ParserContext parserContext) {
        // Both values are read from the shared myesb properties, not from the element, so they
        // have to be in place by the time post-parsing runs.
        String paramIn = getMyesbProperties().getProperty("param-in");
        String paramOut = getMyesbProperties().getProperty("param-out");
        if ((paramIn == null || paramIn.length() == 0)
                && (paramOut == null || paramOut.length() == 0)) {
            // Assert.isTrue with false always throws IllegalArgumentException; for example, an
            // empty param-in with param-out absent fails, while param-in 'x' with no param-out
            // passes.
            Assert.isTrue(false,
                    "param-in and param-out can not both be zero or empty");
        }
    }

}
