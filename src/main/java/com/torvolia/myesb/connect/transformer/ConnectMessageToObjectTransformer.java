/*
 * Extracts one output object from a ConnectMessage, chosen by messagePartName, and can
 * Java-serialize it to byte[]. doTransform passes the payload to transform, which subclasses may
 * override, and puts the result into a new message. Special names select a whole-message XML text,
 * toString(), the message itself or the exception part as XML; any other name is treated as a part
 * id. The XML helpers render exception parts as the message text plus the stack trace in CDATA,
 * instead of using the part's own toXML().
 */
package com.torvolia.myesb.connect.transformer;

import com.torvolia.myesb.connect.util.ConnectUtils;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePart;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePartContentType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.integration.transformer.AbstractTransformer;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessagingException;

public class ConnectMessageToObjectTransformer extends AbstractTransformer
{

	private final Logger log = LoggerFactory.getLogger(ConnectMessageToObjectTransformer.class);

	/**
	 * Holds either a part id or one of the keywords handled in transform. msgprt0 is also the
	 * default part id of the file and exception transformers.
	 */
	private String messagePartName = "msgprt0";
	private boolean serialize = false; // Apply java object serialization to all output, even byte[]

	public String getMessagePartName()
	{
		return messagePartName;
	}

	public void setMessagePartName(String messagePartName)
	{
		this.messagePartName = messagePartName;
	}

	public boolean isSerialize()
	{
		return serialize;
	}

	public void setSerialize(boolean serialize)
	{
		this.serialize = serialize;
	}

	@Override
	protected Object doTransform(Message<?> message) throws Exception
	{
		// The payload must be a ConnectMessage; any other payload fails this cast.
		ConnectMessage cm = (ConnectMessage) message.getPayload();
		// Headers are layered. The inbound headers come first; then the ConnectMessage properties,
		// converted to headers, overwrite any equal keys; finally the unchanged input is added
		// under connectmessage-input, so the output message still carries it.
		return MessageBuilder.withPayload(transform((ConnectMessage) message.getPayload())).copyHeaders(message.getHeaders()).copyHeaders(ConnectUtils.convertPropertiesToMessageHeaders(cm.getProperties())).setHeader("connectmessage-input", cm).build();
	}

