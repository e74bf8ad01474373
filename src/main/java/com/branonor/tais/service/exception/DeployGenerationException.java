package com.branonor.tais.service.exception;

/**
 * Checked, so every caller must catch or declare it. It carries no state beyond Exception, and
 * each constructor only delegates to the matching superclass constructor.
 */
public class DeployGenerationException extends Exception {

    /**
     * Constructor.
     */
    public DeployGenerationException() {
        super();
    }

    /**
     * Constructor with message.
     * @param message message
     */
    public DeployGenerationException(String message) {
        super(message);
    }

    /**
     * Constructor with cause.
     * @param cause cause
     */
    public DeployGenerationException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructor with message and cause.
     * @param message message
     * @param cause cause
     */
    public DeployGenerationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor with message, cause, suppression and writable stackTrace.
     * @param message message
     * @param cause cause
     * @param enableSuppression enableSuppression
     * @param writableStackTrace writableStackTrace
     */
    public DeployGenerationException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
