/*
 * Configures a nested component parser whose main component is a splitter, using the
 * obj2json-transformer XML resource with a reflection expression and input/output message part
 * attributes.
 */
package com.torvolia.myesb.connect.config;

/**
 * One endpoint namespace parser(transformer)
 * 
 *
 */
public class MyESBObj2JSONTransformerParser extends
        AbstractMyESBNestedComponentParser {

    private static final String RESOURCELOCATION = "/com/torvolia/myesb/connect/config/xml/myesb-obj2json-transformer.xml";
    
    private static final String MAINCOMPONENT    = "splitter";

    public MyESBObj2JSONTransformerParser() {
        super(MAINCOMPONENT);
    }

    @Override
    protected void parseInit() {
        setIdPropertyName("myesb-component-id");
        setResourceLocation(RESOURCELOCATION);
        // The reflection expression is registered with an empty string rather than null.
        addAttribute("reflectionExpression", "");
        addAttribute("messagepart-in", "msgprt0");
        addAttribute("messagepart-out", "msgprt0");
    }

}
