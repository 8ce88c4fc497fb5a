/*
 * A mutable record of a message for MessageStoreService: logging fields with setters, an
 * insertion-ordered map of text properties and an ordered list of parts. Both collections are
 * final, and their getters return the same objects. Adding through setProperty, addPart, or the
 * returned map or list therefore changes this message.
 */
package com.torvolia.myesb.ema.domain;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A message as the analyse store keeps it: its logging fields, its properties as text and its
 * parts.
 */
public class EmaMessage {

	private String messageID;
	private String messageCorrelationID;
	private String messageLocation;
	private String messagePointCut;
	private String messageProcess;
	private String messageSender;
	private String messageService;
	private Date messageTimestamp;
	/**
	 * A nullable Long kept apart from messageTimestamp; MessageStoreService writes both and skips
	 * whichever is null.
	 */
	private Long messageTimestampMillis;
	private Date messageLogTimestamp;
	/**
	 * A primitive long, so it defaults to 0 and MessageStoreService always writes it, unlike the
	 * nullable messageTimestampMillis.
	 */
	private long messageLogTimestampMillis;
	/**
	 * A LinkedHashMap keeps insertion order; a repeated key replaces the value but keeps its first
	 * position.
	 */
	private final Map<String, String> properties = new LinkedHashMap<String, String>();
	/**
	 * Parts in the order they were added; the stored file keys them by part number, not by this
	 * order.
	 */
	private final List<EmaMessagePart> parts = new ArrayList<EmaMessagePart>();

	public String getMessageID() {
		return messageID;
	}

	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}

	public String getMessageCorrelationID() {
		return messageCorrelationID;
	}

	public void setMessageCorrelationID(String messageCorrelationID) {
		this.messageCorrelationID = messageCorrelationID;
	}

	public String getMessageLocation() {
		return messageLocation;
	}

	public void setMessageLocation(String messageLocation) {
		this.messageLocation = messageLocation;
	}

	public String getMessagePointCut() {
		return messagePointCut;
	}

	public void setMessagePointCut(String messagePointCut) {
		this.messagePointCut = messagePointCut;
	}

	public String getMessageProcess() {
		return messageProcess;
	}

	public void setMessageProcess(String messageProcess) {
		this.messageProcess = messageProcess;
	}

	public String getMessageSender() {
		return messageSender;
	}

	public void setMessageSender(String messageSender) {
		this.messageSender = messageSender;
	}

	public String getMessageService() {
		return messageService;
	}

	public void setMessageService(String messageService) {
		this.messageService = messageService;
	}

	public Date getMessageTimestamp() {
		return messageTimestamp;
	}

	public void setMessageTimestamp(Date messageTimestamp) {
		this.messageTimestamp = messageTimestamp;
	}

	public Long getMessageTimestampMillis() {
		return messageTimestampMillis;
	}

	public void setMessageTimestampMillis(Long messageTimestampMillis) {
		this.messageTimestampMillis = messageTimestampMillis;
	}

	public Date getMessageLogTimestamp() {
		return messageLogTimestamp;
	}

	public void setMessageLogTimestamp(Date messageLogTimestamp) {
		this.messageLogTimestamp = messageLogTimestamp;
	}

	public long getMessageLogTimestampMillis() {
		return messageLogTimestampMillis;
	}

	public void setMessageLogTimestampMillis(long messageLogTimestampMillis) {
		this.messageLogTimestampMillis = messageLogTimestampMillis;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public void setProperty(String key, String value) {
		properties.put(key, value);
	}

	public List<EmaMessagePart> getParts() {
		return parts;
	}

	/**
	 * Parts with equal numbers are both kept here but share keys in the stored file, where the
	 * later part's non-null values replace the earlier one's.
	 */
	public void addPart(EmaMessagePart part) {
		parts.add(part);
	}
}
