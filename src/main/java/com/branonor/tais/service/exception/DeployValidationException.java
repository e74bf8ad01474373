package com.branonor.tais.service.exception;

/**
 * Checked, so every caller must catch or declare it. It carries no state beyond Exception, and
 * each constructor only delegates to the matching superclass constructor.
 */
public class DeployValidationException extends Exception {

    /**
     * Constructor.
     */
    public DeployValidationException() {
        super();
    }

    /**
     * Constructor with message.
     * @param message message
     */
    public DeployValidationException(String message) {
        super(message);
    }

    /**
     * Constructor with cause.
     * @param cause cause
     */
    public DeployValidationException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructor with message and cause.
     * @param message message
     * @param cause cause
     */
    public DeployValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor with message, cause, suppression and writable stackTrace.
     * @param message message
     * @param cause cause
     * @param enableSuppression enableSuppression
     * @param writableStackTrace writableStackTrace
     */
    public DeployValidationException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
