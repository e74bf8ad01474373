/*
 * Unchecked exception that Spring MVC maps to HTTP 403 when the caller's token tenant differs from
 * the tenant it requested; both appear in the message.
 */
package com.branonor.tais.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.FORBIDDEN)
public class NotTenantPermissionException extends RuntimeException {

    public NotTenantPermissionException(String tenantOfJwt, String tenantAsked) {
        super("Not tenant permission, current tenant: ".concat(tenantOfJwt).concat(", tenant asked: ".concat(tenantAsked)));
    }

}
