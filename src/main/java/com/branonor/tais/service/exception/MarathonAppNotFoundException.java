package com.branonor.tais.service.exception;

/**
 * This exception is used when a Marathon app could not be found in Marathon.
 */
public class MarathonAppNotFoundException extends Exception {
}
