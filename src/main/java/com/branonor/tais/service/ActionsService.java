/*
 * Evaluates lists of configured actions and turns each into an ActionResponse. evaluateActions
 * first runs each action's JavaScript guard; if any guard fails to evaluate, only error responses
 * are returned and no action runs. Otherwise, actions whose guard is true or absent get an SDL
 * parser when they need one. They are then dispatched by type to handlers that set a REST client,
 * URL, credentials or cookies on the action before calling execute. Most handlers report failures
 * as error responses rather than throwing, and several rewrite the action's path only for the
 * length of one call.
 */
package com.branonor.tais.service;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.branonor.mesos.api.ApiBuilder;
import com.branonor.mesos.api.MesosApi;
import com.branonor.tais.actions.GosecAclAction;
import com.branonor.tais.actions.GosecGroupsAction;
import com.branonor.tais.actions.GosecUsersAction;
import com.branonor.tais.actions.SDLAction;
import com.branonor.tais.actions.SDLRestAction;
import com.branonor.tais.cns.exceptions.DcosTokenException;
import com.branonor.tais.cns.exceptions.MarathonSecretException;
import com.branonor.tais.cns.exceptions.MesosSecretException;
import com.branonor.tais.config.BrainProperties;
import com.branonor.tais.config.GosecManagementBuilder;
import com.branonor.tais.persistence.model.ErrorConcept;
import com.branonor.tais.persistence.model.service.action.Action;
import com.branonor.tais.persistence.model.service.action.ActionResponse;
import com.branonor.tais.persistence.model.service.action.EvaluableAction;
import com.branonor.tais.persistence.model.service.action.ManagementAction;
import com.branonor.tais.persistence.model.service.action.RestAction;
import com.branonor.tais.persistence.model.service.action.RestAuthenticatedAction;
import com.branonor.tais.persistence.model.service.action.SchedulerAction;
import com.branonor.tais.persistence.model.service.action.scheduler.FrameworkNameLocator;
import com.branonor.tais.persistence.model.service.action.scheduler.MarathonSchedulerLocator;
import com.branonor.tais.persistence.model.service.action.scheduler.SchedulerLocator;
import com.branonor.tais.sdl.SDLParser;
import com.branonor.tais.security.RestBuilder;
import com.branonor.tais.senses.service.MarathonSense;
import com.branonor.tais.senses.service.MarathonUtils;
import com.branonor.tais.senses.service.ShivaService;
import com.branonor.tais.senses.service.VaultSense;
import com.branonor.tais.senses.service.model.FrameworkToolkit;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import mesosphere.marathon.client.model.v2.VersionedApp;

