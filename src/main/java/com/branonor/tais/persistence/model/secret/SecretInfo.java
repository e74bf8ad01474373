/*
 * Persistable record of a secret's owning deployment, storage path and kind. The path field
 * carries @ID, but the persistence id is taken from getUuid, and describe reports the path.
 */
package com.branonor.tais.persistence.model.secret;

import com.branonor.tais.persistence.model.Concept;
import com.branonor.tais.persistence.model.ID;
import com.branonor.tais.persistence.model.Persistable;

/**
 * Stores the info (deploymentId, path and type) of a secret.
 */
public class SecretInfo extends Concept implements Persistable {

    /**
     * The type field is a free String, so these constants are the known values, not an enforced
     * set.
     */
    public static final String CA_PKI_TYPE = "ca_pki";

    public static final String CERTIFICATE_TYPE = "certificate";

    public static final String PASSWORD_TYPE = "password";

    public static final String KEYTAB_TYPE = "keytab";

    /**
     * Deployment id.
     */
    private String deploymentUuid;

    /**
     * Secret path.
     */
    @ID
    private String path;

    /**
     * Secret type: keytab, password, certificate, ca_pki.
     */
    private String type;

    /**
     * Leaves every field null until the setters run.
     */
    public SecretInfo() {

    }

    public SecretInfo(String deploymentUuid, String path, String type) {
        this.deploymentUuid = deploymentUuid;
        this.path = path;
        this.type = type;
    }

    public String getDeploymentUuid() {
        return deploymentUuid;
    }

    public void setDeploymentUuid(String deploymentUuid) {
        this.deploymentUuid = deploymentUuid;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getPersistenceId() {
        return getUuid();
    }

    /**
     * Identifies the record by its secret path.
     */
    @Override
    public String describe() {
        return path;
    }
}
