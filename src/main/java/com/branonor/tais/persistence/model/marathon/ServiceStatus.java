/*
 * Enumerates five states a service can be in, including UNKNOWN.
 */
package com.branonor.tais.persistence.model.marathon;

/**
 * Service status.
 */
public enum ServiceStatus {

    DEPLOYING, SUSPENDED, RUNNING, WAITING, UNKNOWN
}
