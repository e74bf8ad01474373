/*
 * Prepares and carries out the migration of a deployed Marathon app to another descriptor version
 * held in the knowledge session. The two read methods share a prefix: they look up the deployed
 * app, where any lookup failure counts as not found, and fetch the target ServiceConfiguration.
 * They then load its parameters and keep those allowed at the given level.
 * getMigratedDataFromDeployAppValues seeds the target parameters from the deployed app's
 * environment and also reports environment entries the descriptor no longer defines.
 * getMigrationUniverseServiceModel seeds them only from the service id, network name and global
 * parameters. performApplicationMigrate hands the actual change to UpdateService.
 */
package com.branonor.tais.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.branonor.tais.config.KnowledgeConfig;
import com.branonor.tais.controller.exceptions.DescriptorNotFoundException;
import com.branonor.tais.controller.model.UniverseServiceModel;
import com.branonor.tais.controller.model.UpdateAppModel;
import com.branonor.tais.persistence.model.Parameter;
import com.branonor.tais.persistence.model.ServiceConfigurationParameter;
import com.branonor.tais.persistence.model.ServiceDeploymentParameter;
import com.branonor.tais.persistence.model.marathon.DeployedService;
import com.branonor.tais.persistence.model.service.ServiceConfiguration;
import com.branonor.tais.repository.KnowledgeRepository;
import com.branonor.tais.senses.service.MarathonServicesSense;
import com.branonor.tais.service.exception.MarathonAppNotFoundException;
import com.branonor.tais.service.model.MigrationDescriptorData;
import com.branonor.tais.service.util.ConceptUtils;
import com.branonor.tais.service.util.DeploymentUtils;
import com.branonor.tais.service.util.InterpolationUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.kie.api.runtime.KieSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MigrateService {

    private final Logger log = LoggerFactory.getLogger(getClass());

    final JsonNodeFactory factory = JsonNodeFactory.instance;

    @Autowired
    private KnowledgeRepository knowledgeRepository;

    @Autowired
    private MarathonServicesSense marathonServicesSense;

    @Autowired
    private DeployService deployService;

    @Autowired
    private UpdateService updateService;

    @Autowired
    private KnowledgeConfig knowledgeConfig;

    public MigrationDescriptorData getMigratedDataFromDeployAppValues(
            String serviceId, String serviceName, String model, String version, Integer level
    ) throws DescriptorNotFoundException, MarathonAppNotFoundException, IOException {
        // The Optional is unwrapped with get() further down without a check, so an empty session
        // makes the descriptor lookup throw NoSuchElementException.
        Optional<KieSession> session = knowledgeConfig.universeSession();
        MigrationDescriptorData migrationData = new MigrationDescriptorData();
        Optional<DeployedService> deployedAppModel;
        // Any exception from the lookup is logged and turned into an empty Optional. A failed
        // lookup and an absent app therefore both end in MarathonAppNotFoundException.
        try {
            deployedAppModel =
                    marathonServicesSense.findDeployedApp(serviceId, Collections.emptyList());
        } catch (Exception e) {
            log.warn("Unable to retrieve the deployed app '{}'. An empty optional will be returned",
                    serviceId, e);
            deployedAppModel = Optional.empty();
        }


        if (!deployedAppModel.isPresent()) {
            log.error(serviceId + " not found in deployed apps");
            throw new MarathonAppNotFoundException();
        }


        Optional<ServiceConfiguration> sc = knowledgeRepository
                .findServiceConfigurationByNameAndModel(session.get(), serviceName, model, version);
        if (!sc.isPresent()) {
            throw new DescriptorNotFoundException("Target descriptor not found for upgrade");
        }

        List<ServiceConfigurationParameter> serviceParameters =
                knowledgeRepository.findAllParameters(session.get(), sc.get());
        // Only the level-filtered list gets values. The removed-parameter check below uses the
        // unfiltered serviceParameters, so parameters merely hidden by level are not reported as
        // removed.
        List<ServiceConfigurationParameter> parameterList =
                DeploymentUtils.filterParametersByLevel(level, sc, serviceParameters);

        Map<String, Object> globalParamsMap = deployService.getGlobalParametersAsMap();


        // The deployed app's env map is changed in place: SERVICE_ID and possibly NETWORK_NAME are
        // added and APPROLE is dropped before it feeds the upgrade.
        Map<String, Object> deployParamsMap = deployedAppModel.get().getEnv();
        deployParamsMap = manageSpecialDeployParameters(deployedAppModel, deployParamsMap);
        // UpgradeUtils derives the target parameter values from the adjusted deployed environment
        // and the global parameters.
        List<ServiceConfigurationParameter> currentParameters = UpgradeUtils.upgradeParameterValueForSourceSchema(parameterList,
                deployParamsMap, globalParamsMap);
        // The service model is built through descriptor inheritance, converting each member with
        // the upgraded parameters.
        migrationData.setNewserviceModel(deployService.getInheritedServiceModel(sc.get(),
                member -> ConceptUtils.toUniverseServiceModel(member, currentParameters)));
        // Example: env {SERVICE_ID=x, OLD_FLAG=1} against a descriptor defining only SERVICE_ID
        // yields one entry ("OLD_FLAG", "1"). SERVICE_ID itself is reported if the descriptor does
        // not define it, since it was added above.
        migrationData.setRemovedDeploymentParameters(
                getDeployedAppParamsRemovedInDescriptor(deployParamsMap, serviceParameters));

        return migrationData;
    }


    public UniverseServiceModel getMigrationUniverseServiceModel(
            String serviceId, String serviceName, String model, String version, Integer level
    ) throws MarathonAppNotFoundException, DescriptorNotFoundException, IOException {

        Optional<DeployedService> deployedAppModel;
        try {
            deployedAppModel =
                    marathonServicesSense.findDeployedApp(serviceId, Collections.emptyList());
        } catch (Exception e) {
            log.warn("Unable to retrieve the deployed app '{}'. An empty optional will be returned",
                    serviceId, e);
            deployedAppModel = Optional.empty();
        }
        Optional<KieSession> session = knowledgeConfig.universeSession();
        if (!deployedAppModel.isPresent()) {
            log.error(serviceId + " not found in deployed apps");
            throw new MarathonAppNotFoundException();
        }

        Optional<ServiceConfiguration> sc = knowledgeRepository
                .findServiceConfigurationByNameAndModel(session.get(), serviceName, model, version);
        if (!sc.isPresent()) {
            throw new DescriptorNotFoundException("Target descriptor not found for upgrade");
        }

        List<ServiceConfigurationParameter> serviceParameters =
                knowledgeRepository.findAllParameters(session.get(), sc.get());
        List<ServiceConfigurationParameter> parameterList =
                DeploymentUtils.filterParametersByLevel(level, sc, serviceParameters);

        Map<String, Object> globalParamsMap = deployService.getGlobalParametersAsMap();


        // Unlike the method above, the deployed environment is not read. Only SERVICE_ID and, for
        // Calico networks, NETWORK_NAME come from the running app.
        Map<String, Object> deployParamsMap = new HashMap<>();
        deployParamsMap.put("SERVICE_ID", deployedAppModel.get().getId());
        if (DeploymentUtils.existCalicoNetworkParam(deployedAppModel.get())) {
            deployParamsMap.put("NETWORK_NAME",
                    DeploymentUtils.getCalicoNetworkName(deployedAppModel.get()));
        }
        // Each parameter is mutated in place: first upgraded for the target schema, then
        // interpolated with the cluster id. The same list objects are then used to build the
        // model.
        for (ServiceConfigurationParameter p : parameterList) {
            UpgradeUtils.upgradeParameterValueForTargetSchema(p, deployParamsMap, globalParamsMap);
            InterpolationUtils.interpolateParameterWithClusterIdValue(p);
        }

        return deployService.getInheritedServiceModel(sc.get(), member -> ConceptUtils.toUniverseServiceModel(member, parameterList));
    }


    /**
     * No lookup or validation happens here; everything, including the tenant, is forwarded to
     * UpdateService.
     */
    public UpdateAppModel performApplicationMigrate(
            String serviceId, String serviceName, String model, String version,
            String tenant, JsonNode updateJson) throws Exception {
        return updateService.performApplicationUpdateOnMigrate(
                updateJson,
                serviceId,
                serviceName,
                model,
                version,
                tenant
        );
    }

    /**
     * Callers have already checked that the Optional is present. APPROLE is removed so it neither
     * seeds parameter values nor shows up as a removed parameter.
     */
    private Map<String, Object> manageSpecialDeployParameters(
            Optional<DeployedService> deployedAppModel, Map<String, Object> deployParamsMap
    ) {
        deployParamsMap.put("SERVICE_ID", deployedAppModel.get().getId());
        if (DeploymentUtils.existCalicoNetworkParam(deployedAppModel.get())) {
            deployParamsMap.put("NETWORK_NAME",
                    DeploymentUtils.getCalicoNetworkName(deployedAppModel.get()));
        }
        deployParamsMap.remove("APPROLE");
        return deployParamsMap;
    }

    private List<ServiceDeploymentParameter> getDeployedAppParamsRemovedInDescriptor(
            Map<String, Object> deployParamsMap,
            List<ServiceConfigurationParameter> serviceParameters) {

        // Keyed by internal name. On a duplicate name the first parameter is kept and its uuid is
        // logged. For example, two parameters named PORT keep the earlier one.
        Map<String, ServiceConfigurationParameter> serviceParametersMap =
                serviceParameters.stream().collect(
                        Collectors.toMap(
                                Parameter::getInternalName,
                                Function.identity(),
                                (p1, p2) -> {
                                    log.warn("Duplicated parameter {}", p1.getUuid());
                                    return p1;
                                }
                        )
                );
        // An env entry is kept when no descriptor parameter has its key. The value is rendered
        // with String.valueOf, so a null value becomes the text "null".
        return deployParamsMap.entrySet().stream()
                .filter(dp -> serviceParametersMap.get(dp.getKey()) == null)
                .map(dp -> new ServiceDeploymentParameter(dp.getKey(), String.valueOf(dp.getValue())))
                .collect(Collectors.toList());
    }

}
