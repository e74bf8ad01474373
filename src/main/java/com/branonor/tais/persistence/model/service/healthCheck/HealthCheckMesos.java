/*
 * Reuses the HTTP health check form and only swaps the protocol for the Mesos variant.
 */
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
public class HealthCheckMesos extends HealthCheckHTTP {

    private Boolean secure;

    @Override
    public HealthCheck toMarathonHealthCheck() {
        HealthCheck healthCheck = super.toMarathonHealthCheck();
        // Only Boolean.TRUE selects MESOS_HTTPS; a null or false secure gives MESOS_HTTP, and
        // either overwrites the HTTP protocol the parent set.
        healthCheck.setProtocol(Boolean.TRUE.equals(secure) ? "MESOS_HTTPS" : "MESOS_HTTP");
        return healthCheck;
    }
}
