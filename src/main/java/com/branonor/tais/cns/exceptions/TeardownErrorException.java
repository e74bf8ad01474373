/*
 * Checked exception providing the five Exception constructor variants, each simply forwarding to
 * the superclass, with no added fields, methods or overridden behaviour.
 */
package com.branonor.tais.cns.exceptions;

public class TeardownErrorException extends Exception {
    public TeardownErrorException() {
    }

    public TeardownErrorException(String message) {
        super(message);
    }

    public TeardownErrorException(String message, Throwable cause) {
        super(message, cause);
    }

    public TeardownErrorException(Throwable cause) {
        super(cause);
    }

    public TeardownErrorException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
