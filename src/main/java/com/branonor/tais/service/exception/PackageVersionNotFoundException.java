package com.branonor.tais.service.exception;

/**
 * Exception to be raised when a package version could not be found.
 */
public class PackageVersionNotFoundException extends RuntimeException {
}
