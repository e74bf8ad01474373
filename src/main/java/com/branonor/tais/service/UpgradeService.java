/*
 * Moves a running Marathon application to a different descriptor (service, model, version) and
 * builds the parameter models shown before doing so. getSourceModel fills the current descriptor's
 * parameters with values read from the running app. getTargetModel fills the new descriptor's
 * parameters with those same deployed values, then applies interpolation, service discovery and
 * tenant restrictions. performApplicationUpgrade rejects an unchanged triple. processUpdate then
 * validates against the target schema without the non-updatable check, stores the concepts through
 * UpdateService and starts the post-update actions.
 */
package com.branonor.tais.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.branonor.tais.config.BrainProperties;
import com.branonor.tais.config.KnowledgeConfig;
import com.branonor.tais.controller.exceptions.DescriptorNotFoundException;
import com.branonor.tais.controller.model.UniverseServiceModel;
import com.branonor.tais.controller.model.UpdateAppModel;
import com.branonor.tais.helpers.TenantResolver;
import com.branonor.tais.persistence.model.ErrorConcept;
import com.branonor.tais.persistence.model.ServiceConfigurationParameter;
import com.branonor.tais.persistence.model.marathon.DeployedService;
import com.branonor.tais.persistence.model.service.ServiceConfiguration;
import com.branonor.tais.repository.KnowledgeRepository;
import com.branonor.tais.service.exception.MarathonAppNotFoundException;
import com.branonor.tais.service.exception.SchemaGenerationException;
import com.branonor.tais.service.exception.UpgradeConflicException;
import com.branonor.tais.service.model.MarathonDeployedAppModel;
import com.branonor.tais.service.util.ConceptUtils;
import com.branonor.tais.service.util.DeploymentUtils;
import com.branonor.tais.service.util.InterpolationUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.kie.api.runtime.KieSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UpgradeService {

    private static final Logger log = LoggerFactory.getLogger(UpgradeService.class);

    final JsonNodeFactory factory = JsonNodeFactory.instance;

    @Autowired
    private KnowledgeRepository knowledgeRepository;

    @Autowired
    private KnowledgeConfig knowledgeConfig;

    @Autowired
    private DeployService deployService;

    @Autowired
    private UpdateService updateService;

    @Autowired
    private DiscoveryService discoveryService;

    @Autowired
    private TenantResolver tenantResolver;

    @Autowired
    private BrainProperties brainProperties;

    /**
     * Returns an error model, with no app model, when the target triple equals the deployed one.
     * Objects.equals makes the comparison null-safe, and a missing app reaches processUpdate,
     * which throws MarathonAppNotFoundException.
     */
    public UpdateAppModel performApplicationUpgrade(String serviceId, String serviceName, String modelName, String version, String tenant, JsonNode updateJson)
            throws DescriptorNotFoundException, MarathonAppNotFoundException, SchemaGenerationException, UpgradeConflicException {
        log.debug("performApplicationUpgrade for serviceId '{}', serviceName '{}', modelName '{}', version '{}', tenant '{}'",
                serviceId, serviceName, modelName, version, tenant);
        // Unlike UpdateService, the app is looked up by serviceId alone, because the version is
        // the thing being changed.
        Optional<MarathonDeployedAppModel> deployedApp = deployService.getDeployedApp(serviceId);
        String deployedServiceName = deployedApp.map(MarathonDeployedAppModel::getService).orElse(null);
        String deployedModel = deployedApp.map(MarathonDeployedAppModel::getModel).orElse(null);
        String deployedVersion = deployedApp.map(MarathonDeployedAppModel::getVersion).orElse(null);
        if(Objects.equals(deployedServiceName, serviceName) && Objects.equals(deployedModel, modelName) && Objects.equals(deployedVersion, version)) {
            return new UpdateAppModel(Optional.of(Arrays.asList(new ErrorConcept(ErrorConcept.GENERAL_ERROR, "You are trying to upgrade to the exact same service"))), null);
        }
        return processUpdate(serviceName, modelName, version, tenant, updateJson, deployedApp);
    }

    /**
     * Reads the descriptor matching the running app's own service, model and version, filters its
     * parameters by level, and fills them with values from the running app and the global
     * parameters. Throws MarathonAppNotFoundException when the app or its Marathon data is
     * missing, and DescriptorNotFoundException when no descriptor matches.
     */
    public UniverseServiceModel getSourceModel(String serviceId, Integer level) throws DescriptorNotFoundException, MarathonAppNotFoundException, IOException {
        Optional<KieSession> session = knowledgeConfig.universeSession();
        Optional<MarathonDeployedAppModel> deployedAppModel = deployService.getDeployedApp(serviceId);
        if (deployedAppModel.isPresent() && deployedAppModel.get().getMarathonApp() != null) {
            Optional<ServiceConfiguration> sc = knowledgeRepository.findServiceConfigurationByNameAndModel(
                    session.get(),
                    deployedAppModel.get().getService(),
                    deployedAppModel.get().getModel(),
                    deployedAppModel.get().getVersion());
            if (sc.isPresent()) {
                List<ServiceConfigurationParameter> serviceParameters = knowledgeRepository.findParametersByParentConcept(
                        session.get(),
                        sc.get().getUuid());

                List<ServiceConfigurationParameter> parameterList = DeploymentUtils.filterParametersByLevel(level, sc, serviceParameters);

                Map<String, Object> globalParamsMap = deployService.getGlobalParametersAsMap();

                Map<String, Object> deployParamsMap = deployService.getDeployParameters(deployedAppModel.get().getMarathonApp(), sc.get());
                // Service-discovery parameters are added after the deploy parameters, so on a
                // shared key the discovery value wins.
                deployParamsMap.putAll(deployService.getServiceDiscoveryParameters(deployedAppModel.get().getMarathonApp(), sc.get()));

                if (isUserNetwork(sc)) {
                    addNetworkNameValueToDeployParams(deployParamsMap, deployedAppModel.get().getMarathonApp());
                }
                parameterList = UpgradeUtils.upgradeParameterValueForSourceSchema(parameterList, deployParamsMap, globalParamsMap);

                return ConceptUtils.toUniverseServiceModel(sc.get(), parameterList);

            } else {
                throw new DescriptorNotFoundException("descriptor not found for upgrade");
            }
        } else {
            log.error(serviceId + " not found in deployed apps");
            throw new MarathonAppNotFoundException();
        }
    }

    /**
     * Uses the requested descriptor for the parameter list but takes current values from the
     * running app, so settings carry over to the new version. The steps run in this order:
     * interpolation, service discovery, then per-parameter tenant filtering and cluster-ID
     * interpolation of string defaults.
     */
    public UniverseServiceModel getTargetModel(String serviceId, String serviceName, String model, String version, Integer level) throws DescriptorNotFoundException, MarathonAppNotFoundException {
        Optional<KieSession> session = knowledgeConfig.universeSession();
        Optional<MarathonDeployedAppModel> deployedAppModel = deployService.getDeployedApp(serviceId);
        if (deployedAppModel.isPresent() && deployedAppModel.get().getMarathonApp() != null) {
            Optional<ServiceConfiguration> sc = knowledgeRepository.findServiceConfigurationByNameAndModel(
                    session.get(),
                    serviceName,
                    model,
                    version);
            if (sc.isPresent()) {
                List<ServiceConfigurationParameter> serviceParameters = knowledgeRepository.findParametersByParentConcept(
                        session.get(),
                        sc.get().getUuid());

                List<ServiceConfigurationParameter> filtered = DeploymentUtils.filterParametersByLevel(level, sc, serviceParameters);

                Map<String, Object> globalParamsMap = deployService.getGlobalParametersAsMap();

                Map<String, Object> deployParamsMap = deployService.getDeployParameters(deployedAppModel.get().getMarathonApp(), sc.get());
                deployParamsMap.putAll(deployService.getServiceDiscoveryParameters(deployedAppModel.get().getMarathonApp(), sc.get()));
                // SERVICE_ID is set to the Marathon id only for the target model, so interpolation
                // can refer to the running app's id.
                deployParamsMap.put("SERVICE_ID", deployedAppModel.get().getMarathonApp().getId());

                if (isUserNetwork(sc)) {
                    addNetworkNameValueToDeployParams(deployParamsMap, deployedAppModel.get().getMarathonApp());
                }

                filtered = UpgradeUtils.interpolateAndUpdateValuesInTargetSchema(
                        deployParamsMap,
                        filtered,
                        globalParamsMap);

                final String tenant = tenantResolver.getTenant();

                // service discovery is populated after the interpolation
                filtered = discoveryService.populateServiceDiscovery(sc.get(), filtered, tenant);

                // Null entries in the discovery result are skipped rather than failing the whole
                // model.
                for (ServiceConfigurationParameter p : filtered) {

                    if (p != null) {
                        filterValuesByTenant(tenant, p, "globals.network");

                        filterValuesByTenant(tenant, p, "globals.vault.roles");

                        if (("string".equals(p.getType()) && p.getDefaultValue() != null)) {
                            try {
                                p.setDefaultValue(InterpolationUtils.interpolateValueToClusterID((String) p.getDefaultValue()));
                            } catch (Exception e) {
                                log.error("Error on interpolateValueToClusterID, message:{}", e.getMessage());
                                log.debug("Error on interpolateValueToClusterID", e);
                            }
                        }
                    }
                }

                return ConceptUtils.toUniverseServiceModel(sc.get(), filtered);

            } else {
                throw new DescriptorNotFoundException("descriptor not found for upgrade");
            }
        } else {
            log.error(serviceId + " not found in deployed apps");
            throw new MarathonAppNotFoundException();
        }
    }

    /**
     * Has no effect for the cluster admin tenant or when the parameter's global parameter is not
     * the given key. For tenant "acme", network choices shrink to "acme-user" and "acme-core", and
     * other keys keep only "acme". That second narrowing applies only to a non-empty array.
     */
    private void filterValuesByTenant(final String tenant,
                                      ServiceConfigurationParameter p, String key) {
        if (!brainProperties.getService().getClusterAdminTenant().equals(tenant) &&
                key.equals(p.getGlobalParameter())) {
            if (key.equals("globals.network")) {
                if (p.getEnumValues() != null) {
                    p.setEnumValues(Arrays.stream(p.getEnumValues())
                            .filter(s -> s.equals(tenant.concat("-user"))
                                    || s.equals(tenant.concat("-core")))
                            .toArray(String[]::new));
                }
            } else if (p.getEnumValues() != null && p.getEnumValues().length != 0) {
                p.setEnumValues(Arrays.stream(p.getEnumValues())
                        .filter(s -> s.equals(tenant))
                        .toArray(String[]::new));
            }
        }
    }

    private boolean isUserNetwork(Optional<ServiceConfiguration> sc) {
        // Each link of the chain is checked for null. The type is compared case-insensitively, so
        // "USER" and "user" both count as a user network.
        return sc.isPresent()
                && sc.get().getNetworking() != null
                && sc.get().getNetworking().getNetwork() != null
                && sc.get().getNetworking().getNetwork().getNetworkType() != null
                && "user".equals(sc.get().getNetworking().getNetwork().getNetworkType().toLowerCase());
    }

    private void addNetworkNameValueToDeployParams(Map<String, Object> deployParamsMap, DeployedService marathonApp) {
        // NETWORK_NAME is added only when the app carries a Calico network parameter; otherwise
        // the map is left unchanged.
        if (DeploymentUtils.existCalicoNetworkParam(marathonApp)) {
            deployParamsMap.put("NETWORK_NAME", DeploymentUtils.getCalicoNetworkName(marathonApp));
        }
    }

    /**
     * Mirrors UpdateService.doUpdate, but the schema, configuration and knowledge update all use
     * the target triple, and validation passes false so that only the schema is checked.
     */
    protected UpdateAppModel processUpdate(String serviceName,
                                           String modelName,
                                           String version,
                                           String tenant,
                                           JsonNode updateJson,
                                           Optional<MarathonDeployedAppModel> deployedApp)
            throws UpgradeConflicException, SchemaGenerationException, DescriptorNotFoundException, MarathonAppNotFoundException {
        UpdateAppModel out = new UpdateAppModel();
        if (deployedApp.isPresent()) {
            // performApplicationUpgrade already returns an error for this case, so this exception
            // is reached only through direct calls to processUpdate.
            if (serviceName.equals(deployedApp.get().getService()) && modelName.equals(deployedApp.get().getModel()) && version.equals(deployedApp.get().getVersion())) {
                throw new UpgradeConflicException();
            }
            Optional<JsonNode> jsonSchemaAdv = deployService.schema(serviceName, modelName, version, DeployService.DEFAULT_LEVEL.intValue());
            if (jsonSchemaAdv != null && jsonSchemaAdv.isPresent()) {
                Optional<ServiceConfiguration> srvConfig = deployService.getServiceConfiguration(serviceName, modelName, version);

                List<ErrorConcept> validationErrors = jsonSchemaAdv
                        .map(schema -> updateService.validateUpdateDeployment(updateJson, srvConfig, deployedApp.get(), schema, false))
                        .filter(errors -> errors != null && !errors.isEmpty())
                        .orElse(Collections.emptyList());
                if (validationErrors != null && !validationErrors.isEmpty()) {
                    out.setErrors(Optional.of(validationErrors));
                } else {
                    // updateJson must carry general.serviceId here too, or UpdateService.update
                    // returns a missing-property error and no post-update actions run.
                    List<ErrorConcept> updateErrors = updateService.update(serviceName, modelName, version, tenant, updateJson);
                    if (!updateErrors.isEmpty()) {
                        out.setErrors(Optional.of(updateErrors));
                    } else {
                        if (!deployedApp.isPresent()) {
                            throw new DescriptorNotFoundException(serviceName + " and model " + modelName + "not found");
                        } else {
                            updateService.executePostUpdateActions(deployedApp.get());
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
