/*
 * Reduces a ConnectMessage to a single part, or passes it through whole when the part name is
 * "ALL". Otherwise a new message from the shared factory receives the chosen part and the source
 * message's properties.
 */
package com.torvolia.myesb.connect.transformer;

import com.torvolia.connectmessage.utils.ConnectMessageUtils;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessageFactory;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePart;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectMessageToConnectMessageTransformer {

	private final Logger log = LoggerFactory.getLogger(ConnectMessageToObjectTransformer.class);
	private static final ConnectMessageFactory connectMessageFactory = ConnectMessageUtils.getConnectMessagefactory();

	public String getMessagePartName() {
		return messagePartName;
	}


	public void setMessagePartName(String messagePartName) {
		this.messagePartName = messagePartName;
	}


	/**
	 * "ALL" is a reserved value here; any other string is looked up as a part id.
	 */
	private String messagePartName = "msgprt0";

	/**
	 * Subclass hook that simply delegates to transform.
	 */
	protected  ConnectMessage doTransform(ConnectMessage connectMessage) throws Exception {

		return transform(connectMessage);
	}


	public ConnectMessage transform(ConnectMessage connectMessage) throws IOException {

		ConnectMessage retObject = connectMessageFactory.createConnectMessage();

		if("ALL".equals(messagePartName)) {
			log.debug("Return ConnectMessage as is");
			// The caller gets the same instance it passed in, so later changes to the result also
			// affect the input message.
			retObject  = connectMessage;
		} else {
			String partName = messagePartName;
			ConnectMessagePart<?> part = connectMessage.getPartById(partName);
			// An unknown name falls back to the first part, under that part's id, for this message only.
			// A message without parts gives one with only the properties.
			if(part == null) {
				log.warn("Part with name {} not found. Defaulting to messagepart on index 0", messagePartName);
				part = connectMessage.getFirstPart();
				partName = part == null ? null : part.getId();
			}
			if(part != null) {
				// For example, with name "body" and parts "header" and "body", the result holds
				// only "body" under that id.
				retObject.addPart(partName, part);
			}
			// Properties are copied over whether or not a part was found.
			retObject.setProperties(connectMessage.getProperties());
		}
		log.debug("Return part {} as type {}", messagePartName, retObject.getClass().getName());

		return retObject;

	}

}
