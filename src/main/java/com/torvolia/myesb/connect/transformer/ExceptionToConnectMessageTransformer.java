/*
 * Turns an error-flow message whose payload is a MessagingException into a ConnectMessage that
 * carries both the data that failed and the exception itself. The original ConnectMessage comes
 * from the myesb_original_message header, else from the failed message's payload, else it is built
 * from that payload. That message is then copied, and the exception goes into an extra part with
 * id exception, whose properties are the failed message's headers. Any other payload yields a null
 * result.
 */
package com.torvolia.myesb.connect.transformer;

import com.torvolia.connectmessage.utils.ConnectMessageUtils;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessageFactory;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePart;

import java.io.Serializable;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.integration.transformer.AbstractTransformer;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.MessagingException;
import org.w3c.dom.Document;

public class ExceptionToConnectMessageTransformer extends AbstractTransformer {
	private final Logger log = LoggerFactory.getLogger(ExceptionToConnectMessageTransformer.class);
	/**
	 * Defaults to the factory from ConnectMessageUtils and can be replaced by the setter. It
	 * creates both the empty messages and the object parts used here.
	 */
	private ConnectMessageFactory connectMessageFactory = ConnectMessageUtils.getConnectMessagefactory();
	/**
	 * The part id used when the failed payload has to be wrapped in a new ConnectMessage.
	 */
	private String messagePartName = "msgprt0";


	public ConnectMessageFactory getConnectMessageFactory() {
		return connectMessageFactory;
	}

	public void setConnectMessageFactory(ConnectMessageFactory connectMessageFactory) {
		this.connectMessageFactory = connectMessageFactory;
	}

	public String getMessagePartName() {
		return messagePartName;
	}

	public void setMessagePartName(String messagePartName) {
		this.messagePartName = messagePartName;
	}

	@Override
	protected Object doTransform(Message<?> message) throws Exception {
		log.info("ExceptionToConnectMessageTransformer");
		Object result = null;
		if(message.getPayload() instanceof MessagingException){
			MessagingException messageException = (MessagingException) message.getPayload();
			Message<?> failedMessage = messageException.getFailedMessage();
			// An exception without a failed message gets an empty ConnectMessage with the error
			// message's headers.
			if(failedMessage == null) {
				failedMessage = MessageBuilder.withPayload(connectMessageFactory.createConnectMessage()).copyHeaders(message.getHeaders()).build();
			}
			// A typed header lookup: an absent header gives null, and a value of another type
			// makes the lookup throw.
			ConnectMessage orgConnectMessage = failedMessage.getHeaders().get("myesb_original_message", ConnectMessage.class);
			if(orgConnectMessage != null){
				log.debug("Using original message from header {}", "myesb_original_message");
			}else if(failedMessage.getPayload() instanceof ConnectMessage){
				orgConnectMessage = (ConnectMessage) failedMessage.getPayload();
				log.debug("Using original message from failedMessage() payload");
			} else {
				log.debug("Generating new ConnectMessage storeing failMessage() payload in msgprt {}", messagePartName);
				orgConnectMessage = connectMessageFactory.createConnectMessage();
				// The payload type picks the part kind. String, byte[] and DOM Document have
				// dedicated helpers; anything else must be Serializable to pass the cast below.
				if(failedMessage.getPayload() instanceof String){
					ConnectMessageUtils.addStringToConnectMessage(orgConnectMessage, messagePartName, (String)failedMessage.getPayload());
				} else if(failedMessage.getPayload() instanceof byte[]){
					ConnectMessageUtils.addBinaryToConnectMessage(orgConnectMessage, messagePartName, (byte[])failedMessage.getPayload());
				} else if(failedMessage.getPayload() instanceof Document){
					ConnectMessageUtils.addDocumentToConnectMessage(orgConnectMessage, messagePartName, (Document)failedMessage.getPayload());
				} else {
					ConnectMessagePart<Serializable> part = connectMessageFactory.createObjectMessagePart();
					part.setContent((Serializable)failedMessage.getPayload());
					orgConnectMessage.addPart(messagePartName, part);
				}
			}
			// A copy takes the exception part, so the failed message inside the exception does not
			// hold it: that loop made toString() of either recurse without end.
			orgConnectMessage = ConnectMessageUtils.cloneConnectMessage(orgConnectMessage);
			// When the copy is null, the original error message is passed on unchanged.
			if(orgConnectMessage != null){
				ConnectMessagePart<Serializable> objMsgPart = connectMessageFactory.createObjectMessagePart();
				objMsgPart.setContent(messageException);
				copyHeadersToConnectMessagePart(failedMessage.getHeaders(), objMsgPart);
				// The id "exception" is the part that the EXCEPTION-XML mode of
				// ConnectMessageToObjectTransformer looks up.
				orgConnectMessage.addPart("exception", objMsgPart);
				log.debug("exception part added in msgpart {}", "exception");
				// The result carries the failed message's headers, not the error message's, so the
				// rebuilt ConnectMessage keeps the headers it had when it failed.
				MessageBuilder<ConnectMessage> builder = MessageBuilder.withPayload(orgConnectMessage)
						.copyHeaders(failedMessage.getHeaders());
				// The error and reply channels (a channel or its name) come from the error message,
				// not the failed one, and replace those copied on the line above.
				builder.setHeader(MessageHeaders.ERROR_CHANNEL, message.getHeaders().getErrorChannel());
				builder.setHeader(MessageHeaders.REPLY_CHANNEL, message.getHeaders().getReplyChannel());
				result = builder.build();
			} else {
				log.error("Unable to tranform. Sending original message");
				result = message;				
			}
			
		}
		return result;
	}

	/**
	 * Header values are stored as they are, not converted to strings, so object-valued headers
	 * become object-valued properties of the part. The two keys skipped below hold whole
	 * ConnectMessages.
	 */
	private void copyHeadersToConnectMessagePart(MessageHeaders headers, ConnectMessagePart<?> part) {
		Properties properties = new Properties();
		for(String key:headers.keySet()){
			// prevent copying of ConnectMessage references
			if(key.equals("myesb_original_message") || key.equals("connectmessage-input")){
				continue;
			}
			Object value = headers.get(key);
			properties.put(key, value);
		}
		part.addProperties(properties);
	}

}
