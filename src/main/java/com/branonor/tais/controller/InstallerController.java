/*
 * Serves the installer's cluster-ready schemas and status over HTTP: it reads schemas per release,
 * updates an existing schema, switches the default release, lists releases, checks a Kerberos
 * plugin and reports health. Requests without a version use installerConfig's default release.
 * Every JSON body is written as a string by one ObjectMapper built in postConstructInstaller, so
 * the endpoints depend on that method having run. Each endpoint maps the failures it catches to
 * its own status codes; anything else reaches GenericControllerAdvice.
 */
package com.branonor.tais.controller;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branonor.tais.cns.Senses;
import com.branonor.tais.config.InstallerConfig;
import com.branonor.tais.config.model.ClusterReadySchema;
import com.branonor.tais.senses.service.VaultSense;
import com.branonor.tais.service.InstallerService;
import com.branonor.tais.service.exception.SchemaValidationException;
import com.branonor.tais.service.model.HealthResponse;

import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.util.Optional;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/installer")
public class InstallerController {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Null until postConstructInstaller runs after injection.
     */
    private ObjectMapper mapper;

    @Autowired
    private InstallerConfig installerConfig;

    @Autowired
    private InstallerService installerService;

    /**
     * Unknown properties are tolerated on reading and null fields are left out of the written
     * JSON.
     */
    @PostConstruct
    public void postConstructInstaller() {
        this.mapper = new ObjectMapper();
        this.mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        this.mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    /**
     * When al is absent, its value comes from the
     * endpoints.installer.get-status.apply-locks.default property.
     */
    @GetMapping(value = "/status", produces = "application/json;charset=UTF-8")
    public ResponseEntity<String> loadGlobalConfiguration(
            @ApiParam(value = "Apply locks on subsequence to unsatisfied requirements") @RequestParam(required = false, defaultValue = "${endpoints.installer.get-status.apply-locks.default}", name = "al")
                    boolean applyLocks) {
        return getEosHealth(installerConfig.getDefaultRelease(), applyLocks);
    }

    /**
     * An empty Optional gives 404 with no body; otherwise fetchEosHealth maps the status carried
     * in the response.
     */
    private ResponseEntity<String> getEosHealth(String version, boolean applyLocks) {
        Optional<HealthResponse> healthResponse = installerService.getHealthResponse(version, applyLocks);
        return healthResponse.map(this::fetchEosHealth).orElse(new ResponseEntity<String>(HttpStatus.NOT_FOUND));
    }

    @GetMapping(value = "/status/{version:.+}", produces = "application/json;charset=UTF-8")
    public ResponseEntity<String> loadInstallerStatusWithVersion(@PathVariable String version,
            @ApiParam(value = "Apply locks on subsequence to unsatisfied requirements") @RequestParam(required = false, defaultValue = "${endpoints.installer.get-status.apply-locks.default}", name = "al")
                    boolean applyLocks) {
        return getEosHealth(version, applyLocks);
    }

    /**
     * If getSchemaInstallerModel throws IllegalArgumentException here, it is not caught and the
     * advice answers 400, unlike the versioned endpoint's 404.
     */
    @GetMapping(value = "/schema", produces = "application/json;charset=UTF-8")
    public ResponseEntity<String> loadInstallerSchema() {
        try {
            return new ResponseEntity<>(
                mapper.writeValueAsString(installerConfig.getSchemaInstallerModel(installerConfig.getDefaultRelease())),
                HttpStatus.OK);
        } catch (IOException e) {
            return new ResponseEntity<>("Unable to fetch schema due to " + e.getMessage(),
                HttpStatus.INTERNAL_SERVER_ERROR);
        } catch (SchemaValidationException e) {
            return new ResponseEntity<>("Missing properties for " + e.getMessage(), HttpStatus.BAD_REQUEST);
        }
    }

    @GetMapping(value = "/schema/{version:.+}", produces = "application/json;charset=UTF-8")
    public ResponseEntity<String> loadInstallerSchemaWithVersion(@PathVariable String version) {
        try {
            // A null model and an IllegalArgumentException both lead to 404 for an unknown
            // version.
            ClusterReadySchema model = installerConfig.getSchemaInstallerModel(version);
            if (model != null) {
                return new ResponseEntity<>(mapper.writeValueAsString(model), HttpStatus.OK);
            } else {
                return new ResponseEntity<>(HttpStatus.NOT_FOUND);
            }
        } catch (IllegalArgumentException e) {
            return ResponseEntity.notFound().build();
        } catch (IOException e) {
            logger.error("Error on loadInstallerSchema, message: {}", e.getMessage());
            logger.debug("Error on loadInstallerSchema", e);
            return new ResponseEntity<>("Unable to fetch schema due to " + e.getMessage(),
                HttpStatus.INTERNAL_SERVER_ERROR);
        } catch (SchemaValidationException e) {
            return new ResponseEntity<>("Missing properties for " + e.getMessage(), HttpStatus.BAD_REQUEST);
        }
    }

    @PutMapping(value = "/schema", produces = "application/json;charset=UTF-8")
    public ResponseEntity<String> updateInstallerSchema(@RequestBody ClusterReadySchema schema) {
        try {
            // Only a version that already exists is updated; an unknown one gives 404 instead of
            // being created.
            if (!installerConfig.existsSchema(schema.getVersion())) {
                return ResponseEntity.notFound().build();
            } else {
                // Responds with the schema as returned by the update, serialized.
                return new ResponseEntity<>(mapper.writeValueAsString(installerConfig.updateSchemaInstallerModel(schema)), HttpStatus.OK);
            }
        } catch (IOException e) {
            logger.error("Error on uploadInstallerSchema, message: {}", e.getMessage());
            logger.debug("Error on uploadInstallerSchema", e);
            return new ResponseEntity<>("Unable to save schema due to " + e.getMessage(),
                    HttpStatus.INTERNAL_SERVER_ERROR);
        } catch (SchemaValidationException e) {
            return new ResponseEntity<>("Missing properties for " + e.getMessage(), HttpStatus.BAD_REQUEST);
        }
    }

    @PatchMapping("/schema/default/{version:.+}")
    public ResponseEntity<String> setDefaultSchema(@PathVariable String version) {
        try {
            // An unknown version throws IllegalArgumentException, caught below as 404.
            ClusterReadySchema clusterReadySchema = installerConfig.setDefaultSchema(version);
            return new ResponseEntity<>(mapper.writeValueAsString(clusterReadySchema), HttpStatus.OK);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.notFound().build();
        } catch (IOException e) {
            // The IOException is rethrown wrapped, so the advice answers 500 rather than this
            // method.
            throw new RuntimeException("Unable to save schema due to {} " + e.getMessage(), e);
        } catch (SchemaValidationException e) {
            return new ResponseEntity<>("Missing properties for " + e.getMessage(), HttpStatus.BAD_REQUEST);
        }
    }

    @GetMapping(value = "/releases", produces = "application/json;charset=UTF-8")
    public ResponseEntity<String> getAvailableSchemaReleases() {
        try {
            // Any failure gives 404 with a fixed message, whatever its cause.
            return new ResponseEntity<>(mapper.writeValueAsString(installerConfig.getAvailableReleases()), HttpStatus.OK);
        } catch (Exception e) {
            logger.error("Error on getAvailableSchemaReleases, message: {}", e.getMessage());
            logger.debug("Error on getAvailableSchemaReleases", e);
            return new ResponseEntity<>("Error getting cluster ready schema available releases", HttpStatus.NOT_FOUND);
        }
    }

    @GetMapping("/pki")
    public ResponseEntity verifyKerberosPlugin(){

        // The check result is stored through setKeytabGenerationStatus before responding: 200 when
        // it passes, 503 with an empty body when not.
        if(Senses.access(VaultSense.class).verifyKerberosPlugin()){
            installerService.setKeytabGenerationStatus(true);
            return ResponseEntity.ok().build();
        }else{
            installerService.setKeytabGenerationStatus(false);
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).build();
        }
    }

    private ResponseEntity<String> fetchEosHealth(HealthResponse healthResponse) {
        // Only an OK status serializes the model; NOT_FOUND means the version's schema is not
        // supported, and any other status gives 500.
        if (HttpStatus.OK.equals(healthResponse.getStatus())) {
            try {
                return new ResponseEntity<>(mapper.writeValueAsString(healthResponse.getModel()), HttpStatus.OK);
            } catch (JsonProcessingException e) {
                logger.error("Error processing cluster health json, message: {}", e.getMessage());
                logger.debug("Error processing cluster health json", e);
                return new ResponseEntity<>("Error processing cluster ready status", HttpStatus.INTERNAL_SERVER_ERROR);
            }
        } else if (HttpStatus.NOT_FOUND.equals(healthResponse.getStatus())) {
            return new ResponseEntity<>("Version schema not supported", HttpStatus.NOT_FOUND);
        } else {
            return new ResponseEntity<>("Error processing cluster ready status", HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }
}
