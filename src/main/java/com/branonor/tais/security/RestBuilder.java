package com.branonor.tais.security;

import com.branonor.tais.config.BrainProperties;
import com.branonor.tais.security.exceptions.RestClientInitializationException;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;

import lombok.RequiredArgsConstructor;

import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.DefaultUriTemplateHandler;

/**
 * Builds the RestTemplates the senses and actions use to reach their hosts. A secured template
 * presents the service certificate (spring.service.keystore-path / keystore-password) and trusts
 * the certificates of spring.service.truststore-path / truststore-password, the stores that
 * VaultBuilder writes from the Vault certificates. Apache HttpClient backs every template, so PATCH
 * requests work too.
 */
@Component
@RequiredArgsConstructor
public class RestBuilder {

    private final BrainProperties properties;

    /**
     * Relative paths ("/v1/descriptors") resolve against url; absolute URLs are used as given. A
     * null security flag builds an unsecured template.
     */
    public RestTemplate buildRestTemplate(String url, Boolean security) throws RestClientInitializationException {
        RestTemplate rest = buildRestTemplate(Boolean.TRUE.equals(security));
        if (url != null) {
            DefaultUriTemplateHandler uriTemplateHandler = new DefaultUriTemplateHandler();
            uriTemplateHandler.setBaseUrl(url);
            rest.setUriTemplateHandler(uriTemplateHandler);
        }
        return rest;
    }

    /**
     * A template without root URI, for callers that pass absolute URLs.
     */
    public RestTemplate buildRestTemplate(boolean security) throws RestClientInitializationException {
        HttpClientBuilder client = HttpClients.custom();
        if (security) {
            client.setSSLContext(buildSslContext());
        }
        return new RestTemplate(new HttpComponentsClientHttpRequestFactory(client.build()));
    }

    private SSLContext buildSslContext() throws RestClientInitializationException {
        try {
            BrainProperties.ServiceProperties service = properties.getService();
            return SSLContexts.custom()
                    .loadKeyMaterial(loadStore(service.getKeystorePath(), service.getKeystorePassword()),
                            service.getKeystorePassword().toCharArray())
                    .loadTrustMaterial(loadStore(service.getTruststorePath(), service.getTruststorePassword()), null)
                    .build();
        } catch (Exception e) {
            throw new RestClientInitializationException("Unable to build a secured rest client: " + e.getMessage(), e);
        }
    }

    private KeyStore loadStore(String path, String password) throws Exception {
        if (path == null || password == null) {
            throw new IllegalStateException("spring.service key/trust store path and password must be set");
        }
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(path)) {
            store.load(in, password.toCharArray());
        }
        return store;
    }
}
