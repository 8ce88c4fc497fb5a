/*
 * Builds one channel from the shared parse state. It reads myesb-adapter-id, which the adapter
 * parser put in the shared properties, and adds myesb-channel-id for every child it parses. The
 * chain definition is created before the children are read, so nested parsers receive it as their
 * containing bean. The handler list behind it is filled as the children are parsed. Only after the
 * loop is the chain wrapped in an endpoint and registered. The keys for component type and
 * component id are cleared before each child and after the loop, so no child inherits another
 * child's values.
 */
package com.torvolia.myesb.connect.config;

import com.torvolia.myesb.connect.component.Channel;
import com.torvolia.myesb.connect.interceptor.ChannelActivityInterceptor;
import com.torvolia.myesb.connect.interceptor.ServiceChannelInterceptor;

import java.util.Properties;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionReaderUtils;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.ManagedList;
import org.springframework.beans.factory.xml.NamespaceHandler;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.integration.channel.DirectChannel;
import org.springframework.integration.channel.PublishSubscribeChannel;
import org.springframework.integration.config.ConsumerEndpointFactoryBean;
import org.springframework.integration.handler.BridgeHandler;
import org.springframework.integration.handler.MessageHandlerChain;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parser for &lt;channel id&gt; inside an adapter A. Registers the Channel bean "A.C", the channels
 * "A.C.InboundServiceChannel" (direct, fed by the consumer) and "A.C.OutboundServiceChannel"
 * (publish-subscribe, read by every producer), and "A.C.ServiceChain": a chain from inbound to
 * outbound holding the channel's service elements (nested and interceptor parsers) in document
 * order, or a bridge when there are none. All other children (consumer, producer, beans, ...) are
 * parsed at top level.
 */
public class MyESBChannelParser extends AbstractMyESBBeanDefinitionParser {

	/**
	 * Passed to the Channel bean as its "domain" property.
	 */
	private static final String DOMAIN = "com.torvolia.myesb.connect.management";

	@Override
	protected String resolveId(Element element, AbstractBeanDefinition definition, ParserContext parserContext) {
		// For example, adapter "orders" with channel "in" gives the bean id "orders.in". This is
		// the same name that the ChannelActivityInterceptor below references.
		return getMyesbProperties().getProperty("myesb-adapter-id") + "." + element.getAttribute("id");
	}

	@Override
	protected AbstractBeanDefinition parseInternal(Element element, ParserContext parserContext) {
		Properties properties = getMyesbProperties();
		String adapterId = properties.getProperty("myesb-adapter-id");
		String channelId = element.getAttribute("id");
		// The channel id is left in the properties after this parser returns. The adapter parser
		// removes it before its next child.
		properties.put("myesb-channel-id", channelId);
		String channelBeanName = adapterId + "." + channelId;
		String prefix = channelBeanName + ".";
		BeanDefinitionRegistry registry = parserContext.getRegistry();

		registry.registerBeanDefinition(prefix + "ChannelActivityInterceptor", BeanDefinitionBuilder
				.genericBeanDefinition(ChannelActivityInterceptor.class)
				.addPropertyReference("channel", channelBeanName).getBeanDefinition());
		// One interceptor bean is registered here and referenced from both channels' interceptor
		// lists below.
		registry.registerBeanDefinition(prefix + "ServiceChannelInterceptor",
				BeanDefinitionBuilder.genericBeanDefinition(ServiceChannelInterceptor.class).getBeanDefinition());

		ManagedList<RuntimeBeanReference> inboundInterceptors = new ManagedList<RuntimeBeanReference>();
		inboundInterceptors.add(new RuntimeBeanReference(prefix + "ChannelActivityInterceptor"));
		// Order matters: the activity interceptor comes before the service interceptor in the
		// inbound list.
		inboundInterceptors.add(new RuntimeBeanReference(prefix + "ServiceChannelInterceptor"));
		registry.registerBeanDefinition(prefix + "InboundServiceChannel", BeanDefinitionBuilder
				.genericBeanDefinition(DirectChannel.class)
				.addPropertyValue("interceptors", inboundInterceptors).getBeanDefinition());

		// The outbound channel gets only the service interceptor, not the activity one.
		ManagedList<RuntimeBeanReference> outboundInterceptors = new ManagedList<RuntimeBeanReference>();
		outboundInterceptors.add(new RuntimeBeanReference(prefix + "ServiceChannelInterceptor"));
		registry.registerBeanDefinition(prefix + "OutboundServiceChannel", BeanDefinitionBuilder
				.genericBeanDefinition(PublishSubscribeChannel.class)
				.addPropertyValue("interceptors", outboundInterceptors).getBeanDefinition());

		// This list starts empty and fills in document order as chain children are parsed. A
		// bridge is added only if it is still empty after the loop.
		ManagedList<Object> handlers = new ManagedList<Object>();
		AbstractBeanDefinition chain = BeanDefinitionBuilder.genericBeanDefinition(MessageHandlerChain.class)
				.addPropertyValue("handlers", handlers)
				.addPropertyValue("outputChannelName", prefix + "OutboundServiceChannel")
				.getBeanDefinition();

		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element child = (Element) node;
			// Every child starts at channel level.
			properties.remove("myesb-componenttype-id");
			properties.remove("myesb-component-id");
			if ("bean".equals(child.getLocalName())) {
				BeanDefinitionHolder holder = parserContext.getDelegate().parseBeanDefinitionElement(child);
				BeanDefinitionReaderUtils.registerBeanDefinition(holder, registry);
			} else if (isChainChild(child, parserContext)) {
				// Chain children are parsed as component type "Service", with the chain as their
				// containing bean.
				properties.put("myesb-componenttype-id", "Service");
				BeanDefinition handler = parserContext.getDelegate().parseCustomElement(child, chain);
				// A parser that returns no definition adds nothing to the chain.
				if (handler != null) {
					handlers.add(handler);
				}
			} else {
				parserContext.getDelegate().parseCustomElement(child, null);
			}
		}
		// Clears the keys after the last child so they do not remain set once this channel is
		// done.
		properties.remove("myesb-componenttype-id");
		properties.remove("myesb-component-id");

		// With no service elements, the bridge passes each message from inbound to outbound
		// unchanged.
		if (handlers.isEmpty()) {
			handlers.add(BeanDefinitionBuilder.genericBeanDefinition(BridgeHandler.class).getBeanDefinition());
		}
		// The chain is an inner definition of this endpoint, not a bean of its own. The endpoint
		// subscribes it to the inbound channel by name.
		registry.registerBeanDefinition(prefix + "ServiceChain", BeanDefinitionBuilder
				.genericBeanDefinition(ConsumerEndpointFactoryBean.class)
				.addPropertyValue("handler", chain)
				.addPropertyValue("inputChannelName", prefix + "InboundServiceChannel")
				.getBeanDefinition());

		return BeanDefinitionBuilder.genericBeanDefinition(Channel.class)
				.addPropertyValue("adapterName", adapterId)
				.addPropertyValue("channelName", channelId)
				.addPropertyValue("beanName", channelId)
				.addPropertyValue("domain", DOMAIN)
				.getBeanDefinition();
	}

	private boolean isChainChild(Element child, ParserContext parserContext) {
		// Resolves the handler for the child's namespace. Elements from any other namespace fail
		// the instanceof test and are parsed at top level.
		NamespaceHandler handler = parserContext.getReaderContext().getNamespaceHandlerResolver().resolve(child.getNamespaceURI());
		return handler instanceof MyESBNamespaceHandler && ((MyESBNamespaceHandler) handler).isChainChild(child.getLocalName());
	}
}
