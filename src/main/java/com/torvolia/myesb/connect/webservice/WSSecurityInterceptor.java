/*
 * For each outgoing request, builds a UsernameToken in a fresh standalone DOM document. It then
 * copies the token into a wsse:Security header marked mustUnderstand. Username, password and type
 * come from setters, and one SecureRandom is reused for every nonce. Responses and faults pass
 * through unchanged, and afterCompletion does nothing.
 */
package com.torvolia.myesb.connect.webservice;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;

import org.springframework.ws.client.WebServiceClientException;
import org.springframework.ws.client.support.interceptor.ClientInterceptor;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.soap.SoapHeaderElement;
import org.springframework.ws.soap.SoapMessage;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Client interceptor that adds a WS-Security UsernameToken header to each outgoing SOAP request.
 * The type is the token profile's password type URI ending in #PasswordText or #PasswordDigest;
 * a digest token carries Base64(SHA-1(nonce + created + password)) with its nonce and creation time.
 */
public class WSSecurityInterceptor implements ClientInterceptor {

	public static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	public static final String WSU_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
	/**
	 * Written into the Nonce element's EncodingType attribute, declaring that its text is Base64.
	 */
	private static final String BASE64_ENCODING = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary";

	private final SecureRandom random = new SecureRandom();

	private String username;
	private String password;
	/**
	 * Only its "#PasswordDigest" suffix selects digest mode; any other value, null included,
	 * leaves the password as clear text. The value itself is copied into the Password element's
	 * Type attribute.
	 */
	private String type;

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public boolean handleRequest(MessageContext messageContext) throws WebServiceClientException {
		try {
			// A new document per request, so concurrent requests share no DOM state.
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element token = doc.createElementNS(WSSE_NS, "wsse:UsernameToken");
			doc.appendChild(token);
			addText(token, "wsse:Username", username);
			// At first holds the clear password; in digest mode its text is overwritten, while it
			// stays between Username and Nonce.
			Element pwd = addText(token, "wsse:Password", password);
			if (type != null && type.endsWith("#PasswordDigest")) {
				// 16 random bytes; the raw bytes feed the hash, while the Nonce element carries
				// their Base64 text.
				byte[] nonce = new byte[16];
				random.nextBytes(nonce);
				// Created per call, so concurrent requests share no formatter; UTC with
				// milliseconds and a literal Z.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				String created = format.format(new Date());
				// Hash input order is the raw nonce, then the created text, then the password,
				// both as UTF-8; a null password is hashed as empty. The same created string goes
				// into wsu:Created, so a receiver can recompute the digest.
				MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
				sha1.update(nonce);
				sha1.update(created.getBytes(StandardCharsets.UTF_8));
				sha1.update((password == null ? "" : password).getBytes(StandardCharsets.UTF_8));
				// SHA-1 yields 20 bytes, which encode to 28 Base64 characters.
				pwd.setTextContent(Base64.getEncoder().encodeToString(sha1.digest()));
				addText(token, "wsse:Nonce", Base64.getEncoder().encodeToString(nonce)).setAttribute("EncodingType", BASE64_ENCODING);
				Element createdElement = doc.createElementNS(WSU_NS, "wsu:Created");
				createdElement.setTextContent(created);
				token.appendChild(createdElement);
			}
			pwd.setAttribute("Type", type);

			// The request must be a SoapMessage; otherwise the ClassCastException is caught below
			// like any other failure.
			SoapHeaderElement security = ((SoapMessage) messageContext.getRequest()).getSoapHeader()
					.addHeaderElement(new QName(WSSE_NS, "Security", "wsse"));
			security.setMustUnderstand(true);
			// An identity transform copies the token element into the header's Result.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(token), security.getResult());
		} catch (Exception e) {
			// Anonymous subclass, because WebServiceClientException is abstract; any failure here
			// aborts the request.
			throw new WebServiceClientException("Unable to add WS-Security UsernameToken", e) {
			};
		}
		// True lets the interceptor chain and the send continue.
		return true;
	}

	private static Element addText(Element parent, String name, String text) {
		// Children are created in the WSSE namespace, in the parent's document; the element is
		// returned so callers can add attributes.
		Element child = parent.getOwnerDocument().createElementNS(WSSE_NS, name);
		child.setTextContent(text);
		parent.appendChild(child);
		return child;
	}

	@Override
	public boolean handleResponse(MessageContext messageContext) throws WebServiceClientException {
		return true;
	}

	@Override
	public boolean handleFault(MessageContext messageContext) throws WebServiceClientException {
		return true;
	}

	@Override
	public void afterCompletion(MessageContext messageContext, Exception ex) throws WebServiceClientException {
	}
}
