package com.branonor.tais.service.model;

/**
 * Represents the possible statuses for {@link ClusterDescriptorStatus}.
 *
 */
public enum ClusterReadyStatusEnum {
    /**
     * ClusterUniverseStatus ranks ERROR over WARNING; RUNNING and BLOCKED alone aggregate to OK.
     */
    OK,

    ERROR,

    RUNNING,

    BLOCKED,

    WARNING
}
