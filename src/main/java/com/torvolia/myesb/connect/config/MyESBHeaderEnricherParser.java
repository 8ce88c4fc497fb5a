/*
 * Collects the header child elements of an enricher into header-function objects and a
 * key-to-value map, then attaches both to the ConnectMessageHeaderEnricher bean once Spring has
 * parsed the rest. preParseInternal fills the two instance fields and strips the header children
 * from the DOM. postParseInternal looks up the bean by its composed name, sets headers and
 * headerActions, and clears the fields, so for each element the two calls must come in that order.
 * Per-header attributes fall back to the enricher's own messagepart and overwrite values.
 */
package com.torvolia.myesb.connect.config;

import com.torvolia.myesb.connect.enricher.HeaderAdd;
import com.torvolia.myesb.connect.enricher.HeaderCopy;
import com.torvolia.myesb.connect.enricher.HeaderDelete;
import com.torvolia.myesb.connect.enricher.HeaderFunction;
import com.torvolia.myesb.connect.enricher.HeaderScript;
import com.torvolia.myesb.connect.enricher.HeaderXPath;

import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.Assert;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MyESBHeaderEnricherParser extends AbstractMyESBNestedComponentParser {

	private static final String RESOURCELOCATION = "/com/torvolia/myesb/connect/config/xml/myesb-header-enricher.xml";
	private static final String MAINCOMPONENT = "service-activator";

	private static final String HDRKEY = "key";
	private static final String HDRVALUE = "value";
	private static final String HDRTYPE = "type";
	private static final String HDRMSGPRTIN = "messagepart-in";
	private static final String HDRMSGPRTOUT = "messagepart-out";
	private static final String HDRFUNCTION = "function";
	private static final String HDRSRCKEY = "sourcekey";
	private static final String HDROVERWRITE = "overwrite";
	private static final String HDRREF = "ref";

	/**
	 * Per-element state: created fresh in preParseInternal, handed to the bean definition in
	 * postParseInternal, then reset to null.
	 */
	private List<Object> listHeaders = null;
	/**
	 * Holds each key with its raw value attribute. A repeated key keeps only the later value here,
	 * while listHeaders keeps an entry for each header.
	 */
	private Map<String, Object> mapHeaders = null;


	public MyESBHeaderEnricherParser() {
		super(MAINCOMPONENT);
	}

	@Override
	protected void parseInit() {
		setIdPropertyName("myesb-component-id");
		setResourceLocation(RESOURCELOCATION);
		addAttribute("overwrite", "false");
		addAttribute("messagepart", null);
	}

	@Override
	protected void preParseInternal(Element element, ParserContext parserContext) {
		listHeaders = new ArrayList<>();
		mapHeaders = new HashMap<>();
		// DOM getAttribute returns an empty string for a missing attribute, so an absent
		// messagepart becomes "" and is inherited as such by each header without its own.
		String mainMsgPart = element.getAttribute("messagepart");
		boolean mainOverwrite = false;
		if (element.hasAttribute(HDROVERWRITE)) {
			String v = element.getAttribute(HDROVERWRITE);
			if (v.isEmpty() == false) {
				try {
					// Any value other than "true", ignoring case, leaves overwrite false.
					mainOverwrite = Boolean.parseBoolean(v);
				} catch (Exception e) {
				}
			}
		}
		NodeList children = element.getChildNodes();

		// loop through headers
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Only element children named header are handled; text and comment nodes are skipped
			// without changing the index.
			if ((child.getNodeType() == Node.ELEMENT_NODE) && child.getLocalName().equals("header")) {
				Element el = (Element) child;
				if (el.hasAttribute(HDRKEY)==false) {
					// Spring's Assert throws IllegalArgumentException here, which aborts the parse
					// of the whole enricher.
					Assert.isTrue(false, "key not found");
				}
				String headerKey = el.getAttribute(HDRKEY);
				String headerValue = el.getAttribute(HDRVALUE);
				mapHeaders.put(headerKey,headerValue);
				String headerType = "java.lang.String";
				if (el.hasAttribute(HDRTYPE) && el.getAttribute(HDRTYPE).isEmpty()==false) {
					headerType = el.getAttribute(HDRTYPE);
				} 
				// Empty type, function, sourcekey, messagepart and ref attributes are treated as
				// absent, so the defaults apply.
				String headerFunction = "add";
				if (el.hasAttribute(HDRFUNCTION) && el.getAttribute(HDRFUNCTION).isEmpty()==false) {
					headerFunction = el.getAttribute(HDRFUNCTION);
				} 
				String headerSrcKey = null;
				if (el.hasAttribute(HDRSRCKEY) && el.getAttribute(HDRSRCKEY).isEmpty()==false) {
					headerSrcKey = el.getAttribute(HDRSRCKEY);
				}
				String headerMsgPrtIn = mainMsgPart;
				if (el.hasAttribute(HDRMSGPRTIN) && el.getAttribute(HDRMSGPRTIN).isEmpty()==false) {
					headerMsgPrtIn = el.getAttribute(HDRMSGPRTIN);
				}
				String headerMsgPrtOut = mainMsgPart;
				if (el.hasAttribute(HDRMSGPRTOUT) && el.getAttribute(HDRMSGPRTOUT).isEmpty()==false) {
					headerMsgPrtOut = el.getAttribute(HDRMSGPRTOUT);
				}
				String headerRef = null;
				if (el.hasAttribute(HDRREF) && el.getAttribute(HDRREF).isEmpty()==false) {
					headerRef = el.getAttribute(HDRREF);
				}
				boolean headerOverwrite = mainOverwrite;
				if (el.hasAttribute(HDROVERWRITE) && el.getAttribute(HDROVERWRITE).isEmpty()==false) {
					try {
						headerOverwrite = Boolean.parseBoolean(el.getAttribute(HDROVERWRITE));
					} catch (Exception e) {
					}
				}
				// move is a copy followed by a delete of the source key in messagepart-in. The
				// delete is skipped only when key and source key match and both parts are equal
				// (two nulls count as equal). In that case the copy lands on the source itself,
				// and deleting would lose it.
				if ("move".equals(headerFunction)) {
					if (headerSrcKey == null || headerSrcKey.isEmpty()) {
						Assert.isTrue(false, "source key not found");
					} else {
						listHeaders.add(createHeaderFunction("copy", headerKey, headerValue, headerType, headerSrcKey,
								headerMsgPrtIn, headerMsgPrtOut, null, headerOverwrite));
						if (headerKey.equals(headerSrcKey)==false || (headerMsgPrtIn!=null ?headerMsgPrtIn.equals(headerMsgPrtOut)==false
								: headerMsgPrtOut != null)) {
							// The move's messagepart-in is passed in the messagepart-out position,
							// so the delete function carries the part where the source key lives.
							// Example: key="a" and sourcekey="b" give a copy of b to a, then a
							// delete of b.
							listHeaders.add(createHeaderFunction("delete", headerSrcKey, null, null, null, null,
									headerMsgPrtIn, null, headerOverwrite));
						}
					}
				} else {
					HeaderFunction hdrFunction = createHeaderFunction(headerFunction, headerKey, headerValue,
							headerType, headerSrcKey, headerMsgPrtIn, headerMsgPrtOut, headerRef, headerOverwrite);
					// An unknown function name yields null; that header is logged and dropped
					// while the rest continue.
					if (hdrFunction != null) {
						listHeaders.add(hdrFunction);
					} else {
						log.error("HeaderFunction {} not found", headerFunction);
					}
				}

				// remove header elements so that Spring does not parse them
				element.removeChild(child);
				// the child list is live, so the next node has moved to index i
				i--;
			}
		}

	}

	@Override
	protected void postParseInternal(Element element, ParserContext parserContext) {
		String adapterId = AbstractMyESBBeanDefinitionParser.getMyesbProperties().getProperty("myesb-adapter-id");
		String channelId = AbstractMyESBBeanDefinitionParser.getMyesbProperties().getProperty("myesb-channel-id");
		String componentId = AbstractMyESBBeanDefinitionParser.getMyesbProperties().getProperty("myesb-component-id");
		// Example: adapter A1, channel ch1 and component enr look up
		// A1.ch1.enr.ConnectMessageHeaderEnricher; the lookup throws if no bean of that name is
		// registered.
		String beanName = adapterId + "." + channelId + "." + componentId + ".ConnectMessageHeaderEnricher";
		AbstractBeanDefinition beanDefinition = (AbstractBeanDefinition) parserContext.getRegistry()
				.getBeanDefinition(beanName);
		
		// update bean definition of ConnectMessageHeaderEnricher
		MutablePropertyValues values = beanDefinition.getPropertyValues();
		values.addPropertyValue("headers", this.mapHeaders);
		values.addPropertyValue("headerActions", this.listHeaders);
		// Clearing the fields stops a later element parsed by this instance from reusing these
		// collections.
		listHeaders = null;
		mapHeaders = null;
	}
	

	private Object convert(Class<?> targetType, String text) {
	    PropertyEditor editor = PropertyEditorManager.findEditor(targetType);
	    editor.setAsText(text);
	    return editor.getValue();
	}
	
	/**
	 * Builds one header function by name and checks the inputs that name needs. It then applies
	 * the common key, value, type, source key, parts and overwrite settings. For any other name it
	 * returns null without setting anything.
	 */
	private HeaderFunction createHeaderFunction(String function, String key, String value, String type, String srcKey, String msgprtIn, String msgprtOut, String ref, boolean overwrite) throws RuntimeException {
		HeaderFunction hdrFunction = null;
		switch (function)
		{
			case "add":
				hdrFunction = new HeaderAdd();
				break;
			case "delete":
				hdrFunction = new HeaderDelete();
				break;
			case "xpath":
				HeaderXPath hp = new HeaderXPath();
				// xpath reads from a message part, so a null or empty messagepart-in fails the
				// parse.
				if (msgprtIn==null || msgprtIn.isEmpty())
				{
					Assert.isTrue(false, "no messagepart-in defined");
				}
				try {
					// The value is the XPath expression; a compile error surfaces as an unchecked
					// RuntimeException that wraps it.
					hp.setXPath(value);
					hdrFunction = hp;
				} catch (XPathExpressionException e) {
					throw new RuntimeException(e);
				}
				break;
			case "copy":
				hdrFunction = new HeaderCopy();
				if (srcKey == null || srcKey.isEmpty()) {
					Assert.isTrue(false, "source key not found");
				}
				break;
			case "script":
				HeaderScript hs = new HeaderScript();
				// The ref attribute names the script processor; it is null when none was given.
				hs.setScriptProcessorRef(ref);
				hdrFunction = hs;
				break;
		}
		if (hdrFunction != null) {
			hdrFunction.setKey(key);
			hdrFunction.setValue(value);
			hdrFunction.setType(type);
			hdrFunction.setSrckey(srcKey);
			hdrFunction.setMsgpartIn(msgprtIn);
			hdrFunction.setMsgpartOut(msgprtOut);
			hdrFunction.setOverwrite(overwrite);
		} 
		log.debug("Created headerfunction " + hdrFunction);
		return hdrFunction;
	}

}
