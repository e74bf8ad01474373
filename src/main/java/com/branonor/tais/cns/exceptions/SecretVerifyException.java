/*
 * Checked exception exposing the five standard Exception constructor shapes, each handing its
 * arguments directly to the superclass; it holds no state of its own.
 */
package com.branonor.tais.cns.exceptions;

public class SecretVerifyException extends Exception {
    public SecretVerifyException() {
    }

    public SecretVerifyException(String message) {
        super(message);
    }

    public SecretVerifyException(String message, Throwable cause) {
        super(message, cause);
    }

    public SecretVerifyException(Throwable cause) {
        super(cause);
    }

    public SecretVerifyException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
