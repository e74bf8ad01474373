package com.branonor.tais.persistence.model.service.sso;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A service client in the SSO registry. In a descriptor, clientId, serviceId and secretPath may
 * hold ${...} placeholders.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class SSOModel implements Serializable {

    private String id;

    private String name;

    private String clientId;

    private String serviceId;

    private String tenant;

    private String clientSecret;

    /**
     * Vault path of the secret whose "pass" is the client secret.
     */
    private String secretPath;
}
