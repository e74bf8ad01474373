package com.branonor.tais.persistence.model.secret;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Responsible to define the information required to create a generic secret.
 */

@Data
@EqualsAndHashCode(callSuper = false)
public class MapSecretRequest extends SecretRequest {

    private static final String SECRET_NAME = "secretName";

    /**
     * Constructor.
     *
     * @param path the path.
     * @param secret the secret
     */
    public MapSecretRequest(final String path, final Map<String, Object> secret) {
        // Every map request uses the fixed name "secretName". The given map becomes the data.
        super(path, SECRET_NAME);
        setData(secret);
    }

    private MapSecretRequest() {
    }


}
