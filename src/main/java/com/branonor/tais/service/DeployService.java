/*
 * Turns a deploy request for a descriptor, identified by service, model and version, into a
 * deployment and runs it through the knowledge rules. The request JSON is checked against a
 * schema, flattened into deployment parameters and interpolated, then memorized in a DeploySession
 * whose rules report errors. The same descriptor data feeds schema building, which filters
 * parameters by level and tenant and merges a descriptor with its inheritance tree. For an app
 * already running, its env values are mapped back onto the descriptor's sections to rebuild the
 * deploy JSON. Pre-install and post-install actions are interpolated against the deployment and
 * evaluated, post-install ones from a health-check callback; most lookups call get() on
 * knowledgeConfig.universeSession(), so that session must be present.
 */
package com.branonor.tais.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.branonor.tais.actions.TargetedAction;
import com.branonor.tais.actions.TenantBasedAction;
import com.branonor.tais.cns.nerves.MarathonNerves;
import com.branonor.tais.concurrency.DeploySession;
import com.branonor.tais.config.BrainProperties;
import com.branonor.tais.config.GosecManagementBuilder;
import com.branonor.tais.config.KnowledgeConfig;
import com.branonor.tais.controller.exceptions.DescriptorNotFoundException;
import com.branonor.tais.controller.model.UniverseServiceModel;
import com.branonor.tais.controller.model.UniverseServiceParameter;
import com.branonor.tais.controller.model.UniverseServiceSection;
import com.branonor.tais.helpers.CacheGosec;
import com.branonor.tais.helpers.TenantResolver;
import com.branonor.tais.persistence.model.Concept;
import com.branonor.tais.persistence.model.ErrorConcept;
import com.branonor.tais.persistence.model.GlobalParameter;
import com.branonor.tais.persistence.model.Parameter;
import com.branonor.tais.persistence.model.Persistable;
import com.branonor.tais.persistence.model.ServiceConfigurationParameter;
import com.branonor.tais.persistence.model.ServiceDeployment;
import com.branonor.tais.persistence.model.ServiceDeploymentParameter;
import com.branonor.tais.persistence.model.marathon.DeployedService;
import com.branonor.tais.persistence.model.marathon.DeployedServiceTask;
import com.branonor.tais.persistence.model.marathon.Healthiness;
import com.branonor.tais.persistence.model.secret.SecretInfo;
import com.branonor.tais.persistence.model.service.ServiceConfiguration;
import com.branonor.tais.persistence.model.service.action.Action;
import com.branonor.tais.persistence.model.service.action.RestAction;
import com.branonor.tais.persistence.model.service.action.RestAuthenticatedAction;
import com.branonor.tais.persistence.model.service.action.SchedulerAction;
import com.branonor.tais.persistence.model.service.action.scheduler.FrameworkNameLocator;
import com.branonor.tais.persistence.model.service.action.scheduler.MarathonSchedulerLocator;
import com.branonor.tais.persistence.model.service.discovery.ServiceDependency;
import com.branonor.tais.persistence.model.service.prerequisites.Prerequisite;
import com.branonor.tais.persistence.model.service.prerequisites.PrerequisiteDiscovery;
import com.branonor.tais.persistence.model.service.prerequisites.PrerequisiteManagement;
import com.branonor.tais.persistence.model.service.prerequisites.PrerequisiteMarathon;
import com.branonor.tais.persistence.model.service.prerequisites.PrerequisiteRest;
import com.branonor.tais.persistence.model.service.prerequisites.PrerequisiteRestAuthenticated;
import com.branonor.tais.persistence.model.service.prerequisites.PrerequisiteScheduler;
import com.branonor.tais.prerequisites.sdl.PrerequisiteDependency;
import com.branonor.tais.repository.KnowledgeRepository;
import com.branonor.tais.repository.filter.RulesFilterBuilder;
import com.branonor.tais.senses.service.DiscoverySense;
import com.branonor.tais.senses.service.GosecSense;
import com.branonor.tais.senses.service.MarathonServicesSense;
import com.branonor.tais.senses.service.MarathonUtils;
import com.branonor.tais.senses.service.model.MarathonSenseCallback;
import com.branonor.tais.service.exception.DeployGenerationException;
import com.branonor.tais.service.exception.SchemaGenerationException;
import com.branonor.tais.service.model.DeploymentMarathonJsonModel;
import com.branonor.tais.service.model.InterpolationResult;
import com.branonor.tais.service.model.MarathonDeployedAppModel;
import com.branonor.tais.service.util.ConceptUtils;
import com.branonor.tais.service.util.DeploymentUtils;
import com.branonor.tais.service.util.InterpolationUtils;
import com.branonor.tais.service.util.TypeInferenceUtils;
import com.branonor.tais.service.util.VersionUtils;

import io.vavr.control.Either;
import io.vavr.control.Try;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.SerializationUtils;
import org.everit.json.schema.ValidationException;
import org.everit.json.schema.loader.SchemaLoader;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.kie.api.runtime.KieSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

@Service
public class DeployService {

    private static final Logger log = LoggerFactory.getLogger(DeployService.class);
    private final JsonNodeFactory factory = JsonNodeFactory.instance;
    /**
     * Level used when getUniverseServiceModelFromKnowledge gets a null level, so every parameter
     * whose level is at most 65535 passes the level filter.
     */
    public static final Integer MAX_LEVEL = 65535;

    public static final String BRANONOR_SERVICE = "BRANONOR_SERVICE";
    public static final String BRANONOR_SERVICE_MODEL = "BRANONOR_SERVICE_MODEL";
    public static final String BRANONOR_SERVICE_VERSION = "BRANONOR_SERVICE_VERSION";
    public static final String DCOS_SERVICE_NAME = "DCOS_SERVICE_NAME";
    public static final String DCOS_SERVICE_SCHEME = "DCOS_SERVICE_SCHEME";
    public static final String DCOS_SERVICE_PORT_INDEX = "DCOS_SERVICE_PORT_INDEX";
    public static final String DCOS_SERVICE_LANDING_PATH = "DCOS_SERVICE_LANDING_PATH";
    /**
     * Highest parameter level written into a rebuilt deploy JSON; isLevelAdvance compares each
     * parameter against it.
     */
    public static final Integer DEFAULT_LEVEL=1;

    /**
     * Injected through setKnowledgeRepository below; every read and write of knowledge concepts in
     * this class goes through it.
     */
    private KnowledgeRepository knowledgeRepository;

    @Autowired
    private KnowledgeConfig knowledgeConfig;

    @Autowired
    private InheritanceService inheritanceService;

    @Autowired
    private UniverseService universeService;

    @Autowired
    private ActionsService actionsService;

    @Autowired
    private DiscoverySense discoverySense;

    @Autowired
    private GosecManagementBuilder managementConfig;

    @Autowired
    private TenantResolver tenantResolver;

    @Autowired
    private CacheGosec cacheGosec;

    @Autowired
    private SecretsService secretsService;

    @Autowired
    private MarathonServicesSense marathonServicesSense;

    @Autowired
    private DiscoveryService discoveryService;

    @Autowired
    private GosecSense gosecSense;

    @Autowired
    private BrainProperties properties;

    /**
     * Interpolates the actions against the deployment's parameters, then points scheduler-bound
     * actions at a scheduler and stamps tenant-based ones with the deployment's tenant before
     * evaluating them. With waitForHealthyScheduler the evaluation is handed to a callback on the
     * health-check nerve for the deployment's service id, and an empty list is returned at once,
     * so errors from that later run never reach this caller.
     */
    private List<ErrorConcept> deploymentActions(List<Action> actions, ServiceDeployment deployment, boolean waitForHealthyScheduler) {
        // The peeks run in this order on each object returned by interpolation, so a later step
        // can overwrite what an earlier one set on the same action.
        List<Action> clone = getInterpolatedActions(actions, deployment).stream()
                .peek(action -> {
                    // A scheduler action is located by the deployment's own service id.
                    if (action instanceof SchedulerAction) {
                        ((SchedulerAction) action).setSchedulerLocator(new MarathonSchedulerLocator(deployment.getServiceId()));
                    }
                })
                .peek(action -> {
                    // A targeted action is then located by its own target; for an action that is
                    // also a SchedulerAction this replaces the locator set just above. A targeted
                    // action must be a SchedulerAction, or the cast throws ClassCastException.
                    if (action instanceof TargetedAction) {
                        ((SchedulerAction) action).setSchedulerLocator(new MarathonSchedulerLocator(((TargetedAction)action).getTarget()));
                    }
                })
                .peek(action -> {
                    // Tenant-based actions run under the tenant the deployment was requested for.
                    if (action instanceof TenantBasedAction) {
                        ((TenantBasedAction) action).setTenant(deployment.getTenantId());
                    }
                })
                .collect(Collectors.toList());

        if(waitForHealthyScheduler)
        {
            marathonServicesSense.subscribe(MarathonNerves.HEALTHCHECK_NERVE,
                    new MarathonSenseCallback(deployment.getServiceId(),10 * 1000L) {
                        @Override
                        public Object call() throws Exception {
                            return deployActions(deployment.getServiceId(), clone);
                        }
                    });
            // Empty here only means the evaluation was scheduled, not that it succeeded.
            return Collections.emptyList();
        }
       return deployActions(deployment.getServiceId(), clone);
   }

