package com.torvolia.myesb.connect.config;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.w3c.dom.Element;

/**
 * Parser for the 'analyse-wiretap' (and 'analyze-wiretap') element: an AnalyseWiretap that sends
 * a copy of each message to the analyse channel, with the element's location, pointcut, process,
 * sender and service attributes as "torvolia.logging.message_*" properties.
 */
public class MyESBAnalyseWiretapParser extends AbstractMyESBInterceptorBeanDefinitionParser {

	private static final String[] ANALYSEATTRIBUTES = { "location", "pointcut", "process", "sender", "service" };

	@Override
	protected Object parseInterceptor(Element element, ParserContext parserContext) {
		// A missing or empty autostart means true, as for the wiretap element.
		String autoStart = element.getAttribute("autostart");
		if (autoStart == null || autoStart.length() == 0) {
			autoStart = "true";
		}
		Boolean fAutoStart = Boolean.valueOf(autoStart);
		String channelName = element.getAttribute("channel");
		Assert.isTrue(channelName != null && channelName.length() > 0, "required attribute channel missing or empty");

		Map<String, String> analyseHeaders = new HashMap<String, String>();
		for (String attribute : ANALYSEATTRIBUTES) {
			if (StringUtils.hasText(element.getAttribute(attribute))) {
				analyseHeaders.put("torvolia.logging.message_" + attribute, element.getAttribute(attribute));
			}
		}

		BeanDefinitionBuilder beanDefinitionBuilder = BeanDefinitionBuilder.genericBeanDefinition("com.torvolia.myesb.connect.wiretaps.AnalyseWiretap");
		// Constructor argument order is channel, headers, the optional selector reference, then
		// autostart.
		beanDefinitionBuilder.addConstructorArgReference(channelName);
		beanDefinitionBuilder.addConstructorArgValue(analyseHeaders);
		String selectorRef = element.getAttribute("selector");
		if (StringUtils.hasText(selectorRef)) {
			beanDefinitionBuilder.addConstructorArgReference(selectorRef);
		}
		beanDefinitionBuilder.addConstructorArgValue(fAutoStart);

		String timeout = element.getAttribute("timeout");
		if (StringUtils.hasText(timeout)) {
			beanDefinitionBuilder.addPropertyValue("timeout", Long.parseLong(timeout));
		}

		return beanDefinitionBuilder.getBeanDefinition();
	}

}
