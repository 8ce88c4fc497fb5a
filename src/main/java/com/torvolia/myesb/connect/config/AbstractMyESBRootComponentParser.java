package com.torvolia.myesb.connect.config;

import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionReaderUtils;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.beans.factory.xml.XmlReaderContext;
import org.springframework.util.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Expands a top-level component (consumer or producer side) from its template: the template, a
 * whole beans document with __key__ placeholders resolved from the shared properties, is loaded
 * as bean definitions into the current registry. The element's own child elements (custom
 * elements and beans) are parsed after it, in document order. Registers no bean of its own.
 */
public abstract class AbstractMyESBRootComponentParser extends AbstractMyESBComponentParser {

	public AbstractMyESBRootComponentParser() {
		super();
	}

	@Override
	protected AbstractBeanDefinition parseMyESBInternal(Element element, ParserContext parserContext) {

		// Read now: file and ftp parsers choose the template in preParseInternal.
		String location = getResourceLocation();
		if (StringUtils.hasText(location)) {
			XmlReaderContext readerContext = parserContext.getReaderContext();
			XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(parserContext.getRegistry());
			reader.setResourceLoader(readerContext.getResourceLoader());
			reader.setBeanClassLoader(readerContext.getBeanClassLoader());
			reader.setEnvironment(readerContext.getEnvironment());
			reader.setNamespaceHandlerResolver(readerContext.getNamespaceHandlerResolver());
			MyESBDocumentLoader documentLoader = new MyESBDocumentLoader();
			documentLoader.setProperties(getMyesbProperties());
			reader.setDocumentLoader(documentLoader);
			log.debug("Load template {} for < {} >", location, element.getLocalName());
			reader.loadBeanDefinitions(location);
		}

		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				if ("bean".equals(child.getLocalName())) {
					BeanDefinitionHolder holder = parserContext.getDelegate().parseBeanDefinitionElement((Element) child);
					BeanDefinitionReaderUtils.registerBeanDefinition(holder, parserContext.getRegistry());
				} else {
					parserContext.getDelegate().parseCustomElement((Element) child, null);
				}
			}
		}
		return null;
	}
}
