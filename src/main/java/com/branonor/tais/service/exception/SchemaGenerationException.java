package com.branonor.tais.service.exception;

/**
 * The deploy JSON schema of a descriptor could not be built. Checked, so callers must answer it
 * (DeployController turns it into a 500).
 */
public class SchemaGenerationException extends Exception {

    /**
     * Constructor with cause.
     * @param cause cause
     */
    public SchemaGenerationException(Throwable cause) {
        super(cause);
    }
}
