package com.torvolia.myesb.connect.config;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.NamespaceHandlerSupport;
import org.springframework.util.ClassUtils;

/**
 * Handler of the adapter file namespace http://www.torvolia.com/schema/myesb-si: one parser per
 * element, element names as in myesb-si.xsd.
 */
public class MyESBNamespaceHandler extends NamespaceHandlerSupport {

	private final Logger log = LoggerFactory.getLogger(MyESBNamespaceHandler.class);

	private final Map<String, BeanDefinitionParser> parsers = new HashMap<String, BeanDefinitionParser>();

	@Override
	public void init() {
		register("adapter", "MyESBAdapterParser");
		register("channel", "MyESBChannelParser");
		register("consumer", "MyESBConsumerParser");
		register("producer", "MyESBProducerParser");
		register("myesb-null-producer", "MyESBNullProducerParser");
		register("file-consumer", "MyESBFileConsumerParser");
		register("file-producer", "MyESBFileProducerParser");
		register("generic-consumer", "MyESBGenericConsumerParser");
		register("generic-producer", "MyESBGenericProducerParser");
		register("generic-service", "MyESBGenericServiceParser");
		register("service-activator", "MyESBServiceActivatorParser");
		register("ftp-consumer", "MyESBFtpConsumerParser");
		register("ftp-producer", "MyESBFtpProducerParser");
		register("ftp-outbound-service", "MyESBFtpOutboundServiceParser");
		register("ftp-command-gateway", "MyESBFtpCommandGatewayParser");
		register("http-consumer", "MyESBHttpConsumerParser");
		register("http-outbound-service", "MyESBHttpOutboundServiceParser");
		register("ws-consumer", "MyESBWsConsumerParser");
		register("ws-outbound-gateway", "MyESBWSOutboundGatewayParser");
		register("proxy-consumer", "MyESBProxyConsumerParser");
		register("tcp-consumer", "MyESBTcpConsumerParser");
		register("tcp-producer", "MyESBTcpProducerParser");
		register("tcp-outbound-gateway", "MyESBTcpOutboundGatewayParser");
		register("reply-producer", "MyESBReplyProducerParser");
		register("router", "MyESBRouterParser");
		register("msgpart-router", "MyESBMsgPartRouterParser");
		register("xpath-router", "MyESBXPathRouterParser");
		register("script", "MyESBScriptParser");
		register("header-enricher", "MyESBHeaderEnricherParser");
		register("filter-service", "MyESBFilterServiceParser");
		register("xpath-filter", "MyESBXPathFilterServiceParser");
		register("xpath-splitter", "MyESBXPathSplitterParser");
		register("xslt-transformer", "MyESBXsltTransformerParser");
		register("xml2json-transformer", "MyESBXML2JSONTransformerParser");
		register("xml2obj-transformer", "MyESBXML2ObjTransformerParser");
		register("obj2json-transformer", "MyESBObj2JSONTransformerParser");
		register("obj2xml-transformer", "MyESBObj2XMLTransformerParser");
		register("marshalling-transformer", "MyESBMarshallingTransformerParser");
		register("unmarshalling-transformer", "MyESBUnmarshallingTransformerParser");
		register("encodingconvertor-service", "MyESBEncodingConvertorServiceParser");
		register("filereader-service", "MyESBFileReaderServiceParser");
		register("fop-service", "MyESBFOPServiceParser");
		register("mapforce-service", "MyESBMapForceServiceParser");
		register("openedge-consumer", "MyESBOpenEdgeConsumerParser");
		register("openedge-producer", "MyESBOpenEdgeProducerParser");
		register("openedge-service", "MyESBOpenEdgeServiceParser");
		register("progress-appserver-gateway", "MyESBProgressAppServerGatewayParser");
		register("notifications", "MyESBNotificationsParser");
		register("notification", "MyESBNotificationParser");
		register("wiretap", "MyESBWiretapParser");
		register("notification-wiretap", "MyESBNotificationWiretapParser");
		register("analyse-wiretap", "MyESBAnalyseWiretapParser");
		register("analyze-wiretap", "MyESBAnalyseWiretapParser");
		register("exception-handling", "MyESBExceptionHandlingParser");
	}

	/**
	 * Parsers are looked up by name so that this handler builds while parsers of other parts are
	 * still missing from the build; an element whose parser is absent is reported when used.
	 */
	private void register(String elementName, String parserClassName) {
		try {
			Class<?> parserClass = ClassUtils.forName(getClass().getPackage().getName() + "." + parserClassName, getClass().getClassLoader());
			BeanDefinitionParser parser = (BeanDefinitionParser) BeanUtils.instantiateClass(parserClass);
			registerBeanDefinitionParser(elementName, parser);
			parsers.put(elementName, parser);
		} catch (ClassNotFoundException | LinkageError e) {
			log.warn("No parser {} for element <{}>: {}", parserClassName, elementName, e.toString());
		}
	}

	/** True for elements that become a handler in a channel's service chain. */
	public boolean isChainChild(String elementName) {
		BeanDefinitionParser parser = parsers.get(elementName);
		return parser instanceof AbstractMyESBNestedComponentParser || parser instanceof AbstractMyESBInterceptorBeanDefinitionParser;
	}
}
