/*
 * Sets up the XPath router parser on top of the router parser, with a classpath template and a
 * router-strategy name built from the shared myESB properties.
 */
package com.torvolia.myesb.connect.config;

/**
 * Parser for myESB xpath router
 *
 */
public class MyESBXPathRouterParser extends MyESBRouterParser {

  private static final String RESOURCELOCATION = "classpath:/com/torvolia/myesb/connect/config/xml/myesb-xpathrouter-producer.xml";

  public MyESBXPathRouterParser() {
    super();
  }

  @Override
  protected void parseInit() {
    String adapterId = AbstractMyESBBeanDefinitionParser.getMyesbProperties().getProperty("myesb-adapter-id");
    String channelId = AbstractMyESBBeanDefinitionParser.getMyesbProperties().getProperty("myesb-channel-id");

    setIdPropertyName("myesb-component-id");
    setResourceLocation(RESOURCELOCATION);

    // Built from the adapter and channel ids read during this call, e.g. a1 and c1 give
    // a1.c1.xpathrouterstrategy; a missing property is concatenated as null.
    addAttribute("router-strategy", (adapterId + "." + channelId + ".xpathrouterstrategy"));
    addAttribute("default-channel", "nullChannel");
    addAttribute("xpath", "");
    addAttribute("resulttype", "NODELIST");
    addAttribute("messagepart", "msgprt0");
  }

}
