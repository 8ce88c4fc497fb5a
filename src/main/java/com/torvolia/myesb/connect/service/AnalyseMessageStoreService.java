/*
 * Turns a ConnectMessage into an EmaMessage and hands it to a MessageStoreService. invoke converts
 * the message and calls processEmaMessage only when conversion succeeds; it returns null in every
 * case that does not throw. Conversion reads torvolia.logging.* properties through
 * getPropertyValue, which throws on a type mismatch. Message id and both timestamps have
 * fallbacks, but a missing correlation id drops the message. All message and part properties are
 * then copied as strings, and each part becomes an EmaMessagePart. storeService must be set before
 * invoke is called.
 */
package com.torvolia.myesb.connect.service;

import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePart;
import com.torvolia.myesb.ema.domain.EmaMessage;
import com.torvolia.myesb.ema.domain.EmaMessagePart;
import com.torvolia.myesb.ema.services.MessageStoreService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource
public class AnalyseMessageStoreService extends AbstractMyESBService {
	
	private final Logger log = LoggerFactory.getLogger(AnalyseMessageStoreService.class);

	private MessageStoreService storeService = null;
	private static final String DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS Z";
	/**
	 * One formatter is shared by every thread using this bean, hence the synchronized block around
	 * parse below.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);
	
	
	public MessageStoreService getStoreService() {
		return storeService;
	}

	public void setStoreService(MessageStoreService storeService) {
		this.storeService = storeService;
	}

	@Override
	public Object invoke(Object content) throws Exception {
		if (content instanceof ConnectMessage) {
			ConnectMessage connectMessage = (ConnectMessage) content;
			EmaMessage emaMessage = convertConnectMessageToEmaMessage(connectMessage);
			// A null result means the correlation id was missing, so nothing is stored.
			if (emaMessage != null)
			{
				storeService.processEmaMessage(emaMessage);
			}
		}
		return null;
	}
	
	private EmaMessage convertConnectMessageToEmaMessage(ConnectMessage connectMessage)
	{
		// The EmaMessage is created by the store before any checks, so one is created even when
		// conversion later returns null.
		EmaMessage emaMessage = storeService.createMessage();

		String messageID = null;
		try
		{
			// A message id that is not a String is treated like a missing one: the exception is
			// swallowed and a random UUID is used.
			messageID = getPropertyValue(connectMessage, "torvolia.logging.message_id", String.class);
		}
		catch (IllegalArgumentException e)
		{
			//Do nothing
		}

		if (messageID == null)
		{
			messageID = UUID.randomUUID().toString();
			log.warn("Message didn't contain a messageID, using generated one: {}", messageID);
		}

		String correlationID = null;
		try
		{
			correlationID = getPropertyValue(connectMessage, "torvolia.logging.message_correlation_id", String.class);
		}
		catch (IllegalArgumentException e)
		{
			//Do nothing
		}
		
		// Unlike the other fields there is no fallback here; the message is dropped with an error
		// log.
		if (correlationID == null)
		{
			log.error("Message didn't contain a correlationID. Message cannot be converted");
			return null;
		}

		Date timestamp = null;
		try
		{
			timestamp = getPropertyValue(connectMessage, "torvolia.logging.message_timestamp", Date.class);
		}
		catch (IllegalArgumentException e)
		{
			// Reached when the timestamp property holds something other than a Date. A String is
			// parsed with DATEFORMAT; any other type, or text that does not parse, leaves
			// timestamp null.
			try
			{
				//fallback script incorrect typed variable
				String strTimestamp = getPropertyValue(connectMessage, "torvolia.logging.message_timestamp", String.class);
				// SimpleDateFormat is not thread-safe and this instance serves every thread.
				synchronized (sdf) {
					timestamp = sdf.parse(strTimestamp);
				}
			}
			catch (ParseException | IllegalArgumentException e1)
			{
			}
		}
		
		// A missing, wrongly typed or unparseable timestamp all end up here and use the current
		// time.
		if (timestamp == null)
		{
			log.warn("Failed to parse property {} to date, defaulting to current date", "torvolia.logging.message_timestamp");
			timestamp = new Date();
		}

		Long timestampMillis = null;
		try
		{
			timestampMillis = getPropertyValue(connectMessage, "torvolia.logging.message_timestamp_millis", Long.class);
		}
		catch (IllegalArgumentException e)
		{
			//nothing to do here
		}
		
		// Falls back to the resolved timestamp's epoch millis, so both timestamp fields agree when
		// only the Date was present.
		if (timestampMillis == null)
		{
			log.info("Failed to parse property {} to long, defaulting to timestamp", "torvolia.logging.message_timestamp_millis");
			timestampMillis = new Long(timestamp.getTime());
		}

		// These reads sit outside any try block, so a non-String value in one of them throws
		// IllegalArgumentException out of invoke.
		String location = getPropertyValue(connectMessage, "torvolia.logging.message_location", String.class);
		String pointcut = getPropertyValue(connectMessage, "torvolia.logging.message_pointcut", String.class);
		String process = getPropertyValue(connectMessage, "torvolia.logging.message_process", String.class);
		String sender = getPropertyValue(connectMessage, "torvolia.logging.message_sender", String.class);
		String service = getPropertyValue(connectMessage, "torvolia.logging.message_service", String.class);

		// Missing optional fields are stored as empty strings rather than null.
		emaMessage.setMessageLocation(location!=null?location:"");
		emaMessage.setMessagePointCut(pointcut!=null?pointcut:"");
		emaMessage.setMessageProcess(process!=null?process:"");
		emaMessage.setMessageSender(sender!=null?sender:"");
		emaMessage.setMessageService(service!=null?service:"");

		emaMessage.setMessageID(messageID);
		// A single Date feeds both log fields, so the log millis and the log timestamp match
		// exactly.
		Date logTimestamp = new Date();
		emaMessage.setMessageLogTimestampMillis(logTimestamp.getTime());
		emaMessage.setMessageTimestampMillis(timestampMillis);
		emaMessage.setMessageLogTimestamp(logTimestamp);
		emaMessage.setMessageTimestamp(timestamp);
		emaMessage.setMessageCorrelationID(correlationID);
		
		Properties props = connectMessage.getProperties();
		if (props != null) {
			Set<Object> keys = props.keySet();
			if (keys != null) {
				for(Object key : keys) {
					// Values are fetched through getPropertyValue(key); a null value is stored as
					// an empty string, any other as its toString.
					Object value = connectMessage.getPropertyValue(key);
					if (value == null) {
						value = "";
					}
					emaMessage.setProperty(key.toString(), value.toString());
				}
			}
		}
		
		
		// Parts are fetched by number from 0 to getNumberOfParts()-1; a null at any number is
		// skipped without ending the loop.
		for (int i = 0; i < connectMessage.getNumberOfParts(); i++) {
			ConnectMessagePart part = connectMessage.getPartByPartNumber(i);
			if (part != null) {
				EmaMessagePart emaPart = storeService.createMessagePart(emaMessage);
				emaPart.setMessagePartLogicalID(part.getId());
				emaPart.setMessagePartNumber(part.getPartNumber());
				Properties partProps = part.getProperties();
				if (partProps != null) {
					Set<Object> keys = partProps.keySet();
					if (keys != null) {
						for(Object key : keys) {
							Object value = part.getPropertyValue(key);
							if (value == null) {
								value = "";
							}
							emaPart.setProperty(key.toString(), value.toString());
						}
					}
				}
				emaPart.setMessagePartContent(part.getStringContent());
				emaMessage.addPart(emaPart);
			}
		}
		
		return emaMessage;
	}
	
	/**
	 * Returns null when the property is absent. Otherwise the value must be an instance of type
	 * (subclasses pass), or IllegalArgumentException names the property and both types. For
	 * example, asking for Date when the stored value is a String throws.
	 */
	public <T> T getPropertyValue(ConnectMessage connectMessage, Object property, Class<T> type)
	{
		Object value = connectMessage.getPropertyValue(property);
		if (value == null)
			return null;
		if (!type.isAssignableFrom(value.getClass()))
			throw new IllegalArgumentException("Incorrect type specified for property '" + property + "'. Expected [" + type + "] but actual type is [" + value.getClass() + "]");
		return (T) value;
	}
}