    @Autowired
    public void setKnowledgeRepository(KnowledgeRepository knowledgeRepository) { this.knowledgeRepository = knowledgeRepository; }

    /**
     * Builds a new list holding one interpolated action per input, in input order, from the
     * deployment's interpolation parameters. Only getInterpolated() is kept; errors carried in
     * each InterpolationResult are not looked at here.
     */
    List<Action> getInterpolatedActions(List<Action> actions, ServiceDeployment serviceDeployment) {
        List<Action> clone = new ArrayList<>(actions.size());

        actions.forEach(action -> clone.add(
                InterpolationUtils.interpolateObject(action, serviceDeployment.extractParametersForInterpolation()).getInterpolated()
        ));

        return clone;
    }

    /**
     * Evaluates the actions through actionsService and flattens the errors of every response into
     * one list, so an empty list means no action reported an error. instanceName is used only in
     * the log lines; callers decide what to do with the errors.
     */
    public List<ErrorConcept> deployActions(String instanceName, List<Action> actions) {
        List<ErrorConcept> errors;
        if((errors = actionsService.evaluateActions(actions).stream().flatMap(response -> response.getErrors().stream()).collect(Collectors.toList())).isEmpty()) {
            log.info("Actions for {} successfully evaluated", instanceName);
        }
        else {
            log.error("Errors found during action evaluation for {} deployment", instanceName);
        }

        return errors;
    }

    /**
     * Accepts a null Optional as well as an empty one; both, and a model whose post-install list
     * is null or empty, give false.
     */
    private boolean hasPostDeployActions(Optional<UniverseServiceModel> universeModel) {
        if(universeModel != null && universeModel.isPresent()) {
            return (universeModel.get().getPostInstall() != null && !universeModel.get().getPostInstall().isEmpty());
        }
        return false;
    }

    /**
     * Same null-tolerant check as hasPostDeployActions, applied to the pre-install list.
     */
    private boolean hasPreDeployActions(Optional<UniverseServiceModel> universeModel) {
        if(universeModel != null && universeModel.isPresent()) {
            return (universeModel.get().getPreInstall() != null && !universeModel.get().getPreInstall().isEmpty());
        }
        return false;
    }

    /**
     * True only when the model has a prerequisite list and at least one entry is a
     * PrerequisiteRest; other prerequisite types never trigger action execution.
     */
    @Deprecated
    private boolean hasPrerequisitesActions(Optional<UniverseServiceModel> universeModel) {
        if(universeModel != null && universeModel.isPresent() && universeModel.get().getPrerequisites() != null) {
            return universeModel.get().getPrerequisites().stream()
                    .anyMatch(prerequisite -> prerequisite instanceof PrerequisiteRest);
        }
        return false;
    }

    /**
     * Pre-install actions are evaluated synchronously, so their errors come back to the caller,
     * unlike post-install ones.
     */
    public List executePreDeployActions(Optional<UniverseServiceModel> universeModel, ServiceDeployment deployment) {
        if(hasPreDeployActions(universeModel)) {
            return deploymentActions(new ArrayList<>(universeModel.get().getPreInstall()), deployment, false);
        }
        return Collections.emptyList();
    }

    /**
     * Post-install actions wait for the health-check callback, so this returns an empty list even
     * when they later fail. deploy calls it only after the knowledge session reported no errors.
     */
    List executePostDeployActions(Optional<UniverseServiceModel> universeModel, ServiceDeployment deployment) {
        if(hasPostDeployActions(universeModel)) {
            log.info("Asynchronous execution of post-deploy actions started for {}", deployment.getServiceId());
            return deploymentActions(new ArrayList<>(universeModel.get().getPostInstall()), deployment, true);
        }
        return Collections.emptyList();
    }

    /**
     * Turns REST-style prerequisites into actions and evaluates them. If any prerequisite failed
     * to interpolate, nothing is evaluated; each interpolation error is logged and the list of
     * them is returned instead.
     */
    @Deprecated
    public List<ErrorConcept> executePrerequisiteActions(String instanceName, Optional<UniverseServiceModel> universeModel, ServiceDeployment deployment) {
        if(hasPrerequisitesActions(universeModel)) {
            List<ErrorConcept> interpolationErrors = new ArrayList<>();
            List<Action> actions = getActionsFromPreRequisites(universeModel.get().getPrerequisites(), deployment, interpolationErrors);
            if(interpolationErrors.isEmpty()) {
               return deployActions(instanceName, actions);
            }

            interpolationErrors.forEach(error -> log.error("Unable to interpolate prerequisite for {} due to {}", instanceName, error.getMessage()));

            return interpolationErrors;
        }

        return Collections.emptyList();
    }

    @Deprecated
    List<Action> getActionsFromPreRequisites(List<Prerequisite> prerequisites, ServiceDeployment deployment, List<ErrorConcept> interpolationErrors) {
        return prerequisites.stream()
                .filter(prerequisite -> prerequisite instanceof PrerequisiteRest)
                .map(prerequisite -> {
                    // Any failure while instantiating or copying leaves cloned null, and the
                    // nonNull filter below drops that prerequisite without an error.
                    Object cloned = null;
                    try {
                        cloned = prerequisite.getClass().newInstance();
                        BeanUtils.copyProperties(prerequisite, cloned);
                    } catch (Exception e) {
                    } catch (Throwable throwable) {
                    }
                    return cloned;
                })
                .filter(Objects::nonNull)
                .map(PrerequisiteRest.class::cast)
                .map(prerequisite -> {
                    InterpolationResult<PrerequisiteRest> interpolationResult = InterpolationUtils.interpolateObject(prerequisite, deployment.extractParametersForInterpolation());
                    if(!interpolationResult.isSuccessful()) {
                        interpolationErrors.addAll(interpolationResult.getErrors());
                    }
                    return interpolationResult.getInterpolated();
                })
                .filter(prerequisite -> Boolean.parseBoolean(prerequisite.getEnabled() == null ? "true" : prerequisite.getEnabled()))
                .map(this::buildRestActionFromPrerequisite)
                .collect(Collectors.toList());
    }

    @Deprecated
    private RestAction buildRestActionFromPrerequisite(PrerequisiteRest prerequisite) {
        ObjectMapper mapper = new ObjectMapper();
        RestAction action;
        // A scheduler prerequisite is located by framework name, a marathon one by app id, both
        // taken from the prerequisite's target.
        if(prerequisite  instanceof PrerequisiteScheduler) {
            action = new SchedulerAction();
            ((SchedulerAction) action).setSchedulerLocator(
                    new FrameworkNameLocator(((PrerequisiteScheduler)prerequisite).getTarget())
            );
        } else if (prerequisite  instanceof PrerequisiteMarathon) {
            action = new SchedulerAction();
            ((SchedulerAction) action).setSchedulerLocator(
                    new MarathonSchedulerLocator(((PrerequisiteMarathon)prerequisite).getTarget())
            );
        } else if (prerequisite  instanceof PrerequisiteManagement) {
            // A management call first authenticates against its management path; with no cookie
            // map the whole build throws a RuntimeException, which also ends the stream in
            // getActionsFromPreRequisites.
            final GosecManagementAuthenticator managementAuthenticator = managementConfig.managementAuthenticator();
            action = new RestAction();
            final Optional<Map<String, String>> cookies = managementAuthenticator.authenticate(((PrerequisiteManagement)prerequisite).getManagementPath());
            if(!cookies.isPresent()) {
                throw new RuntimeException("Unable to authenticate with gosec management");
            }
            String cookiesString = "";
            // An empty header object is set here so that the headers fallback below never replaces
            // it. Headers declared on a management prerequisite are therefore ignored, and the
            // path likewise skips the path fallback below.
            action.setHeaders(JsonNodeFactory.instance.objectNode());
            // The URL is the SSO host, then the management path, then the prerequisite's own path,
            // joined with no separator added: host H, management path /m and path /p give H/m/p.
            action.setPath(managementAuthenticator.getSsoHost().
                    concat(((PrerequisiteManagement) prerequisite).getManagementPath())
                    .concat(prerequisite.getPath()));
            // Each cookie becomes name=value; and the last semicolon is cut below, so cookies a=1
            // and b=2 give the header a=1;b=2, in the map's iteration order.
            for(Map.Entry<String, String> cookie : cookies.get().entrySet()) {
                cookiesString += cookie.getKey() + "=" + cookie.getValue() + ";";
            }
            // An empty cookie map leaves the header object empty, with no Cookie entry.
            if(!cookiesString.isEmpty()) {
                ((ObjectNode)action.getHeaders()).put("Cookie", cookiesString.substring(0, cookiesString.length() - 1));
            }
        } else if(prerequisite instanceof PrerequisiteRestAuthenticated) {
            PrerequisiteRestAuthenticated authenticated = (PrerequisiteRestAuthenticated) prerequisite;
            // Credentials go into the action's constructor rather than through a setter.
            action = new RestAuthenticatedAction(authenticated.getCredentials());
        } else {
            action = new RestAction();
        }

        action.setVerb(prerequisite.getVerb());
        action.setExpect(prerequisite.getExpect());
        action.setBody(mapper.convertValue(prerequisite.getBody(), JsonNode.class));
        // Only the management branch sets a path, so every other type takes the prerequisite's
        // path here.
        if(action.getPath() == null) {
            action.setPath(prerequisite.getPath());
        }
        if(action.getHeaders() == null) {
            action.setHeaders(mapper.convertValue(prerequisite.getHeaders(), JsonNode.class));
        }

        return action;
    }

