/*
 * Describes one service deployment: its identity and tenant, a Marathon App definition, its
 * configuration, three parameter lists, a numeric progress state and flags for finished steps. Its
 * Concept id includes the ID-marked serviceId. extractParametersForInterpolation merges the
 * parameter lists into one name-to-value map, with later sources overwriting earlier keys. equals
 * and hashCode cover identity, App, configuration, SSO model, state and flags, but not tenantId or
 * the parameter lists.
 */
package com.branonor.tais.persistence.model;

import com.branonor.tais.persistence.model.service.ServiceConfiguration;
import com.branonor.tais.persistence.model.service.sso.SSOModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import mesosphere.marathon.client.model.v2.App;

public class ServiceDeployment extends Concept {

    /**
     * Numeric codes kept in deploymentState; a fresh instance holds 0, which matches none of them.
     */
    public static int INITIAL_STATE = 1;
    public static int STATE_PRE_CHECKING_DEPLOYMENT = 2;
    public static int STATE_CREATING_DEPLOYMENT = 3;
    public static int STATE_CREATING_LABELS = 4;
    public static int STATE_CHECKING_DEPLOYMENT = 5;
    public static int STATE_DEPLOYING = 6;
    public static int STATE_DEPLOYED = 7;
    public static int STATE_WITHERRORS = 8;
    public static int STATE_EXECUTING_PREREQUISITES = 9;
    public static int STATE_ADDING_TAIS_PARAMETERS = 10;
    public static int STATE_REGISTERING_GOSEC_SERVICE = 11;

    /**
     * getUuid appends this value, so for example "/team/web" with no parent yields the id
     * "sd--team-web".
     */
    @ID
    private String serviceId;
    private String tenantId;
    private String serviceName;
    private String model;
    private String version;
    private App deployment;
    private ServiceConfiguration serviceConfiguration;
    /**
     * The lists start empty, but setters accept null, which is why the add and lookup methods
     * check for null.
     */
    private List<ServiceConfigurationParameter> serviceParameters = new ArrayList<>();
    private List<GlobalParameter> globalParameters = new ArrayList<>();
    private List<ServiceDeploymentParameter> deploymentParameters = new ArrayList<>();
    private int deploymentState;
    private boolean secretsCreated;
    private boolean update;
    private boolean containersCreated;
    private boolean volumesFiltered;
    private boolean ssoRegistered;
    private SSOModel ssoModel;

    public ServiceDeployment() {
    }

    public ServiceDeployment(String serviceId) {
        this.serviceId = serviceId;
    }

    /**
     * Returns an empty string instead of null when no configuration is set.
     */
    public String getServiceConfigurationGlobalId() {
        if (serviceConfiguration == null) {
            return "";
        } else {
            return serviceConfiguration.getUuid();
        }
    }

    /**
     * Requires a non-null serviceId: "web" becomes "/web", while "/web" is returned unchanged.
     */
    public String getServiceIdWithSlash() {
        return !serviceId.startsWith("/") ? "/".concat(serviceId) : serviceId;
    }

    /**
     * With onlyName, returns the last path segment: "/team/web" gives "web". Because split drops
     * trailing empty pieces, "/team/" gives "team". A null or empty id is returned as is.
     */
    public String getServiceId(boolean onlyName) {
        if (!onlyName) {
            return getServiceId();
        } else if (getServiceId() != null && !getServiceId().isEmpty()) {
            String[] path = getServiceId().split("/");
            return path[path.length - 1];
        } else {
            return getServiceId();
        }
    }

    /**
     * Recreates the list if a setter left it null, then appends; duplicates are kept.
     */
    public void addServiceParameter(ServiceConfigurationParameter param) {
        if (this.serviceParameters == null) {
            this.serviceParameters = new ArrayList<>();
        }
        this.serviceParameters.add(param);
    }

    public void addDeploymentParameter(ServiceDeploymentParameter param) {
        if (this.deploymentParameters == null) {
            this.deploymentParameters = new ArrayList<>();
        }
        this.deploymentParameters.add(param);
    }

