package com.torvolia.connectmessage.utils;

import com.torvolia.myesb.eaf.pojo.impl.ConnectMessageFactoryImpl;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessageFactory;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePart;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePartContentType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.server.UID;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Utility class for making ConnectMessages easy to work with.
 */
public class ConnectMessageUtils {

	private static Logger log = LoggerFactory.getLogger(ConnectMessageUtils.class);
	
	private static ConnectMessageFactory connectMessagefactory = ConnectMessageFactoryImpl.getFactory();

	/** Gets the connect message factory */
	public static ConnectMessageFactory getConnectMessagefactory() {
		return connectMessagefactory;
	}

	/** Sets the connect message factory */
	public static void setConnectMessagefactory(ConnectMessageFactory connectMessagefactory) {
		ConnectMessageUtils.connectMessagefactory = connectMessagefactory;
	}

	/**
	 * Add a File to the provided connect message. Any exceptions that might
	 * occur is being passed on. If connectMessage or msgPartName is not
	 * provided defaults are used. The default connect message is one without
	 * any parts or properties set. The default part name is a UID.
	 * 
	 * @param connectMessage to add file part to.
	 * @param msgPartName
	 *            Name of the message part
	 * @param content
	 *            the file content
	 * @return The provided connect message with the file added as a part
	 * 
	 */
	public static ConnectMessage addFileToConnectMessage(ConnectMessage connectMessage, String msgPartName, File content) {
		if (connectMessage == null) {
			connectMessage = connectMessagefactory.createConnectMessage();
		}
		if (msgPartName == null || msgPartName.length() == 0) {
			msgPartName = new UID().toString();
		}
		ConnectMessagePart<File> connectMessagePart = connectMessagefactory.createFileMessagePart();
		connectMessagePart.setContent(content);
		connectMessage.addPart(msgPartName, connectMessagePart);
		return connectMessage;
	}

	/**
	 * Add a file to the provided connect message. Any exceptions that might
	 * occur is being passed on. If connectMessage or msgPartName is not
	 * provided defaults are used. The default connect message is one without
	 * any parts or properties set. The default part name is a UID.
	 * 
	 * @param connectMessage to add file part to.
	 * @param content
	 *            the file content
	 * @return The provided connect message with the file added as a part
	 */
	public static ConnectMessage addFileToConnectMessage(ConnectMessage connectMessage, File content) {
		return addFileToConnectMessage(connectMessage, null, content);
	}

	/**
	 * Add file to a new / instance of ConnectMessage with the provided name of
	 * the message part. Any exceptions that might occur is being passed on. If
	 * connectMessage or msgPartName is not provided defaults are used. The
	 * default connect message is one without any parts or properties set. The
	 * default part name is a UID.
	 * 
	 * @param msgPartName Name of the ConnectMessage part for the file.
	 * @param content
	 *            the file content
	 * @return A new / instance of ConnectMessage with the file added as a part.
	 * 
	 */
	public static ConnectMessage addFileToConnectMessage(String msgPartName, File content) {
		return addFileToConnectMessage(null, msgPartName, content);
	}

	/**
	 * Add file to a new / instance of ConnectMessage. Any exceptions that might
	 * occur is being passed on. If connectMessage or msgPartName is not
	 * provided defaults are used. The default connect message is one without
	 * any parts or properties set. The default part name is a UID.
	 * 
	 * @param content
	 *            the file content
	 * @return A new / instance of ConnectMessage with the file added as a
	 *         part.
	 * 
	 */
	public static ConnectMessage addFileToConnectMessage(File content) {
		return addFileToConnectMessage(null, null, content);
	}

	/**
	 * Add a String to the provided connect message. Any exceptions that might
	 * occur is being passed on. If connectMessage or msgPartName is not
	 * provided defaults are used. The default connect message is one without
	 * any parts or properties set. The default part name is a UID.
	 * 
	 * @param connectMessage to add string part to.
	 * @param msgPartName
	 *            Name of the message part
	 * @param content
	 *            the string content
	 * @return The provided connect message with the string added as a part
	 * 
	 */
	public static ConnectMessage addStringToConnectMessage(ConnectMessage connectMessage, String msgPartName, String content) {
		if (connectMessage == null) {
			connectMessage = connectMessagefactory.createConnectMessage();
		}
		if (msgPartName == null || msgPartName.length() == 0) {
			msgPartName = new UID().toString();
		}
		ConnectMessagePart<String> connectMessagePart = connectMessagefactory.createStringMessagePart();
		connectMessagePart.setContent(content);
		connectMessage.addPart(msgPartName, connectMessagePart);
		return connectMessage;
	}

