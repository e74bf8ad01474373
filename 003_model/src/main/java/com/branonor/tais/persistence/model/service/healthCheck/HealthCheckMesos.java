package com.branonor.tais.persistence.model.service.healthCheck;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import lombok.Data;
import lombok.EqualsAndHashCode;

import mesosphere.marathon.client.model.v2.HealthCheck;

/**
 * Mesos HTTP health check (MESOS_HTTP, or MESOS_HTTPS when secure).
 */
@Data
@EqualsAndHashCode(callSuper = true)
@JsonDeserialize(as = HealthCheckMesos.class)
public class HealthCheckMesos extends HealthCheckModel {

    private Boolean secure;

    private Integer port;

    private Integer portIndex;

    private String path;

    @Override
    public HealthCheck toMarathonHealthCheck() {
        HealthCheck healthCheck = super.toMarathonHealthCheck();
        healthCheck.setProtocol(Boolean.TRUE.equals(secure) ? "MESOS_HTTPS" : "MESOS_HTTP");
        healthCheck.setPort(port);
        healthCheck.setPortIndex(portIndex);
        healthCheck.setPath(path);
        return healthCheck;
    }
}
