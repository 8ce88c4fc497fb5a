package com.torvolia.myesb.connect.config;

import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Producer parser, only used to setup inline producer configurations
 * 
 *
 */
public class MyESBProducerParser extends AbstractMyESBRootComponentParser {

    @Override
    protected void parseInit() {
    }

    @Override
    protected void preParseInternal(Element element, ParserContext parserContext) {
        String componentTypeId = element.getAttribute("id");
        // Without an id, the type id becomes "Producer".
        if (componentTypeId == null || componentTypeId.length() == 0) {
            componentTypeId = "Producer";
        }
        getMyesbProperties().put("myesb-componenttype-id", componentTypeId);
        // Any component id already held in the properties is cleared, so it is not carried into
        // this producer's children.
        getMyesbProperties().remove("myesb-component-id");

        boolean addNullProducerWhenEmpty = true;
        // Defaults to true. Boolean.parseBoolean gives false for anything but "true" in any case.
        if (element.hasAttribute("add-null-producer-when-empty"))
            addNullProducerWhenEmpty = Boolean.parseBoolean(element.getAttribute("add-null-producer-when-empty"));

        /**
         * Determin wether a null-producer should be injected, this is only
         * required when the producer is empty ie no producers are defined with
         * in it. Basically only wiretap, notification or analyse is defined, or
         * there is no list of producers
         */
        if (addNullProducerWhenEmpty && !hasChildElements(element)) {
            /**
             * Adds a null producer
             */
            Document doc = element.getOwnerDocument();
            // The null producer is built in the schema namespace and appended during pre-parse, so
            // it is part of the element when it is parsed.
            Element elNullProducer = doc.createElementNS("http://www.torvolia.com/schema/myesb-si", "myesb-null-producer");
            elNullProducer.setAttribute("id", "nullproducer");
            element.appendChild(elNullProducer);
            log.info("null-producer added");
        }
    };

    /**
     * Returns true on the first child element that is not a wiretap, notification, analyse or
     * exception-handling tag. Elements with no local name are ignored. An element with only those
     * tags counts as empty.
     */
    private boolean hasChildElements(Element element) {
        NodeList list = element.getChildNodes();
        if (list != null && list.getLength() > 0) {
            for (int i = 0; i < list.getLength(); i++) {
                Node node = list.item(i); // Gets the node
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    String name = node.getLocalName();
                    if (name != null) {
                        log.debug("Found producer tag : " + name);
                        switch (name) {
                            case "wiretap":
                            case "notification-wiretap":
                            case "analyse-wiretap":
                            case "analyze-wiretap":
                            case "exception-handling":
                                continue;
                            default:
                                return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
