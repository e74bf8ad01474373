/*
 * Contract for objects exposing a persistence id, which Jackson omits from JSON.
 */
package com.branonor.tais.persistence.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

public interface Persistable {

    @JsonIgnore
    public String getPersistenceId();

}
