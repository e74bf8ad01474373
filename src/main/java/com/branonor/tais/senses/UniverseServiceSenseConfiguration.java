/*
 * Binds the settings under the spring.cct-universe prefix (a service URL, a security flag and a
 * cache refresh period) and turns the URL and the flag into a RestTemplate through the injected
 * RestBuilder, for use by the universe sense.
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
@ConfigurationProperties(prefix="spring.cct-universe")
public class UniverseServiceSenseConfiguration {

    private String url;
    private Boolean security;
    private Long cacheRefresh;

    @Autowired
    private RestBuilder restBuilder;

    public RestTemplate buildRestTemplate() throws RestClientInitializationException {
        return restBuilder.buildRestTemplate(url, security);
    }
}
