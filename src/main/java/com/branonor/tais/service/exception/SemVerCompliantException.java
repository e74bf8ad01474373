package com.branonor.tais.service.exception;

/**
 * Checked, so every caller must catch or declare it. It carries no state beyond Exception, and
 * each constructor only delegates to the matching superclass constructor.
 */
public class SemVerCompliantException extends Exception {

    /**
     * Constructor.
     */
    public SemVerCompliantException() {
        super();
    }

    /**
     * Constructor with message.
     * @param message message
     */
    public SemVerCompliantException(String message) {
        super(message);
    }

    /**
     * Constructor with cause.
     * @param cause cause
     */
    public SemVerCompliantException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructor with message and cause.
     * @param message message
     * @param cause cause
     */
    public SemVerCompliantException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor with message, cause, suppression and writable stackTrace.
     * @param message message
     * @param cause cause
     * @param enableSuppression enableSuppression
     * @param writableStackTrace writableStackTrace
     */
    public SemVerCompliantException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
