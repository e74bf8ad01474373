/*
 * Builds the Marathon RestTemplate and Feign clients for basic authentication, active when
 * spring.marathon.security.auth.basic is true or unset. Both clients add an interceptor that, on
 * every request, reads the Marathon credentials from Vault through fetchSecret and sends them as a
 * Basic Authorization header, so a changed secret takes effect without a restart. A missing secret
 * makes that request fail with a RuntimeException.
 */
package com.branonor.tais.senses.config.oauth.basic;

import com.branonor.tais.senses.config.oauth.NaiveHostnameVerifier;
import com.branonor.tais.senses.config.oauth.NaiveSSLSocketFactory;
import com.branonor.tais.senses.config.oauth.RequestFactory;
import com.branonor.tais.senses.service.VaultSense;

import feign.Client;
import feign.RequestInterceptor;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import mesosphere.marathon.client.Marathon;
import mesosphere.marathon.client.MarathonClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.vault.support.VaultResponse;
import org.springframework.web.client.ResponseErrorHandler;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.DefaultUriTemplateHandler;
import org.springframework.web.util.UriTemplateHandler;

/**
 * <p>
 * Configuration Class that takes care of configuring the marathon rest client and feign client
 * using basic authentication with credentials read from Vault.
 */
@ConditionalOnExpression("${spring.marathon.security.auth.basic: true}")
@Configuration
public class MarathonAuthBasicConfig {

    private static Logger logger = LoggerFactory.getLogger(MarathonAuthBasicConfig.class);

    /**
     * Base URL for both clients; when the property is absent it defaults to plain HTTP on port
     * 8080.
     */
    @Value("${spring.marathon.url:http://marathon.mesos:8080}")
    private String marathonUrl;

    @Autowired
    private VaultSense vault;

    @Bean
    public RestTemplate marathonRestClient() throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        return setUpRestTemplate(marathonUrl);
    }

    @Bean
    public Marathon marathonClient() throws KeyManagementException, NoSuchAlgorithmException {
        // Calling feignClient() here returns the Spring-managed Client bean, because calls between
        // @Bean methods of a @Configuration class are routed through the container.
        return MarathonClient.getInstance(marathonUrl, feignClient(),
                new RequestInterceptor[]{createNewRequesInterceptor()});
    }

    private RequestInterceptor createNewRequesInterceptor() {
        // The credentials are fetched inside the lambda, so each Feign request reads Vault again
        // instead of using a value captured at startup.
        return template -> {
            String userPasswordEncode = getUserAndPassInBase64();
            template.header("Authorization", new String[]{"Basic ".concat(userPasswordEncode)});
        };
    }

    @Bean
    public Client feignClient() throws NoSuchAlgorithmException, KeyManagementException {
        // The socket factory and hostname verifier get the host and port without the scheme, for
        // example marathon.mesos:8080 with the default URL.
        String marathonUrlWithoutProtocol = removeProtocol(marathonUrl);
        return new Client.Default(new NaiveSSLSocketFactory(marathonUrlWithoutProtocol),
                new NaiveHostnameVerifier(marathonUrlWithoutProtocol));
    }

    private RestTemplate setUpRestTemplate(String endpoint)
            throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
        RestTemplate rest = new RestTemplate(RequestFactory.getSecureRequestFactory());
        UriTemplateHandler uth = new DefaultUriTemplateHandler();
        ((DefaultUriTemplateHandler) uth).setBaseUrl(endpoint);
        rest.setUriTemplateHandler(uth);
        rest.setErrorHandler(new ResponseErrorHandler() {
            // Returning false means no response counts as an error, so RestTemplate never calls
            // handleError, and 4xx or 5xx responses come back to the caller instead of raising
            // exceptions.
            public boolean hasError(ClientHttpResponse clientHttpResponse) throws IOException {
                return false;
            }

            public void handleError(ClientHttpResponse response) throws IOException {
            }
        });
        List<ClientHttpRequestInterceptor> interceptors = new ArrayList<>();
        interceptors.add(createClientHttpRequestInterceptor());
        rest.setInterceptors(interceptors);
        return rest;
    }

    private ClientHttpRequestInterceptor createClientHttpRequestInterceptor() {
        return (httpRequest, bytes, clientHttpRequestExecution) -> {
            httpRequest.getHeaders().setAccept(Arrays.asList(MediaType.APPLICATION_JSON));
            httpRequest.getHeaders().setContentType(MediaType.APPLICATION_JSON);
            String userPasswordEncode = getUserAndPassInBase64();
            httpRequest.getHeaders().set("Authorization", "Basic ".concat(userPasswordEncode));
            return clientHttpRequestExecution.execute(httpRequest, bytes);
        };
    }

    /**
     * Joins user and pass with a colon and Base64-encodes the result; for user a and pass b, "a:b"
     * becomes YTpi. A missing key becomes the text null through String.valueOf, and getBytes uses
     * the platform default charset.
     */
    private String getUserAndPassInBase64() {
        Optional<Map<String, Object>> marathonSecret = fetchSecret("/dcs/passwords/marathon/rest");
        if (!marathonSecret.isPresent()) {
            logger.error("SSO secret was not found in Vault. Please, upload this secret to /userland/passwords/command-center/sso");
            throw new RuntimeException("Not secret found for marathon authentication");
        }
        String marathonUser = String.valueOf(marathonSecret.get().get("user"));
        String marathonPass = String.valueOf(marathonSecret.get().get("pass"));
        String userPass = marathonUser.concat(":").concat(marathonPass);
        byte[] encodedBytes = Base64.getEncoder().encode(userPass.getBytes());
        return new String(encodedBytes);
    }

    private Optional<Map<String, Object>> fetchSecret(String path) {
        VaultResponse response = null;
        try {
            response = vault.read(path);
        } catch (Exception e) {
            logger.info("Secret {} not fetched due to {}", path, e.getMessage());
        }
        // A read that threw and a response without data both give an empty Optional, which
        // getUserAndPassInBase64 turns into a RuntimeException.
        return response != null ? Optional.ofNullable(response.getData()) : Optional.empty();
    }

    private String removeProtocol(String url) {
        return marathonUrl.replaceFirst("https?://", "");
    }

}
