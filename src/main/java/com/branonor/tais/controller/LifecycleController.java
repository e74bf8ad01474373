/*
 * Exposes /lifecycle endpoints that run deployment-stage actions for a service through
 * LifecycleService, each checked first by PermissionService. Each handler adds a leading "/" to
 * the service id before the permission check. A denied permission gives 404 with an empty body,
 * while a missing descriptor gives 404 with a message. Lists of ErrorConcept are returned as the
 * body: 500 for pre- and post-install failures, and 409 for prerequisite, restart and uninstall
 * failures. Unexpected exceptions are logged and wrapped in a single GENERAL_ERROR concept with
 * status 500.
 */
package com.branonor.tais.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.branonor.tais.controller.exceptions.DescriptorNotFoundException;
import com.branonor.tais.persistence.model.ErrorConcept;
import com.branonor.tais.service.LifecycleService;
import com.branonor.tais.service.PermissionService;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/lifecycle")
public class LifecycleController {

   private static final Logger log = LoggerFactory.getLogger(LifecycleController.class);

   @Autowired
   protected LifecycleService lifecycle;

   @Autowired
   protected PermissionService permissionService;

   @PutMapping(value = "/preinstall", consumes = "application/json")
   public ResponseEntity executePreInstallActions(@RequestParam String serviceName, @RequestParam String model,
         @RequestParam String version, @RequestParam String tenant, @RequestBody JsonNode deployJson)
         throws DescriptorNotFoundException {
      // serviceId is read from general.serviceId before the try. If either node is absent,
      // Jackson's get returns null and the resulting NullPointerException escapes the catch blocks
      // below.
      String serviceId = deployJson.get("general").get("serviceId").asText();
      try {
         //Checking service permissions
         if (!permissionService.checkPermissionOfService(StringUtils.prependIfMissing(serviceId, "/"))) {
            return ResponseEntity.notFound().build();
         }
         // The service returns the errors collected while running the pre-deploy actions; an empty
         // list means success.
         List<ErrorConcept> errors = lifecycle.executePreDeployActions(deployJson, serviceName, model, version,
               tenant);

         if (errors.isEmpty()) {
            return new ResponseEntity<>(HttpStatus.OK);
         } else {
            return new ResponseEntity<>(errors, HttpStatus.INTERNAL_SERVER_ERROR);
         }
      } catch (DescriptorNotFoundException e) {
         return new ResponseEntity<>("Descriptor for service " + serviceId + " not found", HttpStatus.NOT_FOUND);
      } catch (Exception e) {
         log.error("Error in executePreInstallActions, message:{}", e.getMessage());
         log.error("Error in executePreInstallActions", e);
         // The exception message is wrapped as a one-element list, so clients always get a list of
         // ErrorConcept on failure.
         return new ResponseEntity<>(Arrays.asList(new ErrorConcept(ErrorConcept.GENERAL_ERROR, e.getMessage())),
               HttpStatus.INTERNAL_SERVER_ERROR);
      }
   }

   /**
    * Follows the same flow as pre-install, but runs the post-deploy actions; failures still map to
    * 500.
    */
   @PutMapping(value = "/postinstall", consumes = "application/json")
   public ResponseEntity executePostInstallActions(@RequestParam String serviceName, @RequestParam String model,
         @RequestParam String version, @RequestParam String tenant, @RequestBody JsonNode deployJson)
         throws DescriptorNotFoundException {
      String serviceId = deployJson.get("general").get("serviceId").asText();
      try {
         //Checking service permissions
         if (!permissionService.checkPermissionOfService(StringUtils.prependIfMissing(serviceId, "/"))) {
            return ResponseEntity.notFound().build();
         }

         List<ErrorConcept> errors = lifecycle.executePostDeployActions(deployJson, serviceName, model, version,
               tenant);

         if (errors.isEmpty()) {
            return new ResponseEntity<>(HttpStatus.OK);
         } else {
            return new ResponseEntity<>(errors, HttpStatus.INTERNAL_SERVER_ERROR);
         }
      } catch (DescriptorNotFoundException e) {
         return new ResponseEntity<>("Descriptor for service " + serviceId + " not found", HttpStatus.NOT_FOUND);
      } catch (Exception e) {
         log.error("Error in executePostInstallActions, message:{}", e.getMessage());
         log.error("Error in executePostInstallActions", e);
         return new ResponseEntity<>(Arrays.asList(new ErrorConcept(ErrorConcept.GENERAL_ERROR, e.getMessage())),
               HttpStatus.INTERNAL_SERVER_ERROR);
      }
   }