	/**
	 * Add a String to the provided connect message. Any exceptions that might
	 * occur is being passed on. If connectMessage or msgPartName is not
	 * provided defaults are used. The default connect message is one without
	 * any parts or properties set. The default part name is a UID.
	 * 
	 * @param connectMessage to add string part to.
	 * @param content
	 *            the string content
	 * @return The provided connect message with the string added as a part
	 */
	public static ConnectMessage addStringToConnectMessage(ConnectMessage connectMessage, String content) {
		return addStringToConnectMessage(connectMessage, null, content);
	}

	/**
	 * Add String to a new / instance of ConnectMessage with the provided name
	 * of the message part. Any exceptions that might occur is being passed on.
	 * If connectMessage or msgPartName is not provided defaults are used. The
	 * default connect message is one without any parts or properties set. The
	 * default part name is a UID.
	 * 
	 * @param msgPartName Name of the ConnectMessage part for the string.
	 * @param content
	 *            the string content
	 * @return A new / instance of ConnectMessage with the string added as a
	 *         part.
	 * 
	 */
	public static ConnectMessage addStringToConnectMessage(String msgPartName, String content) {
		return addStringToConnectMessage(null, msgPartName, content);
	}

	/**
	 * Add String to a new / instance of ConnectMessage. Any exceptions that
	 * might occur is being passed on. If connectMessage or msgPartName is not
	 * provided defaults are used. The default connect message is one without
	 * any parts or properties set. The default part name is a UID.
	 * 
	 * @param content
	 *            the string content
	 * @return A new / instance of ConnectMessage with the string added as a
	 *         part.
	 * 
	 */
	public static ConnectMessage addStringToConnectMessage(String content) {
		return addStringToConnectMessage(null, null, content);
	}

	/**
	 * Add binary to the provided connect message. Any exceptions that might
	 * occur is being passed on. If connectMessage or msgPartName is not
	 * provided defaults are used. The default connect message is one without
	 * any parts or properties set. The default part name is a UID.
	 * 
	 * @param connectMessage to add binary part to.
	 * @param msgPartName
	 *            Name of the message part
	 * @param content
	 *            the binary content
	 * @return The provided connect message with the binary added as a part
	 * 
	 */
	public static ConnectMessage addBinaryToConnectMessage(ConnectMessage connectMessage, String msgPartName, byte[] content) {
		if (connectMessage == null) {
			connectMessage = connectMessagefactory.createConnectMessage();
		}
		if (msgPartName == null || msgPartName.length() == 0) {
			msgPartName = new UID().toString();
		}
		ConnectMessagePart<byte[]> connectMessagePart = connectMessagefactory.createByteArrayMessagePart();
		connectMessagePart.setContent(content);
		connectMessage.addPart(msgPartName, connectMessagePart);
		return connectMessage;
	}

	/**
	 * Add binary to the provided connect message. Any exceptions that might
	 * occur is being passed on. If connectMessage or msgPartName is not
	 * provided defaults are used. The default connect message is one without
	 * any parts or properties set. The default part name is a UID.
	 * 
	 * @param connectMessage to add binary part to.
	 * @param content
	 *            the binary content
	 * @return The provided connect message with the binary added as a part
	 */
	public static ConnectMessage addBinaryToConnectMessage(ConnectMessage connectMessage, byte[] content) {
		return addBinaryToConnectMessage(connectMessage, null, content);
	}

	/**
	 * Add binary to a new / instance of ConnectMessage with the provided name
	 * of the message part. Any exceptions that might occur is being passed on.
	 * If connectMessage or msgPartName is not provided defaults are used. The
	 * default connect message is one without any parts or properties set. The
	 * default part name is a UID.
	 * 
	 * @param msgPartName Name of the ConnectMessage part for the binary.
	 * @param content
	 *            the binary content
	 * @return A new / instance of ConnectMessage with the binary added as a
	 *         part.
	 * 
	 */
	public static ConnectMessage addBinaryToConnectMessage(String msgPartName, byte[] content) {
		return addBinaryToConnectMessage(null, msgPartName, content);
	}

