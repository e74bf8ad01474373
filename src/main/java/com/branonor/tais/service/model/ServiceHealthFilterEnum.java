package com.branonor.tais.service.model;

/**
 * Used to filter which services are gathered according to their health.
 *
 */
public enum ServiceHealthFilterEnum {
    /**
     * Indicates to gather all services.
     */
    ALL,

    /**
     * Indicates to gather only those services healthy.
     */
    HEALTHY,

    /**
     * Indicates to gather only those services unhealthy.
     */
    UNHEALTHY
}
