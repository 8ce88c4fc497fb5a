/*
 * Converts outbound objects to JMS messages and adds a Sonic-specific path for ConnectMessage.
 * toMessage sends a ConnectMessage to convertConnectMessageToMessage only when the Sonic client
 * classes load and extractTypeIfPossible can unwrap the session, possibly behind a Spring
 * SessionProxy, to a Sonic session. A DOM Document is serialised to a string first, and everything
 * else goes to SimpleMessageConverter. The ConnectMessage path picks a message shape by part
 * count, and addPropertiesToMessage with replaceNullWithEmptyString copies properties as string
 * JMS properties.
 */
package com.torvolia.myesb.connect.converter;

import com.torvolia.myesb.connect.util.ConnectUtils;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePart;

import java.io.Serializable;
import java.util.Properties;
import java.util.Set;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jms.connection.SessionProxy;
import org.springframework.jms.support.converter.MessageConversionException;
import org.springframework.jms.support.converter.SimpleMessageConverter;
import org.w3c.dom.Document;

import progress.message.jclient.Header;
import progress.message.jclient.MultipartMessage;
import progress.message.jclient.Part;
import progress.message.jclient.XMLMessage;

/**
 *
 * Message converter which ensures that an outbound ConnectMessage is wrapped around a Sonic multipart message
 *
 */
@SuppressWarnings("deprecation")
public class MyESBJmsMessageConverter extends SimpleMessageConverter {

    private final Logger log = LoggerFactory.getLogger(MyESBJmsMessageConverter.class);

    /**
     * Both failures on the ConnectMessage path end as MessageConversionException with the same
     * text: a missing Sonic class and a session that is not Sonic.
     */
    @Override
    public Message toMessage(Object object, Session session) throws JMSException, MessageConversionException {
        Message message = null;
        try {
            if (object instanceof ConnectMessage) {
                // try to load the sonic class, if not present a ClassNotFoundException is raised and the conversion
                // fails
                Class.forName("progress.message.jclient.Session");
                // extract the native Sonic session
                progress.message.jclient.Session sonicSession = extractTypeIfPossible(session,
                        progress.message.jclient.Session.class);
                // Null here means the session was neither a Sonic session nor a SessionProxy
                // wrapping one.
                if (sonicSession != null) {
                    log.info("convert ConnectMessage to Sonic multipart");
                    message = convertConnectMessageToMessage((ConnectMessage) object, sonicSession);
                } else {
                    // not a sonic provider, a full ESB message is not supported
                    throw new MessageConversionException(
                            "This JMS provider does not support ConnectMessage conversion to multipart message.");
                }
            } else if (object instanceof Document) {
                // The Document is serialised through ConnectUtils, and the resulting String is
                // passed to the superclass, which builds a TextMessage from it.
                message = super.toMessage(ConnectUtils.documentToString((Document) object), session);
            } else {
                message = super.toMessage(object, session);
            }
        } catch (ClassNotFoundException e) {
            // Raised when Class.forName cannot load the Sonic session class, that is, when the
            // Sonic client is not on the classpath.
            throw new MessageConversionException(
                    "This JMS provider does not support ConnectMessage conversion to multipart message.");
        }
        return message;
    }

