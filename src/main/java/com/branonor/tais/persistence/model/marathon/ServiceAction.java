/*
 * Enumerates the seven actions that can be requested on a service.
 */
package com.branonor.tais.persistence.model.marathon;

public enum ServiceAction {

    RESTART,
    UPDATE,
    UPGRADE,
    DELETE,
    START,
    STOP,
    OPEN_SERVICE
}
