/*
 * Wraps a Marathon client and a REST template to read, restart, deploy, update and scale apps, and
 * runs a scheduled loop over health-check callbacks. Reads go through the Marathon client held in
 * a static field. Writes serialize an App to JSON and send it through the REST template, and a
 * response with an unexpected status becomes a list of ErrorConcept. dispatch fetches the
 * health-check callbacks from the inherited inspect, checks each app with calculateHealthy and
 * calculateStatus, and unsubscribes callbacks that have fired, lost their app or run out of
 * retries.
 */
package com.branonor.tais.senses.service;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.branonor.tais.cns.EventLoopSense;
import com.branonor.tais.cns.interfaces.MarathonSenseInterface;
import com.branonor.tais.cns.nerves.MarathonNerves;
import com.branonor.tais.persistence.model.ErrorConcept;
import com.branonor.tais.senses.service.model.MarathonSenseCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import mesosphere.marathon.client.Marathon;
import mesosphere.marathon.client.model.v2.App;
import mesosphere.marathon.client.model.v2.Deployment;
import mesosphere.marathon.client.model.v2.GetAppResponse;
import mesosphere.marathon.client.model.v2.GetAppsResponse;
import mesosphere.marathon.client.model.v2.Result;
import mesosphere.marathon.client.model.v2.VersionedApp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

@Service
public class MarathonSense extends MarathonSenseInterface<MarathonNerves, MarathonSenseCallback> implements EventLoopSense {

    private static final Logger log = LoggerFactory.getLogger(MarathonSense.class);

    /**
     * Status codes from calculateStatus; they share values 0 to 2 with the health codes below, so
     * the two sets must not be compared with each other.
     */
    public static final int STATUS_DEPLOYING = 0;

    public static final int STATUS_SUSPENDED = 1;

    public static final int STATUS_RUNNING = 2;

    public static final int STATUS_WAITING = 3;

    public static final int UNHEALTHY = 0;

    public static final int HEALTHY = 1;

    public static final int UNKNOWN = 2;

    /**
     * Static and set by the autowired setter, so every instance shares one client; only
     * getRunningApps checks it for null, and in the other calls a null client ends in their catch
     * blocks.
     */
    private static Marathon marathon;

    public static final String UNAUTHORIZED_MSG =
            "Authentication with marathon has failed, please try again in a few seconds";

    @Autowired
    private RestTemplate marathonRestClient;

    /**
     * Built in initialize and used only to parse error bodies in
     * getErrorConceptsFromMarathonResponse.
     */
    private ObjectMapper mapper;

    @Autowired
    private void setMarathon(Marathon marathon){
        MarathonSense.marathon = marathon;
    }

