/*
 * Builds a Marathon TCP health check from the base timings plus a port or port index; unlike the
 * HTTP check it sets no path.
 */
package com.branonor.tais.persistence.model.service.healthCheck;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import lombok.Data;
import lombok.EqualsAndHashCode;

import mesosphere.marathon.client.model.v2.HealthCheck;

/**
 * Marathon TCP health check on a port (or the port at portIndex).
 */
@Data
@EqualsAndHashCode(callSuper = true)
@JsonDeserialize(as = HealthCheckTCP.class)
public class HealthCheckTCP extends HealthCheckModel {

    private Integer port;

    private Integer portIndex;

    @Override
    public HealthCheck toMarathonHealthCheck() {
        HealthCheck healthCheck = super.toMarathonHealthCheck();
        // Port and portIndex are copied unchanged, nulls included, onto the object the base call
        // created.
        healthCheck.setProtocol("TCP");
        healthCheck.setPort(port);
        healthCheck.setPortIndex(portIndex);
        return healthCheck;
    }
}
