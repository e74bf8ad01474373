/*
 * Unchecked exception that Spring MVC maps to HTTP 403, with a message naming the tenant and the
 * service id; String.concat throws NullPointerException if either is null.
 */
package com.branonor.tais.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.FORBIDDEN)
public class ForbiddenServiceTenantException extends RuntimeException {

    public ForbiddenServiceTenantException(String tenant, String serviceId) {
        super("Tenant :".concat(tenant).concat(", service:").concat(serviceId));
    }
}
