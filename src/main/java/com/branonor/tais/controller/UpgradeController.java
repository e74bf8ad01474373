/*
 * Serves two endpoints under /upgrade that compare and apply upgrades of a deployed service. The
 * GET handler checks the version format and the caller's permission on the service. It then loads
 * the deployed model and the target model through UpgradeService and returns both in one JSON
 * object. The PUT handler resolves the tenant of the service and passes the request body to
 * UpgradeService to carry out the upgrade. Both handlers take the service id from the part of the
 * path after the version, and both report failures as a JSON array of ErrorConcept written by the
 * shared mapper.
 */
package com.branonor.tais.controller;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.branonor.tais.controller.exceptions.DescriptorNotFoundException;
import com.branonor.tais.controller.model.UniverseServiceModel;
import com.branonor.tais.controller.model.UpdateAppModel;
import com.branonor.tais.helpers.CacheGosec;
import com.branonor.tais.persistence.model.ErrorConcept;
import com.branonor.tais.service.DeployService;
import com.branonor.tais.service.PermissionService;
import com.branonor.tais.service.UpgradeService;
import com.branonor.tais.service.exception.MarathonAppNotFoundException;
import com.branonor.tais.service.exception.SemVerCompliantException;
import com.branonor.tais.service.exception.UpgradeConflicException;
import com.branonor.tais.service.util.VersionUtils;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotBlank;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.HandlerMapping;

/**
 * Controller to manage all operations related with applications update
 */
@RestController
@RequestMapping("/upgrade")
@Validated
public class UpgradeController {

    private final Logger log = LoggerFactory.getLogger(this.getClass());


    @Autowired
    private UpgradeService upgradeService;

    @Autowired
    private CacheGosec cacheGosec;

    @Autowired
    protected PermissionService permissionService;

    /**
     * One mapper instance is shared by every request this controller handles, for the error lists
     * and for the response bodies.
     */
    private ObjectMapper mapper = new ObjectMapper();


