/*
 * Configures a web-service outbound gateway as a nested component whose constructor passes gateway
 * to the base. parseInit registers its attributes, among them a 60000 ms reply timeout and
 * wssecurity set to none. preParseInternal turns soap-action, message-sender, credentials and
 * wssecurity into XML fragments or bean names in the MyESB properties. createCredentials builds
 * the bean XML that holds the credentials.
 */
package com.torvolia.myesb.connect.config;

import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * Parser for the 'ws:outbound-gateway' element.
 * 
 */
public class MyESBWSOutboundGatewayParser extends
		AbstractMyESBNestedComponentParser {

	private static final String RESOURCELOCATION = "/com/torvolia/myesb/connect/config/xml/myesb-ws-outbound-gateway.xml";
	private static final String MAINCOMPONENT = "gateway";
	
	public MyESBWSOutboundGatewayParser() {
		super(MAINCOMPONENT);
	}
	
	@Override
	protected void parseInit() {
		this.setIdPropertyName("myesb-component-id");
		setResourceLocation(RESOURCELOCATION);
		addAttribute("messagepart-in", "msgprt0");
		addAttribute("messagepart-out", "msgprt0");
		addAttribute("ws-uri", null);
		// Both header mappings are registered with an empty string.
		addAttribute("mapped-request-headers", "");
		addAttribute("mapped-response-headers", "");
		addAttribute("reply-timeout", "60000");
		addAttribute("requires-reply", "false");
		addAttribute("preemptive", "false");
		addAttribute("wssecurity", "none");
	}
	
	@Override
	protected void preParseInternal(Element element, ParserContext parserContext) {
		// A non-empty soap-action becomes a header element, e.g. soap-action="urn:Get" gives
		// <header name="ws_soapAction" value="urn:Get"/>; otherwise an empty string is stored.
		String soapAction = element.getAttribute("soap-action");
		String soapActionHeader = "";
		if (soapAction != null && soapAction.length() > 0) {
			soapActionHeader = "<header name=\"ws_soapAction\" value=\"" + soapAction + "\"/>";
		}
		getMyesbProperties().put("soap-action-header", soapActionHeader);

		// Without a message-sender attribute, a name is derived from the ids, e.g. a, c and ws1
		// give a.c.ws1.MessageSender. An explicit attribute is stored unchanged, even if it is
		// empty.
		if (!element.hasAttribute("message-sender")) {
			String adapterId = AbstractMyESBBeanDefinitionParser.getMyesbProperties().getProperty("myesb-adapter-id");
			String channelId = AbstractMyESBBeanDefinitionParser.getMyesbProperties().getProperty("myesb-channel-id");
			String componentId = AbstractMyESBBeanDefinitionParser.getMyesbProperties().getProperty("myesb-component-id");
			String defaultMessageSenderName = adapterId + "." + channelId + "." + componentId + ".MessageSender";
			getMyesbProperties().put("message-sender", defaultMessageSenderName);
		} else {
			getMyesbProperties().put("message-sender", element.getAttribute("message-sender"));
		}

		String credentials = "";
		// Credentials are built only for a non-empty username; password and domain may be empty
		// strings.
		String username = element.getAttribute("username");
		if (username != null && !username.isEmpty()) {
			String password = element.getAttribute("password");
			String domain = element.getAttribute("domain");
			credentials = createCredentials(username, password, domain);
		}
		getMyesbProperties().put("credentials", credentials);

		String interceptorlist = null;
		// Only a non-empty wssecurity together with a non-empty username selects a list here.
		// PasswordText and PasswordDigest add a WSSecurityInterceptor bean whose type differs only
		// in the token-profile suffix. Any other value, and the fallback below, give a list
		// holding only the Interceptor ref.
		if (element.hasAttribute("wssecurity")) {
			if (element.getAttribute("wssecurity") != null && !element.getAttribute("wssecurity").isEmpty()) {
				if (element.getAttribute("username") != null && !element.getAttribute("username").isEmpty()) {
					username = element.getAttribute("username");
					String password = element.getAttribute("password");
					
					if(element.getAttribute("wssecurity").equals("PasswordText")) {
						// Ids use the literal __myesb-adapter-id__, __myesb-channel-id__ and
						// __myesb-component-id__ tokens rather than resolved ids like the
						// message-sender name.
						String listDefinition = "<util:list id=\"__myesb-adapter-id__.__myesb-channel-id__.__myesb-component-id__.InterceptorList\" value-type=\"org.springframework.ws.client.support.interceptor.ClientInterceptor\">" +
								"<beans:ref bean=\"__myesb-adapter-id__.__myesb-channel-id__.__myesb-component-id__.Interceptor\"/>" +
									"<beans:ref bean=\"__myesb-adapter-id__.__myesb-channel-id__.__myesb-component-id__.WSSecurityInterceptor\"/>" +
									"</util:list>";
							String securityInterceptorDefinition = "<beans:bean id=\"__myesb-adapter-id__.__myesb-channel-id__.__myesb-component-id__.WSSecurityInterceptor\" class=\"com.torvolia.myesb.connect.webservice.WSSecurityInterceptor\">" +
							"<beans:property name=\"username\" value=\"" + username + "\"/>" +
									"<beans:property name=\"password\" value=\"" + password + "\"/>" +
									"<beans:property name=\"type\" value=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText\"/>" +
									"</beans:bean>";
								interceptorlist = listDefinition+securityInterceptorDefinition;
					} else if(element.getAttribute("wssecurity").equals("PasswordDigest")) {
						String listDefinition = "<util:list id=\"__myesb-adapter-id__.__myesb-channel-id__.__myesb-component-id__.InterceptorList\" value-type=\"org.springframework.ws.client.support.interceptor.ClientInterceptor\">" +
							"<beans:ref bean=\"__myesb-adapter-id__.__myesb-channel-id__.__myesb-component-id__.Interceptor\"/>" +
								"<beans:ref bean=\"__myesb-adapter-id__.__myesb-channel-id__.__myesb-component-id__.WSSecurityInterceptor\"/>" +
								"</util:list>";
						String securityInterceptorDefinition = "<beans:bean id=\"__myesb-adapter-id__.__myesb-channel-id__.__myesb-component-id__.WSSecurityInterceptor\" class=\"com.torvolia.myesb.connect.webservice.WSSecurityInterceptor\">" +
						"<beans:property name=\"username\" value=\"" + username + "\"/>" +
								"<beans:property name=\"password\" value=\"" + password + "\"/>" +
								"<beans:property name=\"type\" value=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\"/>" +
								"</beans:bean>";
							interceptorlist = listDefinition+securityInterceptorDefinition;
					} else {
						interceptorlist = "<util:list id=\"__myesb-adapter-id__.__myesb-channel-id__.__myesb-component-id__.InterceptorList\" value-type=\"org.springframework.ws.client.support.interceptor.ClientInterceptor\">" +
								"<beans:ref bean=\"__myesb-adapter-id__.__myesb-channel-id__.__myesb-component-id__.Interceptor\"/>" +
								"</util:list>";
					}
				
				}
			}
		}
		// Reached when wssecurity is absent or empty or when no username is given.
		if(interceptorlist == null) {
			interceptorlist = "<util:list id=\"__myesb-adapter-id__.__myesb-channel-id__.__myesb-component-id__.InterceptorList\" value-type=\"org.springframework.ws.client.support.interceptor.ClientInterceptor\">" +
					"<beans:ref bean=\"__myesb-adapter-id__.__myesb-channel-id__.__myesb-component-id__.Interceptor\"/>" +
					"</util:list>";
		}
		getMyesbProperties().put("interceptorlist", interceptorlist);
	}

	/**
	 * Returns a beans:property named credentials that wraps a single bean. With a non-empty domain
	 * it is an NTCredentials bean with four constructor args: username, password, an empty string
	 * and domain. Otherwise it is UsernamePasswordCredentials with username and password. Values
	 * are appended unescaped.
	 */
	public static String createCredentials(String username, String password, String domain) {
		StringBuffer s = new StringBuffer();
		s.append("<beans:property name=\"credentials\">");
		// e.g. domain CORP selects NTCredentials; null or an empty string selects
		// UsernamePasswordCredentials.
		if (domain != null && !domain.isEmpty()) {
			s.append("<beans:bean class=\"org.apache.http.auth.NTCredentials\">");
		} else {
			s.append("<beans:bean class=\"org.apache.http.auth.UsernamePasswordCredentials\">");
		}
		
		s.append("<beans:constructor-arg value=\"").append(username).append("\"/>");
		s.append("<beans:constructor-arg value=\"").append(password).append("\"/>");
		if (domain != null && !domain.isEmpty()) {
			s.append("<beans:constructor-arg value=\"\"/>");
			s.append("<beans:constructor-arg value=\"").append(domain).append("\"/>");
		}
		s.append("</beans:bean>");
		s.append("</beans:property>");
		return s.toString();
	}
}
