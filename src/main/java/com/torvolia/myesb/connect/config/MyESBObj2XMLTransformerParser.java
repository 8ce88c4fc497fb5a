/*
 * Configures a nested splitter-based parser from the obj2xml-transformer XML resource, registering
 * packages, wrapper class, result type and message part attributes.
 */
package com.torvolia.myesb.connect.config;

/**
 * One endpoint namespace parser(transformer)
 * 
 *
 */
public class MyESBObj2XMLTransformerParser extends
        AbstractMyESBNestedComponentParser {

    private static final String RESOURCELOCATION = "/com/torvolia/myesb/connect/config/xml/myesb-obj2xml-transformer.xml";
    
    private static final String MAINCOMPONENT    = "splitter";

    public MyESBObj2XMLTransformerParser() {
        super(MAINCOMPONENT);
    }

    @Override
    protected void parseInit() {
        setIdPropertyName("myesb-component-id");
        setResourceLocation(RESOURCELOCATION);
        addAttribute("packages", "");
        addAttribute("wrapperclass", "");
        // Result type is the only attribute here paired with a non-empty word, 'TEXT'; packages
        // and wrapper class get empty strings.
        addAttribute("resulttype", "TEXT");
        addAttribute("messagepart-in", "msgprt0");
        addAttribute("messagepart-out", "msgprt0");
    }

}
