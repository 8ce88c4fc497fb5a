/*
 * Sets up the XML-to-JSON transformer parser, with splitter handed to the nested-component base as
 * the main component. parseInit sets the template resource and registers input and output message
 * parts, both msgprt0.
 */
package com.torvolia.myesb.connect.config;

public class MyESBXML2JSONTransformerParser extends AbstractMyESBNestedComponentParser {

  private static final String RESOURCELOCATION = "/com/torvolia/myesb/connect/config/xml/myesb-xml2json-transformer.xml";
  private final static String MAINCOMPONENT = "splitter";

  public MyESBXML2JSONTransformerParser() {
    super(MAINCOMPONENT);
  }

  @Override
  protected void parseInit() {
    setIdPropertyName("myesb-component-id");
    setResourceLocation(RESOURCELOCATION);

    addAttribute("messagepart-in", "msgprt0");
    addAttribute("messagepart-out", "msgprt0");

  }


}
