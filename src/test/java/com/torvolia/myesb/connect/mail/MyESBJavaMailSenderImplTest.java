/*
 * Starts a local SMTP server with one account that requires a login before each test, and stops it
 * after each test. send builds an adapter context whose outbound chain turns a ConnectMessage into
 * a mail and hands it to a MyESBJavaMailSenderImpl bean pointed at that server. It then runs one
 * message through the context. The first test checks that the right password delivers one mail
 * with its body and attachment. The second checks that a wrong password fails with an
 * authentication error and delivers nothing.
 */
package com.torvolia.myesb.connect.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.torvolia.connectmessage.utils.ConnectMessageUtils;
import com.torvolia.myesb.connect.OutsideAdapterFile;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.mail.MailAuthenticationException;

public class MyESBJavaMailSenderImplTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private GreenMail smtp;

	@Before
	public void startSmtp() {
		// Port 0 lets the server take any free port; send reads the chosen port back through
		// getSmtp().getPort(), so no fixed port has to be free.
		smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		// send's password argument is checked against this account, because mail.smtp.auth=true in
		// the sender bean makes the client log in as "ann".
		smtp.setUser("ann@localhost", "ann", "secret");
		smtp.start();
	}

	@After
	public void stopSmtp() {
		smtp.stop();
	}

	private ConnectMessage send(String password) throws Exception {
		// A new context per call puts each password into its own sender bean; messagePartName ALL
		// puts every part of the message into the mail, not just one.
		ConfigurableApplicationContext ctx = OutsideAdapterFile.load(folder.getRoot(), "<myesb:adapter id='notify'><myesb:channel id='mail'/></myesb:adapter>"
				+ "<int:chain input-channel='notify.mail.OutboundServiceChannel'>"
				+ "<int:transformer><bean class='com.torvolia.myesb.connect.transformer.ConnectMessageToMailMessageTransformer'>"
				+ "<property name='javaMailSender' ref='mailSender'/><property name='messagePartName' value='ALL'/>"
				+ "<property name='from' value='esb@localhost'/><property name='subject' value='Invoice'/></bean></int:transformer>"
				+ "<int-mail:outbound-channel-adapter mail-sender='mailSender'/></int:chain>"
				+ "<bean id='mailSender' class='com.torvolia.myesb.connect.mail.MyESBJavaMailSenderImpl'>"
				+ "<property name='host' value='127.0.0.1'/><property name='port' value='" + smtp.getSmtp().getPort() + "'/>"
				+ "<property name='username' value='ann'/><property name='password' value='" + password + "'/>"
				+ "<property name='javaMailProperties'><props><prop key='mail.smtp.auth'>true</prop></props></property></bean>");
		// The context is closed in finally so it is released even when run throws, as it does in
		// the refused-login test.
		try {
			ConnectMessage cm = ConnectMessageUtils.addStringToConnectMessage("msgprt0", "Your invoice is attached.");
			ConnectMessageUtils.addBinaryToConnectMessage(cm, "pdf", "%PDF-1.4 invoice".getBytes("UTF-8"));
			// The part property content-name becomes the attachment's file name, which the first
			// test expects to be invoice.pdf.
			cm.getPartById("pdf").addProperty("content-name", "invoice.pdf");
			// The message property mail.to gives the recipient, here the server's only account.
			cm.addProperty("mail.to", "ann@localhost");
			return OutsideAdapterFile.run(ctx, "notify.mail", cm);
		} finally {
			ctx.close();
		}
	}

	@Test
	public void mailWithAttachmentReachesTheSmtpServer() throws Exception {
		send("secret");
		MimeMessage[] received = smtp.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("Invoice", received[0].getSubject());
		assertEquals("ann@localhost", received[0].getAllRecipients()[0].toString());
		// With an attachment the content is multipart: part 0 holds the text body and part 1 holds
		// the PDF bytes.
		MimeMultipart mixed = (MimeMultipart) received[0].getContent();
		BodyPart attachment = mixed.getBodyPart(1);
		assertEquals("invoice.pdf", attachment.getFileName());
		assertEquals("%PDF-1.4 invoice", IOUtils.toString(attachment.getInputStream(), "UTF-8"));
		String body = IOUtils.toString(mixed.getBodyPart(0).getInputStream(), "UTF-8");
		assertTrue(body, body.contains("Your invoice is attached."));
	}

	@Test
	public void refusedLoginFailsTheSend() throws Exception {
		try {
			send("wrong");
			fail("mail sent with a refused login");
		} catch (Exception e) {
			// The exception chain is checked at both ends: the deepest cause is the JavaMail login
			// failure, and the direct cause is Spring's MailAuthenticationException.
			assertTrue(String.valueOf(e), NestedExceptionUtils.getRootCause(e) instanceof javax.mail.AuthenticationFailedException);
			assertTrue(e.getCause() instanceof MailAuthenticationException);
		}
		// A refused login must leave the server with no received message at all.
		assertEquals(0, smtp.getReceivedMessages().length);
	}
}
