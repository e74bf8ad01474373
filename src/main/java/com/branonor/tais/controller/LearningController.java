/*
 * Exposes /learn endpoints that pass a service name, model and version to LearningService and map
 * each outcome to an HTTP status. One endpoint records the service configuration in a chosen
 * ConceptState; the other attaches descriptions to its parameters and returns the updated
 * Parameter list.
 */
package com.branonor.tais.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.branonor.tais.persistence.model.Concept;
import com.branonor.tais.persistence.model.ConceptState;
import com.branonor.tais.persistence.model.Parameter;
import com.branonor.tais.service.LearningService;
import com.branonor.tais.service.exception.ServiceConfigurationConflictException;

import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/learn")
public class LearningController {
   private static final Logger log = LoggerFactory.getLogger(LearningController.class);

   @Autowired
   private LearningService learningService;

   /**
    * The {version:.+} pattern keeps everything after the last slash, dots included, so a version
    * such as 1.2.3 is not cut at the dot by Spring's suffix matching.
    */
   @PostMapping("/descriptor/{service}/{model}/{version:.+}")
   public ResponseEntity<JsonNode> learnDescriptor(@PathVariable String service, @PathVariable String model,
         @PathVariable String version, @RequestParam(required = false) ConceptState state) {
      try {
         // When no state query parameter is given, the configuration is recorded as LEARNED.
         ConceptState newState = state != null ? state : ConceptState.LEARNED;
         Optional<Concept> sc = learningService.learnServiceConfiguration(service, model, version, newState);

         // A present Concept gives 200 with no body, even though the method is typed for JsonNode;
         // an empty Optional means nothing was found (404).
         if (sc.isPresent()) {
            return new ResponseEntity<>(HttpStatus.OK);
         }

         return new ResponseEntity<>(HttpStatus.NOT_FOUND);
      } catch (Exception e) {
         // The message is logged at error level and the stack trace only at debug; the client gets
         // a bare 500.
         log.error("Error on learnDescriptor: {}", e.getMessage());
         log.debug("Error on learnDescriptor", e);
         return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
      }
   }

   @PostMapping("/descriptions/{service}/{model}/{version:.+}")
   public ResponseEntity<List<Parameter>> learnDescriptions(@PathVariable String service, @PathVariable String model,
                                                            @PathVariable String version,
                                                            @RequestBody HashMap<String, HashMap<String, String>> descriptions) {
      try {
         // On success, the list of updated Parameters from the service is the response body.
         List<Parameter> updated = learningService.learnDescriptionsForParameters(service, model, version, descriptions);
         return new ResponseEntity<>(updated, HttpStatus.OK);
      } catch (ServiceConfigurationConflictException e) {
         return new ResponseEntity<>(HttpStatus.NOT_FOUND);
      } catch (Exception e) {
         log.error("Error on learnDescriptions: {}", e.getMessage());
         log.debug("Error on learnDescriptions", e);
         return new ResponseEntity(e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
      }
   }
}
