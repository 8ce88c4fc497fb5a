// Stand-in for progress.message.jclient.ConnectionFactory of the SonicMQ client, which no registry serves (see README).
package progress.message.jclient;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.jms.Connection;
import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.jms.TextMessage;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Stand-in for the SonicMQ client's progress.message.jclient.ConnectionFactory, which no registry
 * serves. It wraps another JMS provider's connection factory (e.g. the broker of this machine):
 * its connections hand out {@link Session}s, whose multipart and XML messages are that provider's
 * own text messages underneath; every other call goes to the provider unchanged.
 */
public class ConnectionFactory implements javax.jms.ConnectionFactory {

	private final javax.jms.ConnectionFactory target;

	/**
	 * This stub cannot reach a SonicMQ broker itself and relies on the wrapped provider factory
	 * for every connection, unlike the SonicMQ client's factory, which is its own provider and
	 * connects to a SonicMQ broker.
	 */
	public ConnectionFactory(javax.jms.ConnectionFactory target) {
		this.target = target;
	}

	public Connection createConnection() throws JMSException {
		return wrap(target.createConnection(), Connection.class);
	}

	public Connection createConnection(String userName, String password) throws JMSException {
		return wrap(target.createConnection(userName, password), Connection.class);
	}

	public JMSContext createContext() {
		return target.createContext();
	}

	public JMSContext createContext(String userName, String password) {
		return target.createContext(userName, password);
	}

	public JMSContext createContext(String userName, String password, int sessionMode) {
		return target.createContext(userName, password, sessionMode);
	}

	public JMSContext createContext(int sessionMode) {
		return target.createContext(sessionMode);
	}

	static JMSException jmsException(Exception cause) {
		JMSException e = new JMSException(cause.getMessage());
		e.setLinkedException(cause);
		e.initCause(cause);
		return e;
	}

	private static <T> T wrap(Object target, Class<T> type) {
		return type.cast(Proxy.newProxyInstance(ConnectionFactory.class.getClassLoader(), new Class<?>[] { type }, new Handler(target)));
	}

	/** Serves the calls the provider has no answer for and passes on all others. */
	private static final class Handler implements InvocationHandler {

		private final Object target;
		private MimeMultipart parts;

		Handler(Object target) {
			this.target = target;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			if (target instanceof Connection && name.equals("createSession")) {
				return wrap(call(method, args), Session.class);
			}
			if (name.equals("createMultipartMessage")) {
				Handler handler = new Handler(((javax.jms.Session) target).createTextMessage());
				handler.parts = new MimeMultipart();
				return Proxy.newProxyInstance(ConnectionFactory.class.getClassLoader(),
						new Class<?>[] { MultipartMessage.class, TextMessage.class }, handler);
			}
			if (name.equals("createXMLMessage")) {
				return wrap(((javax.jms.Session) target).createTextMessage(), XMLMessage.class);
			}
			if (name.equals("setDocument")) {
				StringWriter writer = new StringWriter();
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource((Document) args[0]), new StreamResult(writer));
				((TextMessage) target).setText(writer.toString());
				return null;
			}
			if (name.equals("createPart")) {
				return new Part((String) args[0], (String) args[1]);
			}
			if (name.equals("addPart")) {
				try {
					parts.addBodyPart(((Part) args[0]).bodyPart);
					MimeMessage mime = new MimeMessage((javax.mail.Session) null);
					mime.setContent(parts);
					mime.saveChanges();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					mime.writeTo(out, new String[] { "Message-ID" });
					((TextMessage) target).setText(out.toString("UTF-8"));
				} catch (javax.mail.MessagingException e) {
					throw jmsException(e);
				}
				return null;
			}
			return call(method, args);
		}

		private Object call(Method method, Object[] args) throws Throwable {
			try {
				return method.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getTargetException();
			}
		}
	}
}
