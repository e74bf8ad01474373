package com.branonor.tais.persistence.model.secret;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Responsible of containing the request parameters to create a Kerberos keytab.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class KeytabSecretRequest extends SecretRequest {

    private String principal;

    private String realm;

    /**
     * Constructor.
     *
     * @param path the path.
     * @param secretName the secret name.
     * @param principal the principal.
     * @param realm the Kerberos realm.
     */
    public KeytabSecretRequest(final String path, final String secretName, final String principal,
                               final String realm) {
        super(path, secretName);
        this.principal = principal;
        this.realm = realm;
    }

    public KeytabSecretRequest() {
        // Empty constructor
    }
}
