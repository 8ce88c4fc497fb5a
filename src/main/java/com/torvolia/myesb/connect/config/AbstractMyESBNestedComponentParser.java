/*
 * Expands a component element from an XML template loaded from resourceLocation. The template's
 * top-level child whose local name equals mainComponent becomes the returned bean definition, and
 * every other child is registered as its own bean. After that, the original element's own child
 * elements are parsed and registered as well, so beans written inside the element sit alongside
 * the template's beans. A "gateway" main component is wrapped in a
 * RequestReplyMessageHandlerAdapter definition instead of being returned directly.
 */
package com.torvolia.myesb.connect.config;

import com.torvolia.myesb.connect.util.ConnectUtils;

import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionReaderUtils;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.Assert;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AbstractMyESBNestedComponentParser extends AbstractMyESBComponentParser {

	private String mainComponent = null;

	public AbstractMyESBNestedComponentParser(String mainComponent) {
		super();
		// The main component name must be non-null and non-empty, since it selects which template
		// child becomes the result.
		Assert.notNull(mainComponent);
		Assert.isTrue(mainComponent.length() > 0);
		this.mainComponent = mainComponent;
	}

	public void setMainComponent(String mainComponent) {
		this.mainComponent = mainComponent;
	}

	@Override
	protected AbstractBeanDefinition parseMyESBInternal(Element elem, ParserContext parserContext) {

		Element newElement = null;
		try {
			Document doc = ConnectUtils.loadDocument(getResourceLocation());
			newElement = doc.getDocumentElement();
		} catch (Exception e) {
			log.error("", e);
			// A template that cannot be loaded aborts the whole element's parse with
			// BeanDefinitionStoreException.
			throw new BeanDefinitionStoreException("Unable to load template " + getResourceLocation(), e);
		}

		BeanDefinition mainBeanDefinition = null;
		NodeList children = newElement.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Element.ELEMENT_NODE) {
				BeanDefinitionHolder holder = null;
				// If no child matches, the method returns null; if several match, the last one
				// wins.
				if (child.getLocalName().equals(mainComponent)) {
					holder = parseChild((Element) child, parserContext);
					if ("gateway".equals(mainComponent)) {
						BeanDefinitionBuilder gwBuilder = BeanDefinitionBuilder
								.genericBeanDefinition("org.springframework.integration.gateway.RequestReplyMessageHandlerAdapter");
						// Passing the holder as a constructor argument makes the gateway's
						// definition an inner bean of the adapter definition.
						gwBuilder.addConstructorArgValue(holder);
						mainBeanDefinition = gwBuilder.getBeanDefinition();
					} else {
						mainBeanDefinition = holder.getBeanDefinition();
					}
				} else {
					// Non-main children are parsed with the static shared parser context, but they
					// are registered in the current context's registry under the holder's name.
					holder = parseChild((Element) child, AbstractMyESBBeanDefinitionParser.getParserContext());
					if (holder != null) {
						parserContext.getRegistry().registerBeanDefinition(holder.getBeanName(), holder.getBeanDefinition());
					}
				}
			}
		}

		children = elem.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Element.ELEMENT_NODE) {
				parseOriginalChild((Element) child, parserContext);
			}
		}

		return (AbstractBeanDefinition) mainBeanDefinition;
	}

	private BeanDefinitionHolder parseChild(Element element, ParserContext parserContext) {
		BeanDefinitionHolder holder = null;

		if ((element.getLocalName() != null) && element.getLocalName().equals("bean")) {
			// Plain bean elements go through the standard bean parser. Custom-namespace elements
			// that return a definition get a name generated with inner-bean naming.
			holder = parserContext.getDelegate().parseBeanDefinitionElement(element, parserContext.getContainingBeanDefinition());
		} else {
			BeanDefinition beanDefinition = parserContext.getDelegate().parseCustomElement(element, parserContext.getContainingBeanDefinition());
			if (beanDefinition != null) {
				String beanName = BeanDefinitionReaderUtils.generateBeanName(beanDefinition, parserContext.getRegistry(), true);
				holder = new BeanDefinitionHolder(beanDefinition, beanName);
			}
		}

		return holder;
	}

	private String parseOriginalChild(Element element, ParserContext parserContext) {
		BeanDefinitionHolder holder = null;

		if (element.getLocalName().equals("bean")) {
			// Children are parsed with no containing definition, so they count as top-level.
			// Custom elements are left to whatever registration their own parser performs.
			holder = parserContext.getDelegate().parseBeanDefinitionElement(element, null);
		} else {
			parserContext.getDelegate().parseCustomElement(element, null);
		}

		if (holder != null) {
			try {
				parserContext.getRegistry().registerBeanDefinition(holder.getBeanName(), holder.getBeanDefinition());
			} catch (BeanDefinitionStoreException e) {
				// A failed registration, such as a name clash where overriding is not allowed, is
				// logged and parsing continues with the next child.
				log.error("Error registering bean {}", holder.getBeanName(), e);
			}
		}

		return holder == null ? null : holder.getBeanName();
	}
}