	/**
	 * Add binary to a new / instance of ConnectMessage. Any exceptions that
	 * might occur is being passed on. If connectMessage or msgPartName is not
	 * provided defaults are used. The default connect message is one without
	 * any parts or properties set. The default part name is a UID.
	 * 
	 * @param content
	 *            the binary content
	 * @return A new / instance of ConnectMessage with the binary added as a
	 *         part.
	 * 
	 */
	public static ConnectMessage addBinaryToConnectMessage(byte[] content) {
		return addBinaryToConnectMessage(null, null, content);
	}

	/**
	 * Return a part content as a string from the connect message. Any
	 * exceptions that might occur is being passed on. Can be used to get the
	 * string part content from the connectmessage. If no part name is given,
	 * the first part is used.
	 * 
	 * @param connectMessage
	 *            connect message with the string part content.
	 * @param messagePart
	 *            name of the message part
	 * @return the string content, or null if no connect message is given.
	 */
	public static String getStringFromConnectMessage(ConnectMessage connectMessage, String messagePart) {
		String result = null;
		if (connectMessage != null) {
			ConnectMessagePart<?> msgPart = null;
			if (messagePart != null && messagePart.length() > 0) {
				msgPart = connectMessage.getPartById(messagePart);
			} else {
				msgPart = connectMessage.getFirstPart();
			}
			result = msgPart.getStringContent();
		}
		return result;
	}

	/**
	 * Add Document to the provided connect message. Any exceptions that might
	 * occur is being passed on. If connectMessage or msgPartName is not
	 * provided defaults are used. The default connect message is one without
	 * any parts or properties set. The default part name is a UID.
	 * 
	 * @param connectMessage to add document part to.
	 * @param msgPartName
	 *            Name of the part
	 * @param content
	 *            document contents
	 * @return The provided connect message with the Document added as a part
	 * 
	 */
	public static ConnectMessage addDocumentToConnectMessage(ConnectMessage connectMessage, String msgPartName, Document content) {
		if (connectMessage == null) {
			connectMessage = connectMessagefactory.createConnectMessage();
		}
		if (msgPartName == null || msgPartName.length() == 0) {
			msgPartName = new UID().toString();
		}
		ConnectMessagePart<Document> connectMessagePart = connectMessagefactory.createDocumentMessagePart();
		connectMessagePart.setContent(content);
		connectMessage.addPart(msgPartName, connectMessagePart);
		return connectMessage;
	}

	/**
	 * Add Document to the provided connect message. Any exceptions that might
	 * occur is being passed on. If connectMessage or msgPartName is not
	 * provided defaults are used. The default connect message is one without
	 * any parts or properties set. The default part name is a UID.
	 * 
	 * @param connectMessage to add document part to.
	 * @param content
	 *            the document content
	 * @return The provided connect message with the DOM Document added as a
	 *         part
	 */
	public static ConnectMessage addDocumentToConnectMessage(ConnectMessage connectMessage, Document content) {
		return addDocumentToConnectMessage(connectMessage, null, content);
	}

	/**
	 * Add Document to a new / instance of ConnectMessage with the provided name
	 * of the message part. Any exceptions that might occur is being passed on.
	 * If connectMessage or msgPartName is not provided defaults are used. The
	 * default connect message is one without any parts or properties set. The
	 * default part name is a UID.
	 * 
	 * @param msgPartName Name of the message part
	 * @param content
	 *            the document as a DOM Document representation.
	 * @return A new / instance of ConnectMessage with the DOM Document added as
	 *         a part.
	 * 
	 */
	public static ConnectMessage addDocumentToConnectMessage(String msgPartName, Document content) {
		return addDocumentToConnectMessage(null, msgPartName, content);
	}

	/**
	 * Add Document to a new / instance of ConnectMessage. Any exceptions that
	 * might occur is being passed on. If connectMessage or msgPartName is not
	 * provided defaults are used. The default connect message is one without
	 * any parts or properties set. The default part name is a UID.
	 * 
	 * @param content
	 *            Document part content in the form of document DOM
	 * @return A new / instance of ConnectMessage with the DOM Document added as
	 *         a part.
	 * 
	 */
	public static ConnectMessage addDocumentToConnectMessage(Document content) {
		return addDocumentToConnectMessage(null, null, content);
	}

