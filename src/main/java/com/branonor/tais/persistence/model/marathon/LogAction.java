/*
 * Two actions on logs: reading them in place or downloading.
 */
package com.branonor.tais.persistence.model.marathon;

public enum LogAction {
    READ,
    DOWNLOAD
}
