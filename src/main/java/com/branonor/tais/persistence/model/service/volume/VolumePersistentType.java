/*
 * Four persistent volume kinds; name() returns each constant exactly as spelled.
 */
package com.branonor.tais.persistence.model.service.volume;

public enum VolumePersistentType {
    root,
    path,
    mount,
    Persistent;
}
