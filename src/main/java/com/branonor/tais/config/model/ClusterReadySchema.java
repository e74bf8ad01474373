/*
 * Groups an array of ClusterReadyModel entries under a version string and a default flag, and is
 * stored through Persistable using the version as its key.
 */
package com.branonor.tais.config.model;

import com.branonor.tais.persistence.model.Persistable;
import com.branonor.tais.service.model.ClusterReadyModel;

public class ClusterReadySchema implements Persistable {

    private ClusterReadyModel[] schema;
    private String version;
    private Boolean defaultSchema;

    public ClusterReadyModel[] getSchema() {
        return schema;
    }

    public void setSchema(ClusterReadyModel[] schema) {
        this.schema = schema;
    }

    public String getVersion() {
        return version;
    }
    public Boolean isDefaultSchema() {
        return defaultSchema;
    }

    public void setDefaultSchema(Boolean defaultSchema) {
        this.defaultSchema = defaultSchema;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String getPersistenceId() {
        // The version doubles as the persistence id, so two schemas with the same version map to
        // one stored identity.
        return version;
    }
}
