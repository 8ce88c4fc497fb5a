/*
 * Builds the bean definition for a wire-tap interceptor of class ChannelWiretap. It validates the
 * channel, adds the channel, an optional selector and the autostart flag as constructor args in
 * that order, and sets an optional timeout property.
 */
package com.torvolia.myesb.connect.config;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.w3c.dom.Element;

/**
 * Parser for the 'wire-tap' element
 * (intra and interadapter).
 * 
 */
public class MyESBWiretapParser extends AbstractMyESBInterceptorBeanDefinitionParser {

	private static final String INTERADAPTERATTRIBUTE = "interadapter";
	
	@Override
	protected Object parseInterceptor(Element element,
			ParserContext parserContext) {
		// An absent or empty autostart means true.
		String autoStart = element.getAttribute("autostart"); 
		if (autoStart == null || autoStart.length() == 0) {
			autoStart = "true";
		}
		// Boolean(String) is true only for true in any case, so any other text such as yes gives
		// false.
		Boolean fAutoStart = new Boolean(autoStart);
		String channelName = element.getAttribute("channel");
		// Assert.isTrue throws IllegalArgumentException when channel is absent or empty.
		Assert.isTrue(channelName != null && channelName.length() > 0, "required attribute channel missing or empty");

		BeanDefinitionBuilder beanDefinitionBuilder = BeanDefinitionBuilder.genericBeanDefinition("com.torvolia.myesb.connect.wiretaps.ChannelWiretap");
		// With interadapter equal to true in any case, the channel name is passed as a plain
		// string value; otherwise it becomes a reference to a bean of that name.
		if (element.hasAttribute(INTERADAPTERATTRIBUTE) 
				&& element.getAttribute(INTERADAPTERATTRIBUTE).equalsIgnoreCase("true")) {
			beanDefinitionBuilder.addConstructorArgValue(channelName);
		} else {
			beanDefinitionBuilder.addConstructorArgReference(channelName);
		}
		//optional selector
		String selectorRef = element.getAttribute("selector");
		// A selector attribute with no text adds no argument, so autostart then sits directly
		// after the channel.
		if (StringUtils.hasText(selectorRef)) {
			beanDefinitionBuilder.addConstructorArgReference(selectorRef);
		}
		// Constructor argument order is channel, the optional selector reference, then autostart.
		beanDefinitionBuilder.addConstructorArgValue(fAutoStart);
		
		//optional timeout
		String timeout = element.getAttribute("timeout");
		// Long.parseLong throws NumberFormatException for non-numeric text such as 5s; a value
		// like 3000 sets timeout to 3000L.
		if (StringUtils.hasText(timeout)) {
			beanDefinitionBuilder.addPropertyValue("timeout", Long.parseLong(timeout));
		}
		
		return beanDefinitionBuilder.getBeanDefinition();
	}

}
