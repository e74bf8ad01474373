package com.branonor.tais.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.branonor.tais.cns.exceptions.DcosTokenException;
import com.branonor.tais.cns.exceptions.MesosSecretException;
import com.branonor.tais.controller.exceptions.DescriptorNotFoundException;
import com.branonor.tais.controller.model.UniverseServiceModel;
import com.branonor.tais.persistence.model.ErrorConcept;
import com.branonor.tais.persistence.model.ServiceDeployment;
import com.branonor.tais.persistence.model.service.action.ActionResponse;
import com.branonor.tais.service.model.MarathonDeployedAppModel;
import com.branonor.tais.service.util.DeploymentUtils;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Facade that hands lifecycle actions to the deploy, universe, restart, update and uninstall
 * services, wired through setters.
 */
@Service
public class LifecycleService {

	private DeployService deployService;
	private UniverseService universeService;
	private RestartService restart;
	private UpdateService update;
	private UninstallService uninstaller;

	@Autowired
	public void setDeployService(DeployService deployService) {
		this.deployService = deployService;
	}

	@Autowired
	public void setUniverseService(UniverseService universeService) {
		this.universeService = universeService;
	}

	@Autowired
	public void setRestart(RestartService restart) {
		this.restart = restart;
	}

	@Autowired
	public void setUpdate(UpdateService update) {
		this.update = update;
	}

	@Autowired
	public void setUninstaller(UninstallService uninstaller) {
		this.uninstaller = uninstaller;
	}

    /**
     * Executes uninstall actions for specified marathon app
     * @param marathonAppId - marathon app identifier
     * @return list of action responses
     */
	public List<ActionResponse> executeUninstallActions(String marathonAppId) throws MesosSecretException  {
		return uninstaller.uninstallWithActions(marathonAppId);
	}

	/**
     * Executes restart actions for specified marathon app
     * @param marathonAppId - marathon app identifier
     * @return list of action responses
     */
	public List<ActionResponse> executeRestartActions(String marathonAppId) throws MesosSecretException, DcosTokenException {
		return restart.restartWithActions(marathonAppId);
	}

	/**
	 * Executes update POST_SUCCESS actions for specified service id
	 * @param serviceId - service identifier
	 */
	public void executeUpdateActions(String serviceId) throws DescriptorNotFoundException {
		// Post-update actions need the deployed app model, so an unknown service id fails before
		// any action runs.
		Optional<MarathonDeployedAppModel> model = deployService.getDeployedApp(serviceId);

		if (!model.isPresent()) {
			throw new DescriptorNotFoundException("Descriptor for service " + serviceId + " not found");
		}

		update.executePostUpdateActions(model.get());
	}

    /**
     * Returns errors after executing pre requisite actions
     *
     * @return List of errors
     * @throws DescriptorNotFoundException if the service descriptor is not found
     */
	public List<ErrorConcept> executePrerequisiteActions(JsonNode deployJson, String serviceName,
			String model, String version, String tenant) throws DescriptorNotFoundException  {
		// deployJson must hold general.serviceId. A missing "general" object makes get return
		// null, and the chain throws NullPointerException.
		String serviceId = deployJson.get("general").get("serviceId").asText();
		// The deployment is built before the descriptor lookup, so it is built even when the
		// descriptor turns out to be missing.
		ServiceDeployment deploy = deployService.buildServiceDeployment(serviceName, model, version, tenant, serviceId,
				deployJson);
		Optional<UniverseServiceModel> descriptor = universeService.getService(serviceName, model, version);

		if (descriptor.isPresent()) {
			// The descriptor is only checked for presence. The prerequisite actions use the
			// deployment alone.
			return DeploymentUtils.executePrerequisiteActions(deploy);
		}
		throw new DescriptorNotFoundException("Descriptor for " + serviceName + " not found");
	}

    /**
     * Returns errors after executing pre deployment actions
     *
     * @return List of errors
     * @throws DescriptorNotFoundException if the service descriptor is not found
     */
	public List<ErrorConcept> executePreDeployActions(JsonNode deployJson, String serviceName, String model,
			String version, String tenant) throws DescriptorNotFoundException {
		// Same layout rule as above: deployJson must hold general.serviceId.
		String serviceId = deployJson.get("general").get("serviceId").asText();
		ServiceDeployment deploy = deployService.buildServiceDeployment(serviceName, model, version, tenant, serviceId,
				deployJson);
		Optional<UniverseServiceModel> descriptor = universeService.getService(serviceName, model, version);

		if (descriptor.isPresent()) {
			// Unlike the prerequisite path, the descriptor Optional is passed on with the
			// deployment.
			return deployService.executePreDeployActions(descriptor, deploy);
		}
		// This message names the serviceId, while the prerequisite path names serviceName.
		throw new DescriptorNotFoundException("Descriptor for " + serviceId + " not found");
	}

    /**
     * Returns errors after executing post deployment actions
     *
     * @return List of errors
     * @throws DescriptorNotFoundException if the service descriptor is not found
     */
	public List<ErrorConcept> executePostDeployActions(JsonNode deployJson, String serviceName, String model,
			String version, String tenant) throws DescriptorNotFoundException {
		String serviceId = deployJson.get("general").get("serviceId").asText();
		ServiceDeployment deploy = deployService.buildServiceDeployment(serviceName, model, version, tenant, serviceId,
				deployJson);
		Optional<UniverseServiceModel> descriptor = universeService.getService(serviceName, model, version);

		if (descriptor.isPresent()) {
			// The descriptor Optional is passed on with the deployment, as in the pre-deploy path.
			return deployService.executePostDeployActions(descriptor, deploy);
		}
		throw new DescriptorNotFoundException("Descriptor for " + serviceId + " not found");

	}
}
