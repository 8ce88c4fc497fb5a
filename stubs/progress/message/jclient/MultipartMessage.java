// Stand-in for progress.message.jclient.MultipartMessage of the SonicMQ client, which no registry serves (see README).
package progress.message.jclient;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Stand-in for the SonicMQ client's progress.message.jclient.MultipartMessage: parts with their
 * own headers. On the wire it is the provider's text message holding the parts as a MIME
 * multipart document (headers included), so any JMS client can read it back.
 */
public interface MultipartMessage extends Message {

	Part createPart(String content, String contentType) throws JMSException;

	void addPart(Part part) throws JMSException;
}
