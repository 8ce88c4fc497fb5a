/*
 * Splits a ConnectMessage with an XPath expression applied to one named part rather than to the
 * whole payload. The part's content is wrapped in a new Spring message carrying the original
 * headers and handed to the parent XPathMessageSplitter. Each String or DOM Node match then
 * becomes a new ConnectMessage holding that match under the output part name, and matches of any
 * other type are dropped. Payloads that are not a ConnectMessage go to the parent unchanged. Every
 * constructor calls init, which builds the namespace-aware DocumentBuilder that Node matches are
 * copied into.
 */
package com.torvolia.myesb.connect.splitter;

import com.torvolia.connectmessage.utils.ConnectMessageUtils;
import com.torvolia.myesb.connect.log.TraceLogger;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.integration.util.FunctionIterator;
import org.springframework.integration.xml.splitter.XPathMessageSplitter;
import org.springframework.messaging.Message;
import org.springframework.xml.xpath.XPathExpression;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XPathConnectMessageSplitter extends XPathMessageSplitter {

	public String getMessageInputPartName() {
		return messageInputPartName;
	}

	private final Logger log = LoggerFactory.getLogger(XPathConnectMessageSplitter.class);

	/**
	 * Both part names default to "msgprt0", so an unconfigured splitter reads and writes the same
	 * part id.
	 */
	private String messageInputPartName = "msgprt0";
	private String messageOutputPartName = "msgprt0";


	private void init() throws ParserConfigurationException {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		builder = factory.newDocumentBuilder();

		// Do not iterate results. Return as a whole.
		setIterator(false);

	}

	public void setMessageInputPartName(String messageInputPartName) {
		this.messageInputPartName = messageInputPartName;
	}

	public String getMessageOutputPartName() {
		return messageOutputPartName;
	}

	public void setMessageOutputPartName(String messageOutputPartName) {
		this.messageOutputPartName = messageOutputPartName;
	}


	public XPathConnectMessageSplitter(String expression)
			throws ParserConfigurationException {
		super(expression);
		// The expression text is kept only for the failure log in splitMessage.
		this.expression = expression;

		init();
	}


	public XPathConnectMessageSplitter(String expression,
			Map<String, String> namespaces) throws ParserConfigurationException {
		super(expression, namespaces);
		this.expression = expression;

		init();

	}

	public XPathConnectMessageSplitter(XPathExpression xpathExpression)
			throws ParserConfigurationException {
		super(xpathExpression);
		// The logged text is whatever toString gives for this expression object.
		this.expression = xpathExpression.toString();

		init();
	}



	@Override
	public Object splitMessage(Message<?> message) {

		Object payload = message.getPayload();

		// Tracing is optional and logs the incoming message before any splitting, so a failed
		// split has still been traced.
		if(tracelog != null) {
			tracelog.trace(message);
		}

		Object result = null;

		if (payload instanceof ConnectMessage) {
			ConnectMessage connectMessage = (ConnectMessage) payload;
			ConnectMessagePart<?> part = connectMessage.getPartById(messageInputPartName);

			// Only the selected part's content is split, and the inner message keeps the original
			// headers for the parent's processing.
			Message<?> msg = MessageBuilder.withPayload(part.getContent())
					.copyHeaders(message.getHeaders()).build();

			List<ConnectMessage> listResult = null;

			try {
				Object listObject = super.splitMessage(msg);
				listResult = new ArrayList<ConnectMessage>();

				// A List result and a FunctionIterator result are handled the same way, each
				// element becoming one output message.
				if ( listObject instanceof List) {
					for(Object o : (List<?>)listObject) {
						if (o instanceof String) {
							String s = (String)o;
							ConnectMessage cmsg = ConnectMessageUtils.addStringToConnectMessage(messageOutputPartName, s);
							listResult.add(cmsg);
						} else if (o instanceof Node){
							Node node = (Node)o;

							// Each match gets its own Document, so every output message holds a
							// standalone tree with the match as its root.
							Document doc = builder.newDocument();
							// First clone to prevent orphan child nodes

							Node newNode = node.cloneNode(true);

							// adoptNode moves the clone into the new document, because appendChild
							// rejects a node owned by another document; cloning first leaves the
							// source tree intact, since adopting the original would detach it from
							// its parent.
							doc.adoptNode(newNode);
							doc.appendChild(newNode);

							ConnectMessage cmsg = ConnectMessageUtils.addDocumentToConnectMessage(messageOutputPartName, doc);
							listResult.add(cmsg);


						}

					}
				}
				else if(listObject instanceof FunctionIterator<?,?>) {
					FunctionIterator<?,?> f = (FunctionIterator<?,?>)listObject;

					while(f.hasNext()) {
						 Object o = f.next();
						if (o instanceof String) {
							String s = (String)o;
							ConnectMessage cmsg = ConnectMessageUtils.addStringToConnectMessage(messageOutputPartName, s);
							listResult.add(cmsg);
						} else if (o instanceof Node) {
							Node node = (Node)o;
							Document doc = builder.newDocument();
							// Clone to get rid of parent node references.
							Node newNode = node.cloneNode(true);

							doc.adoptNode(newNode);
							doc.appendChild(newNode);

							ConnectMessage cmsg = ConnectMessageUtils.addDocumentToConnectMessage(messageOutputPartName, doc);
							listResult.add(cmsg);
						}
					}
				}

			} catch (Exception e) {
				// The failure is logged with the expression and then rethrown.
				log.info("No split result on expression {}. Reason {}", expression,e.getMessage());
				log.error("Split Exception",e);
				// the message fails rather than vanishing
				throw e;
			}

			// The list is empty when nothing matched or when the parent returned neither a List
			// nor a FunctionIterator.
			result = listResult;

		} else {
			result =  super.splitMessage(message);
		}


		return result;
	}

	public void setTracelog(TraceLogger tracelog) {
		this.tracelog = tracelog;
	}

	/**
	 * Null unless setTracelog is called, in which case splitMessage skips tracing.
	 */
	private TraceLogger tracelog;

	/**
	 * Created once in init and reused for the Document of every Node match.
	 */
	private DocumentBuilder builder = null;
	private String expression;


}
