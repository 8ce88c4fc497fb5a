/*
 * Derives channel keys by evaluating a compiled XPath against one part of a ConnectMessage,
 * "msgprt0" unless changed. Text content is parsed into a DOM and document content is used
 * directly; the type set through setResultType decides whether keys are node values, one string or
 * one boolean.
 */
package com.torvolia.myesb.connect.router;

import com.torvolia.myesb.eaf.pojo.impl.ConnectMessagePartDocumentImpl;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePart;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePartContentType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MyESBXPathRouterStrategy implements MyESBRouterStrategy {
	
	  private final Logger log = LoggerFactory.getLogger(MyESBXPathRouterStrategy.class);

	  private String messagePart = "msgprt0";
	  /**
	   * Compiled once per setXPathExpression; an invalid expression fails in the constructor with
	   * XPathExpressionException.
	   */
	  private XPathExpression xpathExpression;
	  private QName resultType = XPathConstants.NODESET;
	  
	  public MyESBXPathRouterStrategy(String xpathExpression) throws XPathExpressionException  {
		  setXPathExpression(xpathExpression);
	  }
	  
	  public String getMessagePart() {
		return messagePart;
	}

	public void setMessagePart(String messagePart) {
		this.messagePart = messagePart;
	}

	public void setXPathExpression(String xpathExpression) throws XPathExpressionException {
		    XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			this.xpathExpression = xpath.compile(xpathExpression);
		  }

	public void  setResultType(String resultType) {
		  // Matching ignores case; an unknown name keeps the previous type, and a null name throws
		  // NullPointerException from toUpperCase.
		  switch(resultType.toUpperCase()) {
		    case "NODELIST":
		      this.resultType = XPathConstants.NODESET;
		      break;
		    case "STRING":
		      this.resultType = XPathConstants.STRING;
		      break;
		    case "BOOLEAN":
		      this.resultType = XPathConstants.BOOLEAN;
		      break;
		    default:
		      break;
		  }
		} 

	@Override
	public List<Object> determineChannels(ConnectMessage connectMessage) {
		List<Object> result = new ArrayList<Object>();
		
		ConnectMessagePart<?> part = connectMessage.getPartById(messagePart);
		if( part != null) {
			Document doc = null;
			if( part.getType().equals(ConnectMessagePartContentType.TEXT) ) {
				ConnectMessagePart<Document> docPart = new ConnectMessagePartDocumentImpl();
				docPart.setStringContent(part.getStringContent());
				doc = docPart.getContent();
			}
			else if( part.getType().equals(ConnectMessagePartContentType.DOCUMENT) ) {
				doc = (Document)part.getContent();
			}
			
			if( doc != null ) {
				try {
					if( resultType.equals(XPathConstants.NODESET)) {
						NodeList list = (NodeList)xpathExpression.evaluate(doc, XPathConstants.NODESET);
						for(int i=0;i<list.getLength();i++) {
							Node node=list.item(i);
							// getNodeValue is null for element nodes, so the expression should
							// select attributes or text, e.g. "/order/@type" adds each matching
							// attribute's value.
							result.add(node.getNodeValue());
						}
					}
					else if( resultType.equals(XPathConstants.STRING)) {
						result.add(xpathExpression.evaluate(doc, XPathConstants.STRING));
					}
					else if( resultType.equals(XPathConstants.BOOLEAN)) {
						result.add(xpathExpression.evaluate(doc, XPathConstants.BOOLEAN));
					}
					
	
				} catch (Exception e) {
					// Any failure is only logged, so routing proceeds on the keys added before it,
					// possibly none.
					log.error("xpath exception",e);
				}
			}
		}
		
		log.debug("Found result for xpath {}",result);
		return result;
	}
	

}
