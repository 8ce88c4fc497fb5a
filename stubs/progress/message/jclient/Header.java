// Stand-in for progress.message.jclient.Header of the SonicMQ client, which no registry serves (see README).
package progress.message.jclient;

import javax.jms.JMSException;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

/**
 * Stand-in for the SonicMQ client's progress.message.jclient.Header: the MIME headers of a
 * {@link Part}.
 */
public class Header {

	private final MimeBodyPart bodyPart;

	Header(MimeBodyPart bodyPart) {
		this.bodyPart = bodyPart;
	}

	public void setContentId(String contentId) throws JMSException {
		setHeaderField("Content-ID", contentId);
	}

	public void setHeaderField(String name, String value) throws JMSException {
		try {
			bodyPart.setHeader(name, value);
		} catch (MessagingException e) {
			throw ConnectionFactory.jmsException(e);
		}
	}
}
