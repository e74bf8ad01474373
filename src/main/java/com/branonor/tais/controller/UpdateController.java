/*
 * Exposes /update for services deployed in Marathon. GET returns the deployed app's JSON and PUT
 * applies an update. Both handlers derive the Marathon id by turning the leading "/update/" of the
 * request path into "/", then ask PermissionService whether the service is permitted, and answer a
 * plain 404 when it is not. The app is then fetched through DeployService or updated through
 * UpdateService, with the tenant for the update resolved from CacheGosec. A single ObjectMapper,
 * set to NON_NULL in the constructor, writes both response bodies.
 */
package com.branonor.tais.controller;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branonor.tais.controller.exceptions.DescriptorNotFoundException;
import com.branonor.tais.controller.model.UpdateAppModel;
import com.branonor.tais.helpers.CacheGosec;
import com.branonor.tais.service.DeployService;
import com.branonor.tais.service.PermissionService;
import com.branonor.tais.service.UpdateService;
import com.branonor.tais.service.exception.MarathonAppNotFoundException;
import com.branonor.tais.service.model.MarathonDeployedAppModel;

import io.swagger.annotations.ApiParam;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.HandlerMapping;

@Controller
@RequestMapping("/update")
@Validated
public class UpdateController {

    private static final Logger log = LoggerFactory.getLogger(UpdateController.class);

    @Autowired
    private UpdateService updateService;

    @Autowired
    private DeployService deployService;

    @Autowired
    private CacheGosec cacheGosec;

    @Autowired
    protected PermissionService permissionService;

    /**
     * This mapper is shared by all requests. It is configured once in the constructor and
     * afterwards only used for writing.
     */
    private ObjectMapper mapper = new ObjectMapper();

    /**
     * The constructor runs before the fields are injected, so it touches only the mapper.
     */
    public UpdateController() {
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    /**
     * Returns the deployed application of the given service.
     *
     * @param request  provided by spring
     * @param version string to be set only if the descriptor requested
     *                doesn't have it on the service name
     * @return ResponseEntity with the deployed application as json, 404 if not found or not permitted
     */
    @GetMapping(value = {"/{serviceId}", "/{serviceId}/**"})
    @ResponseBody
    public ResponseEntity<String> getDeployByServiceDeployId(HttpServletRequest request,
                                                             @ApiParam("Required only when its needed to update a service deployed without version. When set, it will update" +
                                                                     " the service with the specified version. If the service was deployed with version, it won't do anything.")
                                                             @RequestParam(required = false) String version) {
        // Strips the leading "/update/" to build the Marathon id, e.g. "/update/tenant/app" becomes
        // "/tenant/app".
        String serviceId = request.getAttribute(HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE).toString().replaceFirst("/update/", "/");
        try {
            // A denied service gets the same empty 404 as a missing deployment, so the two cases
            // look alike to the caller.
            boolean isValidTenant = permissionService.checkPermissionOfService(serviceId);
            if (!isValidTenant) {
                return ResponseEntity.notFound().build();
            }
            Optional<MarathonDeployedAppModel> deployedApp =
                    deployService.getDeployedApp(serviceId, false, version);
            // Only the getDeployedApp part of the model is serialized, with the shared NON_NULL
            // mapper.
            return deployedApp.isPresent()
                    ? new ResponseEntity<>(mapper.writeValueAsString(deployedApp.get().getDeployedApp()), HttpStatus.OK)
                    : new ResponseEntity<>(HttpStatus.NOT_FOUND);
        } catch (DescriptorNotFoundException e) {
            // A missing descriptor returns its exception message with 404. Any other failure below
            // returns its message with 500.
            log.error("Descriptor not found requesting update schema for service '{}'", serviceId, e);
            return new ResponseEntity<>(e.getMessage(), HttpStatus.NOT_FOUND);
        } catch (Exception e) {
            log.error("Exception requesting update schema for service '{}'", serviceId, e);
            return new ResponseEntity<>(e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Performs an application update.
     *
     * @param updateJson JSON with the update data
     * @return ResponseEntity with the deployed service properties
     */
    @PutMapping({"/{serviceId}", "/{serviceId}/**"})
    @PreAuthorize(value = "hasPermission('','/update/')")
    @ResponseBody
    public ResponseEntity<?> updateService(@RequestBody JsonNode updateJson,
                                           @ApiParam("Required only when its needed to update a service deployed without version. When set, it will update" +
                                                   " the service with the specified version. If the service was deployed with version, it won't do anything.")
                                           @RequestParam(required = false) String version,
                                           HttpServletRequest request) {
        // serviceId is derived the same way as in the GET handler.
        String serviceId = request.getAttribute(HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE).toString()
                .replaceFirst("/update/", "/");
        // The tenant is looked up before the try, so an exception thrown here is not turned into
        // one of the statuses below.
        String tenantId = cacheGosec.getTenantOfService(serviceId);

        try {
            // @PreAuthorize only checks the generic '/update/' permission, so this call still
            // checks access to the specific service id.
            boolean isValidTenant = permissionService.checkPermissionOfService(serviceId);
            if (!isValidTenant) {
                return ResponseEntity.notFound().build();
            }
            // version may be null and is passed on unchanged with the tenant and the raw update
            // JSON.
            UpdateAppModel result = updateService.performApplicationUpdate(serviceId, tenantId, updateJson, version);
            // Success means a non-null result with an empty error Optional, giving 202 with the
            // model JSON. A result carrying errors gives 400 with that list, and a null result
            // gives 400 with an empty list.
            return (result != null && !result.getErrors().isPresent())
                    ? new ResponseEntity<>(mapper.writeValueAsString(result.getModel()), HttpStatus.ACCEPTED)
                    : new ResponseEntity<>(result == null ? Collections.emptyList() : (List) result.getErrors().orElse(Collections.emptyList()),
                                           HttpStatus.BAD_REQUEST);
        } catch (MarathonAppNotFoundException e) {
            // Each known not-found case returns a fixed message with 404, and the generic catch
            // returns the exception message with 500.
            log.error("Service not found updating service '{}'", serviceId, e);
            return new ResponseEntity<>("Application not found as marathon deploy", HttpStatus.NOT_FOUND);
        } catch (DescriptorNotFoundException e) {
            log.error("Descriptor not found updating service '{}'", serviceId, e);
            return new ResponseEntity<>("Descriptor not found", HttpStatus.NOT_FOUND);
        } catch (Exception e) {
            log.error("Exception updating service '{}'", serviceId, e);
            return new ResponseEntity<>(e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }
}
