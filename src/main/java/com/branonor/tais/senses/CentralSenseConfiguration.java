/*
 * Binds the url and security values under spring.central-config and passes them, with the injected
 * RestBuilder, to create the RestTemplate that CentralSense uses for its remote calls.
 */
package com.branonor.tais.senses;

import com.branonor.tais.security.RestBuilder;
import com.branonor.tais.security.exceptions.RestClientInitializationException;

import lombok.Data;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

@Data
@Configuration
@ConfigurationProperties(prefix = "spring.central-config")
public class CentralSenseConfiguration {

    private String url;

    private Boolean security;

    @Autowired
    private RestBuilder restBuilder;

    /**
     * Each call delegates to RestBuilder with the current url and security values, which stay null
     * if those properties are not set.
     */
    public RestTemplate buildRestTemplate() throws RestClientInitializationException {

        return restBuilder.buildRestTemplate(url, security);

    }
}
