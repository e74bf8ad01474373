/*
 * Serves three endpoints under /deploy, keyed by service, model and version and backed by
 * DeployService. Both POST handlers run in the same order: resolve the tenant, load the schema at
 * DeployService.DEFAULT_LEVEL, validate the request body against it, and only then act, either by
 * deploying or by building a Marathon JSON. The GET handler returns the schema at a level the
 * caller chooses. Failures become a single GENERAL_ERROR ErrorConcept, with 403 for tenant
 * permission failures, 400 for other errors in the POST handlers, and 500 for schema generation
 * failures in the GET handler.
 */
package com.branonor.tais.controller;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branonor.tais.exceptions.NotTenantPermissionException;
import com.branonor.tais.persistence.model.ErrorConcept;
import com.branonor.tais.service.DeployService;
import com.branonor.tais.service.exception.SchemaGenerationException;
import com.branonor.tais.service.model.DeploymentMarathonJsonModel;
import com.branonor.tais.service.util.InterpolationUtils;

import io.vavr.control.Try;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/deploy")
@Validated
public class DeployController {

    private static final Logger log = LoggerFactory.getLogger(DeployController.class);

    @Autowired
    private DeployService deploy;

    /**
     * Both POST handlers use this mapper to turn validation errors into a JSON string, and the
     * NON_NULL setting from the constructor drops null fields from that output.
     */
    private ObjectMapper mapper = new ObjectMapper();