    @PostConstruct
    private void initialize(){
        this.mapper = new ObjectMapper();
        this.mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    /**
     * Gives an empty list when there is no client, the response is null or the call throws;
     * otherwise gives the list the response carries.
     */
    public List<VersionedApp> getRunningApps() {
        try {

            if(marathon == null) {
                return Collections.emptyList();
            }
            GetAppsResponse apps = marathon.getApps();

            if (apps != null) {
                return apps.getApps();
            }

        } catch (Exception e) {
            log.error("Unable to fetch marathon running apps due to {}", e.getMessage());
            log.debug("Unable to fetch marathon running apps", e);
        }

        return Collections.emptyList();
    }

    public Optional<VersionedApp> getRunningApp(String appId) {
        Optional<VersionedApp> out = Optional.empty();
        try {

            // Any failure, including an unknown id, is caught and yields empty; restartApp,
            // updateApp and the health dispatch all read empty as "app not found".
            GetAppResponse response = marathon.getApp(appId);

            out = (response == null) ? Optional.empty() : Optional.of(response.getApp());

        } catch (Exception e) {
            log.error("Unable to find app {} due to {}",appId, e.getMessage());
            log.debug("Unable to find app", e);
        }
        return out;
    }

    /**
     * Returns false when no deployment touches the app or the lookup fails. Otherwise it returns
     * true only when the first current action of the first matching deployment is "StopApplication".
     */
    public boolean isAppDeleted(String appId) {
        boolean isDeleted = false;
        try {

            List<Deployment> deployments = marathon.getDeployments();

            // Keeps only deployments whose affected apps list contains appId as an exact string.
            deployments = deployments.stream().filter(x -> x.getAffectedApps().contains(appId)).collect(Collectors.toList());

            if(deployments.isEmpty()) {
                return isDeleted;
            }

            // Only the first current action of the first matching deployment is checked; later
            // actions or deployments are ignored.
            Optional<Deployment.Action> action = deployments.get(0).getCurrentActions().stream().findFirst();
            return action.isPresent() && "StopApplication".equals(action.get().getType());

        } catch (Exception e) {
            log.error("Unable to find apps in deployment  while looking for app {} due to {}", appId, e.getMessage());
            log.debug("Unable to find apps in deployment", e);
        }

        return isDeleted;
    }

    public Optional<Result> restartApp(String appId) {

        Optional<Result> out = Optional.empty();

        // The app is looked up first, so an unknown id returns empty without calling restart.
        if (getRunningApp(appId).isPresent()) {
            try {

                Result response = marathon.restartApp(appId, true);

                out = (response == null) ? Optional.empty() : Optional.of(response);
            } catch (Exception e) {
                log.error("Unable to restart marathon app {}, message: {}", appId, e.getMessage());
                log.debug("Unable to restart marathon app", e);
            }
        }
        return out;

    }

    public Optional<List<ErrorConcept>> deployApp(App app) {

        Optional<List<ErrorConcept>> errorConcepts = Optional.empty();
        try {

            log.info(app.toString());

            String json = extractJsonFromApp(app);

            HttpEntity<String> request = new HttpEntity<String>(json, null);

            ResponseEntity<String> response = marathonRestClient.exchange("/v2/apps", HttpMethod.POST, request, String.class);

            // Any status other than 201, including other 2xx codes, is turned into error concepts;
            // an empty Optional means success.
            if (!response.getStatusCode().equals(HttpStatus.CREATED)) {
                errorConcepts = getErrorConceptsFromMarathonResponse(response);
            }

        } catch (Exception e) {
            // An exception becomes a single GENERAL_ERROR holding its message.
            errorConcepts = Optional.of(Arrays.asList(new ErrorConcept(ErrorConcept.GENERAL_ERROR, e.getMessage())));
            log.error("Unable to deploy app due to {}", e.getMessage());
            log.debug("Unable to deploy app", e);

        }
        return errorConcepts;
    }

    /**
     * Mutates the given App, because its constraints are cleaned in place; null fields are left
     * out of the JSON. Example: constraints [["hostname","UNIQUE"],["",""]] become
     * [["hostname","UNIQUE"]].
     */
    public String extractJsonFromApp(App app) throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        removeEmptyConstraints(app);
        return objectMapper.writeValueAsString(app);
    }

    private void removeEmptyConstraints(App app) {
        if (Objects.nonNull(app.getConstraints())) {
            // Blank strings are removed from each constraint, then constraints left empty are
            // dropped, so ["a",""] becomes ["a"].
            app.setConstraints(app.getConstraints().stream()
                    .map(lc -> lc.stream().filter(StringUtils::hasText).collect(Collectors.toList()))
                    .filter(lc -> !lc.isEmpty()).collect(Collectors.toList()));
        }
    }

