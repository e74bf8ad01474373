package com.branonor.tais.persistence.model.alert;

/**
 * Represents the status of the alerts.
 */
public enum AlertStatus {

    /**
     * PENDING is a valid status that no code references, so the unused warning is suppressed.
     */
    @SuppressWarnings("unused")
    PENDING,
    COMPLETED

}
