/*
 * Registers every element name with Spring's parser registry and keeps a copy in its own map. That
 * copy lets isChainChild look up the parser behind an element name. MyESBChannelParser asks this
 * handler, for each child, whether the element belongs in the service chain. Chain membership
 * follows from each parser's base class, so it is fixed in one place: the choice of parser class
 * in init.
 */
package com.torvolia.myesb.connect.config;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

/**
 * Handler of the adapter file namespace http://www.torvolia.com/schema/myesb-si: one parser per
 * element, element names as in myesb-si.xsd.
 */
public class MyESBNamespaceHandler extends NamespaceHandlerSupport {

	/**
	 * Mirrors the registrations made in init. It is empty until init runs, so isChainChild answers
	 * false before then.
	 */
	private final Map<String, BeanDefinitionParser> parsers = new HashMap<String, BeanDefinitionParser>();

	/**
	 * Spring calls init once, after creating the handler and before it parses any element.
	 */
	@Override
	public void init() {
		register("adapter", new MyESBAdapterParser());
		register("channel", new MyESBChannelParser());
		register("consumer", new MyESBConsumerParser());
		register("producer", new MyESBProducerParser());
		register("myesb-null-producer", new MyESBNullProducerParser());
		register("file-consumer", new MyESBFileConsumerParser());
		register("file-producer", new MyESBFileProducerParser());
		register("generic-consumer", new MyESBGenericConsumerParser());
		register("generic-producer", new MyESBGenericProducerParser());
		register("generic-service", new MyESBGenericServiceParser());
		register("service-activator", new MyESBServiceActivatorParser());
		register("ftp-consumer", new MyESBFtpConsumerParser());
		register("ftp-producer", new MyESBFtpProducerParser());
		register("ftp-outbound-service", new MyESBFtpOutboundServiceParser());
		register("ftp-command-gateway", new MyESBFtpCommandGatewayParser());
		register("http-consumer", new MyESBHttpConsumerParser());
		register("http-outbound-service", new MyESBHttpOutboundServiceParser());
		register("ws-consumer", new MyESBWsConsumerParser());
		register("ws-outbound-gateway", new MyESBWSOutboundGatewayParser());
		register("proxy-consumer", new MyESBProxyConsumerParser());
		register("tcp-consumer", new MyESBTcpConsumerParser());
		register("tcp-producer", new MyESBTcpProducerParser());
		register("tcp-outbound-gateway", new MyESBTcpOutboundGatewayParser());
		register("reply-producer", new MyESBReplyProducerParser());
		register("router", new MyESBRouterParser());
		register("msgpart-router", new MyESBMsgPartRouterParser());
		register("xpath-router", new MyESBXPathRouterParser());
		register("script", new MyESBScriptParser());
		register("header-enricher", new MyESBHeaderEnricherParser());
		register("filter-service", new MyESBFilterServiceParser());
		register("xpath-filter", new MyESBXPathFilterServiceParser());
		register("xpath-splitter", new MyESBXPathSplitterParser());
		register("xslt-transformer", new MyESBXsltTransformerParser());
		register("xml2json-transformer", new MyESBXML2JSONTransformerParser());
		register("xml2obj-transformer", new MyESBXML2ObjTransformerParser());
		register("obj2json-transformer", new MyESBObj2JSONTransformerParser());
		register("obj2xml-transformer", new MyESBObj2XMLTransformerParser());
		register("marshalling-transformer", new MyESBMarshallingTransformerParser());
		register("unmarshalling-transformer", new MyESBUnmarshallingTransformerParser());
		register("encodingconvertor-service", new MyESBEncodingConvertorServiceParser());
		register("filereader-service", new MyESBFileReaderServiceParser());
		register("fop-service", new MyESBFOPServiceParser());
		register("mapforce-service", new MyESBMapForceServiceParser());
		register("openedge-consumer", new MyESBOpenEdgeConsumerParser());
		register("openedge-producer", new MyESBOpenEdgeProducerParser());
		register("openedge-service", new MyESBOpenEdgeServiceParser());
		register("progress-appserver-gateway", new MyESBProgressAppServerGatewayParser());
		register("notifications", new MyESBNotificationsParser());
		register("notification", new MyESBNotificationParser());
		register("wiretap", new MyESBWiretapParser());
		register("notification-wiretap", new MyESBNotificationWiretapParser());
		// The two spellings get separate parser instances of the same class, so both elements
		// parse identically. Both are chain children, because the parser extends
		// AbstractMyESBInterceptorBeanDefinitionParser.
		register("analyse-wiretap", new MyESBAnalyseWiretapParser());
		register("analyze-wiretap", new MyESBAnalyseWiretapParser());
		register("exception-handling", new MyESBExceptionHandlingParser());
	}

	/**
	 * Every registration goes through here so Spring's registry and the local map stay in step.
	 * Registering a name again replaces its entry in the map.
	 */
	private void register(String elementName, BeanDefinitionParser parser) {
		registerBeanDefinitionParser(elementName, parser);
		parsers.put(elementName, parser);
	}

	/** True for elements that become a handler in a channel's service chain. */
	public boolean isChainChild(String elementName) {
		// An unknown element name yields null here, and null fails both instanceof tests, so the
		// answer is false.
		BeanDefinitionParser parser = parsers.get(elementName);
		// Decided by the parser's class, not its element name. A new element becomes a chain
		// handler only if its parser extends one of these two base classes; otherwise the channel
		// parser treats it as a top-level component.
		return parser instanceof AbstractMyESBNestedComponentParser || parser instanceof AbstractMyESBInterceptorBeanDefinitionParser;
	}
}
