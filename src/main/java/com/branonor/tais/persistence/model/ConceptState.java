/*
 * Lifecycle states of a Concept; new concepts start as READY.
 */
package com.branonor.tais.persistence.model;

public enum ConceptState {
    LEARNING, READY, MEMORIZED, LEARNED, STATE_CREATED;
}
