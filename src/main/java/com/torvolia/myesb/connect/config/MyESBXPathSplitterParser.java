/*
 * Sets up the XPath splitter parser with splitter as the main component. parseInit sets the
 * template resource and registers xpath with null and the message part msgprt0.
 */
package com.torvolia.myesb.connect.config;

public class MyESBXPathSplitterParser extends AbstractMyESBNestedComponentParser {

  private static final String RESOURCELOCATION = "/com/torvolia/myesb/connect/config/xml/myesb-xpath-splitter.xml";

  private final static String MAINCOMPONENT = "splitter";

  public MyESBXPathSplitterParser() {
    super(MAINCOMPONENT);
  }

  @Override
  protected void parseInit() {
    setIdPropertyName("myesb-component-id");
    setResourceLocation(RESOURCELOCATION);

    addAttribute("xpath", null);
    addAttribute("messagepart", "msgprt0");
  }



}
