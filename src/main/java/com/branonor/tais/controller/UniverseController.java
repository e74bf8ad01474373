/*
 * Serves the /universe REST API over the descriptor catalogue: cache invalidation, zip downloads,
 * listings of packages, releases and versions, descriptor generation from a Marathon JSON body or
 * from a deployed app, migration of a descriptor to a new model and version, and reads of a stored
 * descriptor, its prerequisites or its description. Most handlers first check the release or
 * version format through VersionUtils, then delegate to UniverseService,
 * DescriptorGeneratorService or DescriptorMigrationService. They turn empty Optionals and service
 * exceptions into HTTP statuses. The generate handlers store through the generator and then read
 * the result back through universeService.getService, so the response body is what was stored.
 * JSON bodies are built with a fresh ObjectMapper set to NON_NULL inclusion.
 */
package com.branonor.tais.controller;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.branonor.tais.controller.model.UniverseServiceModel;
import com.branonor.tais.persistence.model.ErrorConcept;
import com.branonor.tais.persistence.model.service.ServiceConfiguration;
import com.branonor.tais.persistence.model.service.prerequisites.Prerequisite;
import com.branonor.tais.service.DescriptorGeneratorService;
import com.branonor.tais.service.DescriptorMigrationService;
import com.branonor.tais.service.UniverseService;
import com.branonor.tais.service.exception.DescriptorModelNotFoundException;
import com.branonor.tais.service.exception.MarathonAppNotFoundException;
import com.branonor.tais.service.exception.SemVerCompliantException;
import com.branonor.tais.service.exception.ServiceConfigurationConflictException;
import com.branonor.tais.service.model.MigrationDescriptorData;
import com.branonor.tais.service.model.UniversePackage;
import com.branonor.tais.service.model.UniversePackageModel;
import com.branonor.tais.service.util.VersionUtils;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.HandlerMapping;

/**
 * Each handler maps its outcome to a status itself. Semver errors become 400 with the exception
 * message, conflicts 409, and missing data 404. Any other exception is logged and returned as a
 * bare 500, except in the listing handlers, which catch nothing.
 */
@RestController
@RequestMapping("/universe")
public class UniverseController {

    private static final Logger log = LoggerFactory.getLogger(UniverseController.class);

    /**
     * universeService is set both by the constructor and by field injection. generatorService and
     * migrationService are set only by field injection, so a controller built with just the
     * constructor has null for those two.
     */
    @Autowired
    private UniverseService universeService;

    @Autowired
    private DescriptorGeneratorService generatorService;

    @Autowired
    private DescriptorMigrationService migrationService;

    public UniverseController(UniverseService universeService) {
        this.universeService = universeService;
    }

    /**
     * Invalidates the current cache of available descriptors, forcing the universe to refresh itself
     *
     * @return 202 if invalidation could be performed. 500 if some problem arised when
     * trying to clean the cache
     */
    @ApiOperation(value = "Invalidates the current cache of descriptors, "
            + "forcing the universe to refresh itself.")
    @DeleteMapping(value = "/cache")
    public ResponseEntity<String> invalidateDescriptorsCache() {
        // The service reports success as a boolean. true yields 202 with no body, and false yields
        // 500 with a fixed hint string as the body.
        return universeService.invalidateUniverseCache()
                ? ResponseEntity.accepted().build()
                : ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body("Please, check application logs");
    }

