/*
 * Configures a root component parser for a proxy consumer from the proxy-consumer XML resource,
 * registering host, port, proxy target, context path, path spec, servlet name and message part
 * attributes.
 */
package com.torvolia.myesb.connect.config;

import java.util.UUID;

/**
 * Proxy Consumer parser.
 * 
 *
 */
public class MyESBProxyConsumerParser extends AbstractMyESBRootComponentParser {

    private static final String RESOURCELOCATION = "classpath:/com/torvolia/myesb/connect/config/xml/myesb-proxy-consumer.xml";

    @Override
    protected void parseInit() {

        setIdPropertyName("myesb-component-id");
        setResourceLocation(RESOURCELOCATION);
        // The '${...}' form is Spring placeholder syntax, so the value is resolved later, not
        // here.
        addAttribute("host", "${connect.jetty.connector.host}"); // Property
                                                                 // referenced
                                                                 // from
                                                                 // properties
                                                                 // file
        addAttribute("port", "${connect.jetty.connector.port}");
        addAttribute("proxyTo", "");
        addAttribute("contextpath", "/");
        addAttribute("pathspec", "/*");
        // A fresh random UUID is drawn each time parseInit runs, giving names such as 'proxy-'
        // followed by 36 hex digits and dashes.
        addAttribute("servletname", "proxy-" + UUID.randomUUID());
        addAttribute("messagepart", "msgprt0");
    }

}
