package com.branonor.tais.persistence.model.secret;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A request to write a secret named secretName at path in Vault, with its data.
 */
@Data
@NoArgsConstructor
public class SecretRequest {

    private String path;

    private String secretName;

    private Map<String, Object> data = new HashMap<>();

    public SecretRequest(final String path, final String secretName) {
        this.path = path;
        this.secretName = secretName;
    }
}
