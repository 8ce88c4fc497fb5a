/*
 * Forwards HTTP requests through Jetty's proxy servlet to a target chosen by the local address and
 * port the request arrived on, and reports each successful exchange to a message channel. service
 * looks up the ProxyInfo for that address and stores it as a request attribute. rewriteURI and
 * saveHeaders read it back later in the same request: the first to build the target URI, the
 * second to find the inbound channel. After a successful proxied response, saveHeaders gathers
 * request and connection details into a map and sends them as the headers of a message.
 */
package com.torvolia.myesb.connect.webservice;

import com.torvolia.myesb.connect.pojo.ProxyInfo;

import java.io.IOException;
import java.net.URI;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.proxy.ProxyServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.core.MessagingTemplate;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;

public class MyESBProxyServlet extends ProxyServlet{
	public Logger log = LoggerFactory.getLogger(MyESBProxyServlet.class);
	private static final String PROXY_INFO = ProxyInfo.class.getName();
	private Map<String,ProxyInfo> destinations;
	
	public MyESBProxyServlet(Map<String,ProxyInfo> destination, String prefix) {
		destinations = destination;
	}

	@Override
	  public void init(ServletConfig config) throws ServletException
	  {
		super.init(config);

		log.info(" >>>> init method jetty proxy completed!");
	  }

	@Override
	public void service(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		// the proxy target is chosen by the local address and port the request came in on
		String requested = request.getLocalAddr()+':'+String.valueOf(request.getLocalPort());
		// The target and channel are kept with the request because rewriteURI and saveHeaders read
		// them while super.service runs; one servlet serves concurrent requests.
		request.setAttribute(PROXY_INFO, destinations.get(requested));
		super.service(request, response);
	}

	  protected void customizeProxyRequest(Request proxyRequest, HttpServletRequest request)
	  {
		// Drops the Host header from the forwarded request, so the client's value is not sent on
		// to the target.
		proxyRequest.getHeaders().remove("Host");
	  }

	  protected URI rewriteURI(HttpServletRequest request)
	  {
		String path = request.getRequestURI();
          String query = request.getQueryString();
          if (query != null)
              path += "?"+query;
          String proxyTo = ((ProxyInfo) request.getAttribute(PROXY_INFO)).getProxyTo();
          return URI.create(proxyTo+"/"+path).normalize();
	  }
	
	@Override
	protected void onResponseSuccess(HttpServletRequest request, HttpServletResponse response, Response proxyResponse) {
		// Details are gathered before the superclass finishes the exchange, while the request, its
		// attributes and the response are still readable.
		saveHeaders(request, response, proxyResponse);
		super.onResponseSuccess(request, response, proxyResponse);
	}

	public void saveHeaders(HttpServletRequest request,
			HttpServletResponse response, Response proxyResponse) {
		log.debug("gathering headers from the proxy usage");
        Map<String, String> headers = new HashMap<String, String>();
		// Keys are readable labels that become message header names; the destination is recomputed
		// with rewriteURI, so it matches the URI actually proxied to.
		headers.put("HTTP status code", String.valueOf(response.getStatus()));
		headers.put("HTTP status message", proxyResponse.getReason());
		headers.put("Destination address", rewriteURI(request).toASCIIString());
		headers.put("Client address", request.getRemoteHost());
		headers.put("Client port", String.valueOf(request.getRemotePort()));
		headers.put("Proxy server address", request.getLocalAddr());
		headers.put("Proxy server port", String.valueOf(request.getLocalPort()));
		headers.put("Scheme", request.getScheme());
		headers.put("HTTP Method used", request.getMethod());
		headers.put("Request URL used by client", request.getRequestURL().toString());

        Enumeration<?> enm = request.getHeaderNames();
        while (enm.hasMoreElements())
        {
            String hdr = (String) enm.nextElement();
            // The "Request header: " prefix keeps client header names from clashing with the
            // labels above, and getHeader keeps only the first value of a repeated header.
            headers.put("Request header: " + hdr, request.getHeader(hdr));
		}
		
		sendMessageToChannel(headers,((ProxyInfo) request.getAttribute(PROXY_INFO)).getInboundChannel());

	}
	
	private void sendMessageToChannel(Map<String, String> headers,
			MessageChannel inboundchannel) {
		log.debug("preparing to send message with gathered headers to inboundchannel");
		MessagingTemplate template = new MessagingTemplate();

		// The payload is a fixed string; all the information travels in the message headers.
		Message<String> message = MessageBuilder.withPayload("Proxy body").copyHeaders(headers).build();
		template.send(inboundchannel, message);
		log.debug("the message has been send to the inbound channel: {}", inboundchannel);
	}

}
