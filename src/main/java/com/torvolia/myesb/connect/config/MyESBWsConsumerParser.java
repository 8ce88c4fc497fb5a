/*
 * Sets up the parser for the webservice consumer adapter. parseInit points it at a classpath XML
 * template and registers each attribute name with a value, many of them property placeholders for
 * host, port and keystore settings. Before the base class parses an element, preParseInternal
 * checks two things: exactly one of payloadendpoint or soapaction must be non-empty, and a given
 * contextpath must start with a slash.
 */
package com.torvolia.myesb.connect.config;

import java.util.UUID;

import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.Assert;
import org.w3c.dom.Element;

/**
 * Parser for myESB connect webservice consumer adapter
 *
 */
public class MyESBWsConsumerParser extends AbstractMyESBRootComponentParser {

  private static final String RESOURCELOCATION = "classpath:/com/torvolia/myesb/connect/config/xml/myesb-webservice-consumer-simplified.xml";

  public MyESBWsConsumerParser() {
    super();
  }

  @Override
  protected void parseInit() {
    setIdPropertyName("myesb-component-id");
    setResourceLocation(RESOURCELOCATION);

    addAttribute("host", "${connect.jetty.connector.host}");
    addAttribute("port", "${connect.jetty.connector.port}");
    addAttribute("contextpath", "/");
    addAttribute("pathspec", "/*");
    // The name is built from a new random UUID on each parseInit call, giving ws- followed by the
    // UUID, so consumers initialised separately get distinct servlet names.
    addAttribute("servletname", "ws-" + UUID.randomUUID());
    addAttribute("messagepart", "msgprt0");
    addAttribute("wsdl-location", null);
    addAttribute("payloadendpoint", null);
    addAttribute("soapaction", null);
    addAttribute("response-timeout", "10000");
    addAttribute("payload-only", "true");
    addAttribute("mapped-request-headers", "");
    addAttribute("mapped-response-headers", "");
    addAttribute("secure", "false");
    addAttribute("key-manager-password", "${connect.jetty.sslconnector.keystore.password}");
    addAttribute("keystore", "${connect.jetty.sslconnector.keystore}");
    addAttribute("keystore-password", "${connect.jetty.sslconnector.keystore.password}");
    addAttribute("truststore", "${connect.jetty.sslconnector.truststore}");
    addAttribute("truststore-password", "${connect.jetty.sslconnector.truststore.password}");
    addAttribute("cert-alias", "");
    addAttribute("interceptors-ref", "");
  }

  @Override
  protected void preParseInternal(Element element, ParserContext parserContext) {
    // DOM getAttribute yields an empty string for an absent attribute, so the length checks treat
    // missing and blank alike. The XOR passes only when exactly one is set: if both are set, true
    // ^ true is false and Assert throws IllegalArgumentException.
    String payloadEndpoint = element.getAttribute("payloadendpoint");
    String soapAction = element.getAttribute("soapaction");

    // exactly one of payloadendpoint or soapaction is required
    Assert.isTrue((payloadEndpoint != null && payloadEndpoint.length() > 0) ^ (soapAction != null && soapAction.length() > 0),
        "One of payloadEndpoint or soapaction must be set.");

    // Checked only when the attribute is present, so an omitted contextpath skips the check; /
    // passes, ws/ fails.
    if (element.hasAttribute("contextpath")) {
      String contextPath = element.getAttribute("contextpath");
      Assert.isTrue(contextPath.startsWith("/"), "Contextpath must start with /");
    }

    // Validation runs first, so an invalid element fails before the base class processes it.
    super.preParseInternal(element, parserContext);
  }

}
