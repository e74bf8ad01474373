/*
 * Base for services that run configured uninstall and restart actions against a deployed Marathon
 * instance. findServiceConfiguration reads the deployed app's service, model and version and
 * queries the knowledge session for the matching configuration, with inheritance applied. The
 * uninstall and restart entry points take that configuration's action list, point each
 * SchedulerAction at the instance, and hand the list to ActionsService for evaluation. The
 * collaborating senses, repository and configuration are filled in by Spring field injection.
 */
package com.branonor.tais.service;

import com.branonor.tais.cns.exceptions.DcosTokenException;
import com.branonor.tais.cns.exceptions.MesosSecretException;
import com.branonor.tais.config.KnowledgeConfig;
import com.branonor.tais.persistence.model.ErrorConcept;
import com.branonor.tais.persistence.model.marathon.DeployedService;
import com.branonor.tais.persistence.model.service.ServiceConfiguration;
import com.branonor.tais.persistence.model.service.action.Action;
import com.branonor.tais.persistence.model.service.action.ActionResponse;
import com.branonor.tais.persistence.model.service.action.SchedulerAction;
import com.branonor.tais.persistence.model.service.action.scheduler.MarathonSchedulerLocator;
import com.branonor.tais.persistence.model.service.uninstall.JanithorConfiguration;
import com.branonor.tais.persistence.model.service.uninstall.UninstallConfiguration;
import com.branonor.tais.repository.KnowledgeRepository;
import com.branonor.tais.senses.service.MarathonSense;
import com.branonor.tais.senses.service.MarathonServicesSense;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.kie.api.runtime.KieSession;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class ActionBasedService {

    @Autowired
    protected MarathonServicesSense marathonServices;
    @Autowired
    protected MarathonSense marathon;
    @Autowired
    protected KnowledgeRepository knowledgeRepository;
    @Autowired
    protected KnowledgeConfig knowledgeConfig;
    @Autowired
    protected ActionsService actions;

    public Optional<ServiceConfiguration> findServiceConfiguration(String instanceName) {

        // Any exception thrown by the lookup is swallowed and leaves application null, so a
        // failing lookup returns empty just like an app that is not deployed.
        DeployedService application = null;
        try {
            // These three keys are the values that extractNameAndModelAndVersion later reads from
            // the app.
            Optional<DeployedService> app = marathonServices.findDeployedApp(instanceName, Arrays
                    .asList("service", "model", "version"));
            if (app.isPresent()) {
                application = app.get();
            }
        } catch (Exception e) {
            //ignore
        }
        // Without a knowledge session no configuration can be found, even for a deployed app.
        Optional<KieSession> session = knowledgeConfig.universeSession();

        if (Objects.nonNull(application) && session.isPresent()) {

            Optional<String[]> nameAndModel = extractNameAndModelAndVersion(application);
            if (nameAndModel.isPresent()) {
                String[] service = nameAndModel.get();
                // Array positions 0, 1 and 2 hold service, model and version, as built by
                // extractNameAndModelAndVersion. Any configuration found is passed through
                // knowledgeConfig.withInheritance before it is returned.
                return knowledgeRepository.findServiceConfigurationByNameAndModel(session.get(),
                        service[0], service[1], service[2]).map(knowledgeConfig::withInheritance);
            } else {
                return Optional.empty();
            }
        } else {
            return Optional.empty();
        }
    }

    /**
     * Returns the three values only when all are non-null. For example, an app with a service and
     * a model but no version yields empty.
     */
    private Optional<String[]> extractNameAndModelAndVersion(DeployedService application) {
        if (Objects.nonNull(application.getService()) && Objects.nonNull(application.getModel())
                && Objects.nonNull(application.getVersion())) {
            return Optional.of(new String[]{application.getService(), application.getModel(),
                    application.getVersion()});
        }
        return Optional.empty();
    }

    /**
     * Each SchedulerAction is changed in place to locate its scheduler through this instance name.
     * A null or empty list, such as that of an uninstall section without actions, returns an empty
     * result without calling the evaluator.
     */
    public List<ActionResponse> uninstallWithActions(String instanceName,
                                                     List<Action> uninstallActions)
            throws MesosSecretException {
        if (uninstallActions != null && !uninstallActions.isEmpty()) {
            // The locator must be set before evaluateActions runs, because ActionsService resolves
            // the scheduler endpoint from it.
            uninstallActions.stream()
                    .filter(action -> action instanceof SchedulerAction)
                    .forEach(scheduler -> ((SchedulerAction) scheduler)
                                .setSchedulerLocator(new MarathonSchedulerLocator(instanceName)));

            return actions.evaluateActions(uninstallActions);
        }
        return Collections.emptyList();
    }

    public List<ActionResponse> uninstallWithActions(String instanceName)
            throws MesosSecretException {
        Optional<ServiceConfiguration> serviceConfiguration = findServiceConfiguration
                (instanceName);
        if (serviceConfiguration.isPresent()) {
            // A configuration without an uninstall section is treated as an empty action list.
            // That yields an empty response list rather than an error.
            UninstallConfiguration uninstall = serviceConfiguration.get().getUninstall() == null?
                    new UninstallConfiguration(new ArrayList<>(), new JanithorConfiguration()) :
                    serviceConfiguration.get()
                            .getUninstall();
            return uninstallWithActions(instanceName, uninstall.getActions());
        } else {
            // A missing configuration, unlike a missing uninstall section, yields a single
            // response that carries a general error.
            ArrayList<ErrorConcept> errors = new ArrayList<>();
            errors.add(new ErrorConcept(ErrorConcept.GENERAL_ERROR,
                    "No service configuration found for " + instanceName));
            return Arrays.asList(ActionResponse.builder().errors(errors).build());
        }
    }

    public List<ActionResponse> restartWithActions(String instanceName) throws
            MesosSecretException, DcosTokenException {
        // Unlike uninstall, a missing configuration returns an empty list with no error. Callers
        // therefore cannot tell it apart from a configuration that has no restart actions.
        List<ActionResponse> errors = new ArrayList<>();
        Optional<ServiceConfiguration> serviceConfiguration = findServiceConfiguration
                (instanceName);
        if (serviceConfiguration.isPresent()) {
            ServiceConfiguration configuration = serviceConfiguration.get();
            // A null restart list is handled by the overload, which returns an empty list.
            return restartWithActions(instanceName, configuration.getRestart());
        }
        return errors;
    }

    public List<ActionResponse> restartWithActions(String instanceName, List<Action>
            restartActions) {
        // As in the uninstall variant, a null or empty list returns empty without calling the
        // evaluator, and each SchedulerAction is changed in place.
        if (restartActions != null && !restartActions.isEmpty()) {
            restartActions.stream()
                    .filter(action -> action instanceof SchedulerAction)
                    .forEach(scheduler -> ((SchedulerAction) scheduler)
                            .setSchedulerLocator(new MarathonSchedulerLocator(instanceName)));

            return actions.evaluateActions(restartActions);
        }
        return Collections.emptyList();
    }
}
