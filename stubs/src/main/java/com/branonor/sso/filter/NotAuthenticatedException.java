/*
 * Stand-in for the maker's SSO library class com.branonor.sso.filter.NotAuthenticatedException
 * (no registry serves that library): raised when a request carries no authenticated user.
 */
package com.branonor.sso.filter;

public class NotAuthenticatedException extends RuntimeException {

    public NotAuthenticatedException() {
        super("Not authenticated");
    }
}
