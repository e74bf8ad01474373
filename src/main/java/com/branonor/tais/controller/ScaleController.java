/*
 * Handles PUT /deploy/scale, setting the number of instances of a service through MarathonSense
 * once the caller is allowed on that service.
 */
package com.branonor.tais.controller;

import com.branonor.tais.persistence.model.ErrorConcept;
import com.branonor.tais.senses.service.MarathonSense;
import com.branonor.tais.service.PermissionService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/deploy")
public class ScaleController {

    @Autowired
    private MarathonSense marathonSense;

    @Autowired
    protected PermissionService permissionService;

    @PutMapping(value = "/scale")
    public ResponseEntity<List<ErrorConcept>> scaleService(
            @RequestParam String serviceName,
            @RequestParam Integer instances) {

        try {
            // The slash-prefixed path is used both for the permission check and for scaling, so
            // "team/app" and "/team/app" address the same app; a denied check answers 404.
            String path = StringUtils.prependIfMissing(serviceName, "/");
            if (!permissionService.checkPermissionOfService(path)) {
                return ResponseEntity.notFound().build();
            }
            Optional<List<ErrorConcept>> errorConcepts = marathonSense.scaleApp(path, instances);
            // An empty Optional counts as no errors, so it and an empty list both give 200 with no
            // body; any error entry gives 409 with the list.
            List<ErrorConcept> errors = errorConcepts.isPresent() ? errorConcepts.get() : new ArrayList<>();

            if(errors.isEmpty()){
                return new ResponseEntity<>(HttpStatus.OK);
            }

            return new ResponseEntity<>(errors, HttpStatus.CONFLICT);
        } catch (Exception e) {
            // Nothing is logged here; the exception message is only returned in a single
            // ErrorConcept with 500.
            return new ResponseEntity<>(Arrays
                    .asList(new ErrorConcept(ErrorConcept.GENERAL_ERROR, e.getMessage())),
                    HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }
}
