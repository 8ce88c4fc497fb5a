/*
 * Turns an exception-handling element into a MyESBExceptionMapper bean definition that holds a map
 * from location keys to actions. The location id comes from the adapter, channel, component type
 * and component ids in the shared myesb properties, so the rules attach to the component whose
 * parse last set those properties. The element's default-action is stored under the bare location
 * id. Each exception child is stored under the location id, then ":", then its on value. The bean
 * gets a generated name, and its init method runs after the mappings are set.
 */
package com.torvolia.myesb.connect.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MyESBExceptionHandlingParser extends AbstractMyESBBeanDefinitionParser {

	private Logger log = LoggerFactory.getLogger(MyESBExceptionHandlingParser.class);	
	private static final String EXCEPTIONMAPPERCLASS = "com.torvolia.myesb.connect.mapper.MyESBExceptionMapper";

	
	@Override
	protected AbstractBeanDefinition parseInternal(Element element, ParserContext parserContext) {
		BeanDefinitionBuilder builder = BeanDefinitionBuilder
				.genericBeanDefinition(EXCEPTIONMAPPERCLASS);

		Map<String,String> mapping = new ConcurrentHashMap<>();

		String locationId = getLocationId();
		String defaultAction = element.getAttribute("default-action");
		// DOM getAttribute returns an empty string for a missing attribute, so only a non-empty
		// default-action adds an entry.
		if (defaultAction != null && defaultAction.length() > 0){
			mapping.put(locationId, defaultAction);
		}
		
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Only element children named exception count; text, comments and other elements are
			// skipped.
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getLocalName().equals("exception")) {
				String on = ((Element) child).getAttribute("on");
				String action = ((Element) child).getAttribute("action");
				// For example, location "a.c.Producer" with on="java.io.IOException" and
				// action="retry" maps "a.c.Producer:java.io.IOException" to "retry". A repeated on
				// value overwrites the earlier action.
				String key = locationId + ":" + on ;
				mapping.put(key,action);
				log.debug("Add exception mapping : {} - {}",key,action);
			}
		}
		
		
		builder.addPropertyValue("mappings", mapping);
		
		builder.setInitMethodName("init");
		
		return builder.getBeanDefinition();
	}

	@Override
	protected boolean shouldGenerateId() {
		return true;
	}
	

	
	/**
	 * Joins the ids with dots and stops at the first missing one. For example, adapter "a",
	 * channel "c" and no type give "a.c", and no adapter gives "". The empty component id of a
	 * consumer or producer element counts as missing: a rule placed there gives "a.c.Producer".
	 */
	private String getLocationId(){
		String adapterId = getMyesbProperties().getProperty("myesb-adapter-id");
		String channelId = getMyesbProperties().getProperty("myesb-channel-id");
		String componentTypeId = getMyesbProperties().getProperty("myesb-componenttype-id");
		String componentId = getMyesbProperties().getProperty("myesb-component-id");
		
		StringBuffer sb = new StringBuffer();
		if(adapterId != null){
			sb.append(adapterId);
			if(channelId != null){
				sb.append(".").append(channelId);
				if(componentTypeId != null){
					sb.append(".").append(componentTypeId);
					if(componentId != null && !componentId.isEmpty()){
						sb.append(".").append(componentId);
					}
				}
			}
		}
		
		return sb.toString();
	}

}
