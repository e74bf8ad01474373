/*
 * Signals schema validation failures, joining all given messages with commas into one message.
 */
package com.branonor.tais.service.exception;

import java.util.List;

/**
 * Json validations against Schema.
 */
public class SchemaValidationException extends Exception {
    public SchemaValidationException(List<String> message) {
        super(String.join(", ", message));
    }
}
