/*
 * Exposes two endpoints under /migrate: a GET that previews moving a deployed service to another
 * model and version, and a PUT, guarded by a permission check, that performs the move through
 * MigrateService. Both take the service id from the request path and check the version with
 * VersionUtils before calling the service. Both answer known failures with a JSON list holding one
 * ErrorConcept and a matching status. Every JSON body is written by the single ObjectMapper set up
 * in the constructor.
 */
package com.branonor.tais.controller;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.branonor.tais.controller.exceptions.DescriptorNotFoundException;
import com.branonor.tais.controller.model.UniverseServiceModel;
import com.branonor.tais.controller.model.UpdateAppModel;
import com.branonor.tais.helpers.CacheGosec;
import com.branonor.tais.persistence.model.ErrorConcept;
import com.branonor.tais.persistence.model.ServiceDeploymentParameter;
import com.branonor.tais.service.DeployService;
import com.branonor.tais.service.MigrateService;
import com.branonor.tais.service.UniverseService;
import com.branonor.tais.service.exception.MarathonAppNotFoundException;
import com.branonor.tais.service.exception.SemVerCompliantException;
import com.branonor.tais.service.exception.UpgradeConflicException;
import com.branonor.tais.service.model.MigrationDescriptorData;
import com.branonor.tais.service.util.VersionUtils;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.HandlerMapping;

@RestController
@RequestMapping("/migrate")
@Validated
public class MigrateController {

    private final Logger log = LoggerFactory.getLogger(getClass());

    @Autowired
    private MigrateService migrateService;

    @Autowired
    private CacheGosec cacheGosec;

    @Autowired
    private UniverseService universeService;

    /**
     * Created here rather than injected, so its only customisation is the NON_NULL setting in the
     * constructor; after that it is only used for writing, which Jackson allows from concurrent
     * requests.
     */
    private ObjectMapper mapper;

