package com.torvolia.myesb.connect.config;

/**
 * Reply producer parser, returns the
 * response to the consumer/poller that initated the request
 * 
 *
 */
public class MyESBReplyProducerParser extends AbstractMyESBRootComponentParser {

    private static final String RESOURCELOCATION = "classpath:/com/torvolia/myesb/connect/config/xml/myesb-reply-producer.xml";

    @Override
    protected void parseInit() {
        setIdPropertyName("myesb-component-id");
        setResourceLocation(RESOURCELOCATION);
        // Reply uses message part "msgprt0" unless set.
        addAttribute("messagepart", "msgprt0");
    }

}
