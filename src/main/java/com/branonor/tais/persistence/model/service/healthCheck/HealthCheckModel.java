package com.branonor.tais.persistence.model.service.healthCheck;

import com.branonor.tais.persistence.model.service.healthCheck.jackson.HealthCheckDeserializer;
import com.branonor.tais.persistence.model.service.healthCheck.jackson.HealthCheckSerializer;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;

import lombok.Data;

import mesosphere.marathon.client.model.v2.HealthCheck;

/**
 * A health check of the service. In JSON its "type" names the subtype, e.g. "healthCheckHTTP".
 */
@Data
@JsonSerialize(using = HealthCheckSerializer.class)
@JsonDeserialize(using = HealthCheckDeserializer.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class HealthCheckModel implements Serializable {

    private Integer gracePeriodSeconds;

    private Integer intervalSeconds;

    private Integer maxConsecutiveFailures;

    private Integer timeoutSeconds;

    /**
     * The Marathon health check with the timings of this one; subtypes add protocol and target.
     */
    public HealthCheck toMarathonHealthCheck() {
        HealthCheck healthCheck = new HealthCheck();
        healthCheck.setGracePeriodSeconds(gracePeriodSeconds);
        healthCheck.setIntervalSeconds(intervalSeconds);
        healthCheck.setMaxConsecutiveFailures(maxConsecutiveFailures);
        healthCheck.setTimeoutSeconds(timeoutSeconds);
        return healthCheck;
    }
}
