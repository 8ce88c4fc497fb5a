/*
 * Builds an outgoing Spring mail message from a ConnectMessage. The inherited transform picks the
 * content first. A ConnectMessage or byte[] result becomes a multipart MIME message with
 * attachments; anything else becomes a SimpleMailMessage whose text is that content. Addresses and
 * subject come from the setters, but mail.* properties on the message take precedence for that
 * message. Because transform is overridden, the base class doTransform calls this version and
 * wraps its result as the outgoing payload, so a JavaMailSender must be set before a
 * ConnectMessage or byte[] result arrives.
 */
package com.torvolia.myesb.connect.transformer;

import com.torvolia.myesb.eaf.pojo.impl.ConnectMessagePartFileImpl;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePart;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePartContentType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.nio.charset.Charset;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.mail.MailParseException;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMailMessage;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.messaging.MessagingException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Configured only through setters; the getters are read again on each call, so a changed setting
 * applies to the next message.
 */
public class ConnectMessageToMailMessageTransformer extends ConnectMessageToObjectTransformer {

	private final Logger log = LoggerFactory.getLogger(ConnectMessageToMailMessageTransformer.class);
	private volatile Charset charset = Charset.defaultCharset();

	public void setCharset(final String charset) {
		this.charset = Charset.forName(charset);
	}
	
	/**
	 * Used only to create an empty MimeMessage on the multipart path; the plain-text path never
	 * touches it.
	 */
	private JavaMailSender javaMailSender;

	/**
	 * Defaults for every outgoing mail. to, cc and bcc may list several recipients separated by
	 * ';', so "one;two" splits into two recipients.
	 */
	private String subject;
	private String to;
	private String cc;
	private String bcc;
	private String from;
	private String replyTo;

