/*
 * Binds the `url` and `security` settings under the `spring.gosec` prefix through Spring Boot
 * configuration properties. `buildRestTemplate` passes them to the injected `RestBuilder` to build
 * a client for that endpoint.
 */
package com.branonor.tais.senses;

import com.branonor.tais.security.RestBuilder;
import com.branonor.tais.security.exceptions.RestClientInitializationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

@ConfigurationProperties(prefix="spring.gosec")
@Configuration
public class SingleSignOnApiConfiguration {

    private String  url;
    /**
     * Boxed, so an unset property stays null; `buildRestTemplate` then treats null as true, so
     * security is on unless it is explicitly set to false.
     */
    private Boolean security;

    @Autowired
    private RestBuilder restBuilder;

    public RestTemplate buildRestTemplate()  throws RestClientInitializationException {
        return restBuilder.buildRestTemplate(url, security != null ? security : true);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Boolean getSecurity() {
        return security;
    }

    public void setSecurity(Boolean security) {
        this.security = security;
    }

}
