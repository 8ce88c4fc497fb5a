/*
 * Configures a nested service-activator parser from the progress-appserver-gateway XML resource,
 * registering four location attributes for the appserver map, call map, mapping rules and
 * procedures.
 */
package com.torvolia.myesb.connect.config;

/**
 * Progress appserver gateway, used for gateway creation and mapping of call/returns
 *   
 *
 */
public class MyESBProgressAppServerGatewayParser extends
        AbstractMyESBNestedComponentParser {

    private static final String RESOURCELOCATION = "/com/torvolia/myesb/connect/config/xml/myesb-progress-appserver-gateway.xml";

    private static final String MAINCOMPONENT    = "service-activator";

    public MyESBProgressAppServerGatewayParser() {
        super(MAINCOMPONENT);
    }

    @Override
    protected void parseInit() {
        setIdPropertyName("myesb-component-id");
        setResourceLocation(RESOURCELOCATION);

        // None of the four locations is paired with a value; each is registered with null.
        addAttribute("appserver-map-location", null);
        addAttribute("call-map-location", null);
        addAttribute("mapping-rule-location", null);
        addAttribute("procedure-location", null);
    }

}
