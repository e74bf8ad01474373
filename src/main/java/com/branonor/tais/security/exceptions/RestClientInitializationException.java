package com.branonor.tais.security.exceptions;

/**
 * Raised when a REST client cannot be built, for example when the key or trust store that a
 * secured client needs cannot be read. This is a checked exception.
 */
public class RestClientInitializationException extends Exception {
    public RestClientInitializationException(String message) {
        super(message);
    }

    public RestClientInitializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