    /**
     * Chooses the message shape by part count. Zero parts give a bare Message carrying only
     * properties, more than one gives a Sonic MultipartMessage, and exactly one gives a body
     * message typed to match the part. For example, a message with two TEXT parts becomes a
     * multipart with two text/plain parts.
     */
    private Message convertConnectMessageToMessage(ConnectMessage connectMessage,
            progress.message.jclient.Session session) throws JMSException {
        if (connectMessage.getNumberOfParts() == 0) {
            // send an empty message while still placing the headers
            Message headerMessage = session.createMessage();
            // add properties
            addPropertiesToMessage(connectMessage, headerMessage);
            return headerMessage;
        } else if (connectMessage.getNumberOfParts() > 1) {
            // sending multipart
            MultipartMessage multiPartMessage = session.createMultipartMessage();
            // first write all properties of the message
            Properties messageProperties = connectMessage.getProperties();
            // Only message-level properties are written here, with a null value becoming an empty
            // string; unlike the single-part path, part 0's properties are not merged into the
            // message.
            Set<Object> keys = messageProperties.keySet();
            for (Object key : keys) {
                Object oValue = messageProperties.get(key);
                String value = "";
                if (oValue != null) {
                    value = oValue.toString();
                }
                multiPartMessage.setStringProperty(key.toString(), value);
            }

            Part jmsPart;
            // Parts are fetched by number from 0 up to size minus 1, so their order in the
            // multipart follows their part numbers.
            int size = connectMessage.getNumberOfParts();
            // iterate through all parts
            for (int i = 0; i < size; i++) {
                ConnectMessagePart<?> connectMessagePart = connectMessage.getPartByPartNumber(i);
                // Every part is created from its string content; only DOCUMENT is labelled
                // text/xml, and all other types, including unlisted ones, get text/plain.
                jmsPart = null;
                // convert each part to a JMS part with a mime type according to its type
                switch (connectMessagePart.getType()) {
                    case BYTE_ARRAY:
                        if (connectMessagePart != null) {
                            jmsPart = multiPartMessage.createPart(connectMessagePart.getStringContent(), "text/plain");
                        }
                        break;
                    case DOCUMENT:
                        if (connectMessagePart != null) {
                            jmsPart = multiPartMessage.createPart(connectMessagePart.getStringContent(), "text/xml");
                        }
                        break;
                    case FILE:
                        if (connectMessagePart != null) {
                            jmsPart = multiPartMessage.createPart(connectMessagePart.getStringContent(), "text/plain");
                        }
                        break;
                    case OBJECT:
                        if (connectMessagePart != null) {
                            jmsPart = multiPartMessage.createPart(connectMessagePart.getStringContent(), "text/plain");
                        }
                        break;
                    case TEXT:
                        if (connectMessagePart != null) {
                            jmsPart = multiPartMessage.createPart(connectMessagePart.getStringContent(), "text/plain");
                        }
                        break;
                    default:
                        if (connectMessagePart != null) {
                            jmsPart = multiPartMessage.createPart(connectMessagePart.getStringContent(), "text/plain");
                        }
                        break;

                }

                // set headers on the JMS part
                Header header = jmsPart.getHeader();
                // set the content ID from ConnectMessagePart bean
                header.setContentId(connectMessagePart.getId());
                // add all part properties to the header of the JMS part
                Properties partProperties = connectMessagePart.getProperties();
                // Each part property becomes a header field of the JMS part, with its value
                // converted by toString.
                if (partProperties != null) {
                    Set<Object> partPropertyKeys = partProperties.keySet();
                    for (Object partPropertyKey : partPropertyKeys) {
                        header.setHeaderField(partPropertyKey.toString(),
                                partProperties.get(partPropertyKey).toString());
                    }
                }
                // add part to multipart message
                multiPartMessage.addPart(jmsPart);
            }

            return multiPartMessage;
        } else {
            // send a body message and no multipart
            ConnectMessagePart<?> part = connectMessage.getPartByPartNumber(0);
            // Each branch sets properties before writing the body. The casts require the content
            // to match the declared type, e.g. a BYTE_ARRAY part must hold a byte[] and a TEXT
            // part a String; otherwise a ClassCastException is thrown.
            switch (part.getType()) {
                case BYTE_ARRAY:
                    BytesMessage bytesMsg = session.createBytesMessage();
                    addPropertiesToMessage(connectMessage, bytesMsg);
                    bytesMsg.writeBytes((byte[]) part.getContent());
                    return bytesMsg;

                case DOCUMENT:
                    XMLMessage xmlMsg = session.createXMLMessage();
                    addPropertiesToMessage(connectMessage, xmlMsg);
                    xmlMsg.setDocument((org.w3c.dom.Document) part.getContent());
                    return xmlMsg;

                // FILE content is sent as text taken from getStringContent, not as the raw content
                // object.
                case FILE:
                    TextMessage fileMessage = session.createTextMessage();
                    addPropertiesToMessage(connectMessage, fileMessage);
                    fileMessage.setText(part.getStringContent());
                    return fileMessage;
                // The content must be Serializable to be placed in an ObjectMessage.
                case OBJECT:
                    ObjectMessage objectMessage = session.createObjectMessage();
                    addPropertiesToMessage(connectMessage, objectMessage);
                    objectMessage.setObject((Serializable) part.getContent());
                    return objectMessage;

                case TEXT:
                    TextMessage textMessage = session.createTextMessage();
                    addPropertiesToMessage(connectMessage, textMessage);
                    textMessage.setText((String) part.getContent());
                    return textMessage;

                // An unlisted part type drops the body and sends only the properties, as in the
                // zero-part case.
                default:
                    // send an empty message while still placing the headers
                    Message headerMessage = session.createMessage();
                    // add properties
                    addPropertiesToMessage(connectMessage, headerMessage);
                    return headerMessage;
            }
        }
    }

