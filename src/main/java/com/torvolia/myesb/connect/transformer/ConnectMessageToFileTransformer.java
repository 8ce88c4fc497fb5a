/*
 * Turns a ConnectMessage into a Spring message whose payload is file content, starting from the
 * parent's transform result. Strings and byte arrays pass through, a DOM Document is serialised to
 * XML text, and anything else becomes its toString. Headers come from the message properties, then
 * the incoming headers, then an optional file_name from the name generator.
 */
package com.torvolia.myesb.connect.transformer;

import com.torvolia.myesb.connect.file.MyESBFileNameGenerator;
import com.torvolia.myesb.connect.util.ConnectUtils;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.Charset;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.util.Assert;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Transformer that converts a ConnectMessag to a byte array or String
 *
 */
public class ConnectMessageToFileTransformer extends ConnectMessageToObjectTransformer {

	/**
	 * Replaced only by setCharset, where Charset.forName throws for an unknown charset name.
	 */
	private volatile Charset charset = Charset.defaultCharset();

	private final MyESBFileNameGenerator myesbFileNameGenerator;

	public ConnectMessageToFileTransformer(MyESBFileNameGenerator myesbFileNameGenerator) {
		Assert.notNull(myesbFileNameGenerator);
		this.myesbFileNameGenerator = myesbFileNameGenerator;
	}

	public void setCharset(String charset) {
		this.charset = Charset.forName(charset);
	}


	@Override
	protected Object doTransform(Message<?> message) throws Exception {

		// A payload other than a ConnectMessage fails here with an IllegalArgumentException,
		// before any transform.
		Assert.isInstanceOf(ConnectMessage.class, message.getPayload());

		Object retObject = null;

		ConnectMessage connectMessage = (ConnectMessage)message.getPayload();

		retObject = super.transform(connectMessage);

		if(retObject instanceof String || retObject instanceof byte[]) {
			// continue
		} else if (retObject instanceof org.w3c.dom.Document) {
			retObject = documentToString((Document)retObject);
		} else {
			// A Node that is not a Document also ends up here as its toString, not as XML.
			retObject = retObject.toString();
		}

		// Incoming headers are copied after the property-derived ones, so when both have the same
		// name the incoming header's value wins.
		MessageBuilder<Object> builder = MessageBuilder
				.withPayload(retObject)
				.copyHeaders(ConnectUtils.convertPropertiesToMessageHeaders(connectMessage.getProperties()))
				.copyHeaders(message.getHeaders());

		// The generator runs for every message; a null or empty name leaves the file_name header
		// unset.
		String fileName = myesbFileNameGenerator.generateFileName(connectMessage);

		if(fileName!=null && fileName.length()>0) {
			// The header is set on the same builder, so the message built at the end carries
			// file_name.
			builder.copyHeaders(message.getHeaders())
					.setHeader("file_name", fileName)
					.build();
		}


		return builder.build();
	}

	/**
	 * Uses a default identity Transformer to write the node as XML text; the result is null if the
	 * transformer cannot be created or the transform fails.
	 */
	protected String documentToString(Node node) {
		StringWriter stringWriter = new StringWriter();
		try {
			Source source = new DOMSource(node);
			Result result = new StreamResult(stringWriter);
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer();
			transformer.transform(source, result);
			return stringWriter.getBuffer().toString();
		} catch (TransformerConfigurationException e) {
		}
		catch (TransformerException e) {
		}
		finally {
			try {
				stringWriter.close();
			} catch (IOException e) {
			}
		}
		return null;
	}



}