   /**
    * Unlike the install stages, errors from the prerequisite actions give 409 rather than 500.
    */
   @Deprecated
   @PutMapping(value = "/prerequisites", consumes = "application/json")
   public ResponseEntity executePrerequisiteActions(@RequestParam String serviceName, @RequestParam String model,
         @RequestParam String version, @RequestParam String tenant, @RequestBody JsonNode deployJson)
         throws DescriptorNotFoundException {
      String serviceId = deployJson.get("general").get("serviceId").asText();
      try {
         //Checking service permissions
         if (!permissionService.checkPermissionOfService(StringUtils.prependIfMissing(serviceId, "/"))) {
            return ResponseEntity.notFound().build();
         }

         List<ErrorConcept> errors = lifecycle.executePrerequisiteActions(deployJson, serviceName, model, version,
               tenant);

         if (errors.isEmpty()) {
            return new ResponseEntity<>(HttpStatus.OK);
         } else {
            return new ResponseEntity<>(errors, HttpStatus.CONFLICT);
         }
      } catch (DescriptorNotFoundException e) {
         return new ResponseEntity<>("Descriptor for service " + serviceId + " not found", HttpStatus.NOT_FOUND);
      } catch (Exception e) {
         log.error("Error in executePrerequisiteActions, message:{}", e.getMessage());
         log.error("Error in executePrerequisiteActions", e);
         return new ResponseEntity<>(Arrays.asList(new ErrorConcept(ErrorConcept.GENERAL_ERROR, e.getMessage())),
               HttpStatus.INTERNAL_SERVER_ERROR);
      }
   }

   @PutMapping(value = "/update", consumes = "application/json")
   public ResponseEntity executeUpdateActions(@RequestBody JsonNode deployJson) throws DescriptorNotFoundException {
      String serviceId = deployJson.get("general").get("serviceId").asText();
      try {
         //Checking service permissions
         if (!permissionService.checkPermissionOfService(StringUtils.prependIfMissing(serviceId, "/"))) {
            return ResponseEntity.notFound().build();
         }

         lifecycle.executeUpdateActions(serviceId);

         return new ResponseEntity<>(HttpStatus.ACCEPTED);
      } catch (DescriptorNotFoundException e) {
         return new ResponseEntity<>("Descriptor for service " + serviceId + " not found", HttpStatus.NOT_FOUND);
      } catch (Exception e) {
         log.error("Error in executeUpdateActions, message:{}", e.getMessage());
         log.error("Error in executeUpdateActions", e);
         return new ResponseEntity<>(Arrays.asList(new ErrorConcept(ErrorConcept.GENERAL_ERROR, e.getMessage())),
               HttpStatus.INTERNAL_SERVER_ERROR);
      }
   }

   @PutMapping("/restart")
   public ResponseEntity<List<ErrorConcept>> addRestartActions(@RequestParam String marathonAppId) {
      try {
         //Checking service permissions
         if (!permissionService.checkPermissionOfService(StringUtils.prependIfMissing(marathonAppId, "/"))) {
            return ResponseEntity.notFound().build();
         }

         // Each result carries its own error list, and these are flattened into one. For example,
         // two results with 1 and 2 errors give three ErrorConcepts and status 409.
         List<ErrorConcept> errors = lifecycle.executeRestartActions(marathonAppId).stream()
               .flatMap(result -> result.getErrors().stream()).collect(Collectors.toList());

         if (errors.isEmpty()) {
            return new ResponseEntity<>(HttpStatus.OK);
         } else {
            return new ResponseEntity<>(errors, HttpStatus.CONFLICT);
         }
      } catch (Exception e) {
         log.error("Error in addRestartActions, message:{}", e.getMessage());
         log.error("Error in addRestartActions", e);
         return new ResponseEntity<>(Arrays.asList(new ErrorConcept(ErrorConcept.GENERAL_ERROR, e.getMessage())),
               HttpStatus.INTERNAL_SERVER_ERROR);
      }
   }

   @PutMapping("/uninstall")
   public ResponseEntity<List<ErrorConcept>> uninstallWithActions(@RequestParam String marathonAppId) {

      try {
         //Checking service permissions
         if (!permissionService.checkPermissionOfService(StringUtils.prependIfMissing(marathonAppId, "/"))) {
            return ResponseEntity.notFound().build();
         }

         // Errors are flattened the same way as for restart; an empty combined list means every
         // uninstall action succeeded.
         List<ErrorConcept> errors = lifecycle.executeUninstallActions(marathonAppId).stream()
               .flatMap(result -> result.getErrors().stream()).collect(Collectors.toList());

         if (errors.isEmpty()) {
            return new ResponseEntity<>(HttpStatus.OK);
         } else {
            return new ResponseEntity<>(errors, HttpStatus.CONFLICT);
         }
      } catch (Exception e) {
         log.error("Exception on uninstallWithActions, message:{}", e.getMessage());
         // Unlike the other handlers, this one logs the stack trace only at debug level.
         log.debug("Exception on uninstallWithActions:", e);
         return new ResponseEntity<>(Arrays.asList(new ErrorConcept(ErrorConcept.GENERAL_ERROR, e.getMessage())),
               HttpStatus.INTERNAL_SERVER_ERROR);
      }

   }
}
