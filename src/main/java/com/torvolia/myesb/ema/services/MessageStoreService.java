/*
 * Flattens an EmaMessage into java.util.Properties and writes it as one XML file.
 * processEmaMessage gathers the fields through put, which drops null values, and putAll, which
 * prefixes map keys. It then creates the directory and writes the file. The factory methods only
 * construct empty objects; the caller fills them and adds each part to the message before calling
 * processEmaMessage.
 */
package com.torvolia.myesb.ema.services;

import com.torvolia.myesb.ema.domain.EmaMessage;
import com.torvolia.myesb.ema.domain.EmaMessagePart;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

/**
 * Keeps each processed message as one properties XML file, named by its message id, in the
 * store directory (default "ema-store" in the working directory). Keys: the message fields by
 * name (times in milliseconds), "property.KEY", and per part "part.N.logicalID",
 * "part.N.content" and "part.N.property.KEY". Read back with Properties.loadFromXML.
 */
public class MessageStoreService {

	/**
	 * A relative path is resolved against the working directory when the file is written;
	 * setDirectory replaces it.
	 */
	private File directory = new File("ema-store");

	public void setDirectory(String directory) {
		this.directory = new File(directory);
	}

	public EmaMessage createMessage() {
		return new EmaMessage();
	}

	public EmaMessagePart createMessagePart(EmaMessage message) {
		return new EmaMessagePart();
	}

	public void processEmaMessage(EmaMessage message) throws IOException {
		Properties p = new Properties();
		put(p, "messageID", message.getMessageID());
		put(p, "messageCorrelationID", message.getMessageCorrelationID());
		put(p, "messageLocation", message.getMessageLocation());
		put(p, "messagePointCut", message.getMessagePointCut());
		put(p, "messageProcess", message.getMessageProcess());
		put(p, "messageSender", message.getMessageSender());
		put(p, "messageService", message.getMessageService());
		// Dates are stored as epoch milliseconds through millis; a Date one second after the epoch
		// becomes "1000".
		put(p, "messageTimestamp", millis(message.getMessageTimestamp()));
		put(p, "messageTimestampMillis", message.getMessageTimestampMillis());
		put(p, "messageLogTimestamp", millis(message.getMessageLogTimestamp()));
		put(p, "messageLogTimestampMillis", message.getMessageLogTimestampMillis());
		putAll(p, "property.", message.getProperties());
		for (EmaMessagePart part : message.getParts()) {
			// Part number 3 gives keys such as "part.3.logicalID", "part.3.content" and
			// "part.3.property.KEY".
			String prefix = "part." + part.getMessagePartNumber() + ".";
			put(p, prefix + "logicalID", part.getMessagePartLogicalID());
			put(p, prefix + "content", part.getMessagePartContent());
			putAll(p, prefix + "property.", part.getProperties());
		}
		// The result of mkdirs is not checked; if the directory cannot be made, the
		// FileOutputStream below fails with an IOException.
		directory.mkdirs();
		// An existing file for the same message id is overwritten.
		OutputStream out = new FileOutputStream(new File(directory, message.getMessageID() + ".xml"));
		try {
			p.storeToXML(out, "analysed message " + message.getMessageID(), "UTF-8");
		} finally {
			// Closing in finally releases the file even when storeToXML throws.
			out.close();
		}
	}

	private static Long millis(Date date) {
		return date == null ? null : date.getTime();
	}

	/**
	 * Null values are left out, so a key missing from the file stands for null.
	 */
	private static void put(Properties p, String key, Object value) {
		if (value != null) {
			p.setProperty(key, value.toString());
		}
	}

	private static void putAll(Properties p, String prefix, Map<String, String> values) {
		for (Map.Entry<String, String> entry : values.entrySet()) {
			put(p, prefix + entry.getKey(), entry.getValue());
		}
	}
}