import okhttp3.Credentials;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class ActionsService {

    private static final Logger log = LoggerFactory.getLogger(ActionsService.class);
    @Autowired private RestBuilder restBuilder;
    @Autowired private ShivaService shiva;
    @Autowired private GosecManagementBuilder management;
    @Autowired private VaultSense vaultSense;
    @Autowired private MarathonSense marathonSense;
    @Autowired private BrainProperties configuration;

    /**
     * TRUE and FALSE are a guard's boolean result. COMPILATION_ERRORS covers both a script
     * exception and a result that is not a Boolean.
     */
    public enum ActionEvaluationState {
        TRUE, FALSE, COMPILATION_ERRORS
    }

    /**
     * One engine is shared by all guards, so variables defined by one expression stay visible to
     * later ones. Guards are evaluated one at a time, since requests and callbacks share it.
     */
    private ScriptEngine scriptEngine = new ScriptEngineManager().getEngineByName("javascript");

    /**
     * When the first pass finds no errors, every guard is evaluated a second time in the run pass.
     * A guard that changes state in the shared engine therefore runs twice.
     */
    public List<ActionResponse> evaluateActions(List<? extends Action> actions) {

        // An action with id a1 whose guard fails gives "Evaluation expression failed for action
        // a1. Please, check logs for further information." An action without an id gets the
        // unnamed wording instead.
        List<ActionResponse> responses = actions.stream()
                .filter(action -> isEvaluable(action) == ActionEvaluationState.COMPILATION_ERRORS)
                .map(action -> ActionResponse.builder().errors(Arrays.asList(new ErrorConcept
                        (ErrorConcept.GENERAL_ERROR,
                                "Evaluation expression failed" + (action.getId() != null ? " for " +
                                        "action ".concat(action.getId()) : " for some unnamed " +
                                        "actions") + ". Please, check logs " +
                                        "for further information."))).id(action.getId()).build())
                .distinct()
                .collect(Collectors.toList());

        // A single broken guard blocks the whole list: the error responses are returned and no
        // action is executed.
        if (responses.isEmpty()) {

            // Actions whose guard is FALSE are dropped without a response. The returned list can
            // therefore be shorter than the input and does not line up with it by index.
            responses = actions.stream()
                    .filter(action -> isEvaluable(action) == ActionEvaluationState.TRUE)
                    .map(action -> configureSDL(action))
                    .map(action -> evaluateByType(action))
                    .map(pair -> {
                        // Each response takes the id of the action it came from, replacing any id
                        // the handler set.
                        pair.getRight().setId(pair.getLeft().getId());
                        return pair;
                    })
                    .map(response -> response.getRight())
                    .collect(Collectors.toList());
        }

        return responses;
    }

    /**
     * SchedulerAction, ManagementAction and GosecAclAction are all later passed to
     * evaluateRestAction, so they must be tested before the general RestAction branch. Reordering
     * would skip their endpoint, cookie or policy set-up. The final branch calls execute directly,
     * with no catch around it.
     */
    private Pair<Action, ActionResponse> evaluateByType(Action action) {
        if (action instanceof SchedulerAction) {
            return Pair.of(action, evaluateSchedulerAction((SchedulerAction) action));
        } else if (action instanceof ManagementAction) {
            return Pair.of(action, evaluateManagementAction((ManagementAction) action));
        } else if (action instanceof RestAuthenticatedAction) {
            return Pair.of(action, evaluateRestAuthenticatedAction((RestAuthenticatedAction)
                    action));
        } else if (action instanceof GosecAclAction) {
            return Pair.of(action, evaluateGosecAclAction((GosecAclAction) action));
        } else if (action instanceof GosecUsersAction) {
            return Pair.of(action, evaluateGosecUsersAction((GosecUsersAction) action));
        } else if (action instanceof GosecGroupsAction) {
            return Pair.of(action, evaluateGosecGroupAction((GosecGroupsAction) action));
        } else if (action instanceof RestAction) {
            return Pair.of(action, evaluateRestAction((RestAction) action));
        } else {
            return Pair.of(action, action.execute());
        }
    }

    /**
     * An action with no guard, or of a type that has none, counts as TRUE. A guard that returns,
     * for example, the string "true" instead of a Boolean counts as COMPILATION_ERRORS.
     */
    private synchronized ActionEvaluationState isEvaluable(Action action) {
        if (action instanceof EvaluableAction) {

            if (((EvaluableAction) action).getEvaluate() != null) {
                try {
                    Object result = scriptEngine.eval(((EvaluableAction) action).getEvaluate());

                    if (result instanceof Boolean) {
                        return Boolean.parseBoolean(String.valueOf(result)) ? ActionEvaluationState
                                .TRUE : ActionEvaluationState.FALSE;
                    }
                    // Throwing here sends a non-boolean result through the same logging and
                    // COMPILATION_ERRORS return as a script that fails to run.
                    throw new ScriptException("expected return type for expression " +
                            ((EvaluableAction) action).getEvaluate() + " is not boolean");
                } catch (ScriptException e) {
                    log.error("Unable to evaluate expression {} for action {} due to {}",
                            ((EvaluableAction) action).getEvaluate(), action.toString(),
                            e.getMessage());
                    return ActionEvaluationState.COMPILATION_ERRORS;
                }
            }

            return ActionEvaluationState.TRUE;

        }
        return ActionEvaluationState.TRUE;
    }


    /**
     * Every evaluation gives an SDLAction a new SDLParser, built from the configured scan setting.
     */
    private Action configureSDL(Action action) {
        if (action instanceof SDLAction) {
            ((SDLAction) action).setSdl(new SDLParser(configuration.getSdl().getScan()));
        }
        return action;
    }


    Optional<VersionedApp> findVersionedApp(String marathonAppId) {
        return marathonSense.getRunningApp(marathonAppId);
    }

    /**
     * The locator is the one set by ActionBasedService. Any exception thrown while finding the
     * endpoint or calling it becomes a general error response.
     */
    ActionResponse evaluateSchedulerAction(SchedulerAction action) {

        try {
            Optional<String> schedulerEndPoint = findSchedulerEndpoint(action.getSchedulerLocator
                    ());
            // No endpoint means a validation error response, and the action is not executed.
            if (!schedulerEndPoint.isPresent()) {
                log.warn("SchedulerAction not executed, unable to find SchedulerEndpoint for " +
                                "instance: {}", action.getSchedulerLocator().getNameLocator()
                );
                return ActionResponse.builder().errors(Arrays.asList(new ErrorConcept(ErrorConcept
                        .ACTION_VALIDATION_ERROR, "Unable to find SchedulerEndPoint, Scheduler " +
                        "Action not executed"))).build();
            }
            // The endpoint is stored on the action before the REST call, so execute can use it.
            action.setSchedulerEndpoint(schedulerEndPoint.get());
            return evaluateRestAction(action);
        } catch (Exception e) {
            log.error("An error occurred during action evaluation: {}", e.getMessage());
            log.debug("An error occurred during action evaluation", e);
            return ActionResponse.builder().errors(Arrays.asList(new ErrorConcept(ErrorConcept
                    .GENERAL_ERROR, e.getMessage
                    ()))).build();
        }
    }


    ActionResponse evaluateRestAction(RestAction action) {
        try {
            // The https choice is made when the path contains "https" anywhere, not only as its
            // scheme.
            action.setClient(restBuilder.buildRestTemplate(action.getPath().contains("https")));
            return action.execute();
        } catch (Exception e) {
            log.error("An error occurred during action evaluation: {}", e.getMessage());
            log.debug("An error occurred during action evaluation", e);
            return ActionResponse.builder().errors(Arrays.asList(new ErrorConcept(ErrorConcept
                    .GENERAL_ERROR, e.getMessage
                    ()))).build();
        }
    }


    ActionResponse evaluateGosecAclAction(GosecAclAction action) {
        String baseUrl = configuration.getGosec().getServices().getUrl();
        String path = action.getPath();
        // The action's path is rewritten in place to the service base URL plus its own path, and
        // put back when the run ends, so a later run of the same action does not prefix it again.
        action.setPath(baseUrl.concat(path));
        try {
            RestTemplate template = restBuilder.buildRestTemplate(baseUrl.contains("https"));
            // Lists the tenant's policies. The pid of the first policy whose description equals
            // the action's name is copied onto the action; when none matches, the pid is left as
            // it was.
            ResponseEntity<ArrayNode> response = template.exchange(baseUrl.concat("/policies?tid" +
                    "=").concat(action.getTenant ()), HttpMethod.GET, HttpEntity.EMPTY, ArrayNode
                    .class);

            // Any status other than 200 gives a 503 response, and the action is not executed.
            if (HttpStatus.OK.equals(response.getStatusCode())) {
                Optional<String> existingPolicy = StreamSupport.stream(Spliterators
                        .spliteratorUnknownSize(response.getBody().elements(), 0), false)
                        .filter(json -> action.getName().equals(json.get("description").asText()))
                        .map(json -> json.get("pid").asText())
                        .findFirst();
                if (existingPolicy.isPresent()) {
                    action.setPid(existingPolicy.get());
                }
                return evaluateRestAction(action);
            }
            return ActionResponse.builder()
                    .code(HttpStatus.SERVICE_UNAVAILABLE.value())
                    .errors(Arrays.asList(new ErrorConcept(ErrorConcept.ACTION_VALIDATION_ERROR,
                            "gosec-services-daas is unavailable at this moment"))).build();
        } catch (Exception e) {
            // evaluateRestAction catches its own failures, so this branch mostly covers the policy
            // lookup. For example, a policy missing a description field makes json.get return null
            // and throw, which gives a 500 response.
            return ActionResponse.builder()
                    .code(HttpStatus.INTERNAL_SERVER_ERROR.value())
                    .errors(Arrays.asList(new ErrorConcept(ErrorConcept.ACTION_VALIDATION_ERROR, e
                            .getMessage()))).build();
        } finally {
            action.setPath(path);
        }
    }

    ActionResponse evaluateGosecUsersAction(GosecUsersAction action) {
        return evaluateIdentitiesAction(action);
    }

    ActionResponse evaluateGosecGroupAction(GosecGroupsAction action) {
        return evaluateIdentitiesAction(action);
    }

    /**
     * No catch is needed here, because evaluateRestAction turns failures into error responses; the
     * finally block still restores the path.
     */
    private ActionResponse evaluateIdentitiesAction(SDLRestAction action) {
        String baseUrl = configuration.getGosec().getIdentities().getUrl();
        String path = action.getPath();
        // The path is rewritten in place against the identities base URL for this run only.
        action.setPath(baseUrl.concat(path));
        try {
            return evaluateRestAction(action);
        } finally {
            action.setPath(path);
        }
    }

    ActionResponse evaluateRestAuthenticatedAction(RestAuthenticatedAction action) {
        try {
            action.setClient(restBuilder.buildRestTemplate(action.getPath().contains("https")));

            // The action's credentials value names a secret in Vault, and that secret must hold
            // "user" and "pass" keys.
            Optional<Map<String, Object>> credentials = vaultSense
                    .fetchSecret(action.getCredentials());
            if (!credentials.isPresent()) {
                throw new Exception("Credentials " + action.getCredentials() + " not found in " +
                        "vault");
            }

            Object user = credentials.get().get("user");
            Object pass = credentials.get().get("pass");
            if (user == null || pass == null) {
                throw new Exception("Credentials " + action.getCredentials() + " do not contain " +
                        "\"user\" and \"pass\" keys");
            }
            // For example, user "a" and pass "b" give the header "Basic YTpi".
            String basicHeader = Credentials.basic(user.toString(), pass.toString());
            // Existing headers are cast to ObjectNode and changed in place. Any earlier
            // Authorization header is therefore overwritten, and the new one stays on the action
            // after the call.
            if(action.getHeaders() != null) {
                ((ObjectNode) action.getHeaders()).put("Authorization", basicHeader);
            } else {
                ObjectNode node = JsonNodeFactory.instance.objectNode();
                node.put("Authorization", basicHeader);
                action.setHeaders(node);
            }

            return action.execute();
        } catch (Exception e) {
            log.error("An error occurred during action evaluation: {}", e.getMessage());
            log.debug("An error occurred during action evaluation:", e);
            return ActionResponse.builder().errors(Arrays.asList(new ErrorConcept(ErrorConcept
                    .GENERAL_ERROR, e.getMessage
                    ()))).build();
        }
    }


    ActionResponse evaluateManagementAction(ManagementAction action) {

        GosecManagementAuthenticator managementAuthenticator = management
                .managementAuthenticator();
        String path = action.getPath();

        try {
            // Authentication happens before the path is rewritten. An empty result aborts the
            // action, which the catch below reports as a general error.
            Optional<Map<String, String>> cookies = managementAuthenticator.authenticate(action
                    .getManagementPath());
            if (!cookies.isPresent()) {
                throw new RuntimeException("Unable to authenticate with gosec management");
            }

            String cookiesString = "";

            // The headers are replaced with a new object on each run, so any headers configured on
            // the action are discarded.
            action.setHeaders(JsonNodeFactory.instance.objectNode());
            action.setPath(managementAuthenticator.getSsoHost().concat(action.getManagementPath())
                    .concat(action.getPath().startsWith("/") ? action.getPath() : "/"+ action.getPath())
            );

            // Each cookie adds "name=value;" and the trailing semicolon is dropped below. For
            // example, a=1 and b=2 give "a=1;b=2", in the map's iteration order.
            for(Map.Entry<String, String> cookie : cookies.get().entrySet()) {
                cookiesString = cookiesString + cookie.getKey() + "=" + cookie.getValue() + ";";
            }

            if (!cookiesString.isEmpty()) {
                ((ObjectNode) action.getHeaders()).put("Cookie", cookiesString.substring(0,
                        cookiesString.length() -1));
            }

            return evaluateRestAction(action);

        } catch (Exception e) {
            log.error("An error occurred during action evaluation: {}", e.getMessage());
            log.debug("An error occurred during action evaluation", e);
            return ActionResponse.builder().errors(Arrays.asList(new ErrorConcept(ErrorConcept
                    .GENERAL_ERROR, e.getMessage
                    ()))).build();
        } finally {
            // The path is put back, so a later run of the same action joins it to the host again.
            action.setPath(path);
        }
    }


    /**
     * Resolves the scheduler's API endpoint for a located instance. The Mesos API from Shiva's
     * framework toolkit is used when one exists; otherwise a client for the fixed leader.mesos
     * address is used. Both search by the reversed instance name and "api".
     */
    Optional<String> findSchedulerEndpoint(SchedulerLocator locator) throws MesosSecretException,
            DcosTokenException, MarathonSecretException {

        Optional<String> frameworkName = schedulerLocatorToFrameworkName(locator);
        // This is computed from the name locator before the framework name is checked, and it is
        // used by both endpoint lookups.
        String reversedInstanceName = MarathonUtils.buildReversedInstanceName(locator
                .getNameLocator());

        if (frameworkName.isPresent()) {
            Optional<FrameworkToolkit> toolkit = shiva.buildFrameworkToolkit(frameworkName.get());
            if (toolkit.isPresent()) {
                return toolkit.get().getMesosApi().findApiEndpoint(reversedInstanceName, "api");
            }
            MesosApi mesosApi = ApiBuilder.build("http://leader.mesos:5050", MesosApi.class);
            return mesosApi.findApiEndpoint(reversedInstanceName, "api");
        }

        // Reached only when no framework name was resolved, such as when the Marathon app is not
        // running.
        log.error("Application " + locator.getNameLocator() + " not found in marathon");
        return Optional.empty();
    }

    /**
     * A Marathon locator starts from the running app's id, which the DCOS_PACKAGE_FRAMEWORK_NAME
     * label replaces when present. A FrameworkNameLocator supplies the name directly.
     */
    private Optional<String> schedulerLocatorToFrameworkName(SchedulerLocator locator) {

        String frameworkName = null;

        if (locator instanceof MarathonSchedulerLocator) {
            Optional<VersionedApp> app = findVersionedApp(locator.getNameLocator());
            // A Marathon app that is not running resolves to no framework name, so the caller logs
            // an error and returns empty.
            if (!app.isPresent()) {
                return Optional.empty();
            }
            frameworkName = app.get().getId();
            if (app.get().getLabels() != null && app.get().getLabels().containsKey
                    ("DCOS_PACKAGE_FRAMEWORK_NAME")) {
                frameworkName = app.get().getLabels().get("DCOS_PACKAGE_FRAMEWORK_NAME");
            }
        } else if (locator instanceof FrameworkNameLocator) {
            frameworkName = locator.getNameLocator();
        }

        return Optional.of(frameworkName);
    }
}
