package com.torvolia.myesb.connect.config;

/**
 * 
 * Null producer, ie do not do anything with message 
 */
public class MyESBNullProducerParser extends AbstractMyESBRootComponentParser {

    private static final String RESOURCELOCATION = "classpath:/com/torvolia/myesb/connect/config/xml/myesb-null-producer.xml";

    @Override
    protected void parseInit() {
        // Only the id property name and template are set. This tag adds no attributes of its own.
        setIdPropertyName("myesb-component-id");
        setResourceLocation(RESOURCELOCATION);
    }

}
