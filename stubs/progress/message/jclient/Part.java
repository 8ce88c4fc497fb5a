// Stand-in for progress.message.jclient.Part of the SonicMQ client, which no registry serves (see README).
package progress.message.jclient;

import javax.jms.JMSException;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

/**
 * Stand-in for the SonicMQ client's progress.message.jclient.Part: one part of a
 * {@link MultipartMessage}, held as a MIME body part.
 */
public class Part {

	final MimeBodyPart bodyPart = new MimeBodyPart();

	Part(String content, String contentType) throws JMSException {
		try {
			bodyPart.setContent(content, contentType + "; charset=UTF-8");
		} catch (MessagingException e) {
			throw ConnectionFactory.jmsException(e);
		}
	}

	public Header getHeader() {
		return new Header(bodyPart);
	}
}
