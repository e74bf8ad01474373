package com.branonor.tais.cns.exceptions;

/**
 * Raised when a secret (certificate, keytab, password or custom secret) cannot be written to
 * Vault. This is a checked exception; the constructors only forward their arguments to Exception.
 */
public class SecretCreationException extends Exception {
    public SecretCreationException() {
    }

    public SecretCreationException(String message) {
        super(message);
    }

    public SecretCreationException(String message, Throwable cause) {
        super(message, cause);
    }

    public SecretCreationException(Throwable cause) {
        super(cause);
    }
}
