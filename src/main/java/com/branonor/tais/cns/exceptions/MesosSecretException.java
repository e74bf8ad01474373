/*
 * Checked exception that mirrors the five Exception constructors, each forwarding its arguments
 * unchanged to the superclass without adding fields or methods.
 */
package com.branonor.tais.cns.exceptions;

public class MesosSecretException extends Exception {
    public MesosSecretException() {
    }

    public MesosSecretException(String message) {
        super(message);
    }

    public MesosSecretException(String message, Throwable cause) {
        super(message, cause);
    }

    public MesosSecretException(Throwable cause) {
        super(cause);
    }

    public MesosSecretException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
