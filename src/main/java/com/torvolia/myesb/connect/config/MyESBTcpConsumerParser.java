/*
 * Configures a TCP consumer root component. parseInit registers its attributes with the given
 * values: server type, single-use false, 10000 ms socket and reply timeouts, TLS, and keystore
 * settings as property placeholders. preParseInternal then turns serializer, deserializer and the
 * secure flag into attribute fragments stored in the MyESB properties. Each fragment is an empty
 * string when its attribute is absent or empty, so the consumer gets either a complete attribute
 * or nothing for each.
 */
package com.torvolia.myesb.connect.config;

import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * Parser for the TCP consumer element.
 * 
 */
public class MyESBTcpConsumerParser extends AbstractMyESBRootComponentParser {

	private static final String RESOURCELOCATION = "classpath:/com/torvolia/myesb/connect/config/xml/myesb-tcp-consumer.xml";
	
	@Override
	protected void parseInit() {
		this.setIdPropertyName("myesb-component-id");
		setResourceLocation(RESOURCELOCATION);
		addAttribute("host", null);
		addAttribute("port", null);
		addAttribute("messagepart", "msgprt0");
		//type
		addAttribute("type", "server");
		addAttribute("single-use", "false");
		addAttribute("lookup-host", "false");
		//socket-support
		addAttribute("so-timeout", "10000");
			
		// These values are ${...} placeholders stored as text; nothing here resolves them.
		addAttribute("keystore", "file:${connect.jetty.sslconnector.keystore}");
		addAttribute("truststore", "file:${connect.jetty.sslconnector.truststore}");
		addAttribute("keystore-password", "${connect.jetty.sslconnector.keystore.password}");
		addAttribute("truststore-password", "${connect.jetty.sslconnector.truststore.password}");
		addAttribute("protocol", "TLS");
		
		addAttribute("reply-timeout", "10000");
	}

	@Override
	protected void preParseInternal(Element element, ParserContext parserContext) {
		// e.g. serializer="mySer" is stored as serializer="mySer" with double quotes; an empty
		// attribute is treated as absent.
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
		// SSL support is enabled only when secure equals true exactly, case-sensitive. An explicit
		// ssl-context-support bean name wins; otherwise a name is derived from the three ids, e.g.
		// a, c and tcp1 give ssl-context-support="a.c.tcp1.sslContextSupport".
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
		// Each of the three keys is written even when empty, so any value stored earlier under
		// that key is replaced.
		getMyesbProperties().put("ssl-context-support", sslContextSupport);
	}
	
}