	public JavaMailSender getJavaMailSender() {
		return javaMailSender;
	}
	public void setJavaMailSender(JavaMailSender javaMailSender) {
		this.javaMailSender = javaMailSender;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getTo() {
		return to;
	}
	public void setTo(String to) {
		this.to = to;
	}
	public String getCc() {
		return cc;
	}
	public void setCc(String cc) {
		this.cc = cc;
	}
	public String getBcc() {
		return bcc;
	}
	public void setBcc(String bcc) {
		this.bcc = bcc;
	}
	public String getFrom() {
		return from;
	}
	public void setFrom(String from) {
		this.from = from;
	}
	public String getReplyTo() {
		return replyTo;
	}
	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}
	@Override
	public Object transform(ConnectMessage connectMessage) throws IOException {
		Object o = null;
		// Copied into locals so that the per-message overrides below never change the configured
		// fields, which every message shares.
		String to_address = getTo();
		String from_address = getFrom();
		String cc_address = getCc();
		String bcc_address = getBcc(); 
		String replyto = getReplyTo();
		String subject = getSubject();
		
		// check for properties on ConnectMessage
		if(connectMessage.containsProperty("mail.to")){
			to_address = connectMessage.getStringPropertyValue("mail.to");
		}
		if(connectMessage.containsProperty("mail.cc")){
			cc_address = connectMessage.getStringPropertyValue("mail.cc");
		}
		if(connectMessage.containsProperty("mail.bcc")){
			bcc_address = connectMessage.getStringPropertyValue("mail.bcc");
		}
		if(connectMessage.containsProperty("mail.from")){
			from_address = connectMessage.getStringPropertyValue("mail.from");
		}
		if(connectMessage.containsProperty("mail.replyto")){
			replyto = connectMessage.getStringPropertyValue("mail.replyto");
		}
		if(connectMessage.containsProperty("mail.subject")){
			subject = connectMessage.getStringPropertyValue("mail.subject");
		}
		
		
		// Content choice is left to the base class. For example, messagePartName ALL yields the
		// ConnectMessage itself, and serialize=true or a BYTE_ARRAY part yields byte[]; these
		// kinds take the MIME branch.
		Object retObject = super.transform(connectMessage);
		try {
			if (retObject instanceof ConnectMessage || retObject instanceof byte[]) {
				// The true flag puts the helper in multipart mode, which addAttachment requires.
				MimeMessageHelper helper = new MimeMessageHelper(getJavaMailSender().createMimeMessage(), true);
				helper.setSubject(subject);
				helper.setTo(to_address.split(";"));
				if(cc_address != null && cc_address.length() > 0){
					helper.setCc(cc_address.split(";"));
				}
				if(bcc_address != null && bcc_address.length() > 0){
					helper.setBcc(bcc_address.split(";"));
				}
				if(from_address != null && from_address.length() > 0){
					helper.setFrom(from_address);
				}
				if(replyto != null && replyto.length() > 0){
					helper.setReplyTo(replyto);
				}
				if (retObject instanceof byte[]) {
					// A lone byte[] goes out as one attachment named after messagePartName, for
					// example msgprt0, with no body text.
					helper.addAttachment(getMessagePartName(), new ByteArrayResource((byte[]) retObject));
				} else {
					log.info("Send ConnectMessage with attachments");
					// Each part is mapped by its type. Bytes, XML, serialized objects, files and
					// extra text become attachments; a MessagingException object or a text part
					// named msgprt0 becomes the body. Attachment names come from the content-name
					// property, or else from the part id.
					connectMessage = (ConnectMessage) retObject;
					for (int i = 0; i < connectMessage.getNumberOfParts(); i++) {
						ConnectMessagePart<?> part = connectMessage.getPartByPartNumber(i);
						String partName = (String) part.getPropertyValue("content-name");
						if (partName == null || partName.length() == 0) {
							partName = part.getId();
						}
						if (part.getType().equals(ConnectMessagePartContentType.BYTE_ARRAY)) { // byte[]
							helper.addAttachment(partName, new ByteArrayResource((byte[]) part.getContent()));
							log.debug("Add byte arry attachment with name {}", partName);
						} else if (part.getType().equals(ConnectMessagePartContentType.DOCUMENT)) { // document
							// The suffix is added only once: "order" becomes "order.xml", but
							// "order.xml" stays as it is.
							if (!partName.endsWith(".xml")) {
								partName = partName + ".xml";
							}
							// The serialized XML is turned into bytes with the platform default
							// charset through getBytes().
							helper.addAttachment(partName, new ByteArrayResource(documentToString((Node) part.getContent()).getBytes()));
							log.debug("Add Document attachment with name {}", partName);
						} else if (part.getType().equals(ConnectMessagePartContentType.OBJECT)) { // object
							Object object = part.getContent();
							if (object instanceof MessagingException) { // exception becomes the body text
								ByteArrayOutputStream bos = new ByteArrayOutputStream();
								PrintStream ps = new PrintStream(bos);
								((MessagingException) object).printStackTrace(ps);
								helper.setText(bos.toString());
								ps.close();
								log.debug("Add Exception as body text");
							} else {
								// An object that is not Serializable adds no attachment.
								if (object instanceof Serializable) {
									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									ObjectOutputStream oout = new ObjectOutputStream(baos);
									oout.writeObject(object);
									oout.close();
									helper.addAttachment(partName, new ByteArrayResource(baos.toByteArray()));
								}
								log.debug("Add object attachment with name {}", partName);
							} 
						} else if (part.getType().equals(ConnectMessagePartContentType.FILE)) { //file
							// A file part is read whole into memory and named after the file
							// itself, not after content-name or the part id.
							File f = ((ConnectMessagePartFileImpl) part).getContent();
							byte[] ba = FileUtils.readFileToByteArray(f);
							helper.addAttachment(f.getName(), new ByteArrayResource(ba));
							log.debug("Add file {} as attachment", f.getName());
						} else if (part.getType().equals(ConnectMessagePartContentType.TEXT)) { // string
							// Matches the literal default part id, not the configured
							// messagePartName. Other text parts become .txt attachments, so
							// "notes" becomes "notes.txt".
							if (partName.equals("msgprt0")) {
								helper.setText(part.getStringContent());
								log.debug("Add msgprt0 as body part");
							} else {
								if (!partName.endsWith(".txt")) {
									partName = partName + ".txt";
								}
								helper.addAttachment(partName, new ByteArrayResource(part.getStringContent().getBytes()));
								log.debug("Add String as attachment with name {}", partName);
							}
						}
					}
				}
				// o is assigned only here on the MIME path, so a mail exception caught below
				// leaves the result null.
				o = new MimeMailMessage(helper);
			} else {
				o = new SimpleMailMessage();
				((SimpleMailMessage) o).setSubject(subject);
				
				((SimpleMailMessage) o).setTo(to_address.split(";"));
				if(cc_address != null && cc_address.length() > 0){
					((SimpleMailMessage) o).setCc(cc_address.split(";"));
				}
				if(bcc_address != null && bcc_address.length() > 0){
					((SimpleMailMessage) o).setBcc(bcc_address.split(";"));
				}
				if(from_address != null && from_address.length() > 0){
					((SimpleMailMessage) o).setFrom(from_address);
				}
				if(replyto != null && replyto.length() > 0){
					((SimpleMailMessage) o).setReplyTo(replyto);
				}
				// Document content is serialized to XML text, a String is used as it is, and
				// anything else goes through toString().
				if(retObject instanceof Document){
					((SimpleMailMessage)o).setText(documentToString((Document)retObject));
				}else if(retObject instanceof String){
					((SimpleMailMessage)o).setText((String)retObject);
				}else{
					((SimpleMailMessage)o).setText(retObject.toString());
				}
				
			}
		} catch (MailParseException e) {
			// Mail errors are logged, not rethrown; the caller receives o as it stood when the
			// error occurred.
			log.error("", e);
		} catch (javax.mail.MessagingException e) {
			log.error("", e);
		}
		return o;
	}
	
	/**
	 * Serializes any DOM node, not only a whole Document, to XML text with an identity Transformer
	 * that has no stylesheet. On a transformer error it returns null instead of throwing.
	 */
	private String documentToString(Node n) {
		StringWriter stringWriter = new StringWriter();
		try {
			Source source = new DOMSource(n);
			Result result = new StreamResult(stringWriter);
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer;
			transformer = factory.newTransformer();
			transformer.transform(source, result);
			return stringWriter.getBuffer().toString();
		} catch (TransformerConfigurationException e) {
		} catch (TransformerException e) {
		} finally {
			try {
				stringWriter.close();
			} catch (IOException e) {
			}
		}
		return null;
	}

}
