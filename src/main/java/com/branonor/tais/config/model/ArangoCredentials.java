package com.branonor.tais.config.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Where the memory store (ArangoDB) is and how to log in: the URL, the user and password, and the
 * Vault path they were read from.
 */
@Data
@NoArgsConstructor
public class ArangoCredentials {

    private String url;
    private String username;
    private String password;
    private String credentialPath;
}