    /**
     * True only when a Docker parameter matches both key and value exactly. A missing App,
     * container, Docker section or parameter list gives false.
     */
    public boolean containsDockerParameter(String key, String value) {
        if (getDeployment() == null
                || getDeployment().getContainer() == null
                || getDeployment().getContainer().getDocker() == null
                || getDeployment().getContainer().getDocker().getParameters() == null) {
            return false;
        } else {
            return getDeployment().getContainer().getDocker().getParameters().stream()
                    .filter(parameter -> parameter.getKey().equals(key) && parameter.getValue().equals(value))
                    .findAny()
                    .isPresent();
        }
    }

    /**
     * Same null-tolerant walk as above, matching volumes by exact container path.
     */
    public boolean containsContainerVolume(String containerPath) {
        return getDeployment() != null
                && getDeployment().getContainer() != null
                && getDeployment().getContainer().getVolumes() != null
                && getDeployment().getContainer().getVolumes().stream().anyMatch(volume -> volume.getContainerPath().equals(containerPath));
    }

    @Override
    public String describe() {
        return serviceName;
    }

    /**
     * tenantId and the three parameter lists are left out of the comparison.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServiceDeployment that = (ServiceDeployment) o;
        return deploymentState == that.deploymentState &&
                secretsCreated == that.secretsCreated &&
                containersCreated == that.containersCreated &&
                volumesFiltered == that.volumesFiltered &&
                ssoRegistered == that.ssoRegistered &&
                update == that.update &&
                Objects.equals(serviceId, that.serviceId) &&
                Objects.equals(serviceName, that.serviceName) &&
                Objects.equals(model, that.model) &&
                Objects.equals(version, that.version) &&
                Objects.equals(deployment, that.deployment) &&
                Objects.equals(ssoModel, that.ssoModel) &&
                Objects.equals(serviceConfiguration, that.serviceConfiguration);
    }

    /**
     * Returns an exact name match, or null when the list is null or nothing matches. The name must
     * be non-null because equals is called on it.
     */
    public GlobalParameter getGlobalParameterByName(String name) {
        if (globalParameters == null) {
            return null;
        }
        return globalParameters.stream().filter(p -> name.equals(p.getName())).findAny().orElse(null);
    }

    /**
     * Same lookup over deployment parameters, which extractParametersForInterpolation uses to pair
     * them with service parameters by name.
     */
    public ServiceDeploymentParameter getDeploymentParameterByName(String name) {
        if (deploymentParameters == null) {
            return null;
        }
        return deploymentParameters.stream().filter(p -> name.equals(p.getName())).findAny().orElse(null);
    }

    /**
     * Matches on internalName rather than name; the argument must be non-null.
     */
    public ServiceConfigurationParameter getConfigurationParameterByInternalName(String internalName) {
        if (serviceParameters == null) {
            return null;
        }
        return serviceParameters.stream().filter(p -> internalName.equals(p.getInternalName())).findAny().orElse(null);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, so equal deployments share a hash code.
        return Objects.hash(serviceId, serviceName, model, version, deployment, serviceConfiguration, deploymentState, secretsCreated, update, containersCreated, volumesFiltered, ssoRegistered, ssoModel);
    }

    @Override
    public String toString() {
        return "ServiceDeployment{" +
                "serviceId='" + serviceId + '\'' +
                ", tenant='" + tenantId + '\'' +
                ", serviceName='" + serviceName + '\'' +
                ", model='" + model + '\'' +
                ", version='" + version + '\'' +
                ", deployment=" + deployment +
                ", serviceConfiguration=" + serviceConfiguration +
                ", deploymentState=" + deploymentState +
                ", ssoRegistered=" + ssoRegistered +
                ", volumesFiltered=" + volumesFiltered +
                ", secretsCreated=" + secretsCreated +
                ", containersCreated=" + containersCreated +
                ", ssoModel=" + ssoModel +
                ", update=" + update +
                '}';
    }