	public Object transform(ConnectMessage connectMessage) throws IOException
	{
		// Keywords are matched exactly and case-sensitively against messagePartName, so "all" is
		// looked up as a part id.
		final String ALL = "ALL";
		final String ALL_XML = "ALL-XML";
		final String ALL_TEXT = "ALL-TEXT";
		final String EXCEPTION_XML = "EXCEPTION-XML";

		Object retObject = null;
		if (ALL_XML.equals(getMessagePartName()))
		{
			log.debug("Transform all parts of ConnectMessage to XML");
			retObject = transformToAllText(connectMessage);
		}
		else if (ALL_TEXT.equals(getMessagePartName()))
		{
			log.debug("Transform all parts of ConnectMessage to String");
			retObject = connectMessage.toString();
		}
		else if (ALL.equals(getMessagePartName()))
		{
			log.debug("Return ConnectMessage as is");
			retObject = connectMessage;
		}
		else if (EXCEPTION_XML.equals(getMessagePartName()))
		{
			log.debug("Return exception part as XML if exist");
			ConnectMessagePart<?> part = connectMessage.getPartById("exception");
			// Produces XML only when a part with id "exception" exists; else the result is null.
			if (part != null)
			{
				retObject = messagingExceptionPart2XML(part);
			}
		}
		else
		{
			ConnectMessagePart<?> part = connectMessage.getPartById(getMessagePartName());
			// An unknown part id falls back to the first part, with a warning; without parts the
			// result is null.
			if (part == null)
			{
				log.warn("Part with name {} not found. Defaulting to messagepart on index 0", messagePartName);
				part = connectMessage.getFirstPart();
			}
			retObject = part == null ? null : part.getContent();
		}
		// Serialization wraps whatever was chosen, including a null result, which is written as a
		// null reference. A String part therefore becomes its serialized form, not its raw
		// character bytes.
		if (isSerialize())
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oout = new ObjectOutputStream(baos);
			oout.writeObject(retObject);
			oout.close();
			retObject = baos.toByteArray();
		}
		log.debug("Return part {} as type {}", messagePartName, retObject == null ? null : retObject.getClass().getName());
		return retObject;
	}

	/**
	 * Builds flat XML text: every message property as a prop element, then every part in order.
	 * Property keys must be Strings for the cast, and names and values are XML-escaped.
	 */
	protected String transformToAllText(ConnectMessage connectMessage)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<ConnectMessage>").append(EOL);

		sb.append("<props>").append(EOL);
		if (connectMessage.getProperties() != null && !connectMessage.getProperties().isEmpty())
		{
			for (Object key : connectMessage.getProperties().keySet())
			{
				Object o = connectMessage.getProperties().get(key);
				sb.append("<prop name=\"" + StringEscapeUtils.escapeXml((String) key) + "\" value=\"" + StringEscapeUtils.escapeXml(o.toString()) + "\"/>").append(EOL);
			}
		}
		sb.append("</props>").append(EOL);

		sb.append("<parts>").append(EOL);
		for (int i = 0; i < connectMessage.getNumberOfParts(); i++)
		{
			ConnectMessagePart<?> part = connectMessage.getPartByPartNumber(i);
			// An object part that holds a MessagingException goes through the CDATA renderer;
			// every other part supplies its own XML.
			if (part.getType().equals(ConnectMessagePartContentType.OBJECT))
			{
				Object content = part.getContent();
				if (content instanceof MessagingException)
				{
					sb.append(messagingExceptionPart2XML(part));
					continue;
				}
			}
			sb.append(part.toXML());
		}
		sb.append("</parts>").append(EOL);
		sb.append("</ConnectMessage>").append(EOL);
		return sb.toString();
	}

	/**
	 * Being static, it is set when the class loads, before any instance method reads it, even
	 * though it is declared after them.
	 */
	private static String EOL = System.getProperty("line.separator");

	/**
	 * The part content must be a MessagingException, or the cast on the content line fails.
	 * EXCEPTION-XML relies on the part with id exception holding one. Property values pass through
	 * String.valueOf, so a null value prints as "null".
	 */
	private String messagingExceptionPart2XML(ConnectMessagePart<?> part)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<part id=\"" + StringEscapeUtils.escapeXml(part.getId()) + "\" index=\"" + part.getPartNumber() + "\" type=\"" + part.getType().toString() + "\">").append(EOL);
		sb.append("<props>").append(EOL);
		if (part.getProperties() != null && !part.getProperties().isEmpty())
		{
			for (Object key : part.getProperties().keySet())
			{
				sb.append("<prop name=\"" + StringEscapeUtils.escapeXml((String) key) + "\" value=\"" + StringEscapeUtils.escapeXml(String.valueOf(part.getProperties().get(key))) + "\"/>").append(EOL);
			}
		}
		sb.append("</props>").append(EOL);
		sb.append("<content><![CDATA[").append(EOL);
		sb.append(messagingException2XML((MessagingException) part.getContent()));
		sb.append("]]></content>").append(EOL);
		sb.append("</part>").append(EOL);
		return sb.toString();
	}

	/**
	 * Produces plain text, not XML: the exception message, then the full stack trace captured in
	 * memory through a PrintStream. Callers place it inside CDATA.
	 */
	private String messagingException2XML(MessagingException me)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(me.getMessage()).append(EOL);
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final PrintStream ps = new PrintStream(bos);
		me.printStackTrace(ps);
		buffer.append(bos.toString()).append(EOL);
		ps.close();
		return buffer.toString();
	}

}
