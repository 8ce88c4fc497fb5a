/*
 * Sets up the XPath filter parser with filter as the main component. parseInit sets the template
 * resource and registers xpath-expression with null, inverse as false, discard-channel as
 * nullChannel and the message part msgprt0.
 */
package com.torvolia.myesb.connect.config;

public class MyESBXPathFilterServiceParser extends AbstractMyESBNestedComponentParser {

    private static final String RESOURCELOCATION = "/com/torvolia/myesb/connect/config/xml/myesb-xpath-filter-service.xml";

    private final static String MAINCOMPONENT = "filter";

    public MyESBXPathFilterServiceParser() {
        super(MAINCOMPONENT);
    }

    @Override
    protected void parseInit() {
        setIdPropertyName("myesb-component-id");
        setResourceLocation(RESOURCELOCATION);

        addAttribute("xpath-expression", null);
        addAttribute("inverse", "false");
        addAttribute("discard-channel", "nullChannel");
        addAttribute("messagepart", "msgprt0");
    }

}