    /**
     * Only updates an app that getRunningApp finds; otherwise it returns a single "not found"
     * error. Here success is 200, not 201.
     */
    public Optional<List<ErrorConcept>> updateApp(App app) {

        Optional<List<ErrorConcept>> errorConcepts = Optional.empty();

        if (getRunningApp(app.getId()).isPresent()) {
            try {

                log.info(app.toString());

                String json = extractJsonFromApp(app);

                HttpEntity<String> request = new HttpEntity<String>(json, null);

                // Makes the id a path segment: "web" becomes "/web" and "/web" stays, giving
                // "/v2/apps/web?force=true".
                String appId = app.getId() != null && app.getId().startsWith("/") ? app.getId() : "/".concat(app.getId());

                ResponseEntity<String> response = marathonRestClient.exchange("/v2/apps".concat(appId).concat("?force" +
                        "=true"),HttpMethod.PUT, request, String.class);

                if (!response.getStatusCode().equals(HttpStatus.OK)) {
                    errorConcepts = getErrorConceptsFromMarathonResponse(response);
                }

            } catch (Exception e) {
                errorConcepts = Optional.of(Arrays.asList(new ErrorConcept(ErrorConcept.GENERAL_ERROR, e.getMessage())));
                log.error("Unable to deploy app due to {}", e.getMessage());
                log.debug("Unable to deploy app", e);

            }
        } else {
            errorConcepts = Optional.of(Arrays.asList(new ErrorConcept(ErrorConcept.GENERAL_ERROR, app.getId() + " is not found")));
        }

        return errorConcepts;

    }

    /**
     * Builds an App with only id and instances set, so after null fields are dropped the PUT body
     * carries just those values.
     */
    public Optional<List<ErrorConcept>> scaleApp(String appId, Integer instances) {
        App app = new App();
        app.setInstances(instances);
        app.setId(appId);
        return updateApp(app);
    }

    /**
     * fixedDelay starts the next run 10 s after the previous run ends, so callbacks that sleep for
     * their delay push back the next cycle.
     */
    @Scheduled(fixedDelay = 10000)
    public void dispatch() {

        List<UUID> toUnsubscribe = new ArrayList<>();

        List<MarathonSenseCallback> appHealthcheck = inspect(MarathonNerves.HEALTHCHECK_NERVE);

        // Callbacks are evaluated in parallel and each returns its UUID when it should be removed;
        // unsubscribing waits until every callback has been evaluated.
        toUnsubscribe.addAll(appHealthcheck.parallelStream()
                .map(call -> dispatchHealthcheckNerve(call))
                .filter(call -> call.isPresent())
                .map(call -> call.get())
                .collect(Collectors.toList())
        );

        if (!toUnsubscribe.isEmpty()) {
            toUnsubscribe.forEach(uuid -> unsubscribe(uuid));
        }

    }


    /**
     * Returns the callback's UUID when the app is gone, when the app is healthy and running (after
     * the callback has fired), or when retries reach zero. It returns empty to keep the callback
     * for the next cycle, including after an exception.
     */
    private Optional<UUID> dispatchHealthcheckNerve(MarathonSenseCallback callback) {
        if (callback.getDelay() != null) {

            try {
                log.info("Evaluating health status for {} with delay {} ms", callback.getInstanceName(),
                        callback.getDelay());
                // The delay is cleared after a full sleep, so it applies once. If the sleep is
                // interrupted the callback waits for the next cycle with its delay still set.
                Thread.sleep(callback.getDelay());
                callback.setDelay(null);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that Thread.sleep cleared before giving up on this
                // cycle.
                Thread.currentThread().interrupt();
                return Optional.empty();
            }
        } else {
            log.info("Evaluating health status for {}", callback.getInstanceName());
        }

        try {

            Optional<VersionedApp> runningApp = getRunningApp(callback.getInstanceName());


            if (!runningApp.isPresent()) {

                log.error("Application {} is no longer found in marathon. Removing callback {}",
                        callback.getInstanceName(), callback.getUuid());
                return Optional.of(callback.getUuid());
            }

            if ((HEALTHY == calculateHealthy(runningApp.get())) && (STATUS_RUNNING ==
                    calculateStatus(runningApp.get()))) {
                log.info("App {} is healthy. Executing {}", callback.getInstanceName(), callback.getUuid());
                // If call throws, the catch below returns empty, so the callback stays subscribed
                // and may run again next cycle.
                callback.call();
                return Optional.of(callback.getUuid());
            } else {
                // Null retries means the callback is retried without limit. Example: retries 3 is
                // removed after the third check that is not healthy and running (3→2→1→0).
                if (callback.getRetries() != null) {
                    callback.setRetries(callback.getRetries() - 1);
                    if (callback.getRetries() == 0) {
                        return Optional.of(callback.getUuid());
                    }
                }
            }

        } catch (Exception e) {
            log.error("Unable to check healthcheck status, message: {}", e.getMessage());
            log.debug("Unable to check healthcheck status", e);
        }
        return Optional.empty();
    }

