/*
 * Spring-WS client interceptor that carries headers between Spring Integration messages and the
 * HTTP layer of a web service call. processMessageHeaders must run before the call to store the
 * outgoing message's headers. handleRequest then copies the names listed in mappedRequestHeaders
 * onto the HTTP request and clears them. handleResponse reads the names listed in
 * mappedResponseHeaders from the HTTP response into responseHeaders, and processResponseHeaders
 * copies those onto the reply message and clears them. This state lives in instance fields between
 * the calls, so the calls for one exchange must not interleave with another's.
 */
package com.torvolia.myesb.connect.webservice;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;
import org.springframework.ws.client.WebServiceClientException;
import org.springframework.ws.client.support.interceptor.ClientInterceptor;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.transport.context.TransportContext;
import org.springframework.ws.transport.context.TransportContextHolder;
import org.springframework.ws.transport.http.HttpComponentsConnection;
import org.springframework.ws.transport.http.HttpUrlConnection;

public class WSHttpHeaderInterceptor implements ClientInterceptor {
	private Logger log = LoggerFactory.getLogger(WSHttpHeaderInterceptor.class);
	private MessageHeaders messageHeaders = null;
	/**
	 * Semicolon-separated header names, e.g. "X-Id;X-Trace", used both as message header keys and
	 * as HTTP header names.
	 */
	private String mappedRequestHeaders = null;
	private String mappedResponseHeaders = null;
	private Map<String,String> responseHeaders = null;

	public MessageHeaders getMessageHeaders() {
		return messageHeaders;
	}

	public void setMessageHeaders(MessageHeaders messageHeaders) {
		this.messageHeaders = messageHeaders;
	}

	public Message processMessageHeaders(Message message) {
		log.debug("Interceptor process request headers {}",message.getHeaders());
		this.setMessageHeaders(message.getHeaders());
		return message;
	}
	
	public String getMappedRequestHeaders() {
		return mappedRequestHeaders;
	}

	public void setMappedRequestHeaders(String mappedRequestHeaders) {
		this.mappedRequestHeaders = mappedRequestHeaders;
	}

	public String getMappedResponseHeaders() {
		return mappedResponseHeaders;
	}

	public void setMappedResponseHeaders(String mappedResponseHeaders) {
		this.mappedResponseHeaders = mappedResponseHeaders;
	}

	public Message processResponseHeaders(Message message) {
		log.debug("Interceptor process response headers");
		if (responseHeaders!=null && !responseHeaders.isEmpty()) {
			MessageBuilder builder = MessageBuilder.fromMessage(message);
			builder.copyHeaders(responseHeaders);
			message = builder.build();
			// Cleared after use so these headers are not copied onto a later, unrelated reply.
			responseHeaders = null;
		}
		return message;
	}

	@Override
	public void afterCompletion(MessageContext messageContext, Exception ex)
			throws WebServiceClientException {
	}

	@Override
	public boolean handleFault(MessageContext messageContext)
			throws WebServiceClientException {
		// Returning true lets the remaining interceptors process the fault as well.
		return true;
	}

	@Override
	public boolean handleRequest(MessageContext messageContext) throws WebServiceClientException {
		log.debug("Intercepting webservice request");
		// The stored headers are cleared only inside this branch; with no mapped request headers
		// they stay set until the next call to processMessageHeaders.
		if (mappedRequestHeaders!=null && mappedRequestHeaders.length()>0) {
			if (messageHeaders!=null) {
				TransportContext context = TransportContextHolder.getTransportContext();
				Object httpConnection = null;
				if (context.getConnection() instanceof HttpUrlConnection) {
					httpConnection = (HttpUrlConnection)context.getConnection();
				} else if (context.getConnection() instanceof HttpComponentsConnection) {
					httpConnection = (HttpComponentsConnection)context.getConnection();
				} else {
					// WebServiceClientException is abstract, hence the anonymous subclass; any
					// transport other than these two HTTP connections aborts the call.
					throw new WebServiceClientException("Unable to determine HTTP Connection type") {};
				}
				
				String[] headers = mappedRequestHeaders.split(";");
				for (String header:headers) {
					Object headerValue = messageHeaders.get(header);
					// Only non-empty String values are sent; missing headers and values of other
					// types are skipped.
					if (headerValue instanceof String && !((String)headerValue).isEmpty()) {
						if (httpConnection instanceof HttpUrlConnection) {
							((HttpUrlConnection)httpConnection).getConnection().addRequestProperty(header, (String)headerValue);
						} else {
							((HttpComponentsConnection)httpConnection).getHttpPost().addHeader(header, (String)headerValue);
						}
						log.debug("Added request header "+header+"="+headerValue);
					}
				}
			} else {
				log.error("ConnectMessage not set. Unable to get header values.");
			}	
			messageHeaders = null;
		}
		return true;		
	}

	@Override
	public boolean handleResponse(MessageContext messageContext) throws WebServiceClientException {
		log.debug("Intercepting webservice response");
		if (mappedResponseHeaders!=null && mappedResponseHeaders.length()>0) {
			TransportContext context = TransportContextHolder.getTransportContext();
			Object httpConnection = null;
			if (context.getConnection() instanceof HttpUrlConnection) {
				httpConnection = (HttpUrlConnection)context.getConnection();
			} else if (context.getConnection() instanceof HttpComponentsConnection) {
				httpConnection = (HttpComponentsConnection)context.getConnection();
			} else {
				throw new WebServiceClientException("Unable to determine HTTP Connection type") {};
			}
			
			String[] headers = mappedResponseHeaders.split(";");
			// A new map per response replaces whatever an earlier response left behind.
			responseHeaders = new HashMap<String,String>();
			for (String header:headers) {
				String headerValue="";
				if (httpConnection instanceof HttpUrlConnection) {
					// A header missing on a URL connection yields null here, while the
					// HttpComponents path below leaves it as the empty string, and only the first
					// value of a repeated header is taken.
					headerValue = ((HttpUrlConnection)httpConnection).getConnection().getHeaderField(header);
				} else {
					if (((HttpComponentsConnection)httpConnection).getHttpResponse().containsHeader(header)) {
						Header[] headerValues = ((HttpComponentsConnection)httpConnection).getHttpResponse().getHeaders(header);
						if (headerValues.length>0) {
							headerValue = headerValues[0].getValue();
						}						
					}
				}
				responseHeaders.put(header, headerValue);
				log.debug("Received response header {}={}",header,headerValue);
			}
		}
		return true;
	}
}
