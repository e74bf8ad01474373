/*
 * Binds the url and security flag from properties under spring.marathon-services, then hands both
 * to the injected RestBuilder to produce the RestTemplate used for the services calls.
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
@ConfigurationProperties(prefix = "spring.marathon-services")
public class MarathonServicesSenseConfiguration {

    /**
     * Services url.
     */
    private String url;


    /**
     * Security enabled
     */
    private Boolean security;


    /**
     * Autowiring of RestBuilder.
     */
    @Autowired
    private RestBuilder restBuilder;


    /**
     * Usable only after property binding and injection have filled url, security and restBuilder;
     * both values are passed on as they are, including null.
     */
    public RestTemplate buildRestTemplate() throws RestClientInitializationException {
        return restBuilder.buildRestTemplate(url, security);
    }

}
