/*
 * Validates and applies a configuration update to an application already running in Marathon.
 * performApplicationUpdate and performApplicationUpdateOnMigrate obtain the deployed app in
 * different ways and both pass it to doUpdate. doUpdate fetches the schema and service
 * configuration, validates through validateUpdateDeployment, and records the new deployment
 * concepts through update(service, model, version, tenant, deployConfig). Only when both steps
 * return no errors does it call executePostUpdateActions. That call subscribes a health-check
 * callback, which later re-evaluates the descriptor's update actions against the restarted
 * instance.
 */
package com.branonor.tais.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.branonor.tais.cns.nerves.MarathonNerves;
import com.branonor.tais.controller.exceptions.DescriptorNotFoundException;
import com.branonor.tais.controller.model.UniverseServiceParameter;
import com.branonor.tais.controller.model.UniverseServiceSection;
import com.branonor.tais.controller.model.UpdateAppModel;
import com.branonor.tais.persistence.model.ErrorConcept;
import com.branonor.tais.persistence.model.ServiceDeployment;
import com.branonor.tais.persistence.model.service.ServiceConfiguration;
import com.branonor.tais.persistence.model.service.action.Action;
import com.branonor.tais.persistence.model.service.action.SchedulerAction;
import com.branonor.tais.persistence.model.service.action.scheduler.MarathonSchedulerLocator;
import com.branonor.tais.senses.service.MarathonSense;
import com.branonor.tais.senses.service.model.MarathonSenseCallback;
import com.branonor.tais.service.exception.DeployValidationException;
import com.branonor.tais.service.exception.MarathonAppNotFoundException;
import com.branonor.tais.service.exception.SchemaGenerationException;
import com.branonor.tais.service.model.MarathonDeployedAppModel;
import com.branonor.tais.service.util.TypeInferenceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UpdateService {

    private final Logger log = LoggerFactory.getLogger(getClass());

    @Autowired
    private DeployService deployService;

    @Autowired
    private MarathonSense marathonSense;

    @Autowired
    private ActionsService actionsService;

    /**
     * Method to perform the update and install the new brain facts
     *
     * @param service      String with the desired service to deploy
     * @param model        String with the model to deploy
     * @param version      String with the selected version
     * @param tenant       String with the id in DCOS
     * @param deployConfig JsonNode with the deploy information
     */
    public List<ErrorConcept> update(String service, String model, String version,
                                     String tenant, JsonNode deployConfig) {
        // Problems are collected as ErrorConcept entries rather than thrown, so an empty list
        // means the deployment concepts were stored.
        List<ErrorConcept> errors = new ArrayList<>();

        // The checks are nested, so at most one structural error is reported: "/general" when the
        // section is absent, otherwise "/general/serviceId".
        if (deployConfig.has("general")) {
            JsonNode generalSection = deployConfig.get("general");
            if (generalSection.has("serviceId")) {
                String serviceId = generalSection.get("serviceId").asText();
                // For {"general":{"serviceId":"/app"}} the serviceId is "/app", read as text and
                // passed along with the whole deployConfig to build the deployment.
                ServiceDeployment deployment = deployService.buildServiceDeployment(service, model, version, tenant, serviceId, deployConfig);
                // The deployment is flagged as an update before it is handed to the knowledge step
                // below.
                deployment.setUpdate(true);
                errors.addAll(deployService.addDeploymentConceptsToKnowledge(false, deployment));

            } else {
                errors.add(new ErrorConcept(ErrorConcept.GENERAL_ERROR,
                        "Missing required property", "/general/serviceId"));
            }
        } else {
            errors.add(new ErrorConcept(ErrorConcept.GENERAL_ERROR,
                    "Missing required section", "/general"));
        }
        return errors;
    }

    /**
     * Looks up the deployed app by serviceId and version and delegates to doUpdate, so every
     * validation and post-update rule in doUpdate applies here too.
     */
    public UpdateAppModel performApplicationUpdate( String serviceId,
                                                    String tenant,
                                                    JsonNode updateJson,
                                                    String version) throws Exception {
        // A SchemaGenerationException is rethrown as DescriptorNotFoundException and a
        // MarathonAppNotFoundException as it is. Every other exception becomes a plain Exception
        // that keeps only the message.
        try {
            // An empty Optional here makes doUpdate throw MarathonAppNotFoundException, which the
            // catch below passes through unchanged.
            Optional<MarathonDeployedAppModel> deployedApp = deployService.getDeployedApp(serviceId, version);
            return doUpdate(tenant, updateJson, deployedApp);

        } catch (DescriptorNotFoundException e) {
            // A DescriptorNotFoundException is not passed through as is; it is replaced by a new
            // one whose message gains this prefix.
            throw new DescriptorNotFoundException("Unable to find descriptor due to " + e.getMessage());
        } catch (SchemaGenerationException e) {
            throw new DescriptorNotFoundException ("Unable to generate schema due to " + e.getMessage());
        } catch (MarathonAppNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw new Exception("Internal server error: " + e.getMessage());
        }
    }

    /**
     * Follows the same flow and exception mapping as performApplicationUpdate. The difference is
     * that createMigrateMetadataFromNonSaaS builds the app metadata from the supplied service,
     * model and version instead of looking it up.
     */
    public UpdateAppModel performApplicationUpdateOnMigrate(JsonNode updateJson,
                                                            String serviceId,
                                                            String service,
                                                            String model,
                                                            String version,
                                                            String tenant) throws Exception {
        try {
            Optional<MarathonDeployedAppModel> deployedApp = deployService
                    .createMigrateMetadataFromNonSaaS(serviceId, service, model, version);
            return doUpdate(tenant, updateJson, deployedApp);

        } catch (DescriptorNotFoundException e) {
            throw new DescriptorNotFoundException("Unable to find descriptor due to " + e.getMessage());
        } catch (SchemaGenerationException e) {
            throw new DescriptorNotFoundException ("Unable to generate schema due to " + e.getMessage());
        } catch (MarathonAppNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw new Exception("Internal server error: " + e.getMessage());
        }
    }

    /**
     * Returns the subscription UUID at once, while the actions run later inside the callback. The
     * callback is bound to instanceName with 10000L on the health-check nerve, and it returns true
     * only when no response from evaluateActions carries an error.
     */
    public UUID update(String instanceName, List<Action> actions) {
        return marathonSense.subscribe(MarathonNerves.HEALTHCHECK_NERVE,
                new MarathonSenseCallback(instanceName, 10000L) {
                    @Override
                    public Object call() throws Exception {
                        //TODO: Maybe should we make this more restrictive
                        //and check the exact error messages?
                        if (actionsService.evaluateActions(actions)
                                .stream()
                                .flatMap(response -> response.getErrors().stream())
                                .collect(Collectors.toList())
                                .isEmpty()) {
                            log.info("Application {} successfully updated", instanceName);
                            return true;
                        } else {
                            log.error("Errors found during application {} update phase", instanceName);
                            return false;
                        }
                    }
                });
    }

    /**
     * Validate json parameters against json schema
     */
    public List<ErrorConcept> validateUpdateDeploy(JsonNode jsonSchema,
                                                   ServiceConfiguration serviceConfiguration,
                                                   MarathonDeployedAppModel marathonModel,
                                                   JsonNode updateJson,
                                                   boolean updatables) throws DeployValidationException {
        // Current values come from the running Marathon app. Requested values come from flattening
        // updateJson into leaf-name keys, so the two maps can be compared parameter by parameter.
        List<ErrorConcept> errors = new ArrayList<>();

        try {
            Map<String,Object> deployMap = deployService.getDeployParameters(marathonModel.getMarathonApp(), serviceConfiguration);
            Map<String,Object> updateMap = new HashMap<>();
            // The cast holds because updateMap was created as a HashMap just above.
            jsonToMap(updateJson, null, (HashMap<String, Object>) updateMap);

            // Schema validation always runs first. The non-updatable check below runs only when
            // the caller asks for it and the schema check passed.
            errors.addAll(deployService.validateDeploy(jsonSchema, updateJson));

            if (updatables && errors.isEmpty()) {
                String serviceId = (String)updateMap.get("serviceId");
                // The serviceId is normalised to a leading slash, so "app" becomes "/app" while
                // "/app" stays unchanged.
                updateMap.put("serviceId", (!serviceId.startsWith("/") ? "/".concat(serviceId) : serviceId));
                for (UniverseServiceSection ss : marathonModel.getUniverseModel().getServiceSections()) {
                    // A fresh map is used per top-level section. It is keyed by internal name, so
                    // a parameter changed in several places is reported once.
                    Map<String, ErrorConcept> sectionErrors = new HashMap<>();
                    sectionErrors = evaluateChangedNonUpdatableParameters(ss, deployMap, updateMap, sectionErrors);
                    errors.addAll(sectionErrors.values().stream().collect(Collectors.toList()));
                }
            }
            return errors;
        } catch (Exception e) {
            // Any exception in these steps becomes a DeployValidationException, which
            // validateUpdateDeployment turns into a single error.
            throw new DeployValidationException(e);
        }

    }

    /**
     * Mutates the descriptor's update actions in place: every SchedulerAction gets a locator for
     * this instance's Marathon id before the list is copied and subscribed. The returned Optional
     * is always present.
     */
    private Optional<UUID> runPostUpdateActions(MarathonDeployedAppModel app) {
        final String instanceName = app.getMarathonApp().getId();
        app.getUniverseModel()
                .getUpdate()
                .stream()
                .filter(action -> action instanceof SchedulerAction)
                .forEach(scheduler ->
                        ((SchedulerAction) scheduler).setSchedulerLocator(new MarathonSchedulerLocator(instanceName)));

        final UUID uuid = update(instanceName, new ArrayList<>(app.getUniverseModel().getUpdate()));
        return Optional.of(uuid);
    }

    /**
     * Never throws a validation failure. A missing configuration yields a single "Descriptor not
     * found" error, and a DeployValidationException is logged (message at error, stack at debug)
     * and returned as one error entry.
     */
    public List<ErrorConcept> validateUpdateDeployment(JsonNode updateJson,
                                                        Optional<ServiceConfiguration> serviceConfiguration,
                                                        MarathonDeployedAppModel deployedApp,
                                                        JsonNode schema,
                                                        boolean updatables) {
        try {
            if (serviceConfiguration.isPresent()) {
                return validateUpdateDeploy(schema, serviceConfiguration.get(), deployedApp, updateJson, updatables);
            } else {
                return Arrays.asList(new ErrorConcept(ErrorConcept.GENERAL_ERROR, "Descriptor not found"));
            }
        } catch (DeployValidationException e) {
            log.error("Unable to validate deployment for update, message: {}", e.getMessage());
            log.debug("Unable to validate deployment for update" ,e);
            return Arrays.asList(new ErrorConcept(ErrorConcept.GENERAL_ERROR, "Validation error: " + e.getMessage()));
        }
    }

    private boolean hasPostUpdateActions(MarathonDeployedAppModel app) {
        // Each level is checked for null, so an app without a universe model or without update
        // actions simply skips the post-update phase.
        return (app.getUniverseModel()!= null && app.getUniverseModel().getUpdate() != null && !app.getUniverseModel().getUpdate().isEmpty());
    }


    public void executePostUpdateActions(MarathonDeployedAppModel marathonDeployedAppModel) {
        if( hasPostUpdateActions(marathonDeployedAppModel)){
            final Optional<UUID> uuid = runPostUpdateActions(marathonDeployedAppModel);
            // The logged value is the Optional's own string form, wrapping the UUID.
            log.info("Callback {} waiting for {} to restart after the update", uuid.toString(), marathonDeployedAppModel.getMarathonApp().getId());
        }
    }

    /**
     * Walks sections recursively. Each parameter marked non-updatable is compared between the
     * deployed value, looked up by internal name, and the requested value, looked up by display
     * name. Example: deployed CPUS=1.0 and requested cpus=2.0 gives an error keyed "CPUS". If
     * either value is absent, nothing is reported.
     */
    private Map<String, ErrorConcept> evaluateChangedNonUpdatableParameters(UniverseServiceSection ssc,
                                                                            Map<String, Object> deployMap,
                                                                            Map<String, Object> updateMap,
                                                                            Map<String, ErrorConcept> errors) {
        ssc.getParametersAndSections().stream().forEach(property -> {
            if (property instanceof UniverseServiceParameter && isNoUpdatableParameter((UniverseServiceParameter)property)) {
                Object deployedValue = deployMap.get(((UniverseServiceParameter)property).getInternalName());
                Object updatedValue = updateMap.get(property.getName());
                if (deployedValue != null && updatedValue != null) {
                    if (!deployedValue.equals(updatedValue)) {
                        errors.put(((UniverseServiceParameter) property).getInternalName(),
                                new ErrorConcept(ErrorConcept.GENERAL_ERROR,
                                        "Parameter " + ((UniverseServiceParameter) property).getInternalName() + " is not updatable"));
                    }
                }
            } else if (property instanceof UniverseServiceSection) {
                // The nested call writes into the same map it is given, so this putAll merges
                // entries that are already present.
                errors.putAll(evaluateChangedNonUpdatableParameters((UniverseServiceSection)property, deployMap, updateMap, errors));
            }
        });
        return errors;
    }

    private boolean isNoUpdatableParameter(UniverseServiceParameter parameter) {
        // A parameter without ui data or without an updatable flag counts as updatable; only an
        // explicit false blocks changes.
        return (parameter.getUi() != null && parameter.getUi().getUpdatable() != null && ! parameter.getUi().getUpdatable());
    }

    /**
     * Flattens JSON by recursion. Each leaf is stored under its own field name, not its path, so
     * equal names in different sections overwrite each other and the last one visited wins.
     */
    private void jsonToMap(JsonNode jsonNode, String name, HashMap<String, Object> map) {
        if (jsonNode.size() > 0) {
            // fields() iterates object fields only, so a non-empty array contributes no entries.
            Iterator<Map.Entry<String, JsonNode>> iterator = jsonNode.fields();
            while (iterator.hasNext()) {
                Map.Entry<String, JsonNode> entry = iterator.next();
                jsonToMap(entry.getValue(), entry.getKey(), map);
            }
        } else {
            String value = jsonNode.asText();
            // Leaves with empty text, such as "" or an empty object or array, are skipped, so they
            // never trigger the non-updatable check.
            if (value != null && value.length() > 0) {
                // The stored value is whatever TypeInferenceUtils.getObjectValue returns, and that
                // result is what the equals check later compares against the deployed value.
                map.put(name, TypeInferenceUtils.getObjectValue(value));
            }
        }
    }

    /**
     * The order is: schema at the default level, then the service configuration, then validation
     * with the non-updatable check enabled, then the knowledge update, then post-update actions. A
     * missing app or schema throws, while validation and knowledge errors are returned inside the
     * model.
     */
    protected UpdateAppModel doUpdate(String tenant, JsonNode updateJson, Optional<MarathonDeployedAppModel> deployedApp) throws SchemaGenerationException, DescriptorNotFoundException, MarathonAppNotFoundException {
        UpdateAppModel out = new UpdateAppModel();
        if (deployedApp.isPresent()) {
            String serviceName = deployedApp.get().getService();
            String modelName = deployedApp.get().getModel();
            String version = deployedApp.get().getVersion();
            Optional<JsonNode> jsonSchemaAdv = deployService.schema(serviceName, modelName, version, DeployService.DEFAULT_LEVEL.intValue());
            if (jsonSchemaAdv != null && jsonSchemaAdv.isPresent()) {
                Optional<ServiceConfiguration> srvConfig = deployService.getServiceConfiguration(serviceName, modelName, version);

                // The filter turns an empty list into an empty Optional, so both "no errors" and
                // "no validation result" become an empty list here.
                List<ErrorConcept> validationErrors = jsonSchemaAdv
                        .map(schema -> validateUpdateDeployment(updateJson, srvConfig, deployedApp.get(), schema, true))
                        .filter(errors -> errors != null && !errors.isEmpty())
                        .orElse(Collections.emptyList());

                if (validationErrors != null && !validationErrors.isEmpty()) {
                    out.setErrors(Optional.of(validationErrors));
                } else {
                    // The knowledge update uses the deployed app's own service, model and version,
                    // not values taken from the request.
                    List<ErrorConcept> updateErrors = update(serviceName, modelName, version, tenant, updateJson);
                    if (! updateErrors.isEmpty()) {
                        out.setErrors(Optional.of(updateErrors));
                    } else {
                        if ( !deployedApp.isPresent()) {
                            throw new DescriptorNotFoundException(serviceName + " and model " + modelName + "not found");
                        } else {
                            // Post-update actions start only after the knowledge update reported
                            // no errors, and the returned model is the deployed app as held before
                            // the update.
                            executePostUpdateActions(deployedApp.get());
                            out.setErrors(Optional.empty());
                            out.setModel(deployedApp.get().getDeployedApp());
                        }
                    }
                }
            } else {
                throw new DescriptorNotFoundException(serviceName + " and model " + modelName + "not found");
            }
        } else {
            throw new MarathonAppNotFoundException();
        }
        return out;
    }
}
