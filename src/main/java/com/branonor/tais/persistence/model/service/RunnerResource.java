/*
 * Marks runners that expose a resource string, which JSON serialization leaves out.
 */
package com.branonor.tais.persistence.model.service;

import com.fasterxml.jackson.annotation.JsonIgnore;

public interface RunnerResource extends ServiceRunner {
    @JsonIgnore
    String getResource();
}
