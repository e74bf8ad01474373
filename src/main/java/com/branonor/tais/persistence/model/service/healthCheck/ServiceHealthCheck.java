/*
 * Collects a service's health checks and converts them in one pass to the list Marathon takes,
 * each entry using its own subtype's conversion.
 */
package com.branonor.tais.persistence.model.service.healthCheck;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.NoArgsConstructor;

import mesosphere.marathon.client.model.v2.HealthCheck;

/**
 * The health checks of a service.
 */
@Data
@NoArgsConstructor
public class ServiceHealthCheck implements Serializable {

    private List<HealthCheckModel> healthChecks = new ArrayList<>();

    public void addHealthCheck(HealthCheckModel healthCheck) {
        healthChecks.add(healthCheck);
    }

    /**
     * The Marathon form of each health check, in order.
     */
    public List<HealthCheck> toMarathonHealthCheck() {
        // Null entries are skipped rather than failing, so the result can be shorter than
        // healthChecks; the order is kept.
        return healthChecks.stream()
                .filter(Objects::nonNull)
                .map(HealthCheckModel::toMarathonHealthCheck)
                .collect(Collectors.toList());
    }
}
