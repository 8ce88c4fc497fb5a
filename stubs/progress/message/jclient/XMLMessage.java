// Stand-in for progress.message.jclient.XMLMessage of the SonicMQ client, which no registry serves (see README).
package progress.message.jclient;

import javax.jms.JMSException;
import javax.jms.TextMessage;

import org.w3c.dom.Document;

/**
 * Stand-in for the SonicMQ client's progress.message.jclient.XMLMessage: a text message whose body
 * is set from a DOM document. On the wire it is the provider's text message with the XML text.
 */
public interface XMLMessage extends TextMessage {

	void setDocument(Document document) throws JMSException;
}