    /**
     * Converts both Jackson trees to org.json objects through their JSON text, loads the schema
     * with defaults enabled and validates the deploy JSON against it. An empty list means valid; a
     * serialization failure gives one general error, and schema violations are flattened into
     * parameter errors by mapToErrorConcept.
     */
    public List<ErrorConcept> validateDeploy(JsonNode schema, JsonNode deploy) {
        ObjectMapper mapper = new ObjectMapper();

        try {
            final JSONObject rawSchema = new JSONObject(new JSONTokener(mapper.writeValueAsString(schema)));

            SchemaLoader.builder()
                    .useDefaults(true)
                    .schemaJson(rawSchema).build()
                    .load().build()
                    .validate(new JSONObject(mapper.writeValueAsString(deploy)));

            return Collections.emptyList();
        } catch (JsonProcessingException e) {
            ArrayList<ErrorConcept> out = new ArrayList<>();
            out.add(new ErrorConcept(ErrorConcept.GENERAL_ERROR,"Error parsing deploy json", null));
            return out;
        } catch (ValidationException valEx) {
            return mapToErrorConcept(valEx);
        }
    }

    /**
     * Requires general.serviceId, rejects the request when an app with that id is already found,
     * builds and interpolates the ServiceDeployment, then runs it through the knowledge session
     * for real. Post-install actions start only when no errors came back. On other errors, once a
     * deployment was built, the service is unregistered from the tenant and its secrets removed;
     * for a duplicate id nothing is removed, so the running app's registration and secrets are
     * left alone. Any exception is wrapped in DeployGenerationException.
     */
    public List<ErrorConcept> deploy(String service, String model,String version, String tenant, JsonNode deployJson) throws DeployGenerationException {
        List<ErrorConcept> errors = new ArrayList<>();
        ServiceDeployment serviceDeployment = null;
        try {
            if (deployJson.has("general")) {
                JsonNode generalSection = deployJson.get("general");
                if (generalSection.has("serviceId")) {
                    String serviceId = generalSection.get("serviceId").asText();

                    //Check if serviceId is duplicated
                    marathonServicesSense.findDeployedApp(serviceId, Arrays.asList("service", "model", "version"))
                        .ifPresent(app -> errors.add(new ErrorConcept(ErrorConcept.DUPLICATED_DEPLOYMENT_ERROR, "An application with id " + serviceId + " already exists")));
                    if(!errors.isEmpty()) {
                        return errors;
                    }

                    serviceDeployment = buildServiceDeployment(service, model, version, tenant, serviceId, deployJson);

                    // false means not simulated, so the deployment and its parameters stay in the
                    // knowledge session afterwards.
                    errors.addAll(addDeploymentConceptsToKnowledge(false, serviceDeployment));
                } else {
                    errors.add(new ErrorConcept(ErrorConcept.GENERAL_ERROR, "Missing required property", "/general/serviceId"));
                }
            } else {
                errors.add(new ErrorConcept(ErrorConcept.GENERAL_ERROR, "Missing required section", "/general"));
            }
            if(errors.isEmpty()) {
                errors.addAll(executePostDeployActions(universeService.getService(service, model, version), serviceDeployment));
            }
            else {
                // The code of every error is checked; a single duplicate error is enough to skip
                // the rollback below.
                boolean isDuplicated = errors.stream()
                        .map(ErrorConcept::getCode)
                        .anyMatch(code -> code == ErrorConcept.DUPLICATED_DEPLOYMENT_ERROR);

                if(!isDuplicated && serviceDeployment!=null) {
                    gosecSense.unregisterServiceInTenant(serviceDeployment.getServiceId());
                    secretsService.removeSecrets(serviceDeployment.getServiceId());
                }
            }
            return errors;
        } catch (Exception e) {
            throw new DeployGenerationException(e);
        }
    }

    /**
     * Looks up the descriptor named by the running app's service, model and version; any exception
     * is logged and gives empty.
     */
    public Optional<ServiceConfiguration> getServiceConfiguration(DeployedService marathonApp) {
        Optional<ServiceConfiguration> sc = Optional.empty();
        try {
            sc = getServiceConfiguration(marathonApp.getService(),
                                                    marathonApp.getModel(),marathonApp.getVersion());
        } catch (Exception e) {
           log.error("Error getting service config from marathon, message: {}", e.getMessage());
            log.debug("Error getting service config from marathon", e);
        }

        return sc;
    }

    public Optional<ServiceConfiguration> getServiceConfiguration(String service, final String model,final String version) {
        try {
            Optional<ServiceConfiguration> sc = knowledgeRepository.findServiceConfigurationByNameAndModel(knowledgeConfig.universeSession().get(),
                    service,model,version);
            // A null result from the repository is normalized to empty, and any exception also
            // gives empty. A child comes merged with its ancestors.
            return Objects.isNull(sc) ? Optional.empty() : sc.map(knowledgeConfig::withInheritance);
        } catch (Exception e) {
            log.error("Error getting service config from marathon, message: {}", e.getMessage());
            log.debug("Error getting service config from marathon, message", e);
            return Optional.empty();
        }
    }

    /**
     * Removes a simulated deployment from the session: first each stored parameter found under the
     * deployment's uuid, then the deployment itself. A null or empty parameter list only skips the
     * first step.
     */
    private void cleanup(KieSession session, ServiceDeployment deployment) {
        String deploymentUuid = deployment.getUuid();
        List<ServiceDeploymentParameter> params = knowledgeRepository.findServiceDeploymentParameters(session, deploymentUuid);
        if (params != null && !params.isEmpty()) {
            params.stream().map(Concept::getUuid).forEach(parameter -> knowledgeRepository.forget(session, parameter));
        }
        knowledgeRepository.forget(session, deploymentUuid);
    }

    /**
     * Enriched by default, so the returned schema keeps the internal keys that the three-argument
     * callers see.
     */
    public Optional<JsonNode> schema(String service, String model, String version, int level) throws SchemaGenerationException {
        return schema(service, model, version, level, true);
    }

    /**
     * Returns only the parameters node of the built schema. When not enriched, the keys
     * internalName, application, globalParameter and required are stripped from every object
     * level. A missing descriptor or a failed merge is logged and gives empty; any exception
     * becomes SchemaGenerationException.
     */
    public Optional<JsonNode> schema(String service, String model, String version, int level, boolean enriched) throws SchemaGenerationException {
        try {
            Either<ErrorConcept, JsonNode> jsonSchema = buildSchema(service, model, version, level, enriched);

            if (jsonSchema.isRight()) {
                if(!enriched) {
                    // For example {"a":{"internalName":"X","type":"string"}} comes back as
                    // {"a":{"type":"string"}}.
                    return Optional.of(filterSchema(jsonSchema.get().get("parameters"), "internalName", "application", "globalParameter", "required"));
                }
                return Optional.of(jsonSchema.get().get("parameters"));
            } else {
                log.error("Unable to build schema for {}, {}, {} due to {}", service, model, version, jsonSchema.left().get().getMessage());
                return Optional.empty();
            }
        } catch (Exception e) {
            throw new SchemaGenerationException(e);
        }
    }

