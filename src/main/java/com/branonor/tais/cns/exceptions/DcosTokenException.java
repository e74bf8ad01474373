/*
 * Checked exception that offers the five Exception constructor forms, each passing its arguments
 * straight to the superclass; it adds no fields or behaviour of its own.
 */
package com.branonor.tais.cns.exceptions;

public class DcosTokenException extends Exception {
    public DcosTokenException() {
    }

    public DcosTokenException(String message) {
        super(message);
    }

    public DcosTokenException(String message, Throwable cause) {
        super(message, cause);
    }

    public DcosTokenException(Throwable cause) {
        super(cause);
    }

    public DcosTokenException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
