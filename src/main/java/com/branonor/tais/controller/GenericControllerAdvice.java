/*
 * Turns exceptions thrown by controllers into a JSON list holding one ErrorConcept, with a status
 * picked by exception type and the current trace id as request id. Each handler first logs the
 * request URI, method and message through logError, then builds the body in createResponseEntity.
 * Spring picks the handler with the most specific matching exception type, so the Exception
 * handler receives only what the others leave. The advice is registered in every profile except
 * test.
 */
package com.branonor.tais.controller;

import com.branonor.tais.exceptions.NotTenantPermissionException;
import com.branonor.tais.persistence.model.ErrorConcept;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.validation.ConstraintViolationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.sleuth.Tracer;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AuthenticationCredentialsNotFoundException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

@Profile("!test")
@ControllerAdvice
public class GenericControllerAdvice {

    private static final Logger log = LoggerFactory.getLogger(GenericControllerAdvice.class);

    /**
     * Source of the current span, whose trace id goes into each error body.
     */
    @Autowired
    private Tracer tracer;

    /**
     * Uses a fixed message instead of the exception's and answers 401.
     */
    @ExceptionHandler({AuthenticationCredentialsNotFoundException.class})
    public ResponseEntity<List<ErrorConcept>> handleNotCredentialFound(AuthenticationCredentialsNotFoundException ex, HttpServletRequest request) {
        logError(ex, request);
        String message = "JWT credentials not found";
        return createResponseEntity(message, HttpStatus.UNAUTHORIZED);
    }

    /**
     * Bean validation failures answer 400 with the violation text.
     */
    @ExceptionHandler({ConstraintViolationException.class})
    public ResponseEntity<List<ErrorConcept>> handleConstraintViolation(ConstraintViolationException ex, HttpServletRequest request) {
        logError(ex, request);
        String message = ex.getMessage();
        return createResponseEntity(message, HttpStatus.BAD_REQUEST);
    }

    /**
     * Any IllegalArgumentException left uncaught by a controller answers 400, including one from
     * InstallerController's default-release schema endpoint.
     */
    @ExceptionHandler({IllegalArgumentException.class})
    public ResponseEntity<List<ErrorConcept>> handleIllegalArgument(IllegalArgumentException ex, HttpServletRequest request) {
        logError(ex, request);
        String message = ex.getMessage();
        return createResponseEntity(message, HttpStatus.BAD_REQUEST);
    }

    /**
     * Tenant permission failures answer 403 with the exception's message.
     */
    @ExceptionHandler({NotTenantPermissionException.class})
    public ResponseEntity<List<ErrorConcept>> handleNotTenantPermissionException(NotTenantPermissionException ex, HttpServletRequest request) {
        logError(ex, request);
        String message = ex.getMessage();
        return createResponseEntity(message, HttpStatus.FORBIDDEN);
    }

    /**
     * Refusals from PreAuthorize checks arrive here and answer 403.
     */
    @ExceptionHandler({AccessDeniedException.class})
    public ResponseEntity<List<ErrorConcept>> handleAccessDenied(AccessDeniedException ex, HttpServletRequest request) {
        logError(ex, request);
        String message = ex.getMessage();
        return createResponseEntity(message, HttpStatus.FORBIDDEN);
    }

    /**
     * Unreadable request bodies, such as malformed JSON, answer 400.
     */
    @ExceptionHandler({HttpMessageNotReadableException.class})
    public ResponseEntity<List<ErrorConcept>> handleMalformedRequestMessage(HttpMessageNotReadableException ex, HttpServletRequest request) {
        logError(ex, request);
        String message = ex.getMessage();
        return createResponseEntity(message, HttpStatus.BAD_REQUEST);
    }

    /**
     * Catch-all for anything no handler above matches; answers 500 with the exception's message,
     * which may be null.
     */
    @ExceptionHandler({Exception.class})
    public ResponseEntity<List<ErrorConcept>> handleGenericException(Exception ex, HttpServletRequest request) {
        logError(ex, request);
        String message = ex.getMessage();
        return createResponseEntity(message, HttpStatus.INTERNAL_SERVER_ERROR);
    }

    private void logError(Exception ex, HttpServletRequest request) {
        // The stack trace is logged only at debug level; there SLF4J treats the extra exception
        // argument, left after the three placeholders are filled, as the throwable to print.
        if(!log.isDebugEnabled()) {
            log.error("Unhandled error url: {}, method: {}, message: {}", request.getRequestURI(), request.getMethod(), ex.getMessage());
        } else {
            log.error("Unhandled error url: {}, method: {}, message: {}", request.getRequestURI(), request.getMethod(), ex.getMessage(), ex);
        }
    }

    private ResponseEntity<List<ErrorConcept>> createResponseEntity(String message, HttpStatus status) {
        ErrorConcept errorConcept = new ErrorConcept();
        // The code is GENERAL_ERROR whatever the status, so clients tell cases apart by HTTP
        // status and message.
        errorConcept.setCode(ErrorConcept.GENERAL_ERROR);
        errorConcept.setMessage(message);
        // Carries the trace id so a client's error can be matched to the server logs.
        errorConcept.setRequestId(tracer.getCurrentSpan().traceIdString());
        return new ResponseEntity(Arrays.asList(errorConcept), status);
    }

}