    /**
     * Left holds the not-found or merge error; right holds the schema JSON whose parameters node
     * schema() returns. The level limits which parameters the schema contains.
     */
    Either<ErrorConcept, JsonNode> buildSchema(String service, String model, String version, int level, boolean enriched) {
        KieSession session = knowledgeConfig.universeSession().get();

        Optional<ServiceConfiguration> serviceConfiguration = knowledgeRepository.findServiceConfigurationByNameAndModel(session, service, model,version);

        if (serviceConfiguration.isPresent()) {
            // The "parent" keys are stripped from the schema at all depths before it is returned. A
            // child's schema is the schemas of its inheritance tree merged, the oldest first.
            JsonNode[] family = inheritanceFamily(serviceConfiguration.get(), member ->
                    filterSchema(getUniverseServiceModelFromKnowledge(level, Optional.of(member)).getAsJsonNode(enriched), "parent"));

            // A single member needs no merge, so its JSON is returned as it is.
            return family.length > 1 ? inheritanceService.merge(family) : Either.right(family[0]);
        } else {
            return Either.left(new ErrorConcept(ErrorConcept.GENERAL_ERROR, "Descriptor " + service + ", " + model + ", " + version + " not found"));
        }
    }

    /**
     * Copies an object tree without the given keys at any object depth. A container field is
     * recursed into and a scalar field is kept, while an array is returned as it is, so objects
     * inside arrays keep every key. The result is a new ObjectNode, but scalar and array nodes are
     * the same instances as in the original.
     */
    private JsonNode filterSchema(JsonNode original, String... keys) {
        JsonNode filtered = JsonNodeFactory.instance.objectNode();
        if (!original.isArray()) {
            // fieldNames() is an Iterator, so it is wrapped in a sequential stream to filter the
            // names.
            final List<String> filteredKeys = StreamSupport.stream( Spliterators.spliteratorUnknownSize( original.fieldNames(), Spliterator.NONNULL), false)
                    .filter(attribute -> !Arrays.asList(keys).contains(attribute))
                    .collect(Collectors.toList());


            for (final String key: filteredKeys) {
                JsonNode node = original.get(key);
                if (node.isContainerNode()) {
                    ((ObjectNode) filtered).set(key, filterSchema(node, keys));
                } else {
                    ((ObjectNode) filtered).set(key, node);
                }
            }
        } else {
            filtered = original;
        }
        return filtered;
    }

    /**
     * Dry run of deploy: builds the deployment the same way but runs the knowledge session in
     * simulated mode, which forgets the deployment afterwards, and returns the deployment's
     * generated output together with all errors. Unlike deploy, it makes no duplicate check and
     * runs no actions. When general or serviceId is missing, the output comes from a fresh,
     * unbuilt ServiceDeployment.
     */
    public DeploymentMarathonJsonModel getMarathonJson(String service, String model,String version,
            String tenant, JsonNode deployJson)
            throws DeployGenerationException {
        DeploymentMarathonJsonModel deploymentJson = new DeploymentMarathonJsonModel(Optional.empty());
        List<ErrorConcept> errors = new ArrayList<>();
        ServiceDeployment deployment = new ServiceDeployment();
        try {
            if (deployJson.has("general")) {
                JsonNode generalSection = deployJson.get("general");
                if (generalSection.has("serviceId")) {
                    String serviceId = generalSection.get("serviceId").asText();

                    deployment = buildServiceDeployment(service,model, version, tenant, serviceId, deployJson);

                    errors.addAll(addDeploymentConceptsToKnowledge(true, deployment));
                    if (deploymentJson.getErrors() != null && deploymentJson.getErrors().size() > 0) {
                        errors.addAll(deploymentJson.getErrors());
                    }
                } else {
                    errors.add(new ErrorConcept(ErrorConcept.GENERAL_ERROR, "Missing required property", "/general/serviceId"));
                }
            } else {
                errors.add(new ErrorConcept(ErrorConcept.GENERAL_ERROR, "Missing required section", "/general"));
            }
            deploymentJson.setMarathonJson(Optional.ofNullable(deployment.getDeployment()));
            deploymentJson.setErrors(errors);

            return deploymentJson;
        } catch (Exception e) {
            throw new DeployGenerationException(e);
        }
    }

    /**
     * Builds the model of one descriptor. Parameters above the level are removed from its
     * sections, the rest are deep-cloned so the edits below apply only to the copies, discovery
     * choices are filled in, and for tenants other than the cluster admin the network and vault
     * role choices are narrowed. A null level means MAX_LEVEL; with level 1, a level-2 parameter
     * is removed while levels null and 1 stay.
     */
    private UniverseServiceModel getUniverseServiceModelFromKnowledge(Integer level, Optional<ServiceConfiguration> sc) {
        Optional<KieSession> universeSession = knowledgeConfig.universeSession();
        Integer finalLevel = level == null ? MAX_LEVEL : level;
        List<ServiceConfigurationParameter> serviceParameters = knowledgeRepository.findParametersByParentConcept(
                universeSession.get(), sc.get().getUuid());
        // Keyed by uuid, so two parameters with the same uuid keep only the first.
        Map<String, ServiceConfigurationParameter> parametersByLevel = serviceParameters.stream()
                .filter(param -> param.getLevel() == null ||
                        (param.getLevel() != null && param.getLevel() <= finalLevel))
                .collect(Collectors.toMap(Concept::getUuid, Function.identity(), (p1, p2) -> p1));

        List<String> toDelete = serviceParameters.stream()
                .filter(param -> !parametersByLevel.containsKey(param.getUuid()))
                .map(Concept::getUuid)
                .collect(Collectors.toList());

        // Removed parameters are also stripped from every section of the descriptor passed in, so
        // the model built from it lists only the kept ones.
        toDelete.forEach(key ->
                 sc.get().getServiceConfigurationSections()
                    .forEach(section -> DeploymentUtils.filterParameters(key, section))
        );

        List<ServiceConfigurationParameter> parameterList = parametersByLevel.values().stream().map(SerializationUtils::clone).collect(Collectors.toList());


        String tenant = tenantResolver.getTenant();
        parameterList = discoveryService.populateServiceDiscovery(sc.get(), parameterList,tenant);

        for (final ServiceConfigurationParameter p : parameterList) {
            if(p != null) {
                filterValuesByTenant(tenant, p, "globals.network");
                filterValuesByTenant(tenant, p, "globals.vault.roles");
                // Only string defaults are interpolated; a failure is logged and leaves the
                // default as it was.
                if ("string".equals(p.getType()) && p.getDefaultValue() != null) {
                    try {
                        p.setDefaultValue(InterpolationUtils.interpolateValueToClusterID((String) p.getDefaultValue()));
                    } catch (Exception e) {
                        log.error("Error on interpolateValueToClusterID, message:{}", e.getMessage());
                        log.debug("Error on interpolateValueToClusterID", e);
                    }
                }
            }
        }

        return ConceptUtils.toUniverseServiceModel(sc.get(), parameterList);
    }

    /**
     * The model of a descriptor with what it inherits: a child's is the models of its inheritance
     * tree, each built by modelOf, merged the oldest first as its deploy schema is.
     */
    public UniverseServiceModel getInheritedServiceModel(ServiceConfiguration sc, Function<ServiceConfiguration, UniverseServiceModel> modelOf)
            throws DescriptorNotFoundException {
        // A descriptor without a parent needs no merge, so its model is returned as modelOf built
        // it.
        if (sc.getParentConfiguration() == null) {
            return modelOf.apply(sc);
        }
        JsonNode[] family = inheritanceFamily(sc, member -> modelOf.apply(member).getAsJsonNode(true));
        // A failed merge or conversion throws while it is unwrapped, and Try turns that into
        // DescriptorNotFoundException with the same message.
        return Try.of(() -> ConceptUtils.toUniverseServiceModel(inheritanceService.merge(family).get()).get())
                .getOrElseThrow(e -> new DescriptorNotFoundException(e.getMessage()));
    }

    /**
     * The JSON of each descriptor in the inheritance tree, the oldest first; a descriptor without
     * a parent is its whole tree, with no universe query.
     */
    private JsonNode[] inheritanceFamily(ServiceConfiguration sc, Function<ServiceConfiguration, JsonNode> toJson) {
        List<ServiceConfiguration> tree = sc.getParentConfiguration() == null ? Collections.singletonList(sc)
                : inheritanceService.buildInheritanceTree(sc, knowledgeRepository.findAllServiceConfigurations(knowledgeConfig.universeSession().get()));
        return tree.stream().map(toJson).toArray(JsonNode[]::new);
    }