    /**
     * Checks run in order: any deployment gives DEPLOYING whatever the task counts. Example:
     * running 0, instances 0, staged 0 gives SUSPENDED; running 2 gives RUNNING; running 0 with
     * instances 3 and staged 0 falls through to WAITING.
     */
    public static int calculateStatus(VersionedApp app) {
        if (app.getDeployments() != null && app.getDeployments().size() > 0) {
            return STATUS_DEPLOYING;
        }

        if ((app.getTasksRunning() == 0) && (app.getInstances() == app.getTasksRunning()) && (app.getTasksStaged()
                == 0)) {
            return STATUS_SUSPENDED;
        }

        if (app.getTasksRunning() > 0) {
            return STATUS_RUNNING;
        }

        if ((app.getTasksRunning() == 0) && (app.getTasksStaged() > 0)) {
            return STATUS_WAITING;

        }

        // Every case that is not deploying, suspended or running ends as WAITING, whether or not
        // tasks are staged.
        return STATUS_WAITING;
    }

    /**
     * Example: healthy 3, running 3, unhealthy 0 gives HEALTHY; healthy 2, running 3 gives
     * UNKNOWN; any unhealthy task gives UNHEALTHY; all zero gives UNKNOWN. An app with no healthy
     * tasks never counts as HEALTHY.
     */
    public static int calculateHealthy(VersionedApp app) {
        int statusHealth = UNKNOWN;
        if ((app.getTasksHealthy() > 0) || (app.getTasksRunning() > 0) || (app.getTasksUnhealthy() > 0)) {
            if (app.getTasksUnhealthy() > 0) {
                statusHealth = UNHEALTHY;
            } else if ((app.getTasksHealthy() > 0) && (app.getTasksHealthy().equals(app.getTasksRunning()))) {
                statusHealth = HEALTHY;
            }

        }

        return statusHealth;
    }

    /**
     * Get a list of ErrorConcept, corresponding to marathon response errors
     */
    private Optional<List<ErrorConcept>> getErrorConceptsFromMarathonResponse(ResponseEntity<String> response) {
        // Always returns a present Optional; the list can be empty when a body carries no details.
        List<ErrorConcept> output = new ArrayList<>();
        try {
            if (HttpStatus.UNAUTHORIZED == response.getStatusCode()){
                output.add(new ErrorConcept(ErrorConcept.GENERAL_ERROR, UNAUTHORIZED_MSG));
            } else if (HttpStatus.CONFLICT == response.getStatusCode()) {
                // A 409 conflict becomes DUPLICATED_DEPLOYMENT_ERROR with the body's "message"
                // text.
                JsonNode errors = mapper.readTree(response.getBody());
                output.add(new ErrorConcept(ErrorConcept.DUPLICATED_DEPLOYMENT_ERROR, errors.get("message").asText()));
            } else {
                JsonNode errors = mapper.readTree(response.getBody());
                if (HttpStatus.CONFLICT == response.getStatusCode()) {
                    output.add(new ErrorConcept(ErrorConcept.GENERAL_ERROR, errors.get("message").asText()));
                } else if (errors != null && errors.has("details")) {
                    errors.get("details").elements().forEachRemaining(d -> {
                        ArrayNode errorList = (ArrayNode)d.get("errors");
                        if (errorList != null) {
                            errorList.elements().forEachRemaining(e -> output.add(new ErrorConcept(ErrorConcept.GENERAL_ERROR,
                                    e.asText(), d.get("path").asText())));
                        }
                    });
                }
            }
        } catch (Exception e) {
            // A body that fails to parse, or lacks a field read above, adds one GENERAL_ERROR with
            // the exception message.
            output.add(new ErrorConcept(ErrorConcept.GENERAL_ERROR, e.getMessage()));
        }

        return Optional.of(output);
    }
}
