package com.branonor.tais.service.model;

import com.branonor.tais.config.model.ClusterReadySchema;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.springframework.http.HttpStatus;

/**
 * Result of checking a release of the installer schema: the HTTP status to answer with and, when
 * the check ran, the checked schema.
 */
@Data
@AllArgsConstructor
public class HealthResponse {

    private HttpStatus status;
    private ClusterReadySchema model;

    /**
     * A response without a checked schema (release not found or check failed).
     */
    public HealthResponse(HttpStatus status) {
        this(status, null);
    }
}
