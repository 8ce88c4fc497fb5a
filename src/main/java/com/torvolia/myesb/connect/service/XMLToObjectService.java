/*
 * Turns the input into a DOM Document, optionally narrows it to one node by XPath, and unmarshals
 * that node. The JAXB context is built on every call from packages and the bundle class loader.
 * JAXBElement wrappers are stripped from the result.
 */
package com.torvolia.myesb.connect.service;

import com.torvolia.myesb.connect.util.ConnectUtils;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBIntrospector;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.springframework.util.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Unmarshals XML (text, bytes or a DOM document) to an object with the JAXB context of packages
 * (a colon-separated context path). A pre-marshall XPath first picks the node to unmarshal.
 */
public class XMLToObjectService extends AbstractMyESBService {

	/**
	 * Used on every call as the JAXB context path; unlike the text-to-XML direction, there is no
	 * fallback to the content's class.
	 */
	private String packages = "";
	private String premarshallXpath = "";

	@Override
	public Object invoke(Object content) throws Exception {
		// stringToDocument returns null on a parse failure, so unparseable text ends at the same
		// exception as an unsupported input type.
		Document document = null;
		if (content instanceof Document) {
			document = (Document) content;
		} else if (content instanceof String) {
			document = ConnectUtils.stringToDocument((String) content);
		} else if (content instanceof byte[]) {
			document = ConnectUtils.stringToDocument(new String((byte[]) content, "UTF-8"));
		}
		if (document == null) {
			throw new Exception("Content is no XML");
		}
		Node node = document;
		if (StringUtils.hasText(premarshallXpath)) {
			// Evaluated against the whole document; when several nodes match, the first in
			// document order is unmarshalled.
			node = (Node) XPathFactory.newInstance().newXPath().evaluate(premarshallXpath, document, XPathConstants.NODE);
			if (node == null) {
				throw new Exception("No node found for " + premarshallXpath);
			}
		}
		Object result = JAXBContext.newInstance(packages, getBundleClassLoader()).createUnmarshaller().unmarshal(node);
		// Returns the value inside a JAXBElement, or the object itself otherwise, so callers get
		// the bound type whether or not the root is annotated.
		return JAXBIntrospector.getValue(result);
	}

	public String getPackages() {
		return packages;
	}

	public void setPackages(String packages) {
		this.packages = packages;
	}

	public String getPremarshallXpath() {
		return premarshallXpath;
	}

	public void setPremarshallXpath(String premarshallXpath) {
		this.premarshallXpath = premarshallXpath;
	}

}
