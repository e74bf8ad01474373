package com.branonor.tais.service.model;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Parameters of an installer check: the app it looks for (serviceName, model, release), the Vault
 * secret it looks for (secretPath, "a/b/c"), and what the check reports back (message, and the URL
 * and HTTP method of the action offered to the user).
 */
@Data
@NoArgsConstructor
public class ClusterReadyParameterModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String serviceName;
    private String model;
    private String release;
    private String message;
    private String actionUrl;
    private String actionUrlMethod;
    private String secretPath;
}
