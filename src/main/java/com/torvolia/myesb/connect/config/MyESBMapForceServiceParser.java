/*
 * Configures a nested component parser whose main component is a service-activator, built from the
 * myesb-mapforce-service XML resource with class name, output type and input/output message part
 * attributes.
 */
package com.torvolia.myesb.connect.config;

/**
 * MapForce service parser
 * 
 *
 */
public class MyESBMapForceServiceParser extends
        AbstractMyESBNestedComponentParser {

    private static final String RESOURCELOCATION = "/com/torvolia/myesb/connect/config/xml/myesb-mapforce-service.xml";
    
    private static final String MAINCOMPONENT    = "service-activator";

    public MyESBMapForceServiceParser() {
        super(MAINCOMPONENT);
    }

    @Override
    protected void parseInit() {
        setIdPropertyName("myesb-component-id");
        setResourceLocation(RESOURCELOCATION);
        addAttribute("classname", "");
        addAttribute("outputtype", "");
        // The input and output message parts are both paired with 'msgprt0'.
        addAttribute("messagepart-in", "msgprt0");
        addAttribute("messagepart-out", "msgprt0");
    }

}
