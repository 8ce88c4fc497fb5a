/*
 * Configures a nested service-activator parser from the myesb-marshalling-transformer XML
 * resource, registering input and output message parts plus a marshaller attribute.
 */
package com.torvolia.myesb.connect.config;

/**
 * One endpoint namespace parser(transformer)
 * 
 *
 */
public class MyESBMarshallingTransformerParser extends AbstractMyESBNestedComponentParser {

    private static final String RESOURCELOCATION = "/com/torvolia/myesb/connect/config/xml/myesb-marshalling-transformer.xml";
    
    private static final String MAINCOMPONENT    = "service-activator";

    public MyESBMarshallingTransformerParser() {
        super(MAINCOMPONENT);
    }

    @Override
    protected void parseInit() {
        setIdPropertyName("myesb-component-id");
        setResourceLocation(RESOURCELOCATION);
        addAttribute("messagepart-in", "msgprt0");
        addAttribute("messagepart-out", "msgprt0");
        // Unlike the message parts, the marshaller is registered with null rather than a value.
        addAttribute("marshaller", null);
    }

}
