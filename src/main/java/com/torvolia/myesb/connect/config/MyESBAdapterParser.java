package com.torvolia.myesb.connect.config;

import com.torvolia.myesb.connect.component.Adapter;

import java.util.Properties;

import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionReaderUtils;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parser for &lt;adapter id autostart&gt;: starts the shared parse state of one adapter (fresh
 * properties holding myesb-adapter-id, the parser context, index 0), parses the child elements
 * in order and returns the Adapter bean, registered under the adapter id. autostart is read by
 * the agent from the document.
 */
public class MyESBAdapterParser extends AbstractMyESBBeanDefinitionParser {

	@Override
	protected AbstractBeanDefinition parseInternal(Element element, ParserContext parserContext) {
		String adapterId = element.getAttribute("id");

		Properties properties = new Properties();
		properties.put("myesb-adapter-id", adapterId);
		setMyesbProperties(properties);
		setParserContext(parserContext);
		resetIndex();

		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				// Back at adapter level for each child, e.g. an exception-handling after a channel.
				properties.remove("myesb-channel-id");
				properties.remove("myesb-componenttype-id");
				properties.remove("myesb-component-id");
				if ("bean".equals(child.getLocalName())) {
					BeanDefinitionHolder holder = parserContext.getDelegate().parseBeanDefinitionElement((Element) child);
					BeanDefinitionReaderUtils.registerBeanDefinition(holder, parserContext.getRegistry());
				} else {
					parserContext.getDelegate().parseCustomElement((Element) child, null);
				}
			}
		}

		return BeanDefinitionBuilder.genericBeanDefinition(Adapter.class)
				.addPropertyValue("adapterName", adapterId)
				.addPropertyValue("beanName", adapterId)
				.getBeanDefinition();
	}
}
