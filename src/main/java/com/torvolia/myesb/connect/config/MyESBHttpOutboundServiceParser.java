/*
 * Prepares an HTTP outbound gateway nested component by writing template values into the shared
 * properties. These values are the URL source, the header prefix, optional header-name properties
 * and a credentials fragment; a default request-factory bean name is also registered.
 */
package com.torvolia.myesb.connect.config;

import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class MyESBHttpOutboundServiceParser extends AbstractMyESBNestedComponentParser {

	private static final String RESOURCELOCATION = "/com/torvolia/myesb/connect/config/xml/myesb-http-outbound-service.xml";
	private static final String MAINCOMPONENT = "gateway";

	public MyESBHttpOutboundServiceParser() {
		super(MAINCOMPONENT);
	}

	@Override
	protected void parseInit() {
		setIdPropertyName("myesb-component-id");
		setResourceLocation(RESOURCELOCATION);
		addAttribute("messagepart-in", "msgprt0");
		addAttribute("messagepart-out", "msgprt0");
		addAttribute("http-method", "POST");
		addAttribute("url", null);
		addAttribute("encode-uri", "true");
		addAttribute("response-type", "java.lang.String");
		addAttribute("authscope", "");
		addAttribute("request-factory", "");
		addAttribute("preemptive", "false");
	}

	@Override
	protected void preParseInternal(Element element, ParserContext ctx) {

		// A literal url wins over url-from-header. With neither, the expression payload is used,
		// so the URL is read from the message payload.
		if (element.hasAttribute("url")) {
			String value = element.getAttribute("url");
			AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("url-attribute", "url");
			AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("url-value", value);
		} else if (element.hasAttribute("url-from-header")) {
			// Example: url-from-header="target" gives the url-expression headers.target.
			String value = "headers." + element.getAttribute("url-from-header");
			AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("url-attribute", "url-expression");
			AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("url-value", value);
		} else {
			AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("url-attribute", "url-expression");
			AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("url-value", "payload");
		}

		// A present header-prefix replaces X- even when it is empty.
		String headerPrefix = "X-"; // default prefix
		if (element.hasAttribute("header-prefix")) {
			headerPrefix = element.getAttribute("header-prefix");
		}
		getMyesbProperties().put("header-prefix", headerPrefix);
		log.info("Set Header Prefix to {}", headerPrefix);

		
		String requestHeaders = "";
		if (element.hasAttribute("mapped-request-headers")) {
			String mappedRequestHeaders = element.getAttribute("mapped-request-headers");
			if (mappedRequestHeaders != null && mappedRequestHeaders.length() > 0) {
				// Unlike the consumer's attribute text, these are whole beans:property elements;
				// for example, mapped-request-headers="Accept" gives outboundHeaderNames with
				// value Accept.
				requestHeaders = "<beans:property name=\"outboundHeaderNames\" value=\"" + mappedRequestHeaders +"\"/>";
			}
		}
		getMyesbProperties().put("mapped-request-headers", requestHeaders);
		
		String responseHeaders = "";
		if (element.hasAttribute("mapped-response-headers")) {
			String mappedResponseHeaders = element.getAttribute("mapped-response-headers");
			if (mappedResponseHeaders != null && mappedResponseHeaders.length() > 0) {
				responseHeaders = "<beans:property name=\"inboundHeaderNames\" value=\"" + mappedResponseHeaders +"\"/>";
			}
		}
		getMyesbProperties().put("mapped-response-headers", responseHeaders);
		
		// Without its own request-factory, the component points at a bean named after its ids,
		// such as A1.ch1.http.RequestFactory. This relies on the three ids already being in the
		// shared properties.
		if (element.hasAttribute("request-factory")==false) {
			String adapterId = AbstractMyESBBeanDefinitionParser.getMyesbProperties().getProperty("myesb-adapter-id");
			String channelId = AbstractMyESBBeanDefinitionParser.getMyesbProperties().getProperty("myesb-channel-id");
			String componentId = AbstractMyESBBeanDefinitionParser.getMyesbProperties().getProperty("myesb-component-id");
			String defaultRequestFactory = adapterId + "." + channelId + "." + componentId + ".RequestFactory";
			addAttribute("request-factory", defaultRequestFactory);
		}
		String credentials = "";
		// getAttribute yields "" for a missing attribute, so no username means empty credentials.
		// When a username is given, password and domain may be "" and are passed as they are.
		String username = element.getAttribute("username");
		if (username != null && username.isEmpty()==false) {
			String password = element.getAttribute("password");
			String domain = element.getAttribute("domain");
			credentials = MyESBWSOutboundGatewayParser.createCredentials(username, password, domain);
		}
		getMyesbProperties().put("credentials", credentials);
	}
	
	
}
