/*
 * Lists the states a task can report, each constant annotated for Jackson with a JSON name
 * identical to its own.
 */
package com.branonor.tais.persistence.model.marathon;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum TaskStatus {
    /**
     * Jackson reads and writes the annotated value, so renaming a constant also needs its
     * annotation changed to keep the same JSON text.
     */
    @JsonProperty("STAGING") STAGING,
    @JsonProperty("STARTING") STARTING,
    @JsonProperty("RUNNING") RUNNING,
    @JsonProperty("KILLING") KILLING,
    @JsonProperty("FINISHED") FINISHED,
    @JsonProperty("FAILED") FAILED,
    @JsonProperty("KILLED") KILLED,
    @JsonProperty("ERROR") ERROR,
    @JsonProperty("LOST") LOST,
    @JsonProperty("DROPPED") DROPPED,
    @JsonProperty("UNREACHABLE") UNREACHABLE,
    @JsonProperty("GONE") GONE,
    @JsonProperty("GONE_BY_OPERATOR") GONE_BY_OPERATOR,
    @JsonProperty("UNKNOWN") UNKNOWN
}
