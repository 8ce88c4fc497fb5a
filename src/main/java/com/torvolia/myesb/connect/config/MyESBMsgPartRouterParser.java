/*
 * Reuses the router parser's mapping handling but points it at the msgpartrouter-producer XML
 * resource, and builds its routing strategy bean name from the current adapter and channel ids.
 */
package com.torvolia.myesb.connect.config;

/**
 * One endpoint namespace parser(message part router)
 * 
 *
 */
public class MyESBMsgPartRouterParser extends MyESBRouterParser {

    private static final String RESOURCELOCATION = "classpath:/com/torvolia/myesb/connect/config/xml/myesb-msgpartrouter-producer.xml";

    @Override
    protected void parseInit() {
        String adapterId = getMyesbProperties().getProperty("myesb-adapter-id");
        String channelId = getMyesbProperties().getProperty("myesb-channel-id");

        setIdPropertyName("myesb-component-id");
        setResourceLocation(RESOURCELOCATION);
        // For adapter a1 and channel c1 this yields 'a1.c1.msgpartstrategy'.
        addAttribute("router-strategy", adapterId + "." + channelId + "." + "msgpartstrategy");
        addAttribute("default-channel", "nullChannel");
    }

}
