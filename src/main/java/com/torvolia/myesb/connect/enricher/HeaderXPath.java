/*
 * Evaluates a compiled XPath against the XML held in part msgpartIn and stores the string result
 * as property key, on the message or on part msgpartOut, following the overwrite rule. TEXT parts
 * are parsed into a Document through ConnectMessagePartDocumentImpl and DOCUMENT parts are used
 * directly. A part of any other type is logged and skipped. setXPath must be called before invoke,
 * since xpathExpression starts null.
 */
package com.torvolia.myesb.connect.enricher;

import com.torvolia.myesb.eaf.pojo.impl.ConnectMessagePartDocumentImpl;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePart;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePartContentType;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

/**
 * 
 * Custom implementation to execute a xpath query on an xml document and
 * add result to headers/properties
 * 
 */
public class HeaderXPath extends HeaderFunction {

	/** 
	 * The xpath expression used to retrieve content from the message 
	 */
	private XPathExpression xpathExpression;

	/**
	 * Setter for xpath
	 * 
	 * @param xpathExpression
	 * @throws XPathExpressionException
	 *             if an error happens when building the expression
	 */
	public void setXPath(String xpathExpression) throws XPathExpressionException {
		// The expression is compiled once at configuration time, so a syntax error surfaces from
		// the setter rather than per message.
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		this.xpathExpression = xpath.compile(xpathExpression);		
	}

	@Override
	Object invoke(ConnectMessage cm) {
		log.debug("{}", this);
		
		// Without msgpartIn the action does nothing and logs nothing; srckey is never used here.
		if (getMsgpartIn() != null && !getMsgpartIn().isEmpty()) {
			ConnectMessagePart<?> part = cm.getPartById(getMsgpartIn());
			if (part != null) {
				Document doc = null;
				if (part.getType().equals(ConnectMessagePartContentType.TEXT)) {
					ConnectMessagePart<Document> docPart = new ConnectMessagePartDocumentImpl();
					docPart.setStringContent(part.getStringContent());
					doc = docPart.getContent();
				} else if (part.getType().equals(ConnectMessagePartContentType.DOCUMENT)) {
					doc = (Document) part.getContent();											
				}
				if (doc != null) {
					try {
						// STRING evaluation yields the text value, e.g. "/order/id" on
						// <order><id>7</id></order> gives "7". No match gives "", which is still
						// stored. type is not applied, so the stored value is always a String.
						Object result = xpathExpression.evaluate(doc, XPathConstants.STRING);
						if (getMsgpartOut() != null && !getMsgpartOut().isEmpty()) {
							ConnectMessagePart<?> partOut = cm.getPartById(getMsgpartOut());
							if (partOut != null && (isOverwrite() || !partOut.containsProperty(getKey()))) {
								partOut.addProperty(getKey(), result);
							}
						} else if (isOverwrite() || !cm.containsProperty(getKey())) {
							cm.addProperty(getKey(), result);
						}
					} catch (XPathExpressionException e) {
						// Evaluation errors are logged and leave the message unchanged.
						log.error("Unable to execute xpath : {}", e.getMessage());
					}
				} else {
					log.error("No Document type in messagepart {}", getMsgpartIn());					
				}
			} else {
				log.error("Messagepart {} not found", getMsgpartIn());
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "HeaderXPath " + "[key=" + getKey() + ", xpath=" + getValue() + ", type=" + getType() + 
				", srckey="	+ getSrckey() + ", msgpartIn=" + getMsgpartIn() + ", msgpartOut=" + getMsgpartOut() + ", overwrite="
				+ isOverwrite() + "]";
	}
}
