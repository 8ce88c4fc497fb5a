/*
 * Parses a router element as a root component. Its 'mapping' children are lifted out of the
 * element before parsing and attached afterwards as channel mappings on the generated messaging
 * router bean. The mapping map is instance state shared by the two hooks, so preParseInternal has
 * to run before postParseInternal for the same element, with no other element parsed on this
 * instance in between.
 */
package com.torvolia.myesb.connect.config;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Router parser, collects the 'mapping' child tags and sets them as channel
 * mappings on the messaging router
 * 
 *
 */
public class MyESBRouterParser extends AbstractMyESBRootComponentParser {

    private static final String RESOURCELOCATION = "classpath:/com/torvolia/myesb/connect/config/xml/myesb-router-producer.xml";

    /**
     * Holds value-to-channel-name mappings between pre- and post-parsing, and is null outside that
     * window.
     */
    private Map<String, String> mapMappings      = null;

    @Override
    protected void parseInit() {
        setIdPropertyName("myesb-component-id");
        setResourceLocation(RESOURCELOCATION);
        addAttribute("router-strategy", null);
        addAttribute("default-channel", "nullChannel");

    }

    @Override
    protected void preParseInternal(Element element, ParserContext parserContext) {
        mapMappings = new HashMap<>();

        NodeList list = element.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i); // Gets the node
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if (node.getLocalName().equals("mapping")) {
                    String strValue = ((Element) node).getAttribute("value");
                    String strChannelName = ((Element) node).getAttribute("channelname");
                    // A missing attribute reads as an empty string, and a later mapping with the
                    // same value replaces an earlier one.
                    mapMappings.put(strValue, strChannelName);
                    // Removes the mapping element from the DOM, so later processing of this
                    // element no longer sees it.
                    element.removeChild(node);
                    // the node list is live, so the next node moved into index i
                    i--;
                }
            }
        }
    }

    @Override
    protected void postParseInternal(Element element, ParserContext parserContext) {

        /**
         * * Gets the IN/OUT ESBMessaging router
         */
        String adapterId = getMyesbProperties().getProperty("myesb-adapter-id");
        String channelId = getMyesbProperties().getProperty("myesb-channel-id");
        String componentId = getMyesbProperties().getProperty("myesb-component-id");
        // For adapter a1, channel c1 and component r1, the looked-up bean is
        // 'a1.c1.r1.MyESBMessagingRouter'.
        String routerId = adapterId + "." + channelId + "." + componentId + ".MyESBMessagingRouter";

        // Looks up the parent definition
        AbstractBeanDefinition definition = (AbstractBeanDefinition) parserContext.getRegistry().getBeanDefinition(
                routerId);
        MutablePropertyValues mpv = definition.getPropertyValues();
        mpv.addPropertyValue("channelMappings", mapMappings);
        // Clearing the field releases the map once the bean definition holds it.
        mapMappings = null;
    }
}
