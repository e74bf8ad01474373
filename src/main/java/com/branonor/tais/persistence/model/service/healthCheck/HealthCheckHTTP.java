/*
 * Builds a Marathon HTTP health check: the base class supplies the timings, then this class adds
 * the protocol, port, port index and path.
 */
package com.branonor.tais.persistence.model.service.healthCheck;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import lombok.Data;
import lombok.EqualsAndHashCode;

import mesosphere.marathon.client.model.v2.HealthCheck;

/**
 * Marathon HTTP health check: GET path on a port (or the port at portIndex).
 */
@Data
@EqualsAndHashCode(callSuper = true)
@JsonDeserialize(as = HealthCheckHTTP.class)
public class HealthCheckHTTP extends HealthCheckModel {

    private Integer port;

    private Integer portIndex;

    private String path;

    @Override
    public HealthCheck toMarathonHealthCheck() {
        HealthCheck healthCheck = super.toMarathonHealthCheck();
        healthCheck.setProtocol("HTTP");
        // Port and portIndex are both copied unchanged, nulls included; nothing here picks one
        // over the other.
        healthCheck.setPort(port);
        healthCheck.setPortIndex(portIndex);
        healthCheck.setPath(path);
        return healthCheck;
    }
}