	/**
	 * Add Document to the provided connect message. Any exceptions that might
	 * occur is being passed on. If connectMessage or msgPartName is not
	 * provided defaults are used. The default connect message is one without
	 * any parts or properties set. The default part name is a UID.
	 * 
	 * @param connectMessage the connect message
	 * @param msgPartName
	 *            name of the part
	 * @param content
	 *            that will be added to the message
	 * @return The provided connect message with the Document added as a part
	 * 
	 */
	public static ConnectMessage addDocumentToConnectMessage(ConnectMessage connectMessage, String msgPartName, String content) {
		if (connectMessage == null) {
			connectMessage = connectMessagefactory.createConnectMessage();
		}
		if (msgPartName == null || msgPartName.length() == 0) {
			msgPartName = new UID().toString();
		}
		ConnectMessagePart<Document> connectMessagePart = connectMessagefactory.createDocumentMessagePart();
		log.info("add string content as document to connectmessage document part");
		connectMessagePart.setStringContent(content);
		connectMessage.addPart(msgPartName, connectMessagePart);
		return connectMessage;
	}

	/**
	 * Add Document to the provided connect message. Any exceptions that might
	 * occur is being passed on. If connectMessage or msgPartName is not
	 * provided defaults are used. The default connect message is one without
	 * any parts or properties set. The default part name is a UID.
	 * 
	 * @param connectMessage to add document part to.
	 * @param content String as a Document 
	 * @return The provided connect message with the Document added as a part
	 * 
	 */
	public static ConnectMessage addDocumentToConnectMessage(ConnectMessage connectMessage, String content) {
		return addDocumentToConnectMessage(connectMessage, null, content);
	}

	/**
	 * Add Document to a new / instance of ConnectMessage with the provided name
	 * of the message part. Any exceptions that might occur is being passed on.
	 * If connectMessage or msgPartName is not provided defaults are used. The
	 * default connect message is one without any parts or properties set. The
	 * default part name is a UID.
	 * 
	 * @param msgPartName Name of the message part
	 * @param content String as a Document 
	 * @return A new / instance of ConnectMessage with the Document from the
	 *         String added as a part.
	 * 
	 */
	public static ConnectMessage addDocumentToConnectMessage(String msgPartName, String content) {
		return addDocumentToConnectMessage(null, msgPartName, content);
	}

	/**
	 * Add Document to a new / instance of ConnectMessage. Any exceptions that
	 * might occur is being passed on. If connectMessage or msgPartName is not
	 * provided defaults are used. The default connect message is one without
	 * any parts or properties set. The default part name is a UID.
	 * 
	 * @param content String as a Document 
	 * @return A new / instance of ConnectMessage with the Document from the
	 *         String added as a part.
	 * 
	 */
	public static ConnectMessage addDocumentToConnectMessage(String content) {
		return addDocumentToConnectMessage(null, null, content);
	}

	/**
	 * Add Object to the provided connect message. Any exceptions that might
	 * occur is being passed on. If connectMessage or msgPartName is not
	 * provided defaults are used. The default connect message is one without
	 * any parts or properties set. The default part name is a UID.
	 * If msgPartName is "ALL" and the content is a byte[], the content is
	 * deserialized and returned as the whole connect message; content that is
	 * no serialized connect message throws IllegalArgumentException.
	 * 
	 * @param connectMessage to add object part to.
	 * @param msgPartName
	 *            Name of the part
	 * @param content
	 *            that will be added to the message
	 * @return The provided connect message with the Object added as a part
	 * 
	 */
	public static ConnectMessage addObjectToConnectMessage(ConnectMessage connectMessage, String msgPartName, Serializable content) {
		if ("ALL".equals(msgPartName)) {
			if (content != null) {
				if (content instanceof byte[]) {
					try {
						ObjectInputStream objectIn = new ObjectInputStream(new ByteArrayInputStream((byte[]) content));
						connectMessage = (ConnectMessage) objectIn.readObject();
					} catch (IOException | ClassNotFoundException e) {
						throw new IllegalArgumentException("Content is no serialized connect message", e);
					}
				}
			}
		} else {
			if (connectMessage == null) {
				connectMessage = connectMessagefactory.createConnectMessage();
			}
			if (msgPartName == null || msgPartName.length() == 0) {
				msgPartName = new UID().toString();
			}
			ConnectMessagePart<Serializable> connectMessagePart = connectMessagefactory.createObjectMessagePart();
			connectMessagePart.setContent(content);
			connectMessage.addPart(msgPartName, connectMessagePart);
		}
		return connectMessage;
	}

