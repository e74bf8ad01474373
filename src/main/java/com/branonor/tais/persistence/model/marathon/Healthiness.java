/*
 * Enumerates three health states of a service: UNHEALTHY, HEALTHY, UNKNOWN.
 */
package com.branonor.tais.persistence.model.marathon;

/**
 * Service healthiness.
 */
public enum Healthiness {

    UNHEALTHY, HEALTHY, UNKNOWN

}
