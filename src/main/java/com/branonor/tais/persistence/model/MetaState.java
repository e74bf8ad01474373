/*
 * Two-value learning status: either LEARNING or LEARNED.
 */
package com.branonor.tais.persistence.model;

public enum MetaState {
    LEARNING, LEARNED;
}
