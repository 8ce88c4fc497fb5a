// Stand-in for progress.message.jclient.Session of the SonicMQ client, which no registry serves (see README).
package progress.message.jclient;

import javax.jms.JMSException;

/**
 * Stand-in for the SonicMQ client's progress.message.jclient.Session, which no registry serves: a
 * JMS session that can also build multipart and XML messages. Sessions of this type come from
 * {@link ConnectionFactory}, which wraps any JMS provider's connection factory.
 */
public interface Session extends javax.jms.Session {

	MultipartMessage createMultipartMessage() throws JMSException;

	XMLMessage createXMLMessage() throws JMSException;
}
