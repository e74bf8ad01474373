package com.branonor.tais.senses.config.oauth;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

/**
 * Request factory for the cluster's own endpoints (Marathon, Mesos master and agents), which
 * answer https with the cluster's self-signed certificates: every certificate and host name is
 * accepted, like the naive socket factory of the Feign clients. Plain http works as usual.
 */
public class RequestFactory {

    private RequestFactory() {
    }

    public static ClientHttpRequestFactory getSecureRequestFactory()
            throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        SSLContext sslContext = SSLContexts.custom()
                .loadTrustMaterial(null, (chain, authType) -> true)
                .build();
        return new HttpComponentsClientHttpRequestFactory(HttpClients.custom()
                .setSSLContext(sslContext)
                .setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE)
                .build());
    }
}
