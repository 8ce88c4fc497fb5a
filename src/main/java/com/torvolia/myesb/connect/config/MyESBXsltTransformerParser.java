/*
 * Sets up the XSLT transformer parser with gateway as the main component. parseInit registers
 * input and output message parts, the XSLT resource and an empty result type, and preParseInternal
 * rewrites the resulttype shorthand on the element in place.
 */
package com.torvolia.myesb.connect.config;

import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class MyESBXsltTransformerParser extends AbstractMyESBNestedComponentParser {

  private static final String RESOURCELOCATION = "/com/torvolia/myesb/connect/config/xml/myesb-xslt-transformer-new.xml";

  private final static String MAINCOMPONENT = "gateway";

  public MyESBXsltTransformerParser() {
    super(MAINCOMPONENT);
  }

  @Override
  protected void parseInit() {
    setIdPropertyName("myesb-component-id");
    setResourceLocation(RESOURCELOCATION);

    addAttribute("messagepart-in", "msgprt0");
    addAttribute("messagepart-out", "msgprt0");
    addAttribute("xsltresource", null);
    addAttribute("resulttype", "");
  }

  @Override
  protected void preParseInternal(Element element, ParserContext parserContext) {
    // map the DOCUMENT and TEXT result types to their result class names
    if (element.hasAttribute("resulttype")) {
      String value = element.getAttribute("resulttype");
      // Matching ignores case, so document or Document also become DOMResult; any other value,
      // such as DOMResult itself, is left as written.
      if (value.equalsIgnoreCase("DOCUMENT")) {
        element.setAttribute("resulttype", "DOMResult");
      } else {
        if (value.equalsIgnoreCase("TEXT")) {
          element.setAttribute("resulttype", "StringResult");
        }

      }
    }


  }

}