    /**
     * Merges part 0's properties with the message properties, with message values winning on a
     * shared key, then sets every entry as a string property. For example, part 0 {a=1, b=2} and
     * message {b=3} give a=1 and b=3 on the JMS message. A null connectMessage leaves the JMS
     * message untouched.
     */
    private void addPropertiesToMessage(ConnectMessage connectMessage, Message jmsMessage) throws JMSException {
        if (connectMessage != null) {
            // put first part props and then override with the ConnectMessage props
            Properties allProperties = new Properties();
            // A null result for part 0 contributes no properties.
            ConnectMessagePart<?> part = connectMessage.getPartByPartNumber(0);
            if (part != null) {
                allProperties.putAll(replaceNullWithEmptyString(part.getProperties()));
            }

            allProperties.putAll(replaceNullWithEmptyString(connectMessage.getProperties()));
            Set<Object> keys = allProperties.keySet();
            for (Object key : keys) {
                Object oValue = allProperties.get(key);
                String value = "";
                if (oValue != null) {
                    value = oValue.toString();
                }

                jmsMessage.setStringProperty(key.toString(), value);
            }
        }
    }

    /**
     * Replaces null values with an empty string in the given instance itself and returns that same
     * instance. A null argument yields a new empty Properties, so callers can putAll without a
     * null check.
     */
    private Properties replaceNullWithEmptyString(Properties properties) {
        if (properties != null) {
            Set<Object> keys = properties.keySet();
            for (Object key : keys) {
                Object value = properties.get(key);
                if (value == null) {
                    properties.put(key, "");
                }
            }
            return properties;
        } else {
            return new Properties();
        }
    }

    /**
     * Extract a native Session of the given type from the given object.
     *
     * @param targetObject
     *            the object to extract the native Session from
     * @param expectedType
     *            the required session type
     * @return the native Session of the required type, or null if not available
     * @param <T>
     *            the session type
     */
    @SuppressWarnings("unchecked")
    <T> T extractTypeIfPossible(Object targetObject, Class<T> expectedType) {
        if (targetObject == null) {
            return null;
        }
        // A session already of the expected type is returned as is. A SessionProxy is unwrapped to
        // its target and checked again recursively, so each call peels one proxy level off nested
        // proxies; anything else yields null.
        if (expectedType.isAssignableFrom(targetObject.getClass())) {
            return (T) targetObject;
        } else if (targetObject instanceof SessionProxy) {
            Session targetSession = ((SessionProxy) targetObject).getTargetSession();
            if (targetSession == null) {
                return null;
            }
            try {
                return extractTypeIfPossible(targetSession, expectedType);
            } catch (Exception e) {
                // Any exception during unwrapping is rethrown unchecked as IllegalStateException.
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

}
