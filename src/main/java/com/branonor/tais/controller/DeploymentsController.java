/*
 * Read-only endpoints under /deployments, all deprecated, that delegate to DeploymentsService for
 * deployed apps, single tasks and sandbox log paths. Spring Security checks access to apps: the
 * list is filtered item by item after the call, and the single app is authorized before it. The
 * single-app lookup pages over the app's tasks, and PaginationHeadersProvider adds a Link header
 * built from the page count that calculateTotalPages derives.
 */
package com.branonor.tais.controller;

import com.google.common.math.IntMath;
import com.branonor.tais.controller.hateoas.PaginationHeadersProvider;
import com.branonor.tais.controller.model.SandboxItem;
import com.branonor.tais.controller.model.deployments.DeployedApp;
import com.branonor.tais.controller.model.deployments.DeployedTask;
import com.branonor.tais.service.DeploymentsService;
import com.branonor.tais.service.model.ServiceHealthFilterEnum;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.Min;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/deployments")
public class DeploymentsController {

    @Autowired
    private DeploymentsService deploymentsService;

    @Autowired
    private PaginationHeadersProvider paginationHeadersProvider;

    @Deprecated
    @GetMapping
    @PostFilter("hasPermission(filterObject.instanceName, 'findDeployedApps')")
    public List<DeployedApp> findDeployedApps(@RequestParam(required = false) Boolean saas,
                                              @RequestParam(required = false) Boolean notInSaas,
                                              @RequestParam(required = false) Boolean orphans) {
        // Missing flags default to saas true, notInSaas false and orphans false. The @PostFilter
        // then removes each returned app whose instanceName the caller lacks findDeployedApps
        // permission on.
        return deploymentsService.findDeployedApps(
                saas == null ? true : saas,
                notInSaas == null ? false : notInSaas,
                orphans == null ? false : orphans);
    }

    @Deprecated
    @GetMapping("/service")
    @PreAuthorize("hasPermission(#instanceName, 'findDeployedApp')")
    public ResponseEntity<DeployedApp> findDeployedApp(@RequestParam String instanceName,
                                                       @RequestParam(required = false) Boolean orphans,
                                                       @ApiParam(value = "the page (1-index)", example = "5")
                                                       @RequestParam(value = "p",
                                                               defaultValue = "${endpoints.request-params.page.default-value}")
                                                       @Min(1) int page,
                                                       @ApiParam(value = "the page size", example = "20")
                                                       @RequestParam(value = "s",
                                                               defaultValue = "${endpoints.request-params.size.default-value}")
                                                       @Min(1) int size,
                                                       @ApiParam(value = "filter over services health")
                                                       @RequestParam(value = "f", defaultValue = "ALL")
                                                               ServiceHealthFilterEnum filter,
                                                       HttpServletRequest request) {

        // Service paths are normalized to start with a slash, so "team/app" becomes "/team/app".
        // The @PreAuthorize check above runs on the raw instanceName, before this normalization.
        String path = instanceName.startsWith("/") ? instanceName : "/".concat(instanceName);
        // A null orphans counts as false. The page is 1-indexed and its default comes from the
        // endpoints.request-params properties. An empty result answers 404.
        return deploymentsService.findDeployedApp(path, orphans != null && orphans, page, size, filter)
                .map(r -> {
                    ResponseEntity.BodyBuilder builder = ResponseEntity.ok();
                    // The page count comes from the task total of the found app, so the Link
                    // header pages over tasks. The header is added only when the provider returns
                    // one.
                    paginationHeadersProvider
                            .generateLinkHeader(request, page, calculateTotalPages(r.getTotalTasks(), size), size)
                            .ifPresent(s -> builder
                                    .header("Link", s));

                    return builder.body(r);
                })
                .orElseGet(() -> ResponseEntity.notFound().build());
    }

    @Deprecated
    @ApiOperation("Returns info about every task of a service")
    @GetMapping("/task/{id:.*}")
    public ResponseEntity<DeployedTask> getTask(@ApiParam("Task Id") @PathVariable String id) {
        // The {id:.*} pattern keeps dots inside the id variable. A blank id answers 400, and a
        // task the service cannot find also answers 400 rather than 404.
        if (!StringUtils.hasText(id)) {
            return ResponseEntity.badRequest().build();
        }

        return deploymentsService.getSandboxFiles(id)
                .map(task -> {
                    ResponseEntity.BodyBuilder builder = ResponseEntity.ok();
                    return builder.body(task);
                })
                .orElseGet(() -> ResponseEntity.badRequest().build());
    }

    @Deprecated
    @ApiOperation("Returns the sandbox path for logs")
    @GetMapping("/logs/{id:.*}")
    public ResponseEntity<List<SandboxItem>> getLogsPath(@ApiParam("Task Id") @PathVariable String id) {
        List<SandboxItem> paths = new ArrayList<>();

        // Both sandbox paths are looked up, read before download, so the list keeps that order,
        // e.g. [read, download] when both exist.
        Optional<SandboxItem> read = deploymentsService.getSandboxPath(id, "read")
                .map(r -> new SandboxItem(null, "read", r, false));

        Optional<SandboxItem> download = deploymentsService.getSandboxPath(id, "download")
                .map(r -> new SandboxItem(null, "download", r, false));

        read.ifPresent(paths::add);
        download.ifPresent(paths::add);

        // When neither path is found, the response is 400 with an empty list.
        if (!read.isPresent() && !download.isPresent()) {
            return ResponseEntity.badRequest()
                    .body(paths);
        }

        return ResponseEntity.ok(paths);
    }

    private int calculateTotalPages(int total, int size) {
        // Rounds up: 45 tasks with size 20 give 3 pages, while 40 tasks give 2. A size of 0 makes
        // IntMath.divide throw ArithmeticException.
        return IntMath.divide(total, size, RoundingMode.CEILING);
    }
}
