/*
 * Builds a Spring request factory whose Apache HttpClient trusts self-signed server certificates,
 * negotiates only TLSv1.2, skips hostname checks, and uses 30-second connect and read timeouts.
 * Both constructors call init once, after the superclass constructor, so the client set there is
 * the one this factory uses.
 */
package com.torvolia.myesb.connect.http;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

/**
 * HttpsAllowAllHostnameRequestFactory uses NoopHostnameVerifier to disable
 * Hostname Verification
 */
public class HttpsAllowAllHostnameRequestFactory extends HttpComponentsClientHttpRequestFactory {
    private int sslPort = 8443;

    public HttpsAllowAllHostnameRequestFactory() throws NoSuchAlgorithmException {
        super();
        init();
    }

    public HttpsAllowAllHostnameRequestFactory(int sslPort) throws NoSuchAlgorithmException {
        super();
        this.sslPort = sslPort;
        init();
    }

    /**
     * Key-management and key-store failures are rethrown as NoSuchAlgorithmException carrying only
     * the original message, so callers handle one checked exception type.
     */
    private void init() throws NoSuchAlgorithmException {
        SSLContext sslcontext = null;
        try {
            // A null key store keeps the JVM default trust managers, and TrustSelfSignedStrategy
            // also accepts any certificate chain of length one.
            sslcontext = SSLContexts.custom()
                    .loadTrustMaterial(null, new TrustSelfSignedStrategy())
                    .build();
        } catch (KeyManagementException e) {
            throw new NoSuchAlgorithmException(e.getMessage());
        } catch (KeyStoreException e) {
            throw new NoSuchAlgorithmException(e.getMessage());
        }

        // Allow TLSv1.2 protocol only
        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
                sslcontext,
                new String[]{"TLSv1.2"},
                null,
                new NoopHostnameVerifier());

        setHttpClient(HttpClients.custom()
                .setSSLSocketFactory(sslsf)
                .build());

        // Both values are in milliseconds, so 30000 is 30 seconds.
        setConnectTimeout(30000);
        setReadTimeout(30000);
    }

}
