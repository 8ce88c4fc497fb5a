/*
 * Sends ConnectMessages to FTP through the file transformer, pointing a shared
 * DefaultFtpSessionFactory at per-message credentials and endpoints. setFtpSessionFactory must be
 * called before the first message: it stores the factory and records its configured username,
 * password, host and port. doTransform then resets the factory to those recorded values, applies
 * any overrides from message properties, and runs the parent file transform.
 */
package com.torvolia.myesb.connect.transformer;

import com.torvolia.myesb.connect.file.MyESBFileNameGenerator;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;

import org.springframework.beans.DirectFieldAccessor;
import org.springframework.integration.ftp.session.DefaultFtpSessionFactory;
import org.springframework.messaging.Message;
import org.springframework.util.Assert;

public class ConnectMessageToFTPTransformer extends ConnectMessageToFileTransformer {

	/**
	 * Null until setFtpSessionFactory is called, and doTransform dereferences it without a check.
	 */
	private DefaultFtpSessionFactory ftpSessionFactory = null;
	/** The factory's username, password, host and port as configured, which each message starts from. */
	private String configuredUsername;
	private String configuredPassword;
	private String configuredHost;
	private int configuredPort;


	public ConnectMessageToFTPTransformer(MyESBFileNameGenerator myesbFileNameGenerator) {
		super(myesbFileNameGenerator);
		Assert.notNull(myesbFileNameGenerator);
	}

	/**
	 * Message properties ftp_username, ftp_password, ftp_host and ftp_port override the session
	 * factory settings before the file transform runs. Absent or empty properties give the
	 * configured setting. The factory is shared, so the overrides of concurrent messages still meet.
	 */
	@Override
	protected Object doTransform(Message<?> message) throws Exception {

		ConnectMessage connectMessage = (ConnectMessage)message.getPayload();
		String username = "";
		String password = "";
		String port = "";
		String host = "";

		// Resetting first stops one message's overrides from leaking into the next: if message A
		// sets ftp_host and message B does not, B goes to the configured host.
		ftpSessionFactory.setUsername(configuredUsername);
		ftpSessionFactory.setPassword(configuredPassword);
		ftpSessionFactory.setHost(configuredHost);
		ftpSessionFactory.setPort(configuredPort);

		// A property that is present but holds null is treated like an absent one by the checks
		// below.
		if(connectMessage.containsProperty("ftp_username")) {
			username = connectMessage.getStringPropertyValue("ftp_username");
		}

		if(connectMessage.containsProperty("ftp_password")) {
			password = connectMessage.getStringPropertyValue("ftp_password");
		}

		if(connectMessage.containsProperty("ftp_host")) {
			host = connectMessage.getStringPropertyValue("ftp_host");
		}

		if(connectMessage.containsProperty("ftp_port")) {
			port = connectMessage.getStringPropertyValue("ftp_port");
		}


		if( username != null && username.length()>0) {
			logger.info("Overriding FTP username");
			ftpSessionFactory.setUsername(username);
		}

		if( password != null && password.length()>0) {
			logger.info("Overriding FTP password");
			ftpSessionFactory.setPassword(password);
		}
		if( host != null && host.length()>0) {
			logger.info("Overriding FTP host");
			ftpSessionFactory.setHost(host);
		}
		if( port != null && port.length()>0) {
			logger.info("Overriding FTP port");
			// "2121" becomes port 2121; a non-numeric value throws NumberFormatException after the
			// earlier overrides were applied and before any file transform runs.
			ftpSessionFactory.setPort(Integer.parseInt(port));
		}



		return super.doTransform(message);

	}


	public DefaultFtpSessionFactory getFtpSessionFactory() {
		return ftpSessionFactory;
	}


	public void setFtpSessionFactory(DefaultFtpSessionFactory ftpSessionFactory) {
		this.ftpSessionFactory = ftpSessionFactory;
		// The configured values are read straight from the factory's fields by name, because
		// doTransform overwrites them and needs the originals for each reset.
		DirectFieldAccessor settings = new DirectFieldAccessor(ftpSessionFactory);
		configuredUsername = (String) settings.getPropertyValue("username");
		configuredPassword = (String) settings.getPropertyValue("password");
		configuredHost = (String) settings.getPropertyValue("host");
		configuredPort = (Integer) settings.getPropertyValue("port");
	}




}
