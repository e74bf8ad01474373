package com.branonor.tais.persistence.model.alert;

/**
 * Represents the set of alert that can be shown in the system.
 */
public enum AlertType {

    /**
     * Alert kinds that can be shown; the annotated ones are not referenced in code.
     */
    GLOBAL_PARAMETER_CHANGED,
    @SuppressWarnings("unused")
    DEPLOY_ERROR,
    @SuppressWarnings("unused")
    UPDATE_NEEDS_ACTION,
    TASK_TOO_LONG

}
