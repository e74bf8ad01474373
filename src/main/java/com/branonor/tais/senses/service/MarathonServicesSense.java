/*
 * Queries a services REST API through a RestTemplate built from
 * MarathonServicesSenseConfiguration. It either lists deployed services that match a filter or
 * fetches one service by id, and sends an admin token as a cookie when the resolver supplies one.
 * Ten seconds after each run ends, dispatch takes the health-check callbacks and fetches each
 * service's health and status. It runs a callback once its service is healthy and running, and
 * unsubscribes callbacks that are done or expired. Client errors and null pointer exceptions from
 * the HTTP calls are logged and turned into an empty list or an empty Optional.
 */
package com.branonor.tais.senses.service;

import com.branonor.tais.cns.EventLoopSense;
import com.branonor.tais.cns.interfaces.MarathonServicesSenseInterface;
import com.branonor.tais.cns.nerves.MarathonNerves;
import com.branonor.tais.persistence.model.marathon.DeployedService;
import com.branonor.tais.persistence.model.marathon.DeployedServicesFilter;
import com.branonor.tais.persistence.model.marathon.Healthiness;
import com.branonor.tais.persistence.model.marathon.ServiceStatus;
import com.branonor.tais.security.exceptions.RestClientInitializationException;
import com.branonor.tais.senses.MarathonServicesSenseConfiguration;
import com.branonor.tais.senses.config.oauth.SingleSignOnTokenResolver;
import com.branonor.tais.senses.service.model.MarathonSenseCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.hateoas.Resources;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

