/*
 * Parses interceptor elements, and the parent element decides the path. Under consumer or
 * producer, the parsed interceptor is appended to the interceptors list of the adapter's inbound
 * or outbound service channel definition. Anywhere else, it is registered as a bean and wrapped in
 * a Spring Integration service activator. Subclasses supply the bean through parseInterceptor.
 * Both paths stamp adapter, channel, component type and index metadata taken from the shared
 * properties, so earlier parsing must already have stored the adapter and channel ids there.
 */
package com.torvolia.myesb.connect.config;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionReaderUtils;
import org.springframework.beans.factory.support.ManagedList;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.integration.config.xml.ServiceActivatorParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class AbstractMyESBInterceptorBeanDefinitionParser extends AbstractMyESBBeanDefinitionParser {

	protected Logger log = LoggerFactory.getLogger(AbstractMyESBInterceptorBeanDefinitionParser.class);

	@Override
	protected AbstractBeanDefinition parseInternal(Element element, ParserContext parserContext) {

		if (log.isInfoEnabled()) {
			String id = element.getAttribute("id");
			log.info("Load context for tag <{} id= {}>", element.getLocalName(), id);
		}

		String wiretapChannel = null;
		String parentNodeName = element.getParentNode().getLocalName();

		if ("consumer".equals(parentNodeName)) {
			wiretapChannel = "InboundServiceChannel";
		} else if ("producer".equals(parentNodeName)) {
			wiretapChannel = "OutboundServiceChannel";
		} else {
			return serviceActivatorParse(element, parserContext);
		}
		String adapterId = getMyesbProperties().getProperty("myesb-adapter-id");
		String channelId = getMyesbProperties().getProperty("myesb-channel-id");

		// With adapter "A", channel "C" and a consumer parent, the target bean name is
		// "A.C.InboundServiceChannel".
		String channelName = adapterId + "." + channelId + "." + wiretapChannel;
		BeanDefinition channelDefinition = parserContext.getRegistry().containsBeanDefinition(channelName)
				? parserContext.getRegistry().getBeanDefinition(channelName) : null;
		if (channelDefinition != null) {
			PropertyValue propVal = channelDefinition.getPropertyValues().getPropertyValue("interceptors");
			// The interceptor is appended only when the channel definition already holds its
			// interceptors as a ManagedList; otherwise it is neither parsed nor registered.
			if ((propVal != null) && (propVal.getValue() instanceof ManagedList)) {
				ManagedList interceptors = (ManagedList) propVal.getValue();
				RuntimeBeanReference ref = channelInterceptorParse(element, parserContext);
				interceptors.add(ref);
				log.debug("Add bean reference {} to interceptors of channel {}", ref.getBeanName(), channelName);
			}
		} else {
			log.error("Channel {} not found.", channelName);
		}
		// Returns null because the interceptor is attached to the channel rather than returned as
		// a standalone definition.
		return null;
	}

	protected RuntimeBeanReference channelInterceptorParse(Element element, ParserContext parserContext) {

		RuntimeBeanReference ref = null;
		String id = element.getAttribute("id");

		// A returned definition is stamped and registered here; a returned reference to an
		// existing bean is used as is; any other result yields a null reference.
		Object interceptor = parseInterceptor(element, parserContext);
		if (interceptor instanceof AbstractBeanDefinition) {

			AbstractBeanDefinition beanDefinition = (AbstractBeanDefinition) interceptor;
			setMetaDataProperties(beanDefinition);

			// The free-name check uses the bare id, but registration uses the prefixed name, so id
			// "log" with adapter "A" and channel "C" becomes "A.C.log". Without a usable id, a
			// generated name is used.
			if ((id != null) && (id.length() > 0) && !parserContext.getRegistry().isBeanNameInUse(id)) {
				String adapterId = getMyesbProperties().getProperty("myesb-adapter-id");
				String channelId = getMyesbProperties().getProperty("myesb-channel-id");
				id = adapterId + "." + channelId + "." + id;
				parserContext.getRegistry().registerBeanDefinition(id, beanDefinition);
			} else {
				id = BeanDefinitionReaderUtils.registerWithGeneratedName(beanDefinition, parserContext.getRegistry());
			}
			log.debug("Interceptor bean with name {} created.", id);
			ref = new RuntimeBeanReference(id);
		} else if (interceptor instanceof RuntimeBeanReference) {
			ref = (RuntimeBeanReference) interceptor;
		}

		return ref;
	}

	protected AbstractBeanDefinition serviceActivatorParse(Element element, ParserContext parserContext) {

		String id = element.getAttribute("id");

		// On this path parseInterceptor must return an AbstractBeanDefinition, since the result is
		// cast without a check.
		AbstractBeanDefinition beanDefinition = (AbstractBeanDefinition) parseInterceptor(element, parserContext);
		setMetaDataProperties(beanDefinition);

		// Register bean with name.
		if ((id != null) && (id.length() > 0) && !parserContext.getRegistry().isBeanNameInUse(id)) {
			String adapterId = getMyesbProperties().getProperty("myesb-adapter-id");
			String channelId = getMyesbProperties().getProperty("myesb-channel-id");
			id = adapterId + "." + channelId + "." + id;
			parserContext.getRegistry().registerBeanDefinition(id, beanDefinition);
		} else {
			id = BeanDefinitionReaderUtils.registerWithGeneratedName(beanDefinition, parserContext.getRegistry());
		}
		log.debug("Interceptor bean with name {} created.", id);

		// Create service activator element.
		Element serviceActivatorElement = null;
		try {
			// Escape the bean name so it stays a single attribute value
			String escapedId = id.replace("&", "&amp;").replace("'", "&apos;").replace("<", "&lt;");
			// For a registered name "A.C.log" this yields "<service-activator ref='A.C.log'/>".
			String serviceActivatorElementString = "<service-activator ref='" + escapedId + "'/>";
			log.debug("Serviceactivator : " + serviceActivatorElementString);
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			InputStream is = new ByteArrayInputStream(serviceActivatorElementString.getBytes("UTF-8"));
			// Building a real DOM element lets Spring Integration's ServiceActivatorParser treat
			// it like configuration XML that references the bean registered above. A failure here
			// is only logged.
			Document doc = builder.parse(is);
			serviceActivatorElement = doc.getDocumentElement();
		} catch (Exception e) {
			log.error("Exception generating ServiceActovator element");
		}

		// Parse spring-integration service activator
		ServiceActivatorParser serviceActivatorParser = new ServiceActivatorParser();
		return (AbstractBeanDefinition) serviceActivatorParser.parse(serviceActivatorElement, parserContext);
	}

	/**
	 * Each call takes one index from the shared counter, so these indexNr values interleave with
	 * the component indexes. A property missing from the shared properties is set as null.
	 */
	private AbstractBeanDefinition setMetaDataProperties(AbstractBeanDefinition beanDefinition) {
		String adapterId = getMyesbProperties().getProperty("myesb-adapter-id");
		MutablePropertyValues values = beanDefinition.getPropertyValues();
		values.addPropertyValue("adapterName", adapterId);
		String channelId = getMyesbProperties().getProperty("myesb-channel-id");
		values.addPropertyValue("channelName", channelId);
		String componentType = getMyesbProperties().getProperty("myesb-componenttype-id");
		values.addPropertyValue("componentType", componentType);
		Integer index = AbstractMyESBBeanDefinitionParser.incrementIndex();
		values.addPropertyValue("indexNr", index);

		return beanDefinition;
	}

	protected abstract Object parseInterceptor(Element element, ParserContext parserContext);
}