    /**
     * Narrows the enum choices of a parameter bound to the given global key, and only for callers
     * that are not the cluster admin tenant. For globals.network, tenant t1 keeps only t1-user and
     * t1-core; for any other key, here globals.vault.roles, only the value equal to the tenant is
     * kept. When nothing matches, the enum becomes an empty array.
     */
    private void filterValuesByTenant(String tenant, ServiceConfigurationParameter p, String key) {
        if (!properties.getService().getClusterAdminTenant().equals(tenant)) {
            if (key.equals(p.getGlobalParameter())) {
                if (key.equals("globals.network")) {
                    if (p.getEnumValues() != null) {
                        p.setEnumValues(Arrays.stream(p.getEnumValues())
                                .filter(s -> s.equals(tenant.concat("-user")) || s.equals(tenant.concat("-core")))
                                .toArray(String[]::new));
                    }
                } else if (p.getEnumValues() != null && p.getEnumValues().length != 0) {
                    p.setEnumValues(Arrays.stream(p.getEnumValues()).filter(s -> s.equals(tenant)).toArray(String[]::new));
                }
            }
        }
    }

    /**
     * Keeps the slash choice and asks for no particular version.
     */
    public Optional<MarathonDeployedAppModel> getDeployedApp(String serviceId, boolean showSlash) throws DescriptorNotFoundException {
        return getDeployedApp(serviceId, showSlash, null);
    }

    /**
     * Same lookup, then rewrites general.serviceId in the rebuilt deploy JSON: kept as is with
     * showSlash, otherwise passed through removeSlash. The descriptor's sections must produce a
     * general section holding serviceId, since both are read without a check.
     */
    public Optional<MarathonDeployedAppModel> getDeployedApp(String serviceId, boolean showSlash, String version) throws DescriptorNotFoundException {
        Optional<MarathonDeployedAppModel> deployApp = getDeployedApp(serviceId, version);
        deployApp.ifPresent(app -> {
            String serviceIdValue = app.getDeployedApp().get("general").get("serviceId").asText();
            ((ObjectNode)app.getDeployedApp().get("general")).set("serviceId", (showSlash) ? JsonNodeFactory.instance.textNode(serviceIdValue) : removeSlash(serviceIdValue));
        });
        return deployApp;
    }

    /**
     * Drops slashes only from a one-level id: /app splits into two pieces and becomes app, while
     * /group/app splits into three and keeps its slashes. A null id gives an empty text node.
     */
    private TextNode removeSlash(String serviceIdValue) {

        if (serviceIdValue != null) {
            if (serviceIdValue.split("/").length <= 2) {
                return JsonNodeFactory.instance.textNode(serviceIdValue.replace("/", ""));
            } else {
                return JsonNodeFactory.instance.textNode(serviceIdValue);
            }
        } else {
            return JsonNodeFactory.instance.textNode("");
        }
    }

    /**
     * Rebuilds the deploy JSON of a running app: find the app, check its version against the
     * requested one, find its descriptor, build the inherited model with no level limit, and fill
     * each section from the app's env mapped to parameter values. A failure looking up the app is
     * logged and gives empty; a missing descriptor or a version mismatch throws
     * DescriptorNotFoundException.
     */
    public Optional<MarathonDeployedAppModel> getDeployedApp(String serviceId, String version) throws DescriptorNotFoundException {
        Optional<MarathonDeployedAppModel> marathonDeployedAppModel = Optional.empty();
        Optional<DeployedService> marathonApp;
        try {
            marathonApp = marathonServicesSense.findDeployedApp(serviceId, Collections.emptyList());
        } catch (Exception e) {
            log.warn("Unable to retrieve the deployed app '{}'. An empty optional will be returned", serviceId, e);
            marathonApp = Optional.empty();
        }
        if (marathonApp.isPresent()) {

            // When the app's version is valid, or the requested one is not, the two must be equal
            // whenever the request is valid and the app's is set: app 1.0 with request 2.0 throws,
            // and a request that isn't valid passes. When the app's version is invalid but the
            // request's is valid, the request's version is written onto the app object and used
            // for the descriptor lookup.
            if(VersionUtils.isValid(marathonApp.get().getVersion()) || !VersionUtils.isValid(version)) {
                if (VersionUtils.isValid(version) &&
                        !StringUtils.isEmpty(marathonApp.get().getVersion()) &&
                        !marathonApp.get().getVersion().equals(version)){
                    throw new DescriptorNotFoundException(String.format("Descriptor not found for given version %s",version));
                }
            } else {
                log.warn("Service to edit has an invalid version, this version will be overwrited by the new version");
                marathonApp.get().setVersion(version);
            }

            Optional<ServiceConfiguration> serviceConfigurationConcept = getServiceConfiguration(marathonApp.get());
            if (!serviceConfigurationConcept.isPresent())
                throw new DescriptorNotFoundException(String.format("Descriptor not found for %s", serviceId));
            ServiceConfiguration sc = serviceConfigurationConcept.get();
            // A null level lets every parameter in, so edits start from the full model of the
            // descriptor and its ancestors.
            UniverseServiceModel serviceModel = getInheritedServiceModel(sc, member -> getUniverseServiceModelFromKnowledge(null, Optional.of(member)));
            ObjectNode deployNode = factory.objectNode();

            // Plain deploy values come first, then discovery values overwrite any entry under the
            // same key.
            Map<String, Object> deployMap = getDeployParameters(marathonApp.get(),sc);
            deployMap.putAll(getServiceDiscoveryParameters(marathonApp.get(),sc));
            serviceModel.getServiceSections().forEach ( s -> {
                ObjectNode sectionNode = factory.objectNode();
                sectionNode = generateDeployedModelSection(s, deployMap, sectionNode);
                deployNode.set(s.getName(), sectionNode);
            });

            marathonDeployedAppModel = Optional.of(new MarathonDeployedAppModel(deployNode,
                                                                                 marathonApp.get().getService(),
                                                                                 marathonApp.get().getModel(),
                                                                                 marathonApp.get().getVersion(),
                                                                                 serviceModel,
                                                                                 marathonApp.get()));
        }

        return marathonDeployedAppModel;
    }

    /**
     * Like getDeployedApp, but the descriptor comes from the given service, model and version
     * instead of from the app, with no version check and no discovery values. The returned model
     * carries the given names, and any failure finding the app gives empty without a log.
     */
    Optional<MarathonDeployedAppModel> createMigrateMetadataFromNonSaaS(String serviceId, String service, String model, String version)
            throws DescriptorNotFoundException {
        Optional<MarathonDeployedAppModel> marathonDeployedAppModel = Optional.empty();
        Optional<DeployedService> marathonApp;
        try {
            marathonApp = marathonServicesSense.findDeployedApp(serviceId, Collections.emptyList());
        } catch (Exception e) {
            marathonApp = Optional.empty();
        }
        if (marathonApp.isPresent()) {
            Optional<ServiceConfiguration> serviceConfigurationConcept = getServiceConfiguration(service,model,version);
            if (!serviceConfigurationConcept.isPresent())
                    throw new DescriptorNotFoundException(String.format("Descriptor not found for %s", serviceId));

            ServiceConfiguration sc = serviceConfigurationConcept.get();
            UniverseServiceModel serviceModel = getInheritedServiceModel(sc, member -> getUniverseServiceModelFromKnowledge(null, Optional.of(member)));
            ObjectNode deployNode = factory.objectNode();

            Map<String, Object> deployMap = getDeployParameters(marathonApp.get(),sc);
            serviceModel.getServiceSections().forEach ( s -> {
                ObjectNode sectionNode = factory.objectNode();
                sectionNode = generateDeployedModelSection(s, deployMap, sectionNode);
                deployNode.set(s.getName(), sectionNode);
            });

            marathonDeployedAppModel = Optional.of(new MarathonDeployedAppModel(deployNode,
                    service,model,version,serviceModel,  marathonApp.get()));
        }
        return marathonDeployedAppModel;
    }

