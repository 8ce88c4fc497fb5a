/*
 * Configures a TCP producer root component. parseInit registers client type, single-use true, a
 * 10000 ms socket timeout, TLS and keystore placeholders. preParseInternal stores a serializer
 * fragment and an ssl-context-support fragment in the MyESB properties. Unlike the consumer and
 * outbound gateway parsers, it always stores an empty deserializer.
 */
package com.torvolia.myesb.connect.config;

import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * Parser for the TCP producer element.
 * 
 */
public class MyESBTcpProducerParser extends AbstractMyESBRootComponentParser {

	private static final String RESOURCELOCATION = "classpath:/com/torvolia/myesb/connect/config/xml/myesb-tcp-producer.xml";
	
	@Override
	protected void parseInit() {
		this.setIdPropertyName("myesb-component-id");
		setResourceLocation(RESOURCELOCATION);
		
		addAttribute("host", null);
		addAttribute("port", null);
		// The messagepart value msgprt0 is the same as the consumer's.
		addAttribute("messagepart", "msgprt0");
		//type
		addAttribute("type", "client");
		addAttribute("single-use", "true");
		addAttribute("lookup-host", "false");
		//socket-support
		addAttribute("so-timeout", "10000");
		
		addAttribute("keystore", "file:${connect.jetty.sslconnector.keystore}");
		addAttribute("truststore", "file:${connect.jetty.sslconnector.truststore}");
		addAttribute("keystore-password", "${connect.jetty.sslconnector.keystore.password}");
		addAttribute("truststore-password", "${connect.jetty.sslconnector.truststore.password}");
		addAttribute("protocol", "TLS");
		
	}

	@Override
	protected void preParseInternal(Element element, ParserContext parserContext) {
		//serializer
		String serializer = "";
		// e.g. serializer="mySer" yields serializer="mySer"; an absent or empty attribute leaves
		// an empty string under the key.
		if (element.hasAttribute("serializer")) { 
			String serializerValue = element.getAttribute("serializer");
			if (serializerValue != null && serializerValue.length() > 0) {
				serializer = "serializer=\"" + serializerValue + "\"";
			}
		}
		getMyesbProperties().put("serializer", serializer);
		
		//deserializer
		getMyesbProperties().put("deserializer", "");
		
		//ssl-context-support
		String sslContextSupport = "";
		if (element.hasAttribute("secure")) {
			String secureValue = element.getAttribute("secure");
			// SSL is enabled only when secure is exactly true. An explicit ssl-context-support
			// name is used as given; otherwise it is derived from the three ids, e.g. a, c and p1
			// give ssl-context-support="a.c.p1.sslContextSupport".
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
		// The key is always written, empty when secure is not true, so an earlier value never
		// remains.
		getMyesbProperties().put("ssl-context-support", sslContextSupport);
	}
	
}