    public MigrateController() {
        mapper = new ObjectMapper();
        // Null fields are left out, so an ErrorConcept or model field that is null does not appear
        // as "key": null.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    /**
     * The ** pattern lets ids contain slashes, as in /migrate/team/app; the id is then rebuilt
     * from the whole path, since the serviceId variable would hold only the first segment.
     */
    @GetMapping(value = {"/{serviceId}", "/{serviceId}/**"})
    @ResponseBody
    public ResponseEntity<String> getMigrateDeploySchema(HttpServletRequest request,
            @RequestParam(value = "serviceName") String serviceName,
            @RequestParam("model") String model,
            @RequestParam("version") String version,
            @RequestParam Integer level) throws JsonProcessingException {
        ArrayList<ErrorConcept> errors = new ArrayList<>();
        try {
            // The attribute holds the full matched path, so for /migrate/team/app removing the
            // first "/migrate" leaves /team/app, leading slash kept; replaceFirst takes a regex,
            // but this pattern has no special characters.
            String serviceId = request.getAttribute(HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE)
                    .toString().replaceFirst("/migrate", "");
            // Runs before any service lookup; a SemVerCompliantException from here reaches the
            // outer handler and is answered with 400 and its message as plain text, not JSON.
            VersionUtils.checkVersionFormat(version);

            MigrationDescriptorData migratedData;
            UniverseServiceModel targetSchema;
            try {
                // Both calls get the same level, falling back to DeployService.DEFAULT_LEVEL when
                // none was bound; if this first call throws, the second never runs.
                migratedData = this.migrateService
                        .getMigratedDataFromDeployAppValues(
                                serviceId, serviceName, model, version, level != null ? level : DeployService.DEFAULT_LEVEL);
                targetSchema = this.migrateService.getMigrationUniverseServiceModel(serviceId, serviceName,
                        model, version, level != null ? level : DeployService.DEFAULT_LEVEL);
            } catch (DescriptorNotFoundException dnfe) {
                // A missing target descriptor and a missing Marathon app both give 404 here; any
                // other failure from these two calls falls through to the outer handlers.
                errors.add(new ErrorConcept(ErrorConcept.GENERAL_ERROR,
                        "Target descriptor descriptor not found for migrate"));
                return new ResponseEntity<>(mapper.writeValueAsString(errors), HttpStatus.NOT_FOUND);
            } catch (MarathonAppNotFoundException mnfe) {
                errors.add(new ErrorConcept(ErrorConcept.GENERAL_ERROR, "App not found in marathon"));
                return new ResponseEntity<>(mapper.writeValueAsString(errors), HttpStatus.NOT_FOUND);
            }
            ObjectNode out = JsonNodeFactory.instance.objectNode();
            // "current" is the migrated data's new service model and "migrated" the separately
            // fetched target schema, both rendered with the same getAsJsonNode(true) flag.
            out.set("current", migratedData.getNewserviceModel().getAsJsonNode(true)); //Current Universe Service
            out.set("migrated", targetSchema.getAsJsonNode(true)); //Target Universe Service
            // The "unknown" key is added only when at least one parameter was removed, so a null
            // or empty list leaves it out of the response.
            if (migratedData.getRemovedDeploymentParameters() != null && migratedData
                    .getRemovedDeploymentParameters().size() > 0) {
                out.set("unknown", this.mapRemovedParamsToArrayNode(migratedData.getRemovedDeploymentParameters()));
            }
            return new ResponseEntity<>(this.mapper.writeValueAsString(out), HttpStatus.OK);
        } catch (SemVerCompliantException e) {
            return new ResponseEntity<>(e.getMessage(), HttpStatus.BAD_REQUEST);
        } catch (Exception e) {
            // The client gets a fixed text with 500; the exception message goes to the error log
            // and the stack trace only at debug level.
            log.error("Error migrating service, message: {}", e.getMessage());
            log.debug("Error migrating service", e);
            errors.add(new ErrorConcept(ErrorConcept.GENERAL_ERROR, "Error migrating service"));
            return new ResponseEntity<>(this.mapper.writeValueAsString(errors),
                    HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Unlike the GET, this runs only when the hasPermission expression on '/migrate/' passes.
     */
    @PutMapping(
            value = {"/{serviceId}", "/{serviceId}/**"},
            produces = org.springframework.http.MediaType.APPLICATION_JSON_VALUE
    )
    @PreAuthorize("hasPermission('','/migrate/')")
    @ResponseBody
    public ResponseEntity migrateDeployedService(@RequestParam String serviceName,
            @RequestParam String model,
            @RequestParam String version,
            @RequestBody JsonNode updateJson,
            HttpServletRequest request) throws JsonProcessingException {
        ArrayList<ErrorConcept> errors = new ArrayList<>();
        String serviceId = request.getAttribute(HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE)
                .toString().replaceFirst("/migrate", "");
        // Looked up outside the try block, so anything thrown here is not turned into one of the
        // error responses below.
        String tenantId = this.cacheGosec.getTenantOfService(serviceId);
        try {
            VersionUtils.checkVersionFormat(version);
            UpdateAppModel result = this.migrateService.performApplicationMigrate(serviceId,
                    serviceName, model, version, tenantId, updateJson);
            // Success means a result with no errors present; its model is serialized as the 200
            // body.
            if (result != null && !result.getErrors().isPresent()) {
                return new ResponseEntity<>(this.mapper.writeValueAsString(result.getModel()), HttpStatus.OK);
            } else {
                // On failure the body is the service's error content as returned, with 400, not
                // wrapped in an ErrorConcept list.
                return new ResponseEntity<>(result.getErrors().get(), HttpStatus.BAD_REQUEST);
            }
        } catch (SemVerCompliantException e) {
            return new ResponseEntity<>(e.getMessage(), HttpStatus.BAD_REQUEST);
        } catch (MarathonAppNotFoundException manfe) {
            // Known failures map to their own status: missing Marathon app or descriptor 404,
            // UpgradeConflicException 409 reported as an upgrade to the same service model,
            // anything else 500.
            log.error("Deployed application not found on upgrade, message: {}", manfe.getMessage());
            log.debug("Deployed application not found on upgrade", manfe);
            errors.add(new ErrorConcept(ErrorConcept.GENERAL_ERROR, "Application not found as marathon deploy"));
            return new ResponseEntity<>(this.mapper.writeValueAsString(errors), HttpStatus.NOT_FOUND);
        } catch (DescriptorNotFoundException dnfe) {
            log.error("Descriptor not found on upgrade, message: {}", dnfe.getMessage());
            log.debug("Descriptor not found on upgrade", dnfe);
            errors.add(new ErrorConcept(ErrorConcept.GENERAL_ERROR, "Descriptor not found on upgrade"));
            return new ResponseEntity<>(this.mapper.writeValueAsString(errors), HttpStatus.NOT_FOUND);
        } catch (UpgradeConflicException ucex) {
            log.error("It is not allowed to upgrade to same service model, message: {}", ucex.getMessage());
            log.debug("It is not allowed to upgrade to same service model", ucex);
            errors.add(new ErrorConcept(ErrorConcept.GENERAL_ERROR, "It is not allowed to upgrade to same service model"));
            return new ResponseEntity<>(this.mapper.writeValueAsString(errors), HttpStatus.CONFLICT);
        } catch (Exception e) {
            log.error("Error migrating service, message: {}", e.getMessage());
            log.debug("Error migrating service", e);
            errors.add(new ErrorConcept(ErrorConcept.GENERAL_ERROR, "Error migrating service"));
            return new ResponseEntity<>(this.mapper.writeValueAsString(errors), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Turns each removed parameter into one array element with "name" and "value" text fields, so
     * a parameter named X with value v becomes {"name":"X","value":"v"}.
     */
    private ArrayNode mapRemovedParamsToArrayNode(List<ServiceDeploymentParameter> removedParams) {
        ArrayNode removedDeploymentParameters = JsonNodeFactory.instance.arrayNode();
        removedParams.stream().forEach(rp -> {
            ObjectNode removedParamNode = JsonNodeFactory.instance.objectNode();
            removedParamNode.set("name", JsonNodeFactory.instance.textNode(rp.getName()));
            removedParamNode.set("value", JsonNodeFactory.instance.textNode(rp.getValue()));
            removedDeploymentParameters.add(removedParamNode);
        });
        return removedDeploymentParameters;
    }
}