    /**
     * For each env entry of the app whose key is the internal name of a descriptor parameter bound
     * to a prerequisites.N global, reads prerequisite N. A discovery prerequisite yields either
     * the trimmed instance name or the service label parsed from the connection string; a
     * dependency prerequisite yields the env value as it is; other types and out-of-range indexes
     * are only logged. Entries with no such parameter add nothing.
     */
    Map<String, Object> getServiceDiscoveryParameters(final DeployedService app, final ServiceConfiguration sc) {
        Map<String, Object> deployParameters = new HashMap<>();
        app.getEnv().forEach((key, value) -> {
            if (sc != null) {
                Map<String, ServiceConfigurationParameter> serviceDiscoveryParameters = getServiceConfigGlobalParametersAsMap(sc, true);

                if (serviceDiscoveryParameters.get(key) != null) {
                    ServiceConfigurationParameter parameter = serviceDiscoveryParameters.get(key);
                    String normalizedGlobalParameter = parameter.getGlobalParameter();
                    // The text after prerequisites. is the index: prerequisites.2 gives 2. A
                    // remainder that is not a number throws NumberFormatException out of the whole
                    // method.
                    int index = Integer.parseInt(normalizedGlobalParameter.split("prerequisites.")[1]);
                    if (index >= 0 && index < sc.getPrerequisites().size()) {
                        Prerequisite prerequisite = sc.getPrerequisites().get(index);
                        if (prerequisite instanceof PrerequisiteDiscovery) {
                            PrerequisiteDiscovery discovery = (PrerequisiteDiscovery) prerequisite;
                            // The map is keyed by internal name, so this reads the same env entry
                            // as value.
                            if (discovery.getUseInstanceName() != null && discovery.getUseInstanceName()) {
                                final Object appId = app.getEnv().get(parameter.getInternalName());
                                processMarathonInstance(deployParameters, key, appId, (PrerequisiteDiscovery) prerequisite);
                            } else {
                                // When the connection string can't be parsed, the key is left out
                                // of the result.
                                Optional<ServiceDependency> dependency = discoverySense.fromConnectionString(String.valueOf(value));
                                dependency.ifPresent(serviceDependency -> deployParameters.put(key, serviceDependency.getServiceLabel()));
                            }
                        } else if (prerequisite instanceof PrerequisiteDependency) {
                            final Object appId = app.getEnv().get(parameter.getInternalName());
                            deployParameters.put(key, appId);
                        } else {
                            log.error("Prerequisite #" + index + " on " + sc.getServiceName() + ":" + sc.getModel() + " is not of type PrerequisiteDiscovery");
                        }
                    } else {
                        log.error("Prerequisite #" + index + " on " + sc.getServiceName() + ":" + sc.getModel() + " is out of bounds");
                    }
                }
            }
        });

        return deployParameters;
    }

    /**
     * Strips the discovery prefix and suffix from a string app id when they are present: prefix
     * /kafka- and suffix -svc turn /kafka-broker-svc into broker. Ids that are not strings are
     * stored as they are, and a null id stores nothing.
     */
    private void processMarathonInstance(Map<String, Object> deployParameters, String key, Object appId, PrerequisiteDiscovery prerequisite) {
        if (appId != null) {
            if (appId instanceof String) {
                String processedAppId = (String) appId;
                if (prerequisite.getPrefix() != null && processedAppId.startsWith(prerequisite.getPrefix())) {
                    processedAppId = processedAppId.substring(prerequisite.getPrefix().length());
                }
                if (prerequisite.getSuffix() != null && processedAppId.endsWith(prerequisite.getSuffix())) {
                    processedAppId = processedAppId.substring(0, processedAppId.length() - prerequisite.getSuffix().length());
                }
                deployParameters.put(key, processedAppId);
            } else {
                deployParameters.put(key, appId);
            }
        }
    }

    /**
     * Maps each env entry of the running app to a deploy value. An entry bound to a global that
     * has no enum takes the global's current value instead of the env value; one bound to a global
     * with enum values keeps the env value with its inferred type; one whose global is absent from
     * the session takes the descriptor's default. Unbound entries keep their env value with its
     * inferred type. With a null descriptor the env is skipped, and only the fixed keys below are
     * added.
     */
    Map<String, Object> getDeployParameters(final DeployedService marathonApp, final ServiceConfiguration sc) {
        Map<String, Object> deployParameters = new HashMap<>();
        Map<String, Object> globalParameters = getGlobalParametersAsMap();

        if (sc != null) {
            final Map<String, ServiceConfigurationParameter> globalParametersInServiceConfig = getServiceConfigGlobalParametersAsMap(sc);
            marathonApp.getEnv().forEach((key, value) -> {
                if (globalParametersInServiceConfig.get(key) != null) {
                    ServiceConfigurationParameter scp = globalParametersInServiceConfig.get(key);
                    GlobalParameter gp = (GlobalParameter) globalParameters.get(scp.getGlobalParameter());

                    if (gp != null) {
                        if (gp.getEnumValues() == null) {
                            deployParameters.put(key, ((GlobalParameter) globalParameters.get(scp.getGlobalParameter())).getValue());
                        } else {
                            deployParameters.put(key, TypeInferenceUtils.getObjectValue(value));
                        }
                    } else {
                        deployParameters.put(key, scp.getDefaultValue());
                    }

                } else {
                    deployParameters.put(key, TypeInferenceUtils.getObjectValue(value));
                }
            });
        }
        // These keys are added after the env, so they overwrite any env entry with the same name.
        setMandatoryDeploymentParameters(marathonApp,deployParameters);

        if (DeploymentUtils.existCalicoNetworkParam(marathonApp)){
            deployParameters.put("NETWORK_NAME", DeploymentUtils.getCalicoNetworkName(marathonApp));
        }
        return deployParameters;
    }

    /**
     * Keyed by global name, keeping the first on duplicates. A null list or any failure gives an
     * empty map after logging, and getDeployParameters then falls back to descriptor defaults.
     */
    Map<String, Object> getGlobalParametersAsMap() {
        Map<String, Object> globalParameters = new HashMap<>();
        try {
            List<GlobalParameter> currentGlobalParameters = knowledgeRepository.findAllGlobalParameters(knowledgeConfig.universeSession().get());
            if (currentGlobalParameters != null) {
                globalParameters = currentGlobalParameters.stream().collect(Collectors.toMap(Parameter::getName, Function.identity(), (p1, p2) -> p1));
            }
        } catch (Exception e) {
            log.error("Exception getting global parameters values in update, message: {}", e.getMessage());
            log.debug("Exception getting global parameters values in update", e);
        }
        return globalParameters;
    }


    /**
     * Sets SERVICE_ID and INSTANCES, then copies the resources of one task of the app into CPUs,
     * DISK, MEM and GPUs. Only tasks whose name equals the reversed instance name take part.
     * Stream.sorted is stable on this ordered stream, so the second sort orders by position in
     * definedOrder while keeping the newest timestamp first, with nulls last, inside the same
     * health: a healthy old task beats a newer task of unknown health.
     */
    private void setMandatoryDeploymentParameters(DeployedService marathonApp,Map<String, Object> deployParameters) {
        List<Healthiness> definedOrder = Arrays.asList(Healthiness.HEALTHY,Healthiness.UNKNOWN,Healthiness.UNHEALTHY);
        deployParameters.put("SERVICE_ID", marathonApp.getId());
        deployParameters.put("INSTANCES", marathonApp.getInstances());

        if (marathonApp.getTasks()!=null) {

            String mesosName = MarathonUtils.buildReversedInstanceName(marathonApp.getId());

            marathonApp.getTasks()
                    .stream()
                    .filter(t -> mesosName.equals(t.getName()))
                    .sorted(Comparator.comparing(DeployedServiceTask::getTimestamp, Comparator.nullsLast(Comparator.reverseOrder())))
                    .sorted(Comparator.comparing(t -> definedOrder.indexOf(t.getHealthiness())))
                    .findFirst()
                    .map(DeployedServiceTask::getResources)
                    .filter(Objects::nonNull)
                    .ifPresent(r -> {
                        deployParameters.put("CPUs", r.getCpus());
                        deployParameters.put("DISK", r.getDisk());
                        deployParameters.put("MEM", r.getMem());
                        deployParameters.put("GPUs", r.getGpus());
                    });
        }
    }


