/*
 * Template parser for component elements. It records the element's id and attribute values into
 * the shared properties and then delegates to the subclass's parseMyESBInternal. parseInternal
 * creates a fresh attribute map and lets parseInit register attribute names with their defaults.
 * It then assigns an index, runs the pre-parse hook, copies id and attributes into the properties,
 * and only then runs the main parse and the post-parse hook. Subclasses can therefore rely on the
 * properties being filled when parseMyESBInternal runs.
 */
package com.torvolia.myesb.connect.config;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.StringUtils;
import org.w3c.dom.Element;

public abstract class AbstractMyESBComponentParser extends AbstractMyESBBeanDefinitionParser {

	protected Logger log = LoggerFactory.getLogger(AbstractMyESBComponentParser.class);

	private HashMap<String, String> attributes;
	private String idPropertyName = "myesb-component-id";
	private String resourceLocation;

	public String getIdPropertyName() {
		return idPropertyName;
	}

	public void setIdPropertyName(String idPropertyName) {
		this.idPropertyName = idPropertyName;
	}

	public String getResourceLocation() {
		return resourceLocation;
	}

	public void setResourceLocation(String resourceLocation) {
		this.resourceLocation = resourceLocation;
	}

	/**
	 * Relies on the map created by setAttributes, which parseInternal calls just before parseInit.
	 */
	public void addAttribute(String name, String defaultValue) {
		attributes.put(name, defaultValue);
	}

	public String getAttribute(String name) {
		return attributes.get(name);
	}

	protected HashMap<String, String> getAttributes() {
		return attributes;
	}

	protected void setAttributes(HashMap<String, String> attributes) {
		if (attributes == null) {
			this.attributes = new HashMap<String, String>();
		} else {
			this.attributes = attributes;
		}
	}

	protected AbstractBeanDefinition parseInternal(Element element, ParserContext parserContext) {

		String id = element.getAttribute("id");
		if ((id != null) && !id.isEmpty() && (getMyesbProperties() != null)) {
			getMyesbProperties().put(getIdPropertyName(), id);
		}

		if (log.isInfoEnabled()) {
			log.info("Load context for tag < {} id= {} >", element.getLocalName(), id);
		}

		// Replaces any map left over from a previous element, so each element starts with only the
		// attributes its parseInit registers.
		setAttributes(null);
		parseInit();

		// Because the index goes into the attribute map, the loop below copies it into the
		// properties unless the element has an attribute of the same name. For example, the third
		// component parsed since resetIndex gets "2".
		addAttribute("myesb-component-index", incrementIndex().toString());

		preParseInternal(element, parserContext);

		// Add component Id as property to properties
		Properties props = getMyesbProperties();
		// props is used without a null check, so the shared properties must have been set before
		// parsing. A DOM element without an id attribute returns "", which is then stored as the
		// id.
		if ((getIdPropertyName() != null) && (getIdPropertyName().length() > 0)) {
			id = element.getAttribute("id");
			props.put(getIdPropertyName(), id);
			if (log.isDebugEnabled()) {
				log.debug("Add property {} value {}", getIdPropertyName(), id);
			}
		}

		// An element value wins; blank or whitespace-only values fall back to the default, and a
		// missing default becomes "". For example, timeout="" with default "30" stores "30".
		for (String attribute : getAttributes().keySet()) {
			String attributeValue = element.getAttribute(attribute);
			if (!StringUtils.hasText(attributeValue)) {
				attributeValue = getAttributes().get(attribute);
			}
			if (!StringUtils.hasText(attributeValue)) {
				attributeValue = "";
			}
			props.put(attribute, attributeValue);
			if (log.isDebugEnabled()) {
				log.debug("Add property {} value {}", attribute, attributeValue);
			}
		}

		AbstractBeanDefinition beanDefinition = parseMyESBInternal(element, parserContext);

		postParseInternal(element, parserContext);
		return beanDefinition;
	}

	protected abstract AbstractBeanDefinition parseMyESBInternal(Element element, ParserContext parserContext);

	protected abstract void parseInit();

	protected void preParseInternal(Element element, ParserContext parserContext) {
	}

	protected void postParseInternal(Element element, ParserContext parserContext) {
	}

	private void listPrinter(String pre, List<String> list) {
		if (log.isInfoEnabled()) {
			for (String entry : list) {
				log.info("{} {}", pre, entry);
			}
		}
	}
}
