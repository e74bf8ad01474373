/*
 * Exposes HTTP DELETE endpoints under /deploy. Each one checks permission for the target name
 * (with a leading slash added if missing) through PermissionService, delegates the work to
 * UninstallService, and turns the returned ErrorConcept list or Optional into a status. An empty
 * or absent result gives 200. Other results go through getErrorResponse, except on /uninstall,
 * which maps error codes itself. Any exception becomes a 500 whose body holds a single
 * GENERAL_ERROR built from the exception message.
 */
package com.branonor.tais.controller;

import com.branonor.tais.persistence.model.ErrorConcept;
import com.branonor.tais.service.PermissionService;
import com.branonor.tais.service.UninstallService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/deploy")
public class UninstallController {

    private final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * getErrorResponse matches this as a case-sensitive substring of error messages, so a message
     * such as "app not found in registry" turns the response into a 404.
     */
    public static final String NOT_FOUND_MSG = "not found";

    @Autowired
    private UninstallService uninstaller;
    @Autowired
    protected PermissionService permissionService;

    @DeleteMapping(value = "/uninstall")
    public ResponseEntity<List<ErrorConcept>> uninstallService(@RequestParam String app,
            @RequestParam(required = false) Boolean force) {
        // A request value of "app1" becomes "/app1", while "/app1" is left unchanged; both the
        // permission check and the service call receive this slash-prefixed form.
        String appName = StringUtils.prependIfMissing(app, "/");
        try {
            // A failed permission check answers 404 with no body, the same status as a missing
            // app, so the caller cannot tell the two cases apart.
            if (!permissionService.checkPermissionOfService(appName)) {
                return ResponseEntity.notFound().build();
            }

            // An omitted or null force parameter is treated as false.
            List<ErrorConcept> uninstall = uninstaller.uninstall(appName, force != null && force);

            // UNINSTALL_ERROR is tested before GENERAL_ERROR, so when both codes are present the
            // response is 404 and no error body is sent.
            boolean descriptorNotFound = uninstall.stream()
                    .anyMatch(error -> error.getCode() == ErrorConcept.UNINSTALL_ERROR);
            boolean teardownFailed = uninstall.stream()
                    .anyMatch(error -> error.getCode() == ErrorConcept.GENERAL_ERROR);

            if (descriptorNotFound) {
                return new ResponseEntity(HttpStatus.NOT_FOUND);
            } else if (teardownFailed) {
                // The whole unfiltered list is returned here, including any
                // ACTION_VALIDATION_ERROR entries.
                return new ResponseEntity(uninstall, HttpStatus.INTERNAL_SERVER_ERROR);
            } else {
                // The remaining errors, with action-validation entries removed, decide between
                // 200, 202 and 500 below.
                List<ErrorConcept> errors =
                        new ArrayList<>(uninstall.stream()
                                .filter(error -> error.getCode() != ErrorConcept.ACTION_VALIDATION_ERROR)
                                .collect(Collectors.toList()));

                boolean actionValidationFailed = uninstall.stream()
                        .anyMatch(error -> error.getCode() == ErrorConcept.ACTION_VALIDATION_ERROR);

                // Only action validation errors: the uninstall is accepted but not fully clean
                errors = errors.stream().distinct().collect(Collectors.toList());
                // For example, an empty list gives 200 and a list holding only
                // ACTION_VALIDATION_ERROR gives 202. A list with any other code gives 500 with the
                // deduplicated non-validation errors; the deduplication relies on ErrorConcept
                // equality.
                if (!actionValidationFailed && errors.isEmpty()) {
                    return new ResponseEntity(HttpStatus.OK);
                } else if (actionValidationFailed && errors.isEmpty()) {
                    return new ResponseEntity(HttpStatus.ACCEPTED);
                } else {
                    return new ResponseEntity(errors, HttpStatus.INTERNAL_SERVER_ERROR);
                }
            }
        } catch (Exception e) {
            // Only the exception message is logged at error level; the stack trace is logged
            // separately at debug level.
            log.error("Unexpected error uninstalling service {}, message: {}", appName, e.getMessage());
            log.debug("Unexpected error uninstalling service", e);
            // The exception is wrapped as a single GENERAL_ERROR so clients receive the same list
            // shape as for service-reported errors.
            return new ResponseEntity(
                    Arrays.asList(new ErrorConcept(ErrorConcept.GENERAL_ERROR, e.getMessage())),
                    HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @DeleteMapping(value = "/uninstall/janithor")
    public ResponseEntity<List<ErrorConcept>> uninstallWithJanithor(@RequestParam String app) {
        try {
            // The slash prefix is applied only for the permission check; the service call below
            // receives app exactly as sent.
            if (!permissionService.checkPermissionOfService(StringUtils.prependIfMissing(app, "/"))) {
                return ResponseEntity.notFound().build();
            }

            List<ErrorConcept> errors = uninstaller.withJanithor(app);

            // When errors is not empty, the list overload of getErrorResponse returns either 404
            // with no body or 409 with the errors.
            return errors.isEmpty() ? new ResponseEntity(HttpStatus.OK)
                    : getErrorResponse(errors);

        } catch (Exception e) {
            log.error("Exception on uninstallWithJanithor, message:{}", e.getMessage());
            log.debug("Exception on uninstallWithJanithor:", e);
            return new ResponseEntity(
                    Arrays.asList(new ErrorConcept(ErrorConcept.GENERAL_ERROR, e.getMessage())),
                    HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }


    @DeleteMapping(value = "/uninstall/sso")
    public ResponseEntity<ErrorConcept> uninstallSso(@RequestParam String app) {

        try {
            if (!permissionService.checkPermissionOfService(StringUtils.prependIfMissing(app, "/"))) {
                return ResponseEntity.notFound().build();
            }
            // An empty Optional means the single-sign-on cleanup reported no error.
            Optional<ErrorConcept> error = uninstaller.singleSignOn(app);
            // This call resolves to the single-error overload, which returns 404 or 409 depending
            // on the message text.
            return !error.isPresent() ? new ResponseEntity(HttpStatus.OK) : getErrorResponse(error.get());

        } catch (Exception e) {
            log.error("Exception on  unistall, message:{}", e.getMessage());
            log.debug("Exception on  unistall:", e);
            return new ResponseEntity(new ErrorConcept(ErrorConcept.GENERAL_ERROR, e.getMessage()),
                  HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @DeleteMapping(value = "/teardown")
    public ResponseEntity<List<ErrorConcept>> teardownService(@RequestParam String frameworkName) {

        try {
            if (!permissionService.checkPermissionOfService(StringUtils.prependIfMissing(frameworkName, "/"))) {
                return ResponseEntity.notFound().build();
            }

            // As with the janithor endpoint, frameworkName is passed to the service without the
            // slash prefix.
            List<ErrorConcept> errors = uninstaller.teardown(frameworkName);

            return errors.isEmpty() ? new ResponseEntity(HttpStatus.OK)
                    : getErrorResponse(errors);

        } catch (Exception e) {
            log.error("Exception on teardownService, message:{}", e.getMessage());
            log.debug("Exception on teardownService:", e);
            return new ResponseEntity(
                    Arrays.asList(new ErrorConcept(ErrorConcept.GENERAL_ERROR, e.getMessage())),
                    HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @DeleteMapping(value = "/unreserve")
    public ResponseEntity<ErrorConcept> unreserveResources(@RequestParam String frameworkName) {
        try {
            if (!permissionService.checkPermissionOfService(StringUtils.prependIfMissing(frameworkName, "/"))) {
                return ResponseEntity.notFound().build();
            }

            // Unreserve reports at most one error, so the single-error overload of
            // getErrorResponse is used.
            Optional<ErrorConcept> errors = uninstaller.unreserve(frameworkName);

            return !errors.isPresent() ? new ResponseEntity(HttpStatus.OK)
                    : getErrorResponse(errors.get());
        } catch (Exception e) {
            log.error("Exception on unreserveResources, message:{}", e.getMessage());
            log.debug("Exception on unreserveResources:", e);
            return new ResponseEntity(new ErrorConcept(ErrorConcept.GENERAL_ERROR, e.getMessage()),
                    HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @DeleteMapping(value = "/exhibitor")
    public ResponseEntity<ErrorConcept> cleanupExhibitor(@RequestParam String frameworkName, @RequestParam String exhibitorPath) {
        try {
            if (!permissionService.checkPermissionOfService(StringUtils.prependIfMissing(frameworkName, "/"))) {
                return ResponseEntity.notFound().build();
            }

            // Both frameworkName and exhibitorPath are forwarded unchanged; only frameworkName
            // takes part in the permission check.
            Optional<ErrorConcept> errors = uninstaller.exhibitor(frameworkName, exhibitorPath);

            return !errors.isPresent() ? new ResponseEntity(HttpStatus.OK)
                    : getErrorResponse(errors.get());

        } catch (Exception e) {
            log.error("Exception on cleanupExhibitor, message:{}", e.getMessage());
            log.debug("Exception on cleanupExhibitor:", e);
            return new ResponseEntity(new ErrorConcept(ErrorConcept.GENERAL_ERROR, e.getMessage()),
                    HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @DeleteMapping(value = "/marathon")
    public ResponseEntity<ErrorConcept> marathonDestroy(@RequestParam String instanceName) {
        try {
            if (!permissionService.checkPermissionOfService(StringUtils.prependIfMissing(instanceName, "/"))) {
                return ResponseEntity.notFound().build();
            }
            // The instance name is forwarded raw here, while the permission check above used its
            // slash-prefixed form.
            Optional<ErrorConcept> errors = uninstaller.marathon(instanceName);
            return !errors.isPresent() ? new ResponseEntity(HttpStatus.OK)
                    : getErrorResponse(errors.get());

        } catch (Exception e) {
            log.error("Exception on marathonDestroy, message:{}", e.getMessage());
            log.debug("Exception on marathonDestroy:", e);
            return new ResponseEntity(new ErrorConcept(ErrorConcept.GENERAL_ERROR, e.getMessage()),
                    HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * A "not found" message in any single entry makes the whole list a 404 and drops the other
     * errors from the body. Otherwise the full list is returned with 409.
     */
    private ResponseEntity<List<ErrorConcept>> getErrorResponse(List<ErrorConcept> errors) {
        boolean resourceNotFound = errors.stream()
                .map(ErrorConcept::getMessage)
                .anyMatch(message -> message.contains(NOT_FOUND_MSG));
        return resourceNotFound ? ResponseEntity.notFound().build()
                : new ResponseEntity(errors, HttpStatus.CONFLICT);

    }

    /**
     * This follows the same message rule as the list version: a "not found" substring gives 404
     * with no body, and anything else gives 409 with the error as the body.
     */
    private ResponseEntity<ErrorConcept> getErrorResponse(ErrorConcept error) {
        return error.getMessage().contains(NOT_FOUND_MSG) ? ResponseEntity.notFound().build()
                : new ResponseEntity(error, HttpStatus.CONFLICT);
    }

}
