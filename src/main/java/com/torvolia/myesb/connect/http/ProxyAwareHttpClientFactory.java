/*
 * Builds Apache HttpClient instances for Spring Web Services senders, optionally stripping SOAP
 * headers and, when preemptive authentication is on, setting a proxy and its credentials from JVM
 * system properties. create() reads both flags at call time, so setters must run before it, and
 * each call returns a new client. The http.* properties take precedence over https.*, and at most
 * one proxy is configured.
 */
package com.torvolia.myesb.connect.http;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ws.transport.http.HttpComponentsMessageSender;

public class ProxyAwareHttpClientFactory {

    /**
     * When false, create() adds no proxy, credentials provider or proxy authentication strategy of
     * its own.
     */
    private boolean preemptiveAuthentication = false;
    private boolean removeSoapHeaders = false;
    private Logger log = LoggerFactory.getLogger(getClass());

    public boolean isRemoveSoapHeaders() {
		return removeSoapHeaders;
	}

	public void setRemoveSoapHeaders(boolean removeSoapHeaders) {
		this.removeSoapHeaders = removeSoapHeaders;
	}    
	
	public CloseableHttpClient create() {
		HttpClientBuilder builder = HttpClientBuilder.create();
		
		// addInterceptorFirst puts the header remover ahead of the client's other request
		// interceptors, so headers set by the Spring-WS sender are gone before the client adds its
		// own.
		if (isRemoveSoapHeaders()) {
			builder.addInterceptorFirst(new HttpComponentsMessageSender.RemoveSoapHeadersInterceptor());
		}
		
		if (isPreemptiveAuthentication()) {
			// Besides returning credentials, the helper sets the proxy and authentication strategy
			// on the builder. The provider is empty when no user property is set, yet it still
			// replaces the builder's default.
			CredentialsProvider credentialsProvider = getPreemptiveAuthenticatedProxy(builder);
			builder.setDefaultCredentialsProvider(credentialsProvider);
		}
		
		// useSystemProperties runs last, but a proxy set explicitly above still takes precedence
		// over proxy properties the builder would otherwise read.
		return builder.useSystemProperties().build();
	}
	
    /**
     * A scheme counts only when both its host and port are non-empty. If the http pair is
     * complete, every https property is ignored, including user and password. Ports go through
     * Integer.parseInt, so a non-numeric port throws NumberFormatException out of create().
     */
    private CredentialsProvider getPreemptiveAuthenticatedProxy(HttpClientBuilder builder) {
        String httpsProxyHost = System.getProperty("https.proxyHost");
        String httpsProxyPort = System.getProperty("https.proxyPort");

        String httpProxyHost = System.getProperty("http.proxyHost");
        String httpProxyPort = System.getProperty("http.proxyPort");

        String httpProxyUser = System.getProperty("http.proxyUser");
        String httpProxyPassword = System.getProperty("http.proxyPassword");

        String httpsProxyUser = System.getProperty("https.proxyUser");
        String httpsProxyPassword = System.getProperty("https.proxyPassword");

        BasicCredentialsProvider provider = new BasicCredentialsProvider();
        
        // Check HTTP Proxy first
        if(httpProxyHost != null && !httpProxyHost.isEmpty()
                && httpProxyPort != null && !httpProxyPort.isEmpty()){

            log.debug("proxyHost found: " + httpProxyHost);
            log.debug("proxyPort found: " + httpProxyPort);
            log.debug("proxyScheme found: HTTP");

            // Credentials are scoped to this proxy host and port only. Without a user property the
            // proxy is still set, but no credentials are stored.
            if(httpProxyUser != null && !httpProxyUser.isEmpty()){
            	Credentials cred = null;
            	// Check whether username has a domain prefix - then use NTCredentials
            	// if not use UsernamePasswordCredentials
            	if(httpProxyUser.contains("/")) {
            		// A value like DOMAIN/user yields user name "user" and domain "DOMAIN", with
            		// the proxy host passed as the workstation. For A/B/C, the user name is B and
            		// C is dropped.
            		cred = new NTCredentials(httpProxyUser.split("/")[1], httpProxyPassword, httpProxyHost, httpProxyUser.split("/")[0]);
            	} else {
                	cred = new UsernamePasswordCredentials(httpProxyUser, httpProxyPassword);            		
            	}
                provider.setCredentials( new AuthScope( httpProxyHost, Integer.parseInt(httpProxyPort) ), cred);
                log.debug("Setting proxy user: " + httpProxyUser);
            }

            log.info("Enabling Proxy: " + httpProxyHost+":"+httpProxyPort + " for scheme: HTTP");
            HttpHost proxy = new HttpHost(httpProxyHost,Integer.parseInt(httpProxyPort),"http");
            builder.setProxy(proxy);
            
            // This strategy answers the proxy's authentication challenges using the provider's
            // credentials.
            ProxyAuthenticationStrategy proxyAuthStrategy = new ProxyAuthenticationStrategy();
            builder.setProxyAuthenticationStrategy(proxyAuthStrategy);            
        } else if(   httpsProxyHost != null && !httpsProxyHost.isEmpty()
                && httpsProxyPort != null && !httpsProxyPort.isEmpty()){

            log.debug("proxyHost found: " + httpsProxyHost);
            log.debug("proxyPort found: " + httpsProxyPort);
            log.debug("proxyScheme found: HTTPS");

            if(httpsProxyUser != null && !httpsProxyUser.isEmpty()){
            	Credentials cred = null;
            	// Check whether username has a domain prefix - then use NTCredentials
            	// if not use UsernamePasswordCredentials
            	if(httpsProxyUser.contains("/")) {
            		// Same domain/user split as the http branch, applied to the https properties.
            		cred = new NTCredentials(httpsProxyUser.split("/")[1], httpsProxyPassword, httpsProxyHost, httpsProxyUser.split("/")[0]);
            	} else {
            		cred = new UsernamePasswordCredentials(httpsProxyUser, httpsProxyPassword);            		
            	}
            	provider.setCredentials( new AuthScope( httpsProxyHost, Integer.parseInt(httpsProxyPort) ), cred);
            }

            log.info("Enabling Proxy: " + httpsProxyHost+":"+httpsProxyPort + " for scheme: HTTPS");
            HttpHost proxy = new HttpHost(httpsProxyHost,Integer.parseInt(httpsProxyPort),"https");
            builder.setProxy(proxy);

            ProxyAuthenticationStrategy proxyAuthStrategy = new ProxyAuthenticationStrategy();
            builder.setProxyAuthenticationStrategy(proxyAuthStrategy);
        } else {
            // Here the provider stays empty and no explicit proxy is set, so proxy selection is
            // left to useSystemProperties in create().
            log.debug("No proxy settings found");
        }

        return provider;
    }

	public boolean isPreemptiveAuthentication() {
		return preemptiveAuthentication;
	}

	public void setPreemptiveAuthentication(boolean preemptiveAuthentication) {
		this.preemptiveAuthentication = preemptiveAuthentication;
	}
	
}