    public UpgradeController() {
        // Set once at construction, before any handler can run, so null fields are left out of
        // every JSON body this controller writes.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }


    /**
     * Service to get Json ready for upgrade
     * @param request the Http Servlet request
     * @param serviceName the service name full qualified
     * @param model the service logical model name
     * @param version the version of the service name
     * @param level the level for dependencies resolutions
     */
    @GetMapping({"/{serviceName}/{model}/{version:.+}/{serviceId}", "/{serviceName}/{model}/{version:.+}/{serviceId}/**"})
    @ResponseBody
    public ResponseEntity<String> getUpgradeDeploySchema(HttpServletRequest request,
                                                         @PathVariable("serviceName") @NotBlank String serviceName,
                                                         @PathVariable("model") @NotBlank String model,
                                                         @PathVariable("version") @NotBlank String version,
                                                         @RequestParam @NotNull Integer level) throws JsonProcessingException {

        // Each failure path below adds exactly one entry and returns at once, so an error response
        // holds a single ErrorConcept.
        ArrayList<ErrorConcept> errors = new ArrayList<>();
        try {


            // A SemVerCompliantException from this check skips the permission check and the model
            // lookups. The outer catch answers it with 400 and the bare exception message.
            VersionUtils.checkVersionFormat(version);

            String serviceId = request.getAttribute(HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE)
                    .toString().replace("/upgrade/".concat(serviceName).concat("/").concat(model).concat("/").concat(version)
                            .concat("/"), "/");
            // A caller without permission gets an empty 404, not 403, and no model is loaded for
            // them.
            if (!permissionService.checkPermissionOfService(serviceId)) return ResponseEntity.notFound().build();

            UniverseServiceModel deployedSchema;
            try {
                // Falls back to DeployService.DEFAULT_LEVEL when level is null. The same rule is
                // repeated for the target model, so both models are resolved at the same depth.
                deployedSchema = upgradeService.getSourceModel(serviceId,
                        level != null ? level : DeployService.DEFAULT_LEVEL);
            }catch (DescriptorNotFoundException dnfe) {
                errors.add(new ErrorConcept(
                        ErrorConcept.GENERAL_ERROR,
                        "Current descriptor not found for upgrade"));
                return new ResponseEntity(mapper.writeValueAsString((errors)), HttpStatus.NOT_FOUND);
            } catch (MarathonAppNotFoundException mnfe) {
                errors.add(new ErrorConcept(
                        ErrorConcept.GENERAL_ERROR,
                        "App not found in marathon"));
                return new ResponseEntity(mapper.writeValueAsString(errors), HttpStatus.NOT_FOUND);
            }

             UniverseServiceModel targetSchema;
            try {
                // The target model is built from the requested service, model and version for the
                // same service id as the deployed one.
                targetSchema = upgradeService.getTargetModel(serviceId, serviceName, model, version,
                        level != null ? level : DeployService.DEFAULT_LEVEL);
            }catch (DescriptorNotFoundException dnfe) {
                errors.add(new ErrorConcept(
                        ErrorConcept.GENERAL_ERROR,
                        "Target upgrade descriptor not found for upgrade"));
                return new ResponseEntity(mapper.writeValueAsString(errors), HttpStatus.NOT_FOUND);
            } catch (MarathonAppNotFoundException mnfe) {
                errors.add(new ErrorConcept(
                        ErrorConcept.GENERAL_ERROR,
                        "App not found in marathon"));
                return new ResponseEntity(mapper.writeValueAsString(errors), HttpStatus.NOT_FOUND);
            }

            // The response has two keys: "current" holds the deployed model and "upgraded" holds
            // the target.
            ObjectNode out = JsonNodeFactory.instance.objectNode();
            out.set("current", deployedSchema.getAsJsonNode(true));
            out.set("upgraded", targetSchema.getAsJsonNode(true));


            return new ResponseEntity(mapper.writeValueAsString(out), HttpStatus.OK);
        }catch (SemVerCompliantException e){
            // This body is plain text, not a JSON error array like the other failure responses.
            return new ResponseEntity(e.getMessage(), HttpStatus.BAD_REQUEST);
        }catch (Exception e) {
            // Only the message is logged at error level; the full stack trace is logged at debug
            // level.
            log.error("Error upgrading service, message: {}", e.getMessage());
            log.debug("Error upgrading service", e);
            errors.add(new ErrorConcept(
                    ErrorConcept.GENERAL_ERROR,
                    "App not found in marathon"));
            return new ResponseEntity(mapper.writeValueAsString(errors), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }


    /**
     * Service to perform an upgrade of a service
     * @param service the service name full qualified
     * @param model the service logical model name
     * @param version the version of the service name
     * @param updateJson the json to be applied as upgrade
     * @param request the http servlet request
     */
    @PutMapping(value = {"/{service}/{model}/{version:.+}/{serviceId}", "/{service}/{model}/{version:.+}/{serviceId}/**"}, produces="application/json")
    @PreAuthorize("hasPermission('','/upgrade/')")
    @ResponseBody
    public ResponseEntity upgradeDeployedService(@PathVariable @NotBlank String service,
                                                 @PathVariable @NotBlank String model,
                                                 @PathVariable @NotBlank String version,
                                                 @RequestBody JsonNode updateJson,
                                                 HttpServletRequest request) throws JsonProcessingException {

        // Starts at 202 ACCEPTED for the success path. Each catch below changes it before the
        // shared return at the end.
        HttpStatus responseCode = HttpStatus.ACCEPTED;
        ArrayList<ErrorConcept> errors = new ArrayList<>();

        // This runs outside the try, so an exception here is not turned into any of the error
        // responses below. Example: "/upgrade/kafka/base/1.2.0/group/kafka-1" yields
        // "/group/kafka-1".
        String serviceId = request.getAttribute(HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE)
                .toString().replace("/upgrade/".concat(service).concat("/").concat(model).concat("/").concat(version).concat("/"), "/");


        try {
            VersionUtils.checkVersionFormat(version);
            // The tenant is looked up from the service id and passed to the upgrade. It is not
            // taken from the caller.
            String tenant = cacheGosec.getTenantOfService(serviceId);
            UpdateAppModel result = upgradeService.performApplicationUpgrade(serviceId, service, model, version, tenant, updateJson);

            // Success means a non-null result with no errors present. The body is then the
            // upgraded model, with status 202.
            if (result != null && !result.getErrors().isPresent()) {
                return new ResponseEntity(mapper.writeValueAsString(result.getModel()), responseCode);
            } else {
                // The errors returned by the service become the response body, and the status is
                // set to 400.
                errors.addAll(result.getErrors().get());
                responseCode = HttpStatus.BAD_REQUEST;
            }
        }catch (SemVerCompliantException e){
            // As in the GET handler, a bad version returns the plain exception message with 400.
            return new ResponseEntity(e.getMessage(), HttpStatus.BAD_REQUEST);
        } catch (MarathonAppNotFoundException manfe) {
            log.error("Deployed application not found on upgrade");
            log.debug("Deployed application not found on upgrade", manfe);
            errors.add(new ErrorConcept(
                    ErrorConcept.GENERAL_ERROR,
                    "Application not found as marathon deploy"));
            responseCode = HttpStatus.NOT_FOUND;
        } catch (DescriptorNotFoundException dnfe) {
            log.error("Descriptor not found on upgrade");
            log.debug("Descriptor not found on upgrade", dnfe);
            errors.add(new ErrorConcept(
                    ErrorConcept.GENERAL_ERROR,
                    "Application not found as marathon deploy"));
            responseCode = HttpStatus.NOT_FOUND;
        } catch (UpgradeConflicException ucex) {
            log.error("It is not allowed to upgrade to same service model");
            log.debug("It is not allowed to upgrade to same service model", ucex);
            errors.add(new ErrorConcept(
                    ErrorConcept.GENERAL_ERROR,
                    "It is not allowed to upgrade to same service model"));
            responseCode = HttpStatus.CONFLICT;
        } catch (Exception e) {
            log.error("Error upgrading service, message: {}", e.getMessage());
            log.debug("Error upgrading service", e);
            errors.add(new ErrorConcept(
                    ErrorConcept.GENERAL_ERROR,
                    "Error upgrading service"));
            responseCode = HttpStatus.INTERNAL_SERVER_ERROR;
        }


        // This is the single exit for every error path that did not return early. It writes the
        // collected errors with whatever status the branch chose.
        return new ResponseEntity(mapper.writeValueAsString(errors), responseCode);

    }


}
