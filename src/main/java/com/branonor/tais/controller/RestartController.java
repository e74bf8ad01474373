/*
 * Handles POST /deploy/restart: after a permission check on the app's path it asks RestartService
 * to restart the app, answering 200 with no body when no errors come back, 409 with the error list
 * otherwise, and 500 with one ErrorConcept holding the exception message on any failure.
 */
package com.branonor.tais.controller;

import com.branonor.tais.persistence.model.ErrorConcept;
import com.branonor.tais.service.PermissionService;
import com.branonor.tais.service.RestartService;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/deploy")
public class RestartController {

    private static final Logger log = LoggerFactory.getLogger(RestartController.class);

    @Autowired
    private RestartService restart;

    @Autowired
    protected PermissionService permissionService;

    @PostMapping(value = "/restart")
    public ResponseEntity<List<ErrorConcept>> restartService(@RequestParam String app) {

        try {
            // The permission check needs a leading slash, so "team/app" is checked as "/team/app",
            // while restart still receives app exactly as given. A denied check answers 404, not
            // 403.
            if (!permissionService.checkPermissionOfService(StringUtils.prependIfMissing(app, "/"))) {
                return ResponseEntity.notFound().build();
            }
            List<ErrorConcept> errors = restart.restart(app);

            if(errors.isEmpty()){
                return new ResponseEntity<>(HttpStatus.OK);
            }
            return new ResponseEntity<>(errors, HttpStatus.CONFLICT);
        } catch (Exception e) {
            log.error("Error in restartService, message:{}", e.getMessage());
            log.error("Error in restartService", e);
            return new ResponseEntity<>(Arrays
                    .asList(new ErrorConcept(ErrorConcept.GENERAL_ERROR, e.getMessage())),
                    HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }
}
