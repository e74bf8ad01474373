/*
 * Checked exception with the five usual Exception constructors, each delegating directly to the
 * superclass; it carries no extra state and overrides no behaviour.
 */
package com.branonor.tais.cns.exceptions;

public class MarathonSecretException extends Exception {
    public MarathonSecretException() {
    }

    public MarathonSecretException(String message) {
        super(message);
    }

    public MarathonSecretException(String message, Throwable cause) {
        super(message, cause);
    }

    public MarathonSecretException(Throwable cause) {
        super(cause);
    }

    public MarathonSecretException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
