/*
 * Checked exception that carries only a caller-supplied message and a fixed serial version.
 */
package com.branonor.tais.controller.exceptions;

public class DescriptorNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public DescriptorNotFoundException(String message) {
        super(message);
    }
}
