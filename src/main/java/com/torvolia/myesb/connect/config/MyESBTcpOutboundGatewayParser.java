/*
 * Configures the TCP outbound gateway as a nested component whose constructor passes gateway to
 * the base. parseInit registers its attributes with their values: client type, single-use true,
 * host localhost, a 30000 ms reply timeout, msgprt0 for both message parts, TLS, and keystore
 * placeholders. preParseInternal builds serializer, deserializer and ssl-context-support attribute
 * fragments in the MyESB properties. It follows the same rules as the TCP consumer and producer
 * parsers.
 */
package com.torvolia.myesb.connect.config;

import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * Parser for the 'tcp:outbound-gateway' element.
 * 
 */
public class MyESBTcpOutboundGatewayParser extends
		AbstractMyESBNestedComponentParser {

	private static final String RESOURCELOCATION = "/com/torvolia/myesb/connect/config/xml/myesb-tcp-outbound-gateway.xml";
	private static final String MAINCOMPONENT = "gateway";
	
	public MyESBTcpOutboundGatewayParser() {
		super(MAINCOMPONENT);
	}
	
	@Override
	protected void parseInit() {
		this.setIdPropertyName("myesb-component-id");
		setResourceLocation(RESOURCELOCATION);
		// Both message parts are given msgprt0, so input and output use the same part unless the
		// element names others.
		addAttribute("messagepart-in", "msgprt0");
		addAttribute("messagepart-out", "msgprt0");
		addAttribute("port", null);
		addAttribute("host", "localhost");
		addAttribute("reply-timeout", "30000");
		addAttribute("type", "client");
		addAttribute("single-use", "true");
		addAttribute("lookup-host", "false");
		addAttribute("so-timeout", "10000");
		addAttribute("keystore", "file:${connect.jetty.sslconnector.keystore}");
		addAttribute("truststore", "file:${connect.jetty.sslconnector.truststore}");
		addAttribute("keystore-password", "${connect.jetty.sslconnector.keystore.password}");
		addAttribute("truststore-password", "${connect.jetty.sslconnector.truststore.password}");
		addAttribute("protocol", "TLS");
	}
	
	@Override
	protected void preParseInternal(Element element, ParserContext parserContext) {
		// A non-empty serializer attribute becomes a fragment such as serializer="mySer";
		// otherwise the key holds an empty string. The deserializer below follows the same rule.
		String serializer = "";
		if (element.hasAttribute("serializer")) { 
			String serializerValue = element.getAttribute("serializer");
			if (serializerValue != null && serializerValue.length() > 0) {
				serializer = "serializer=\"" + serializerValue + "\"";
			}
		}
		getMyesbProperties().put("serializer", serializer);
		
		String deserializer = "";
		if (element.hasAttribute("deserializer")) { 
			String deserializerValue = element.getAttribute("deserializer");
			if (deserializerValue != null && deserializerValue.length() > 0) {
				deserializer = "deserializer=\"" + deserializerValue + "\"";
			}
		}
		getMyesbProperties().put("deserializer", deserializer);
		
		String sslContextSupport = "";
		// Only the exact value true enables SSL. With no explicit ssl-context-support, the bean
		// name is derived from the adapter, channel and component ids, e.g. a, c and gw1 give
		// a.c.gw1.sslContextSupport.
		if (element.hasAttribute("secure")) {
			String secureValue = element.getAttribute("secure");
			if (secureValue != null && secureValue.equals("true")) {
				String sslContextSupportValue = "";
				if (element.hasAttribute("ssl-context-support")) {
					sslContextSupportValue = element.getAttribute("ssl-context-support");
				} else {
					String adapterId = AbstractMyESBBeanDefinitionParser.getMyesbProperties().getProperty("myesb-adapter-id");
					String channelId = AbstractMyESBBeanDefinitionParser.getMyesbProperties().getProperty("myesb-channel-id");
					String componentId = AbstractMyESBBeanDefinitionParser.getMyesbProperties().getProperty("myesb-component-id");
					sslContextSupportValue = adapterId + "." + channelId + "." + componentId + ".sslContextSupport";
				}
				
				sslContextSupport = "ssl-context-support=\"" + sslContextSupportValue + "\"";
			}
		}
		// Written even when empty, so an SSL fragment stored earlier under this key is replaced.
		getMyesbProperties().put("ssl-context-support", sslContextSupport);
	}
	
}