	/**
	 * Add Object to the provided connect message. Any exceptions that
	 * might occur is being passed on. If connectMessage or msgPartName is not
	 * provided defaults are used. The default connect message is one without
	 * any parts or properties set. The default part name is a UID.
	 * 
	 * @param connectMessage to add object part to.
	 * @param content Object that will be added to the message
	 * @return The provided connect message with the Object added as a part.
	 * 
	 */
	public static ConnectMessage addObjectToConnectMessage(ConnectMessage connectMessage, Serializable content) {
		return addObjectToConnectMessage(connectMessage, null, content);
	}

	/**
	 * Add Object to a new / instance of ConnectMessage with the provided name
	 * of the message part. Any exceptions that might occur is being passed on.
	 * If connectMessage or msgPartName is not provided defaults are used. The
	 * default connect message is one without any parts or properties set. The
	 * default part name is a UID.
	 * 
	 * @param msgPartName Name of the message part
	 * @param content Object that will be added to the message
	 * @return A new instance of ConnectMessage with the Object added as a part.
	 * 
	 */
	public static ConnectMessage addObjectToConnectMessage(String msgPartName, Serializable content) {
		return addObjectToConnectMessage(null, msgPartName, content);
	}

	/**
	 * Add Object to a new / instance of ConnectMessage. Any exceptions that
	 * might occur is being passed on. If connectMessage or msgPartName is not
	 * provided defaults are used. The default connect message is one without
	 * any parts or properties set. The default part name is a UID.
	 * 
	 * @param content Object that will be added to the message
	 * @return A new / instance of ConnectMessage with the Object added as a part.
	 * 
	 */
	public static ConnectMessage addObjectToConnectMessage(Serializable content) {
		return addObjectToConnectMessage(null, null, content);
	}

	/**
	 * Add an Object to the provided connect message, using a part type that
	 * matches the runtime type of the content (String, byte[], Document or
	 * Serializable). Any exceptions that might occur is being passed on. If
	 * connectMessage or msgPartName is not provided defaults are used. The
	 * default connect message is one without any parts or properties set. The
	 * default part name is a UID.
	 * 
	 * @param connectMessage to add the part to.
	 * @param msgPartName Name of the message part
	 * @param content Object that will be added to the message
	 * @return The connectMessage with the content added as a part
	 * 
	 */
	public static ConnectMessage addObjectToConnectMessage(ConnectMessage connectMessage, String msgPartName, Object content) {
		if (content instanceof String) {
			connectMessage = addStringToConnectMessage(connectMessage,msgPartName, (String) content);
		} else if (content instanceof byte[]) {
			connectMessage = addBinaryToConnectMessage(connectMessage, msgPartName, (byte[]) content);
		} else if (content instanceof Document) {
			connectMessage = addDocumentToConnectMessage(connectMessage, msgPartName, (Document) content);
		} else if (content instanceof Serializable) {
			connectMessage = addObjectToConnectMessage(connectMessage, msgPartName, (Serializable) content);
		} else {
			log.error("Unable to add object to connectmessage");
		}
		return connectMessage;
	}	
	
	/**
	 * Clone / make a copy of a ConnectMessage by serializing and deserializing it.
	 * The objects passing through the connectmessage parts have to be Serializable.
	 * The clone gets a new "connectmessageID" property.
	 * 
	 * @param cm
	 *            ConnectMessage to clone
	 * @return ConnectMessage A new instance, or null if cm is null
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */

	public static ConnectMessage cloneConnectMessage1(ConnectMessage cm) throws IOException, ClassNotFoundException {
		long nanoStart = System.nanoTime();
		ConnectMessage newCM = null;

		if (cm != null) {
			log.debug("Clone ConnectMessage. Nr of properties : {} Nr of parts : {}",cm.getProperties().size(),cm.getNumberOfParts() );
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oout = new ObjectOutputStream(baos);
			oout.writeObject(cm);
			oout.close();
			// clone/copy object
			ObjectInputStream objectIn = new ObjectInputStream(new ByteArrayInputStream(baos.toByteArray()));
			newCM = (ConnectMessage) objectIn.readObject();
			String messageID = UUID.randomUUID().toString();
			newCM.addProperty("connectmessageID",messageID);
		}
		if(log.isDebugEnabled()){
			log.debug("Copy timing in nano : {}",(System.nanoTime()-nanoStart));
		}
		return newCM;
	}

	/**
	 * Make a copy of a ConnectMessage with its properties and parts copied to
	 * new instances. Part contents are not deep copied; Document parts are
	 * copied as String parts. Part properties are cloned.
	 * 
	 * @param cm
	 *            ConnectMessage to copy
	 * @return ConnectMessage A new instance, or null if cm is null
	 * @throws IOException if a part of the message is null
	 * @throws ClassNotFoundException
	 */
	public static ConnectMessage cloneConnectMessage(ConnectMessage cm)
			throws IOException, ClassNotFoundException {
		long nanoStart = System.nanoTime();
		ConnectMessage newCm = null;
		if (cm != null) {
			log.debug("Copy ConnectMessage. Nr of properties : {}  Nr of parts : {}",cm.getProperties().size(),cm.getNumberOfParts() );
			// Create new connect message
			newCm = connectMessagefactory.createConnectMessage();
			// Copy all the properties to the new ConnectMessage
			long nanoStartP = System.nanoTime();
			Properties p = new Properties();
			for (Map.Entry<Object, Object> entry : cm.getProperties().entrySet()) {
				p.put(entry.getKey(), entry.getValue());
			}
			log.debug("Clone timing properties in nano : {}",(System.nanoTime()-nanoStartP));
			newCm.setProperties(p);
				
			// Copy all the parts to the new ConnectMessage
			for (String key : cm.getParts().keySet()) {
				// Create new ConnectMessagePart of the appropriate type
				ConnectMessagePart<?> part = cm.getParts().get(key);
				ConnectMessagePart newPart = null;
				if (part == null) {
					throw new IOException("ConnectMessagePart at key: " + key
							+ " cannot be null");
				} else if (part.getType().equals(
						ConnectMessagePartContentType.TEXT)) {
					log.debug("Copy String part");
					ConnectMessagePart<String> np = connectMessagefactory
							.createStringMessagePart();
					((ConnectMessagePart) np).setContent(part.getContent());
					newPart = np;
				} else if (part.getType().equals(
						ConnectMessagePartContentType.DOCUMENT)) {
					log.debug("Copy Document part to String part");
					ConnectMessagePart<String> np = connectMessagefactory
							.createStringMessagePart();
					np.setContent(part.getStringContent());
					newPart = np;
				} else if (part.getType().equals(
						ConnectMessagePartContentType.BYTE_ARRAY)) {
					log.debug("Copy Byte_Array part");
					ConnectMessagePart<byte[]> np = connectMessagefactory
							.createByteArrayMessagePart();
					((ConnectMessagePart) np).setContent(part.getContent());
					newPart = np;
				} else if (part.getType().equals(
						ConnectMessagePartContentType.OBJECT)) {
					log.debug("Copy Object part. Type = {}",part.getContent() == null ? null : part
							.getContent().getClass().getCanonicalName());
					ConnectMessagePart<Serializable> np = connectMessagefactory
							.createObjectMessagePart();
					((ConnectMessagePart) np).setContent(part.getContent());
					newPart = np;
				} else if (part.getType().equals(
						ConnectMessagePartContentType.FILE)) {
					log.debug("Copy File part");
					ConnectMessagePart<File> np = connectMessagefactory
							.createFileMessagePart();
					((ConnectMessagePart) np).setContent(part.getContent());
					newPart = np;
				}
				// Copy part properties
				if (newPart != null) {
					if(part.getProperties() != null){
						Properties pp = (Properties) part.getProperties().clone();
						newPart.setProperties(pp);
					}
					newCm.addPart(part.getId(), newPart);
				}
			}
		}
		if(log.isDebugEnabled()){
			log.debug("Copy timing in nano : {}",(System.nanoTime()-nanoStart));
		}
		return newCm;
	}
}