    /**
     * Every parameter bound to a global, not only the discovery ones.
     */
    private  Map<String, ServiceConfigurationParameter> getServiceConfigGlobalParametersAsMap(ServiceConfiguration sc) {
        return getServiceConfigGlobalParametersAsMap(sc,false);
    }
    /**
     * Descriptor parameters bound to a global, keyed by internal name with the first kept on
     * duplicates. With onlyServiceDiscovery, only those bound to a prerequisites. global remain; a
     * null parameter list gives an empty map.
     */
    private  Map<String, ServiceConfigurationParameter> getServiceConfigGlobalParametersAsMap(ServiceConfiguration sc, boolean onlyServiceDiscovery){
        Optional<KieSession> universeSession = knowledgeConfig.universeSession();
        List<ServiceConfigurationParameter> serviceConfigParameters = knowledgeRepository.findAllParameters(universeSession.get(), sc);

        Map<String, ServiceConfigurationParameter> globalParametersInServiceConfig = new HashMap<>();
        if (serviceConfigParameters != null) {
            globalParametersInServiceConfig =  serviceConfigParameters
                    .stream()
                    .filter(p -> StringUtils.hasText(p.getGlobalParameter()))
                    .filter(g -> !onlyServiceDiscovery || g.getGlobalParameter().startsWith("prerequisites."))
                    .distinct()
                    .collect(Collectors.toMap(Parameter::getInternalName, Function.identity(), (scp1, scp2) -> scp1));
        }
        return globalParametersInServiceConfig;
    }

