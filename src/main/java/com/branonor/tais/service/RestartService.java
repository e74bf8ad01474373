/*
 * Restarts a service instance, preferring the restart actions its ServiceConfiguration defines and
 * falling back to a Marathon app restart. Errors from every step are collected and returned, so an
 * empty list means success. When no configuration is found, a single general error is returned and
 * nothing is restarted.
 */
package com.branonor.tais.service;

import com.branonor.tais.cns.exceptions.DcosTokenException;
import com.branonor.tais.cns.exceptions.MesosSecretException;
import com.branonor.tais.persistence.model.ErrorConcept;
import com.branonor.tais.persistence.model.service.ServiceConfiguration;
import com.branonor.tais.persistence.model.service.action.Action;
import com.branonor.tais.persistence.model.service.action.ActionResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import mesosphere.marathon.client.model.v2.Result;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class RestartService extends ActionBasedService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    public List<ErrorConcept> restart(String instanceName) throws MesosSecretException, DcosTokenException {

        List<ErrorConcept> errors = new ArrayList<>();
        Optional<ServiceConfiguration> serviceConfiguration = findServiceConfiguration(instanceName);
        if (serviceConfiguration.isPresent()) {
            List<Action> restartActions = serviceConfiguration.get().getRestart();
            // A null or empty action list goes straight to a Marathon restart.
            if (restartActions == null || restartActions.isEmpty()) {
                errors = restartWithMarathon(instanceName);
            } else {
                logger.info("Preparing to execute restart actions defined for {}", instanceName);
                // Errors from each action response are flattened into one list.
                errors = restartWithActions(instanceName,
                        restartActions)
                        .stream()
                        .flatMap((ActionResponse result) -> result.getErrors()
                                .stream())
                        .collect(Collectors.toList());

                // If any action reported an error, a Marathon restart is also attempted. Its
                // errors are appended after the action errors, so both sets reach the caller.
                if (!errors.isEmpty()) {
                    logger.info(
                            "Some errors encountered with restart actions. " +
                            "Life is all suffering...we procedeed to restart with Marathon");
                    List<ErrorConcept> errorsOfMarathon = restartWithMarathon(instanceName);
                    errors.addAll(errorsOfMarathon);
                }
            }
            return errors;
        } else {
            // The returned list is fixed-size, unlike the lists from the other branch.
            return Arrays.asList(new ErrorConcept(ErrorConcept.GENERAL_ERROR,
                    "Unable to find service configuration for " + instanceName));
        }


    }

    private List<ErrorConcept> restartWithMarathon(String instanceName) {
        List<ErrorConcept> errors = new ArrayList<>();
        logger.info("Preparing to perform marathon restart {}", instanceName);
        // The Marathon client comes from ActionBasedService. An empty result is the only failure
        // signal and yields exactly one general error.
        Optional<Result> result = marathon.restartApp(instanceName);
        if (!result.isPresent()) {
            errors = Arrays.asList(new ErrorConcept(ErrorConcept.GENERAL_ERROR,
                    "Unable to restart marathon app " + instanceName));
        }
        return errors;
    }

}
