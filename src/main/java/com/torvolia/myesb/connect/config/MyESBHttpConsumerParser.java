/*
 * Sets up an HTTP inbound endpoint. parseInit registers attribute values, many of them ${...}
 * placeholders for connector host, port and keystore settings. preParseInternal maps the
 * deprecated receive-timeout and builds optional header-mapping attribute text in the shared
 * properties.
 */
package com.torvolia.myesb.connect.config;

import java.util.UUID;

import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class MyESBHttpConsumerParser extends AbstractMyESBRootComponentParser {

	private static final String RESOURCELOCATION = "classpath:/com/torvolia/myesb/connect/config/xml/myesb-http-consumer.xml";

	@Override
	protected void parseInit() {
		setIdPropertyName("myesb-component-id");
		setResourceLocation(RESOURCELOCATION);

		addAttribute("host", "${connect.jetty.connector.host}");
		addAttribute("port", "${connect.jetty.connector.port}");
		addAttribute("contextpath", "/");
		addAttribute("pathspec", "/*");
		// A new random UUID is drawn on each parseInit call, so each consumer gets its own default
		// servlet name of the form http- followed by the UUID.
		addAttribute("servletname", "http-" + UUID.randomUUID());
		addAttribute("methods", "GET,POST");
		addAttribute("response-timeout", "10000");
		addAttribute("messagepart", "msgprt0");
		addAttribute("secure", "false");

		addAttribute("key-manager-password", "${connect.jetty.sslconnector.keystore.password}");
		addAttribute("keystore", "${connect.jetty.sslconnector.keystore}");
		addAttribute("keystore-password", "${connect.jetty.sslconnector.keystore.password}");
		addAttribute("truststore", "${connect.jetty.sslconnector.truststore}");
		addAttribute("truststore-password", "${connect.jetty.sslconnector.truststore.password}");
		addAttribute("cert-alias", "");
	}

	@Override
	protected void preParseInternal(Element element, ParserContext ctx) {
		if (element.hasAttribute("receive-timeout")) {
			log.warn("DEPRICATED ATTRIBUTE!!! Change to response-timeout");
			String value = element.getAttribute("receive-timeout");
			// Re-registers response-timeout with the old attribute's value; for example,
			// receive-timeout="5000" gives 5000.
			addAttribute("response-timeout", value);
		}
		
		String requestHeaders = "";
		if (element.hasAttribute("mapped-request-headers")) {
			String mappedRequestHeaders = element.getAttribute("mapped-request-headers");
			if (mappedRequestHeaders != null && mappedRequestHeaders.length() > 0) {
				// Example: mapped-request-headers="X-*" stores the text
				// mapped-request-headers="X-*". An absent or empty attribute stores "", so the
				// template gets no attribute text.
				requestHeaders = "mapped-request-headers=\"" + mappedRequestHeaders + "\"";
			}
		}
		getMyesbProperties().put("mapped-request-headers", requestHeaders);
		
		String responseHeaders = "";
		if (element.hasAttribute("mapped-response-headers")) {
			String mappedResponseHeaders = element.getAttribute("mapped-response-headers");
			if (mappedResponseHeaders != null && mappedResponseHeaders.length() > 0) {
				// Built the same way as the request side, under the mapped-response-headers key.
				responseHeaders = "mapped-response-headers=\"" + mappedResponseHeaders + "\"";
			}
		}
		getMyesbProperties().put("mapped-response-headers", responseHeaders);
	}
	
}
