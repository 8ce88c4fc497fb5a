package com.torvolia.myesb.connect.filter;

import com.torvolia.myesb.eaf.pojo.impl.ConnectMessagePartDocumentImpl;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePart;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePartContentType;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * This implementation of a MyESBFilterStrategy filters by testing a 
 * message part (text parts are parsed into a document first)
 * by an xpath expression and returning true or false if the result of the xpath
 * is true (could be a nodeset).
 * 
 * When used by a selector within Spring Integration (e.g. filters)
 * acceptance is determined by the xpath expression result being true. 
 * 
 */
public class MyESBConnectMessageXPathFilterStrategy implements MyESBFilterStrategy {

    private final Logger log = LoggerFactory.getLogger(MyESBConnectMessageXPathFilterStrategy.class);
	
	private String messagePart = "msgprt0";
	private XPathExpression xpathExpression;
	/**
	 * Kept next to the compiled expression so accept can log the source text.
	 */
	String xpathExpressionText = "";

	/**
	 * Default constructor; the expression is set via setXPathExpression.
	 */
	public MyESBConnectMessageXPathFilterStrategy(){};
	
	/**
	 * Constructor so that the xpath expression can be passed in directly.
	 * @param xpathExpression The XPath Epxression.
	 */
	public MyESBConnectMessageXPathFilterStrategy(String xpathExpression) throws XPathExpressionException {
		setXPathExpression(xpathExpression);
	}
	
	/**
	 * The message part to examine. 
	 */
	public String getMessagePart() {
		return messagePart;
	}

	/**
	 * The message part to examine. 
	 */
	public void setMessagePart(String messagePart) {
		this.messagePart = messagePart;
	}
	
	/**
	 * A fresh factory compiles on each call; an invalid expression throws before either field is
	 * assigned, so the previous expression stays in effect.
	 */
	public void setXPathExpression(String xpathExpression) throws XPathExpressionException {
        XPathFactory factory = XPathFactory.newInstance();
        XPath xpath = factory.newXPath();
        this.xpathExpression = xpath.compile(xpathExpression);
        this.xpathExpressionText = xpathExpression;
	}

	@Override
	public boolean accept(ConnectMessage connectMessage) {
		boolean result = false;
		
		ConnectMessagePart<? extends Object> part = connectMessage.getPartById(messagePart);
		if (part != null) {		
			Document doc = null;
			// TEXT parts are reparsed into a Document through a temporary
			// ConnectMessagePartDocumentImpl; any type other than TEXT or DOCUMENT leaves doc
			// null.
			if (part.getType().equals(ConnectMessagePartContentType.TEXT)) {
				ConnectMessagePart<Document> docPart = 
						new ConnectMessagePartDocumentImpl();
				docPart.setStringContent(
						part.getStringContent());
				doc = docPart.getContent();
			} else if (part.getType().equals(ConnectMessagePartContentType.DOCUMENT)) {
				doc = (Document)part.getContent();
			}
			
			// Covers both an unsupported part type and an expression that was never set; either
			// way the message is rejected.
			if (doc == null || xpathExpression == null) {
				log.error("XPathExpression of Document was null");
				return false;
			}
			
			try {
				// BOOLEAN applies XPath boolean(): a non-empty node-set, non-zero number or
				// non-empty string counts as true.
				result = (Boolean) xpathExpression.evaluate(doc, XPathConstants.BOOLEAN);
			} catch (Exception e) {
				log.error("Exception while evaluating XPath: {}", e.getMessage());
				return false;
			}
		}
		
		// A missing part skips evaluation and ends here with false.
		log.debug("Found result for xpath {} = {}", xpathExpressionText, result);
		return result;
	}
}