    /**
     * Needs non-null service, deployment and global lists. Example: a service parameter named
     * "Port" with internal name "PORT", no value and default 80 first maps both keys to 80. A
     * deployment parameter "Port"=8080 then overwrites "Port". The later step copies 8080 to
     * "PORT". A global parameter "Port" with value 9000 finally stores the string "9000".
     */
    public HashMap<String, Object> extractParametersForInterpolation() {
        HashMap<String, Object> parametersAndValues = new HashMap<>();
        getServiceParameters().forEach(scp -> {
            // Falls back to the default only when the value is null; an empty value is kept.
            Object myValue = (scp.getValue() != null) ? scp.getValue() : scp.getDefaultValue();
            parametersAndValues.put(scp.getInternalName(), myValue);
            parametersAndValues.put(scp.getName(), myValue);
        });
        getDeploymentParameters().forEach(
                sdp -> parametersAndValues.put(sdp.getName(), sdp.getValue())
        );
        // A deployment value also stands under the internal name of its parameter, and SERVICE_ID
        // is the last segment of the id, as DeploymentUtils.resolveInterpolation sets it.
        getServiceParameters().stream()
                .filter(scp -> scp.getInternalName() != null && getDeploymentParameterByName(scp.getName()) != null)
                .forEach(scp -> parametersAndValues.put(scp.getInternalName(), getDeploymentParameterByName(scp.getName()).getValue()));
        // A global parameter named SERVICE_ID would overwrite this entry, since globals are added
        // last.
        if (serviceId != null) {
            parametersAndValues.put("SERVICE_ID", getServiceId(true));
        }
        // TODO fix, in global parameters there are objects and not only simple values
        getGlobalParameters().forEach(
                gp -> parametersAndValues.put(gp.getName(), String.valueOf(gp.getValue()))
        );

        return parametersAndValues;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getModel() {
        return model;
    }

    public String getVersion() {
        return version;
    }

    public App getDeployment() {
        return deployment;
    }

    public ServiceConfiguration getServiceConfiguration() {
        return serviceConfiguration;
    }

    public List<ServiceConfigurationParameter> getServiceParameters() {
        return serviceParameters;
    }

    public List<GlobalParameter> getGlobalParameters() {
        return globalParameters;
    }

    public List<ServiceDeploymentParameter> getDeploymentParameters() {
        return deploymentParameters;
    }

    public int getDeploymentState() {
        return deploymentState;
    }

    public boolean isSecretsCreated() {
        return secretsCreated;
    }

    public boolean isUpdate() {
        return update;
    }

    public boolean isContainersCreated() {
        return containersCreated;
    }

    public boolean isVolumesFiltered() {
        return volumesFiltered;
    }

    public boolean isSsoRegistered() {
        return ssoRegistered;
    }

    public SSOModel getSsoModel() {
        return ssoModel;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setDeployment(App deployment) {
        this.deployment = deployment;
    }

    public void setServiceConfiguration(ServiceConfiguration serviceConfiguration) {
        this.serviceConfiguration = serviceConfiguration;
    }

    /**
     * Stores the given list itself; passing null makes extractParametersForInterpolation fail on
     * the forEach call.
     */
    public void setServiceParameters(List<ServiceConfigurationParameter> serviceParameters) {
        this.serviceParameters = serviceParameters;
    }

    public void setGlobalParameters(List<GlobalParameter> globalParameters) {
        this.globalParameters = globalParameters;
    }

    public void setDeploymentParameters(List<ServiceDeploymentParameter> deploymentParameters) {
        this.deploymentParameters = deploymentParameters;
    }

    /**
     * Any int is accepted; nothing checks that it is one of the STATE_ codes.
     */
    public void setDeploymentState(int deploymentState) {
        this.deploymentState = deploymentState;
    }

    public void setSecretsCreated(boolean secretsCreated) {
        this.secretsCreated = secretsCreated;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    public void setContainersCreated(boolean containersCreated) {
        this.containersCreated = containersCreated;
    }

    public void setVolumesFiltered(boolean volumesFiltered) {
        this.volumesFiltered = volumesFiltered;
    }

    public void setSsoRegistered(boolean ssoRegistered) {
        this.ssoRegistered = ssoRegistered;
    }

    public void setSsoModel(SSOModel ssoModel) {
        this.ssoModel = ssoModel;
    }
}