    /**
     * Zips the descriptors contained in the universe and returns them as a byte array
     *
     * @param response used to set specific http headers for zip file (name)
     * @return zipped universe
     */
    @GetMapping(value = "/download", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    public byte[] downloadUniverseZip(HttpServletResponse response) {
        // The service builds the whole archive in memory before anything is written to the
        // response.
        ByteArrayOutputStream outputStream = universeService.zipUniverseDescriptors();
        // The header must be set before the returned bytes are written, so the client saves the
        // download under this file name.
        response.setHeader("Content-Disposition",
                "attachment; filename=\"saas-universe-descriptors.zip\"");
        // The buffer's bytes are returned as the octet-stream body.
        return outputStream.toByteArray();
    }

    /**
     * Zips all the universe and returns them as a byte array
     *
     * @param response used to set specific http headers for zip file (name)
     * @return zipped universe
     */
    @GetMapping(value = "/download/all", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    public byte[] downloadUniverseAndRulesZip(HttpServletResponse response) {
        // Differs from downloadUniverseZip only in which service method builds the archive and in
        // the file name offered to the client.
        ByteArrayOutputStream outputStream = universeService.zipCompleteUniverse();
        response.setHeader("Content-Disposition",
                "attachment; filename=\"saas-complete-universe.zip\"");
        return outputStream.toByteArray();
    }

    /**
     * List the universe packages
     *
     * @return a 200 http status code holding the list of universe packages
     */
    @ApiOperation(
            value = "List universe descriptors",
            notes = "Existing locks over the descriptors can be requested")
    @GetMapping(produces = "application/json")
    public ResponseEntity<List<UniversePackage>> listUniverseDescriptors(
            @ApiParam(value = "release to request", example = "0.5")
            @RequestParam(required = false) String release,
            @ApiParam(value = "check related locks to the descriptors")
            @RequestParam(defaultValue = "false") boolean checkLocks,
            @ApiParam(value = "show descriptors which abstract value is false")
            @RequestParam(defaultValue = "false") boolean onlyDeployable) {

        // release is optional. A null release skips validation, but a non-null one must pass
        // isValidRelease or the response is an empty-bodied 400.
        if (release != null && !VersionUtils.isValidRelease(release)) {
            return ResponseEntity.badRequest().build();
        }

        // A null release is passed through unchanged, and the two flags default to false when the
        // query omits them.
        List<UniversePackage> services = universeService.getUniversePackages(release, checkLocks, onlyDeployable);

        return new ResponseEntity<>(services, HttpStatus.OK);
    }

    /**
     * List the universe releases
     *
     * @return a 200 http status code holding the list of universe releases
     */
    @GetMapping(path = "/releases", produces = "application/json")
    public ResponseEntity<List<String>> listUniverseReleases() {

        // Releases are returned as the service gives them, with no validation or filtering.
        List<String> releases =  universeService.getReleases();

        return new ResponseEntity<>(releases, HttpStatus.OK);
    }

    /**
     * List versions of descriptor models
     * @return a 200 http status code holding the list of universe versions
     */
    @GetMapping(path = "/{service}/{model}/versions", produces = "application/json")
    @ApiOperation(
            value = "List versions of descriptor models",
            notes = "The versions can be filtered by release and they can be requested with"
                    +" info about related locks. The list is reverse ordered by version number",
            response = UniversePackageModel.class,
            responseContainer = "List")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 400, message = "Bad Request", response = ErrorConcept.class,
                    responseContainer = "List"),
            @ApiResponse(code = 404, message = "Model not exists",
                    response = ErrorConcept.class, responseContainer = "List")})
    public ResponseEntity<Object> listVersions(
            @ApiParam(value = "service to request", example = "discovery")@PathVariable("service") String serviceName,
            @ApiParam(value = "model to request", example = "hydra") @PathVariable("model") String model,
            @ApiParam(value = "release to request", example = "0.5") @RequestParam(required = false) String release,
            @ApiParam(value = "check related locks to the descriptors") @RequestParam(defaultValue = "false") boolean checkLocks) {

        // Unlike listUniverseDescriptors, a bad release here yields 400 whose body is a
        // one-element list holding a PARAMETER_ERROR ErrorConcept, matching the documented error
        // shape.
        if (release != null && !VersionUtils.isValidRelease(release)) {
            return ResponseEntity.badRequest().body(
                    Collections.singletonList(new ErrorConcept(ErrorConcept.PARAMETER_ERROR,
                            "Bad release format. Please use notation MAJOR.MINOR")));
        }

        // Only DescriptorModelNotFoundException is caught here. It becomes a 404 with a
        // GENERAL_ERROR list, and any other exception reaches Spring's own handling.
        try {
            List<UniversePackageModel> models =
                    universeService.getUniversePackageVersions(serviceName, model, release, checkLocks);
            return ResponseEntity.ok(models);
        } catch (DescriptorModelNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(
                    Collections.singletonList(new ErrorConcept(ErrorConcept.GENERAL_ERROR,
                            "Descriptor model not found")));
        }
    }

    /**
     * Generates a new ServiceDescriptor from the other one provided in the request
     *
     * @param descriptor request body json
     * @param serviceName path variable
     * @param model path variable
     * @param version path variable
     * @return the ServiceDescriptor generated as json. 201 if the resource is successfully created.
     * 409 if already exists. 500 if some error occurred
     */
    @PostMapping("/migrate/{service}/{model}/{version:.+}")
    @ResponseBody
    public ResponseEntity migrateServiceDescriptorFromJson(@PathVariable("service") String serviceName,
                                                                          @RequestBody JsonNode descriptor,
                                                                          @PathVariable("model") String model,
                                                                          @PathVariable("version") String version) {
        // The body carries newModelName, newVersion and marathonJson. If newModelName or
        // newVersion is absent, get returns null and the asText call throws, which ends in the
        // generic catch as a 500.
        try {

            String newModelName = descriptor.get("newModelName").asText();
            String newVersion = descriptor.get("newVersion").asText();
            // Both the source version from the path and the target version from the body go to the
            // format check. A SemVerCompliantException becomes a 400 carrying its message.
            VersionUtils.checkVersionFormat(version, newVersion);

            // The target is checked first. If the service already has newModelName at newVersion,
            // the reply is 409 even when the source descriptor does not exist.
            if(universeService.getService(serviceName, newModelName, newVersion).isPresent()) {
                return new ResponseEntity(HttpStatus.CONFLICT);
            }

            // The source descriptor must exist, otherwise the reply is 404. Its Optional is passed
            // on to the migration service as is.
            Optional<UniverseServiceModel> baseConfiguration =
                    universeService.getService(serviceName, model, version);

            if (!baseConfiguration.isPresent()) {
                return new ResponseEntity(HttpStatus.NOT_FOUND);
            }

            // Only the marathonJson subtree of the body is handed to the migration. The source and
            // target coordinates travel as separate arguments.
            MigrationDescriptorData mdd =
                    migrationService.migrateModelWithJson(descriptor.get("marathonJson"),
                            serviceName, model, version, newModelName, newVersion,
                            baseConfiguration);

            // The migrated model may be null, which leads to the 404 branch below.
            Optional<UniverseServiceModel> universeModel = Optional.ofNullable(mdd.getNewserviceModel());

            if (universeModel.isPresent() && mdd!=null
                    ) {

                // This local mapper is used only for valueToTree on the parameter lists. Key
                // ordering and NON_NULL shape those arrays.
                ObjectMapper mapper = new ObjectMapper();
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                mapper.configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);
                mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

                // The reply object always holds newDescriptorModel. It holds removedParams,
                // updatedParams and createdParams only when the matching list is non-null, and
                // createdParams is filled from getNewParams.
                ObjectNode dataNode = JsonNodeFactory.instance.objectNode();
                // The false flag is the includeUi parameter of the helper below, so the returned
                // descriptor omits its ui section.
                dataNode.set("newDescriptorModel",universeModel.get().getAsJsonNode(false));

                ArrayNode array;
                // The cast needs the value to serialize to a JSON array. A null list leaves the
                // key out entirely, while an empty list produces an empty array.
                if(mdd.getRemovedParams()!=null){
                    array = (ArrayNode) mapper.valueToTree(mdd.getRemovedParams());
                    dataNode.putArray("removedParams").addAll(array);
                }
                if(mdd.getUpdatedParams()!=null){
                    array = (ArrayNode) mapper.valueToTree(mdd.getUpdatedParams());
                    dataNode.putArray("updatedParams").addAll(array);
                }
                if(mdd.getNewParams()!=null){
                    array = (ArrayNode) mapper.valueToTree(mdd.getNewParams());
                    dataNode.putArray("createdParams").addAll(array);
                }
                // 201 with the assembled node as body; the descriptor itself was stored by the
                // migration service, not here.
                return new ResponseEntity(dataNode, HttpStatus.CREATED);

            } else {
                return new ResponseEntity(HttpStatus.NOT_FOUND);
            }

        } catch (SemVerCompliantException e) {
            // Thrown by checkVersionFormat, and its message is sent back as the 400 body.
            return new ResponseEntity(e.getMessage(), HttpStatus.BAD_REQUEST);
        } catch (Exception e) {
            // Only the message is logged at error level. The stack trace goes to debug, and the
            // client gets a bare 500.
            log.error("Unexpected error generating descriptor, message: {}", e.getMessage());
            log.debug("Unexpected error generating descriptor", e);
            return new ResponseEntity( HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }



    /**
     * Generates a new ServiceDescriptor from the marathonJson provided in the request
     *
     * @param descriptor request body json
     * @param serviceName path variable
     * @param model path variable
     * @param version path variable
     * @return the ServiceDescriptor generated as json. 201 if the resource is successfully created.
     * 409 if already exists. 500 if some error occurred
     */
    @PostMapping("/generate/{service}/{model}/{version:.+}")
    @ResponseBody
    public ResponseEntity<String> generateServiceDescriptorFromJson(@PathVariable("service") String serviceName,
                                                                    @RequestBody JsonNode descriptor,
                                                                    @PathVariable("model") String model,
                                                                    @PathVariable("version") String version) {
        // The {version:.+} pattern makes the variable take the whole last segment, dots included,
        // so a version such as 1.2.3 is not cut at a dot.
        try {
            // Validation runs before generation, so a malformed version never reaches the
            // generator.
            VersionUtils.checkVersionFormat(version);
            // The whole request body is the Marathon app JSON. A descriptor that already exists
            // makes the generator throw ServiceConfigurationConflictException, which becomes 409.
            generatorService.generateDescriptorFromMarathonJsonApp(descriptor, serviceName, model, version);
            // The stored result is read back rather than taken from the generator, and a failed
            // read-back yields 404.
            Optional<UniverseServiceModel> universeModel = universeService.getService(serviceName, model, version);
            if (universeModel.isPresent()) {
                // The body is the descriptor serialized to a String without its ui section.
                return new ResponseEntity(parseServiceDescriptorToJson(universeModel.get(), false), HttpStatus.CREATED);
            } else {
                return new ResponseEntity(HttpStatus.NOT_FOUND);
            }

        } catch (SemVerCompliantException e) {
            return new ResponseEntity(e.getMessage(),HttpStatus.BAD_REQUEST);
        }
        catch (ServiceConfigurationConflictException c) {
            return new ResponseEntity(HttpStatus.CONFLICT);
        }
        catch (Exception e) {
            log.error("Unexpected error generating descriptor, message: {}", e.getMessage());
            log.debug("Unexpected error generating descriptor", e);
            return new ResponseEntity( HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }


    /**
     * Generates a new ServiceDescriptor from an app currently deployed in Marathon.
     *
     * @param serviceName path variable
     * @param model path variable
     * @param version path variable
     * @return the ServiceDescriptor generated as json. 201 if the resource is successfully created.
     * 409 if already exists. 500 if some error occurred
     */
    @PostMapping("/generate/{service}/{model}/{version}/**")
    @ResponseBody
    public ResponseEntity<String> generateServiceDescriptorFromDeployedApp(@PathVariable("service") String serviceName,
                                                                           @PathVariable("model") String model,
                                                                           @PathVariable("version") String version,
                                                                           HttpServletRequest request) {
        // Removes every occurrence of "/universe/generate/{service}/{model}/{version}". The
        // remainder of the path is used as the Marathon service id.
        String serviceId = request.getAttribute(HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE).toString()
                .replace("/universe/generate/".concat(serviceName).concat("/").concat(model).concat("/").concat(version),"");
        try {
            VersionUtils.checkVersionFormat(version);
            // The generator reads the running Marathon app under serviceId. If no such app exists
            // it throws MarathonAppNotFoundException, which is answered below with a 404 naming
            // the id.
            generatorService.generateDescriptorFromRunningApp(serviceId, serviceName, model, version);
            Optional<UniverseServiceModel> universeModel = universeService.getService(serviceName, model, version);
            if (universeModel.isPresent()) {
                // As in the JSON variant, the descriptor is read back after generation and
                // returned as a String without its ui section.
                return new ResponseEntity(parseServiceDescriptorToJson(universeModel.get(), false), HttpStatus.CREATED);
            } else {
                return new ResponseEntity(HttpStatus.NOT_FOUND);
            }

        } catch (SemVerCompliantException e) {
            return new ResponseEntity(e.getMessage(), HttpStatus.BAD_REQUEST);
        } catch (MarathonAppNotFoundException notfound) {
            // The body names the derived serviceId so the caller can see which Marathon id was
            // looked up.
            return new ResponseEntity(serviceId.concat(" not found in marathon"),HttpStatus.NOT_FOUND);
        } catch (ServiceConfigurationConflictException conflict) {
            return new ResponseEntity(HttpStatus.CONFLICT);
        }
        catch (Exception e) {
            log.error("Unexpected error generating descriptor, message: {}", e.getMessage());
            log.debug("Unexpected error generating descriptor", e);
            return new ResponseEntity( HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }



    /**
     * Gets the json representation of a stored ServiceDescriptor, including its ui section.
     *
     * @param serviceName path variable
     * @param model path variable
     * @param version path variable
     * @return the descriptor as json. 200 if the resource is found. 404 if not found.
     * 400 if the version is malformed. 500 if some error occurred
     */
    @GetMapping("/{service}/{model}/{version}/descriptor")
    @ResponseBody
    public ResponseEntity<String> getServiceDescriptor(@PathVariable("service") String serviceName,
                                                                       @PathVariable("model") String model,
                                                                       @PathVariable("version") String version) {

        // The version is checked for format before the lookup, and a SemVerCompliantException
        // becomes a 400 carrying its message.
        try {
            VersionUtils.checkVersionFormat(version);
            Optional<UniverseServiceModel> universeModel = universeService.getService(serviceName, model,version);
            if (universeModel.isPresent()) {
                // The one-argument overload is used here, so unlike the generate and migrate
                // responses this body includes the ui section.
                return new ResponseEntity(parseServiceDescriptorToJson(universeModel.get()), HttpStatus.OK);
            } else {
                return new ResponseEntity(HttpStatus.NOT_FOUND);
            }
        } catch (SemVerCompliantException e) {
            return new ResponseEntity(e.getMessage(), HttpStatus.BAD_REQUEST);
        } catch (Exception e) {
            log.error("Unexpected retrieving descriptor, message: {}", e.getMessage());
            log.debug("Unexpected retrieving descriptor", e);
            return new ResponseEntity( HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Gets the list of prerequisites defined in a stored ServiceDescriptor
     *
     * @param serviceName path variable
     * @param model path variable
     * @param version path variable
     * @return a list of prerequisites or empty list
     */
    @GetMapping("/{service}/{model}/{version}/prerequisites")
    @ResponseBody
    public ResponseEntity getServicePrerequisites(@PathVariable("service") String serviceName,
                                                  @PathVariable("model") String model,
                                                  @PathVariable("version") String version) {

        try {
            VersionUtils.checkVersionFormat(version);
            Optional<UniverseServiceModel> universeModel = universeService.getService(serviceName, model,version);
            if (universeModel.isPresent()) {
                List<Prerequisite> prerequisites = universeModel.get().getPrerequisites();
                // A null prerequisite list is normalized to an empty list, so every 200 from this
                // endpoint carries a JSON array.
                prerequisites = ( prerequisites == null ) ? Collections.emptyList() : prerequisites;
                return new ResponseEntity(prerequisites, HttpStatus.OK);
            } else {
                return new ResponseEntity(HttpStatus.NOT_FOUND);
            }
        } catch (SemVerCompliantException e) {
            return new ResponseEntity(e.getMessage(), HttpStatus.BAD_REQUEST);
        } catch (Exception e) {
            log.error("Unexpected retrieving descriptor, message: {}", e.getMessage());
            log.debug("Unexpected retrieving descriptor", e);
            return new ResponseEntity( HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Gets the description of a stored ServiceDescriptor
     *
     * @param serviceName path variable
     * @param model path variable
     * @param version path variable
     * @return the description. 200 if found, 404 if not found
     */
    @GetMapping("/{service}/{model}/{version}/descriptor/info")
    @ResponseBody
    public ResponseEntity<String> getServiceDescriptionInfo(@PathVariable("service") String serviceName,
                                                  @PathVariable("model") String model,
                                                  @PathVariable("version") String version) {

        try {
            VersionUtils.checkVersionFormat(version);
            // This reads the stored ServiceConfiguration through getServiceData rather than the
            // UniverseServiceModel that the other read handlers use.
            Optional<ServiceConfiguration> sc =
                    universeService.getServiceData(serviceName, model, version);
            if (sc.isPresent()) {
                // The body is the bare description string. A null description gives a 200 with no
                // body.
                return new ResponseEntity(sc.get().getDescription(), HttpStatus.OK);
            } else {
                return new ResponseEntity(HttpStatus.NOT_FOUND);
            }
        } catch (SemVerCompliantException e) {
            return new ResponseEntity(e.getMessage(), HttpStatus.BAD_REQUEST);
        } catch (Exception e) {
            log.error("Unexpected retrieving descriptor description info, message: {}", e.getMessage());
            log.debug("Unexpected retrieving descriptor description info", e);
            return new ResponseEntity( HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Defaults includeUi to true, and only getServiceDescriptor uses this overload.
     */
    private String parseServiceDescriptorToJson(UniverseServiceModel serviceDescriptor) throws IOException {
        return parseServiceDescriptorToJson(serviceDescriptor, true);
    }

    /**
     * A new mapper is created on each call, and an IOException from serialization propagates to
     * the caller's generic catch, which answers 500.
     */
    private String parseServiceDescriptorToJson(UniverseServiceModel serviceDescriptor, boolean includeUi) throws IOException {
        return new ObjectMapper()
                .setSerializationInclusion(JsonInclude.Include.NON_NULL)
                .writeValueAsString(serviceDescriptor.getAsJsonNode(includeUi));
    }
}
