package com.branonor.tais.senses;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Gosec Services and Identities DaaS endpoints, bound from spring.gosec.services.* and
 * spring.gosec.identities.*; enabled is false when unset, as CacheGosec reads it.
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "spring.gosec")
public class GosecConfiguration {

    private GosecApi services = new GosecApi();

    private GosecApi identities = new GosecApi();

    @Data
    public static class GosecApi {
        private String url;
        private Boolean enabled = false;
    }
}