@Slf4j
@Service
@SuppressWarnings({
        "checkstyle:OperatorWrap",
        "checkstyle:SeparatorWrap",
        "checkstyle:MethodLength"
})
public class MarathonServicesSense extends MarathonServicesSenseInterface<MarathonNerves, MarathonSenseCallback>
        implements EventLoopSense {

    // Cookie name with its trailing '=', so the token is appended directly to form the Cookie
    // header value.
    public static final String DCOS_ACS_AUTH_COOKIE = "dcos-acs-auth-cookie=";

    /**
     * Autowiring of {@link MarathonServicesSenseConfiguration}.
     */
    @Autowired
    private MarathonServicesSenseConfiguration config;

    /**
     * Autowiring of singleSignOnTokenResolver.
     */
    @Autowired
    private SingleSignOnTokenResolver singleSignOnTokenResolver;

    // Built once in initialize after injection and shared by every request; if building fails, the
    // exception escapes the post-construct step and bean creation fails.
    private RestTemplate rest;


    /**
     * Throws {@link RestClientInitializationException} if any error
     *
     * @throws RestClientInitializationException if the rest template cannot be built
     */
    @PostConstruct
    private void initialize() throws RestClientInitializationException {

        // Rest template for marathon service calls
        this.rest = config.buildRestTemplate();

    }

    /**
     * Find the deployed applications, given the filter parameters in input:
     * - exposed: true -> filter for apps with exposition pattern, false -> filter for apps without exposition pattern, null -> no
     * filter;
     * - healthy: true -> filter for healthy apps, false -> filter for unhealthy apps, null -> no filter;
     * - inSaas: true -> filter for apps deployed in saas, false -> filter for apps not deployed in saas, null -> no filter;
     * - expositionTags: one or more exposition tags;
     * - fields: fields to return in the list of deployed applications.
     */

    public List<DeployedService> findDeployedApps(DeployedServicesFilter filter) {
        // The URL template and its variables come from the same filter through two helpers that
        // must stay in step. Each {name} placeholder needs a map entry, and expansion is by name,
        // so parameter order does not matter.
        try {
            HttpEntity<String> request = setHeadersRequest();

            ResponseEntity<Resources<DeployedService>> response = rest.exchange(
                    toFindServicesUrl(filter),
                    HttpMethod.GET,
                    request,
                    new ParameterizedTypeReference<Resources<DeployedService>>() {
                    },
                    toFindServicesUriVariables(filter));

            // Only 200 counts as success; any other status that RestTemplate returns without
            // throwing, such as 204, yields an empty list.
            if (response.getStatusCode().equals(HttpStatus.OK)) {
                // Copied into a new ArrayList so the caller gets a modifiable list; a null body
                // throws a NullPointerException that is caught below.
                return new ArrayList<>(response.getBody().getContent());
            }
            else {
                log.error("Marathon services service returned <{}>", response.getStatusCode());
                return Collections.emptyList();
            }

        }
        catch (HttpClientErrorException e) {
            // Only 4xx responses arrive as HttpClientErrorException; server errors and connection
            // failures are not caught here and propagate to the caller.
            log.error("Marathon services service returned <{}>", e.getStatusCode(), e);
            return Collections.emptyList();
        }

        catch (NullPointerException e) {
            log.error("Vault property is not retrieved properly", e);
            return Collections.emptyList();
        }
    }

    /**
     * Find deployed application with specified id.
     *
     * @param id             id of the application
     * @param fieldsToReturn fields to return, all of them if null or empty
     * @return the application, or empty if it could not be retrieved
     */
    @Override
    public Optional<DeployedService> findDeployedApp(String id, List<String> fieldsToReturn) {
        try {

            HttpEntity<String> request = setHeadersRequest();

            // Same cookie-bearing request as the list call, with the id and optional fields
            // expanded into the single-service URL.
            ResponseEntity<DeployedService> response = rest.exchange(
                    toGetServiceUrl(fieldsToReturn),
                    HttpMethod.GET,
                    request,
                    DeployedService.class,
                    toGetServiceUriVariables(id, fieldsToReturn)
            );

            if (response.getStatusCode().equals(HttpStatus.OK)) {
                // Optional.of rejects a null body with a NullPointerException, which the catch
                // below turns into an empty Optional.
                return Optional.of(response.getBody());
            }
            else {
                log.error("Marathon services service returned <" + response.getStatusCode() + ">");
                return Optional.empty();
            }

        }
        catch (HttpClientErrorException e) {
            // Unlike findDeployedApps, only the status is logged here, not the exception.
            log.error("Marathon services service returned <" + e.getStatusCode() + ">");
            return Optional.empty();
        }

        catch (NullPointerException e) {
            log.error("Vault property is not retrieved properly", e);
            return Optional.empty();
        }
    }


    /**
     * Checks the healthcheck callbacks and unsubscribes the ones that are finished.
     */
    @Override
    @Scheduled(fixedDelay = 10000)
    public void dispatch() {
        final List<MarathonSenseCallback> appHealthcheck = inspect(MarathonNerves.HEALTHCHECK_NERVE);

        // Callbacks are checked on a parallel stream, so their delays and HTTP calls overlap on
        // the common fork-join pool, and the run, and so the next one, waits for the slowest. A
        // check yields a uuid only when that callback should be dropped.
        final List<UUID> toUnsubscribe = appHealthcheck.parallelStream()
                .map(this::dispatchHealthcheckNerve)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());

        if (!toUnsubscribe.isEmpty()) {
            // Unsubscribing happens after every check has finished, not while the stream runs.
            toUnsubscribe.forEach(this::unsubscribe);
        }

    }

    /**
     * Dispatch Healthcheck Nerve.
     */
    private Optional<UUID> dispatchHealthcheckNerve(MarathonSenseCallback callback) {

        // A delay applies once: it is cleared after the sleep, so later dispatches check at once.
        // If the sleep is interrupted, the delay stays set and the next dispatch sleeps again, but
        // the check still runs now.
        if (callback.getDelay() != null) {
            try {
                log.info("Evaluating health status for {} with delay {} ms",
                        callback.getInstanceName(),
                        callback.getDelay());
                Thread.sleep(callback.getDelay());
                // reset delay once it was executed
                callback.setDelay(null);
            } catch (InterruptedException e) {
                log.warn("Interrupted!", e);
                // Restore interrupted state...
                Thread.currentThread().interrupt();
            }
        }
        else {
            log.info("Evaluating health status for {}", callback.getInstanceName());
        }
        try {
            // Requests only the two fields the decision needs. A missing app, or any failure that
            // findDeployedApp turns into an empty result, removes the callback.
            Optional<DeployedService> runningApp = findDeployedApp(callback.getInstanceName(),
                    Arrays.asList("healthiness", "status"));

            if (!runningApp.isPresent()) {
                log.error("Application {} is no longer found in marathon. Removing callback {}",
                        callback.getInstanceName(), callback.getUuid());
                return Optional.of(callback.getUuid());
            }

            final DeployedService app = runningApp.get();

            // Both values are compared as strings against the enum names, so a healthy app whose
            // status is not RUNNING counts as not ready.
            if (Healthiness.HEALTHY.toString().equals(app.getHealthiness()) &&
                    ServiceStatus.RUNNING.toString().equals(app.getStatus())) {
                log.info("App {} is healthy. Executing {}",
                        callback.getInstanceName(),
                        callback.getUuid());
                // If call throws, the catch below keeps the callback subscribed, so it runs again
                // on a later dispatch.
                callback.call();
                return Optional.of(callback.getUuid());
            }
            else if (callback.getRetries() != null) {
                // Each not-ready check spends one retry. Starting at 3, the third such check
                // reaches 0 and drops the callback without calling it. With null retries the
                // callback waits indefinitely, and a start of 0 or less goes negative and never
                // matches 0.
                callback.setRetries(callback.getRetries() - 1);
                if (callback.getRetries() == 0) {
                    return Optional.of(callback.getUuid());
                }
            }
        }
        catch (Exception e) {
            // An exception, such as a server error escaping findDeployedApp, leaves the callback
            // subscribed without spending a retry; the message is logged at error level and the
            // stack trace at debug.
            log.error("Unable to check healthcheck status, message: {}", e.getMessage());
            log.debug("Unable to check healthcheck status", e);
        }

        return Optional.empty();
    }


    // Builds a body-less entity for GET requests; when no token is available, the request carries
    // no auth cookie.
    private HttpEntity<String> setHeadersRequest() {
        HttpHeaders headers = new HttpHeaders();
        Optional<String> adminToken = singleSignOnTokenResolver.getAdminToken();
        if (adminToken.isPresent()) {
            headers.set("Cookie", DCOS_ACS_AUTH_COOKIE + adminToken.get());
        }
        return new HttpEntity<>(null, headers);
    }


    private String toFindServicesUrl(DeployedServicesFilter filter) {
        // A set, so the q={q} placeholder added for both exposed and exposition tags appears only
        // once; the order of parameters in the URL follows the set's iteration and is not fixed.
        final Set<String> params = new HashSet<>();
        if (filter.getExposed() != null) {
            params.add("q={q}");
        }
        if (filter.getHealthy() != null) {
            params.add("healthy={healthy}");
        }

        if (filter.getInSaas() != null) {
            params.add("saas={saas}");
        }
        if (filter.getExpositionTags() != null && !filter.getExpositionTags().isEmpty()) {
            params.add("q={q}");
        }
        if (filter.getFields() != null && !filter.getFields().isEmpty()) {
            params.add("fields={fields}");
        }
        // Blank strings are skipped here and in the variables map alike, so placeholders and
        // entries stay in step.
        if (StringUtils.isNotBlank(filter.getTenant())) {
            params.add("tenant={tenant}");
        }

        if (StringUtils.isNotBlank(filter.getModel())) {
            params.add("model={model}");
        }
        if (StringUtils.isNotBlank(filter.getService())) {
            params.add("service={service}");
        }
        if (StringUtils.isNotBlank(filter.getServiceLabel())) {
            params.add("service_label={service_label}");
        }
        if (StringUtils.isNotBlank(filter.getVersion())) {
            params.add("version={version}");
        }

        String url = "/v1/services";
        if (!params.isEmpty()) {
            url += "?" + params.stream().collect(Collectors.joining("&"));
        }
        return url;
    }

    private Map<String, String> toFindServicesUriVariables(DeployedServicesFilter filter) {
        Map<String, String> variables = new HashMap<>();
        // Terms from exposed and from the exposition tags share the single q variable. For
        // example, exposed=true with tags [a, b] gives exposition.pattern:*, exposition.tags:a and
        // exposition.tags:b joined by " AND " in set order, while exposed=false contributes
        // -exposition.pattern instead.
        final Set<String> queryTerms = new HashSet<>();

        if (filter.getExposed() != null) {
            if (filter.getExposed()) {
                queryTerms.add("exposition.pattern:*");
            }
            else {
                queryTerms.add("-exposition.pattern");
            }
        }
        if (filter.getHealthy() != null) {
            // Booleans are sent as the strings "true" or "false".
            variables.put("healthy", filter.getHealthy().toString());
        }
        if (filter.getInSaas() != null) {
            variables.put("saas", filter.getInSaas().toString());
        }
        if (filter.getExpositionTags() != null && !filter.getExpositionTags().isEmpty()) {
            filter.getExpositionTags().forEach(t -> queryTerms.add("exposition.tags:" + t));
        }
        if (filter.getFields() != null && !filter.getFields().isEmpty()) {
            // Fields are comma-joined, so [name, status] becomes "name,status".
            variables.put("fields", filter.getFields().stream().collect(Collectors.joining(",")));
        }

        if (StringUtils.isNotBlank(filter.getModel())) {
            variables.put("model", filter.getModel());
        }
        if (StringUtils.isNotBlank(filter.getService())) {
            variables.put("service", filter.getService());
        }
        if (StringUtils.isNotBlank(filter.getServiceLabel())) {
            variables.put("service_label", filter.getServiceLabel());
        }
        if (StringUtils.isNotBlank(filter.getVersion())) {
            variables.put("version", filter.getVersion());
        }

        if (StringUtils.isNotBlank(filter.getTenant())) {
            variables.put("tenant", filter.getTenant());
        }

        if (!queryTerms.isEmpty()) {
            // Added only when terms exist, which happens under the same condition that adds q={q}
            // to the URL: exposed is non-null or the tag list is non-empty.
            variables.put("q", queryTerms.stream().collect(Collectors.joining(" AND ")));
        }

        return variables;
    }

    private String toGetServiceUrl(List<String> fieldsToReturn) {
        String url = "/v1/services/{id}";
        // A null or empty list adds no fields parameter, leaving the field selection to the
        // service.
        if (fieldsToReturn != null && !fieldsToReturn.isEmpty()) {
            url += "?fields={fields}";
        }
        return url;
    }

    private Map<String, String> toGetServiceUriVariables(String id, List<String> fieldsToReturn) {
        Map<String, String> variables = new HashMap<>();
        variables.put("id", id);
        if (fieldsToReturn != null && !fieldsToReturn.isEmpty()) {
            // Joined with commas, so healthiness and status from the health check become
            // "healthiness,status".
            variables.put("fields", fieldsToReturn.stream().collect(Collectors.joining(",")));
        }

        return variables;
    }

}
