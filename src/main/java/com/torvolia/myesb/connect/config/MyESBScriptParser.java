/*
 * Turns a script element into a script component in two steps that must run in order on the same
 * instance. preParseInternal reads location, an inline CDATA script, refresh-check-delay and
 * nested scriptvar children. It stores the first three as ready-made attribute fragments in the
 * MyESB properties and keeps the variables in mapVars. postParseInternal then looks up the
 * component's .vargen bean definition in the registry and gives it those variables as its vars
 * property.
 */
package com.torvolia.myesb.connect.config;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.Assert;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parser for the 'script' element.
 * 
 */
public class MyESBScriptParser extends AbstractMyESBRootComponentParser {

	private static final String RESOURCELOCATION = "classpath:/com/torvolia/myesb/connect/config/xml/myesb-script.xml";
	private static final String SCRIPTVAR = "scriptvar";
	private static final String VARNAME = "name";
	private static final String VARVALUE = "value";
	
	/**
	 * Carries the scriptvar name/value pairs from preParseInternal to postParseInternal; it is
	 * null before the first and after the second, so postParseInternal without a prior
	 * preParseInternal hands null to vars.
	 */
	private Map<String, Object> mapVars = null;
	
	@Override
	protected void parseInit() {
		this.setIdPropertyName("myesb-component-id");
		setResourceLocation(RESOURCELOCATION);
		addAttribute("id", null);
		addAttribute("lang", "groovy");
		addAttribute("messagepart", null);
	}

	@Override
	protected void preParseInternal(Element element, ParserContext parserContext) {

		//parse child nodes. var elements can be set within the script tag
		mapVars = new HashMap<String, Object>();
		// An empty string stands for no location; otherwise a quoted fragment is stored, e.g.
		// location="a.groovy" becomes location='a.groovy'. DOM getAttribute returns an empty
		// string for a missing attribute, so absent and empty are treated alike.
		String locationValue = "";
		String location = element.getAttribute("location");
		if (location != null && location.length() > 0)
			locationValue = "location='"+location+"'";
		getMyesbProperties().put("location", locationValue);

		String scriptValue = "";

		// Only the last CDATA child is kept, wrapped again in CDATA markers. Every element child
		// is removed from the DOM whether or not it is a scriptvar, so only scriptvar children
		// contribute to mapVars.
		NodeList children = element.getChildNodes();
		for (int i=0; i<children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType()==Node.CDATA_SECTION_NODE) {
				log.info(child.getTextContent());
				scriptValue = "<![CDATA[" + child.getTextContent() + "]]>";
			}

			if (child.getNodeType()==Node.ELEMENT_NODE) {
				// A repeated scriptvar name overwrites the earlier value, and a missing name or
				// value attribute becomes an empty-string key or value.
				if (child.getLocalName().equals(SCRIPTVAR)) {
					Element el = (Element) child;
					String varname = el.getAttribute(VARNAME);
					String varvalue = el.getAttribute(VARVALUE);
					mapVars.put(varname, varvalue);
				}
				
				element.removeChild(child);
				//the node list is live, so the next child has moved to index i
				i--;
			}
		}
			
		getMyesbProperties().put("script", scriptValue);

		// Built like the location fragment, e.g. refresh-check-delay="5000" becomes
		// refresh-check-delay='5000'. The checks below reject it unless a location is also given,
		// and they require exactly one of location and inline script; Assert.isTrue throws
		// IllegalArgumentException otherwise.
		String refreshValue = "";
		String refresh = element.getAttribute("refresh-check-delay");
		if (refresh != null && !refresh.isEmpty())
			refreshValue = "refresh-check-delay='"+refresh+"'";
		
		getMyesbProperties().put("refresh-check-delay", refreshValue);
		
		//either location or inline script will be used. Specifying both is not allowed
		Assert.isTrue((locationValue.isEmpty() ^ scriptValue.isEmpty()), "Location and script are mutual exclusive. One of them should be set.");
		//refresh-check-delay can only be set if location is set
		if(!refreshValue.isEmpty())
			Assert.isTrue(!locationValue.isEmpty(), "refresh-check-delay cannot be set when no location is used");
	}

	@Override
	protected void postParseInternal(Element element, ParserContext parserContext) {
		// Rebuilds the bean name from the three ids in the MyESB properties, e.g. adapter a,
		// channel c and component s1 give a.c.s1.vargen. The registry's getBeanDefinition throws
		// NoSuchBeanDefinitionException if nothing is registered under that name.
		String adapterId = AbstractMyESBBeanDefinitionParser.getMyesbProperties().getProperty("myesb-adapter-id");
		String channelId = AbstractMyESBBeanDefinitionParser.getMyesbProperties().getProperty("myesb-channel-id");
		String componentId = AbstractMyESBBeanDefinitionParser.getMyesbProperties().getProperty("myesb-component-id");
		String beanName = adapterId + "." + channelId + "." + componentId + ".vargen";
		
		AbstractBeanDefinition beanDefinition = (AbstractBeanDefinition)parserContext.getRegistry().getBeanDefinition(beanName);
		MutablePropertyValues values = beanDefinition.getPropertyValues();
		
		values.addPropertyValue("vars", mapVars);
		
		// After this, the next script element starts from the new map that its own
		// preParseInternal creates.
		mapVars = null; //reset
		
	}
	
	
}
