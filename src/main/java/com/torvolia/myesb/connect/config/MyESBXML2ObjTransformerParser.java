/*
 * Sets up the XML-to-object transformer parser with splitter as the main component. parseInit sets
 * the template resource, registers packages and premarshall-xpath with empty values, and registers
 * input and output message parts of msgprt0.
 */
package com.torvolia.myesb.connect.config;

public class MyESBXML2ObjTransformerParser extends AbstractMyESBNestedComponentParser {

  private static final String RESOURCELOCATION = "/com/torvolia/myesb/connect/config/xml/myesb-xml2obj-transformer.xml";
  private final static String MAINCOMPONENT = "splitter";

  public MyESBXML2ObjTransformerParser() {
    super(MAINCOMPONENT);
  }

  @Override
  protected void parseInit() {
    setIdPropertyName("myesb-component-id");
    setResourceLocation(RESOURCELOCATION);

    addAttribute("packages", "");
    addAttribute("premarshall-xpath", "");

    addAttribute("messagepart-in", "msgprt0");
    addAttribute("messagepart-out", "msgprt0");

  }


}