    /**
     * Fills one section recursively. A parameter at or below DEFAULT_LEVEL that has a deploy value
     * becomes a typed field, and a subsection is recursed into and kept only when it got fields.
     * Returns null for a section with no fields; deployedAppJson is only passed down the
     * recursion.
     */
    private ObjectNode generateDeployedModelSection(UniverseServiceSection sectionModel,
                                                    Map<String, Object> deployMap, ObjectNode deployedAppJson) {

        ObjectNode sectionNode = factory.objectNode();
        sectionModel.getParametersAndSections().forEach( property -> {

            if (property instanceof UniverseServiceParameter && isLevelAdvance((UniverseServiceParameter)property) &&
                    deployMap.get(((UniverseServiceParameter)property).getInternalName())!=null) {
                try {
                    ObjectNode parameterNode = factory.objectNode();
                    parameterNode.set(property.getName(), parseToObject((UniverseServiceParameter)property,deployMap) );
                    sectionNode.setAll(parameterNode);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (property instanceof UniverseServiceSection) {
                ObjectNode resultSection = generateDeployedModelSection((UniverseServiceSection)property,
                        deployMap, deployedAppJson);

                if (resultSection != null) {
                    sectionNode.set(property.getName(), resultSection);
                }
            }
        });

        return (sectionNode != null && sectionNode.size()>0) ? sectionNode: null;
    }

    /**
     * A parameter with no level counts as shown; with DEFAULT_LEVEL 1, level 2 and up are left out
     * of the rebuilt JSON.
     */
    private boolean isLevelAdvance(UniverseServiceParameter parameter) {
        if(parameter.getLevel()!=null){
            return parameter.getLevel()<=DEFAULT_LEVEL;
        }
        return true;
    }

    /**
     * Converts a deploy value by the parameter's declared type: string to text, number or integer
     * through type inference, boolean true only for the text true in any case, object by parsing
     * the text as JSON, and any other type to text. A null value, or one whose text is null, gives
     * a Java null; a missing type throws NullPointerException naming the parameter.
     */
    private JsonNode parseToObject(UniverseServiceParameter parameter,Map<String, Object> deployMap) throws IOException {
        ObjectMapper om = new ObjectMapper();
        final Object value = deployMap.get(parameter.getInternalName());
        if(value==null || "null".equals(String.valueOf(value))){
            return null;
        }

        if (parameter.getType()!=null) {
            switch (parameter.getType()) {
                case "string":
                    return new TextNode(String.valueOf(value));
                case "number":
                case "integer":
                    return TypeInferenceUtils.getNumberType(value);
                case "boolean":
                    // For example TRUE gives true, while 1 or yes gives false.
                    return Boolean.parseBoolean(String.valueOf(value)) ? BooleanNode.TRUE : BooleanNode.FALSE;
                case "object":
                    return  om.readTree(String.valueOf(value));
                default:
                    return new TextNode(String.valueOf(value));
            }
        } else {
            throw new NullPointerException("Mandatory attribute 'type' is missing for property " + parameter.getName());
        }
    }

    /**
     * Flattens the request JSON into leaf parameters, each named by its last key only and parented
     * to the deployment uuid. For {"general":{"serviceId":"/a"},"resources":{"CPUs":1}} this gives
     * serviceId=/a and CPUs=1; leaves with the same key in different sections each become a
     * separate parameter.
     */
    private List<ServiceDeploymentParameter> extractDeploymentParameters(JsonNode jsonNode, String semanticGroup, String name, String serviceDeploymentId) {
        final List<ServiceDeploymentParameter> parameters = new ArrayList<>();
        if (jsonNode.size() > 0) {
            String newSemanticGroup = name;
            if (semanticGroup != null) {
                newSemanticGroup = semanticGroup + "," + name;
            }
            final Iterator<Map.Entry<String, JsonNode>> iterator = jsonNode.fields();
            while (iterator.hasNext()) {
                final Map.Entry<String, JsonNode> entry = iterator.next();
                parameters.addAll(extractDeploymentParameters(entry.getValue(), newSemanticGroup, entry.getKey(), serviceDeploymentId));
            }
        } else {
            String value = jsonNode.asText();
            if (value != null) {
                final ServiceDeploymentParameter serviceDeploymentParameter = new ServiceDeploymentParameter();
                serviceDeploymentParameter.setName(name);
                serviceDeploymentParameter.setValue(value);
                serviceDeploymentParameter.setParent(serviceDeploymentId);
                parameters.add(serviceDeploymentParameter);
            }
        }
        return parameters;
    }

    /**
     * Flattens the exception tree into parameter errors. A root with no causes maps to itself;
     * otherwise a cause with no causes of its own maps directly, and each cause beneath it is
     * handed back to this method. A root with causes A, a leaf, and B, whose causes are the leaves
     * C and D, gives errors for A, C and D.
     */
    private List<ErrorConcept> mapToErrorConcept(ValidationException valEx) {
        List<ErrorConcept> errors =  new ArrayList<>();

        if (valEx.getCausingExceptions().size() == 0) {
            ErrorConcept ec = mapValidationParamToErrorConcept(valEx);
            errors.add(ec);
        }  else {
            valEx.getCausingExceptions().forEach(e -> {
                if (e.getCausingExceptions().size() == 0) {
                    ErrorConcept ec = mapValidationParamToErrorConcept(e);
                    errors.add(ec);
                } else {
                    e.getCausingExceptions().forEach(ce -> errors.addAll(mapToErrorConcept(ce)));
                }
            });
        }
        return errors;
    }

    private ErrorConcept mapValidationParamToErrorConcept(ValidationException e) {
        ErrorConcept ec = new ErrorConcept();
        ec.setCode(ErrorConcept.PARAMETER_ERROR);
        // The message is split on colons: #/general/serviceId: expected type: String gives the
        // path /general/serviceId and the message " expected type", the text between the first and
        // second colon.
        ec.setPath(e.getMessage().split(":")[0].replace("#","").trim());
        ec.setMessage(e.getMessage().split(":")[1]);

        return ec;
    }

    /**
     * Loads global parameters and the descriptor's parameters onto the deployment, flattens the
     * request JSON into deployment parameters and adds tenantId. It then interpolates the service
     * id, forces a leading slash and writes the id onto both the deployment and its serviceId
     * parameter, so the two agree before the whole deployment is interpolated. When the descriptor
     * is not found, the descriptor parameter list is empty.
     */
    private ServiceDeployment setUpServiceDeployment(ServiceDeployment deploy, JsonNode updateJson) {
        KieSession session = knowledgeConfig.universeSession().get();

        deploy.setGlobalParameters(knowledgeRepository.findAllGlobalParameters(session));
        // The parameters of the descriptor and of its ancestors, as the deploy session holds the
        // descriptor merged with them.
        deploy.setServiceParameters(knowledgeRepository.findServiceConfigurationByNameAndModel(session, deploy.getServiceName(), deploy.getModel(), deploy.getVersion())
                .map(configuration -> knowledgeRepository.<ServiceConfigurationParameter>findAllParameters(session, configuration))
                .orElseGet(ArrayList::new));
        final List<ServiceDeploymentParameter> sdps = extractDeploymentParameters(updateJson, null, null, deploy.getUuid());
        deploy.setDeploymentParameters(sdps);

        // tenantId is in the parameter list before the service id is interpolated, so the id can
        // be built from it.
        setTenantAsDeploymentParameter(deploy);

        // prependIfMissing turns my-app into /my-app and leaves /my-app unchanged.
        final String newServiceId = org.apache.commons.lang3.StringUtils.prependIfMissing(interpolateServiceId(deploy), "/");
        deploy.setServiceId(newServiceId);

        // Every parameter is given the deployment's uuid as read at this point.
        final String newUuid = deploy.getUuid();
        sdps.forEach(sdp -> {
            sdp.setParent(newUuid);
            if ("serviceId".equals(sdp.getName())) {
                sdp.setValue(newServiceId);
            }
        });

        // The returned deployment is the interpolated result, not necessarily the object passed
        // in.
        final InterpolationResult<ServiceDeployment> result = InterpolationUtils.interpolateObject(deploy, deploy.extractParametersForInterpolation());

        return result.getInterpolated();
    }

    /**
     * Adds tenantId only when the deployment has a tenant and the request JSON did not already
     * supply one, so a tenantId in the request wins. A null parameter list is created first.
     */
    private void setTenantAsDeploymentParameter(ServiceDeployment deployment) {
        if (StringUtils.hasText(deployment.getTenantId())) {
            List<ServiceDeploymentParameter> deploymentParameters = deployment.getDeploymentParameters();
            if (deploymentParameters == null) {
                deploymentParameters = new ArrayList<>();
                deployment.setDeploymentParameters(deploymentParameters);
            }

            if (deployment.getDeploymentParameterByName("tenantId") == null) {
                deploymentParameters.add(new ServiceDeploymentParameter("tenantId", deployment.getTenantId()));
            }
        }
    }

    /**
     * Resolves the raw serviceId against the deployment's parameters and returns it as text.
     */
    private String interpolateServiceId(ServiceDeployment deploy) {
        Map<String, Object> parametersAndValues = deploy.extractParametersForInterpolation();

        return InterpolationUtils.interpolateValue(deploy.getServiceId(),parametersAndValues).toString();
    }

    /**
     * Runs the deployment and its non-null parameters through a DeploySession on the knowledge
     * executor, then blocks for its result. The session memorizes them, reports status, collects
     * rule errors and forgets the error concepts; in simulated mode it also forgets the deployment
     * and its parameters. Any failure, including an exception inside the session, is logged and
     * returned as one general error instead of being thrown.
     */
    List<ErrorConcept> addDeploymentConceptsToKnowledge(boolean simulated, ServiceDeployment deploy) {
        final List<Concept> concepts = deploy.getDeploymentParameters().stream().filter(Objects::nonNull).collect(Collectors.toList());
        // The deployment is added after its parameters.
        concepts.add(deploy);

        try {
            Future<List<ErrorConcept>> listFuture = knowledgeConfig.execute(new DeploySession(knowledgeConfig, deploy.getServiceName(), deploy.getModel(), deploy.getVersion(), deploy.getServiceId()) {
                @Override
                public List<Class<? extends Persistable>> persistables() {
                    return Collections.singletonList(SecretInfo.class);
                }

                @Override
                public List<ErrorConcept> call() throws Exception {
                       // The concepts are memorized twice: first with a rules filter that ignores
                       // simulated for a dry run and execution otherwise, then again with no
                       // filter after PREPARING_DEPLOYMENT is reported. Errors are read only after
                       // the second pass.
                       knowledgeRepository.memorize(getSession(), concepts, new RulesFilterBuilder().addIgnore(simulated ? "simulated" : "execution"));

                    notifyStatus(DeploySession.Status.PREPARING_DEPLOYMENT);

                    knowledgeRepository.memorize(getSession(), concepts);
                    final List<ErrorConcept> deployErrors = knowledgeRepository.findErrors(getSession());

                    if (!deployErrors.isEmpty()) {
                        notifyStatus(DeploySession.Status.FINISHED_ERRORS);
                        getErrors().addAll(deployErrors);
                        // Once copied into the session's error list, each error concept is
                        // forgotten from the knowledge session by its uuid.
                        getErrors().stream().map(Concept::getUuid).forEach(concept -> knowledgeRepository.forget(getSession(), concept));
                    } else {
                        notifyStatus(DeploySession.Status.FINISHED_OK);
                    }

                    if (simulated) {
                        // cleanup runs on the deploy session itself, so only a dry run removes the
                        // deployment and its parameters.
                        DeployService.this.cleanup(getSession(), deploy);
                    }

                    return getErrors();
                }
            });
            // Blocks until the session has run; interruption or a session failure ends up in the
            // catch below.
            return listFuture.get();
        } catch (Exception e) {
            log.error("Error fetching deployment execution results due to {}", e.getMessage());
            log.debug("Error fetching deployment execution results", e);
            return Collections.singletonList(new ErrorConcept(ErrorConcept.GENERAL_ERROR, "Unable to fetch deployment execution results due to " + e.getMessage()));
        }
    }

    /**
     * Sets the identity fields and the initial state, then hands off to setUpServiceDeployment;
     * callers must use the returned deployment, which is the interpolated one.
     */
    public ServiceDeployment buildServiceDeployment(String service, String model, String version, String tenant,String serviceId, JsonNode jsonNode) {
        ServiceDeployment deployment = new ServiceDeployment();
        deployment.setServiceName(service);
        deployment.setModel(model);
        deployment.setServiceId(serviceId);
        deployment.setDeploymentState(ServiceDeployment.INITIAL_STATE);
        deployment.setTenantId(tenant);
        deployment.setVersion(version);
        return setUpServiceDeployment(deployment,jsonNode);
    }

    /**
     * A descriptor that is not found, or whose flag is null, counts as not abstract, since
     * Optional.map turns a null flag into empty.
     */
    public boolean isAbstract(String service, String model, String version) {
        final Optional<ServiceConfiguration> serviceConfiguration = knowledgeRepository.findServiceConfigurationByNameAndModel(knowledgeConfig.universeSession().get(),
            service,model,version);
        return serviceConfiguration
            .map(ServiceConfiguration::getIsAbstract)
            .orElse(false);
    }

    /**
     * Memorizes one SecretInfo in the universe session and reports whether the repository returned
     * any concept for it. With no session present it throws a RuntimeException.
     */
    public boolean createSecretInfoOfCa(SecretInfo secretInfo){
        log.info("create secret info: {} , type: {}", secretInfo.getPath(), secretInfo.getType());
        final Optional<KieSession> session = knowledgeConfig.universeSession();
        if(!session.isPresent()){
            throw new RuntimeException("not session present");
        }
        final List<Concept> concepts = knowledgeRepository.memorize(
                session.get(),
                Collections.singletonList(secretInfo));
        return !concepts.isEmpty();
    }

    /**
     * For an app that is deployed, the tenant comes from cacheGosec by service id; otherwise, or
     * when no serviceId is given or that lookup gives null, it comes from tenantResolver with the
     * given tenant id. The serviceId must be literal: one with interpolations fails Assert.isTrue
     * with IllegalArgumentException.
     */
    public String resolveTenant(String serviceId, String tenantId) throws DescriptorNotFoundException {
        String tenant = null;
        if (StringUtils.hasText(serviceId)) {
            Assert.isTrue(!InterpolationUtils.hasInterpolations(serviceId), "'serviceId' can not contains interpolations to resolve their tenant");
            tenant = getDeployedApp(serviceId).isPresent() ? cacheGosec.getTenantOfService(serviceId) : tenantResolver.getTenant(tenantId);
        }
        if (tenant == null) {
            tenant = tenantResolver.getTenant(tenantId);
        }
        return tenant;
    }

    /**
     * No version is requested, so the version check in the lookup cannot throw for a mismatch.
     */
    public Optional<MarathonDeployedAppModel> getDeployedApp(String serviceId) throws DescriptorNotFoundException {
        return getDeployedApp(serviceId, null);
    }

    /**
     * Reads the service id from a wrapped request, parameters.general.serviceId, or from a bare
     * one, general.serviceId. Only the bare form gets a leading slash, so app becomes /app there
     * while the wrapped form returns the text as given. When a parameters key exists, a top-level
     * general section is not looked at.
     */
    public Optional<String> extractServiceIdFromDeployJson(JsonNode deployJson) {
        String serviceId = null;
        if (deployJson.has("parameters")) {
            JsonNode parametersSection = deployJson.get("parameters");
            if (parametersSection.has("general")) {
                JsonNode generalSection = parametersSection.get("general");
                if (generalSection.has("serviceId")) {
                    serviceId = generalSection.get("serviceId").asText();
                }
            }
        } else if (deployJson.has("general")) {
            JsonNode generalSection = deployJson.get("general");
            if (generalSection.has("serviceId")) {
                serviceId = generalSection.get("serviceId").asText();
                serviceId = serviceId.startsWith("/") ? serviceId : "/".concat(serviceId);

            }
        }

        return Optional.ofNullable(serviceId);
    }
}
