package com.torvolia.myesb.connect.utils;

import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

/** XML helpers. */
public class XMLUtil {

	/** The text value the XPath expression selects in the document. */
	public static String getXPathValue(Document doc, String expression) throws XPathExpressionException {
		return XPathFactory.newInstance().newXPath().evaluate(expression, doc);
	}
}
