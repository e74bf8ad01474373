package com.branonor.tais.service.model;

/**
 * Represents the possible actions to execute on {@link ClusterDescriptorStatus}.
 *
 */
public enum ClusterReadyActionEnum {
    /**
     * Declaration order sets each constant's ordinal, so reordering changes any ordinal-based
     * comparison.
     */
    SUPPORT,

    DEPLOY,

    LINK,

    UPLOAD,

    EXECUTE,

    CREATE_PASSWORD,

    CREATE_SSH_KEY,

    CHECK_NOW
}