    public DeployController() {
        this.mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    @PostMapping("/{service}/{model}/{version}/schema")
    @ResponseBody
    public ResponseEntity deployService(@PathVariable String service,
                                        @PathVariable String model,
                                        @PathVariable String version,
                                        @RequestParam(required = false) String tenantId,
                                        @RequestBody JsonNode deployJson) throws JsonProcessingException {
        try {
            // The tenant is resolved from the request parameter alone, and this happens first, so
            // a permission failure answers 403 before any schema lookup or deploy.
            String tenant = deploy.resolveTenant(null, tenantId);
            // We check here that the service is not abstract and is deployable.
            // Then, we can call to get the schema and deploy with no problems.
            if (deploy.isAbstract(service, model, version)) {
                // The abstract case answers 400 with no body, so no ErrorConcept explains the
                // rejection.
                return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
            }

            Optional<JsonNode> jsonSchemaAdv = deploy.schema(service, model, version, DeployService.DEFAULT_LEVEL);
            if (!jsonSchemaAdv.isPresent()) {
                return new ResponseEntity<>(HttpStatus.NOT_FOUND);
            }

            // validateDeploy runs only when a schema exists. A null or empty result collapses to
            // emptyList through map, filter and orElse, so lstErrors is never null here.
            final List<ErrorConcept> lstErrors = jsonSchemaAdv
                    .map(schema -> deploy.validateDeploy(schema, deployJson))
                    .filter(errors -> !errors.isEmpty())
                    .orElse(Collections.emptyList());
            // Validation errors are sent as a JSON string already written by the NON_NULL mapper,
            // whereas the deploy errors below are returned as a list object.
            if (!lstErrors.isEmpty())
                return new ResponseEntity<>(mapper.writeValueAsString(lstErrors), HttpStatus.BAD_REQUEST);

            List<ErrorConcept> errors = deploy.deploy(service, model, version, tenant, deployJson);
            if (!errors.isEmpty()) {
                // A single DUPLICATED_DEPLOYMENT_ERROR among the errors turns the whole response
                // into 409, and any other mix gives 400. For example, codes [GENERAL_ERROR,
                // DUPLICATED_DEPLOYMENT_ERROR] give 409.
                boolean isDuplicated = errors.stream()
                        .map(ErrorConcept::getCode)
                        .anyMatch(code -> code == ErrorConcept.DUPLICATED_DEPLOYMENT_ERROR);
                if (isDuplicated)
                    return new ResponseEntity<>(errors, HttpStatus.CONFLICT);
                else
                    return new ResponseEntity<>(errors, HttpStatus.BAD_REQUEST);
            }
            // A successful deploy answers 202 with no body.
            return new ResponseEntity<>(HttpStatus.ACCEPTED);
        } catch (NotTenantPermissionException e) {
            log.error("Error on deployService, message: {}", e.getMessage());
            return new ResponseEntity<>(Arrays.asList(new ErrorConcept(ErrorConcept.GENERAL_ERROR, e.getMessage())),
                    HttpStatus.FORBIDDEN);
        } catch (Exception e) {
            // Any other exception lands here and becomes 400 with its message as a GENERAL_ERROR,
            // including a JsonProcessingException from writeValueAsString above.
            log.error("Error on deployService, message: {}", e.getMessage());
            log.debug("Error on deployService", e);
            return new ResponseEntity<>(Arrays.asList(
                    new ErrorConcept(ErrorConcept.GENERAL_ERROR,
                            e.getMessage())), HttpStatus.BAD_REQUEST);
        }
    }

    @PostMapping("/{service}/{model}/{version}/marathon")
    @ResponseBody
    public ResponseEntity<?> getMarathonDeloyJson(@PathVariable String service,
                                                  @PathVariable String model,
                                                  @PathVariable String version,
                                                  @RequestParam(required = false) String tenantId,
                                                  @RequestBody JsonNode deployJson) {
        try {

            // When the deploy JSON yields a service id with no interpolations, that id is passed
            // to resolveTenant. When the id has interpolations or no id is found, only tenantId is
            // used. Try holds any failure until get(), where it is thrown into the catch blocks
            // below.
            String tenant = deploy
                    .extractServiceIdFromDeployJson(deployJson)
                    .map(s -> Try.of(() -> InterpolationUtils.hasInterpolations(s)
                            ? deploy.resolveTenant(null, tenantId)
                            : deploy.resolveTenant(s, tenantId)))
                    .orElseGet(() -> Try.of(() -> deploy.resolveTenant(null, tenantId)))
                    .get();

            // The schema lookup and validation work as in deployService, with a null or empty
            // error list collapsing to an empty list.
            Optional<JsonNode> jsonSchemaAdv = deploy.schema(service, model, version, DeployService.DEFAULT_LEVEL);
            if (!jsonSchemaAdv.isPresent()) {
                return new ResponseEntity<>(HttpStatus.NOT_FOUND);
            }

            // Check errors
            final List<ErrorConcept> lstErrors =
                    jsonSchemaAdv
                            .map(schema -> deploy.validateDeploy(schema, deployJson))
                            .filter(errors -> errors != null && !errors.isEmpty())
                            .orElse(Collections.emptyList());
            if (lstErrors != null && !lstErrors.isEmpty()) {
                return new ResponseEntity<>(mapper.writeValueAsString(lstErrors), HttpStatus.BAD_REQUEST);
            }

            // If there are no errors, Obtain the json
            final DeploymentMarathonJsonModel marathonJsonModel = deploy.getMarathonJson(service, model, version, tenant, deployJson);
            // Errors from building the Marathon JSON are returned as a list object with 400, and
            // the JSON itself is read only when there are none.
            if (marathonJsonModel.getErrors() != null && !marathonJsonModel.getErrors().isEmpty()) {
                // The list of errors is important so bad_request.
                return new ResponseEntity<>(marathonJsonModel.getErrors(), HttpStatus.BAD_REQUEST);
            }
            return new ResponseEntity<>(marathonJsonModel.getMarathonJson().get(), HttpStatus.OK);
        }
        catch (NotTenantPermissionException e) {
            log.error("Tenant requested is not accesible from your tenant, message: {}", e.getMessage());
            log.debug("Error on getMarathonDeloyJson", e);
            return new ResponseEntity<>(Arrays.asList(new ErrorConcept(ErrorConcept.GENERAL_ERROR, e.getMessage())), HttpStatus.FORBIDDEN);
        } catch (Exception e) {
            log.error("Error on getMarathonDeloyJson, message: {}", e.getMessage());
            log.debug("Error on getMarathonDeloyJson", e);
            return new ResponseEntity<>(Arrays.asList(
                    new ErrorConcept(ErrorConcept.GENERAL_ERROR,
                            e.getMessage())), HttpStatus.BAD_REQUEST);
        }
    }

    @GetMapping(value = {"/{service}/{model}/{version}/schema"}, produces = "application/json")
    @ResponseBody
    public ResponseEntity getServiceSchema(
            @PathVariable String service,
            @PathVariable String model,
            @PathVariable String version,
            @RequestParam Integer level,
            @RequestParam(defaultValue = "true", required = false) Boolean enriched) {
        try {
            // level is required and enriched defaults to true. A missing schema gives 404 and a
            // SchemaGenerationException gives 500, while other exceptions are not caught here.
            return deploy.schema(service, model, version, level, enriched)
                    .map(schema -> new ResponseEntity<>(schema, HttpStatus.OK))
                    .orElse(new ResponseEntity<>(HttpStatus.NOT_FOUND));
        } catch (SchemaGenerationException e) {
            log.error("Error on getServiceSchema, message: {}", e.getMessage());
            log.debug("Error on getServiceSchema", e);
            return this.internalErrorResponse("Unable to obtain schema due to " + e.getMessage());
        }
    }

    /**
     * Wraps the message in a single GENERAL_ERROR ErrorConcept and answers 500; only
     * getServiceSchema calls it.
     */
    private ResponseEntity<List<ErrorConcept>> internalErrorResponse(String message) {
        List<ErrorConcept> error = Arrays.asList(new ErrorConcept(ErrorConcept.GENERAL_ERROR, message));
        return new ResponseEntity<>(error, HttpStatus.INTERNAL_SERVER_ERROR);
    }

}
