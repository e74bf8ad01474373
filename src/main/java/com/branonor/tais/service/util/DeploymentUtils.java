package com.branonor.tais.service.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branonor.tais.cns.Senses;
import com.branonor.tais.helpers.CoreServicesHelper;
import com.branonor.tais.persistence.model.ErrorConcept;
import com.branonor.tais.persistence.model.ServiceConfigurationParameter;
import com.branonor.tais.persistence.model.ServiceDeployment;
import com.branonor.tais.persistence.model.marathon.DeployedService;
import com.branonor.tais.persistence.model.service.ServiceConfiguration;
import com.branonor.tais.persistence.model.service.ServiceConfigurationComponent;
import com.branonor.tais.persistence.model.service.ServiceConfigurationSection;
import com.branonor.tais.persistence.model.service.ServiceRunner;
import com.branonor.tais.persistence.model.service.command.CommandRunner;
import com.branonor.tais.persistence.model.service.command.ResourceURI;
import com.branonor.tais.persistence.model.service.container.DockerParameter;
import com.branonor.tais.persistence.model.service.container.DockerRunner;
import com.branonor.tais.persistence.model.service.discovery.ServiceExposition;
import com.branonor.tais.persistence.model.service.networking.NetworkingExposeServiceModel;
import com.branonor.tais.persistence.model.service.networking.ServiceNetworking;
import com.branonor.tais.persistence.model.service.sso.SSOModel;
import com.branonor.tais.persistence.model.service.volume.VolumeModel;
import com.branonor.tais.persistence.model.service.volume.VolumePersistent;
import com.branonor.tais.persistence.model.service.volume.VolumeWriteMode;
import com.branonor.tais.senses.config.oauth.SingleSignOnTokenResolver;
import com.branonor.tais.senses.service.DiscoverySense;
import com.branonor.tais.senses.service.GosecSense;
import com.branonor.tais.senses.service.VaultSense;
import com.branonor.tais.service.DeployService;
import com.branonor.tais.service.UniverseService;
import com.branonor.tais.service.model.InterpolationResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import mesosphere.marathon.client.model.v2.Container;
import mesosphere.marathon.client.model.v2.Docker;
import mesosphere.marathon.client.model.v2.ExternalVolume;
import mesosphere.marathon.client.model.v2.Fetchable;
import mesosphere.marathon.client.model.v2.LocalVolume;
import mesosphere.marathon.client.model.v2.Parameter;
import mesosphere.marathon.client.model.v2.PersistentLocalVolume;
import mesosphere.marathon.client.model.v2.UpgradeStrategy;
import mesosphere.marathon.client.model.v2.Volume;

import org.apache.commons.lang3.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Spring bean whose instance state is only injected configuration and services; all public helpers
 * are static and read the static copies filled by postConstruct.
 */
@Component
@ConfigurationProperties(prefix = "spring.dcos")
public class DeploymentUtils {

    private static final Logger logger = LoggerFactory.getLogger(DeploymentUtils.class);
    /**
     * Each HAPROXY template has one %d placeholder for the port index, so
     * String.format(HAPROXY_VHOST_TEMPLATE, 2) gives "HAPROXY_2_VHOST"; addHAProxyTemplateLabel
     * does this formatting.
     */
    private static final String HAPROXY_REDIRECT_TEMPLATE = "HAPROXY_%d_REDIRECT_TO_HTTPS";
    private static final String HAPROXY_FRONT_HEAD_TEMPLATE = "HAPROXY_%d_FRONTEND_HEAD";
    private static final String HAPROXY_BACK_HEAD_TEMPLATE = "HAPROXY_%d_BACKEND_HEAD";
    private static final String HAPROXY_FRONT_BACK_GLUE_TEMPLATE
            = "HAPROXY_%d_FRONTEND_BACKEND_GLUE";
    private static final String HAPROXY_VHOST_TEMPLATE = "HAPROXY_%d_VHOST";
    private static final String HAPROXY_PATH_TEMPLATE = "HAPROXY_%d_PATH";
    private static final String HAPROXY_BACKEND_WEIGHT_TEMPLATE =
            "HAPROXY_%d_BACKEND_WEIGHT";
    private static final String HAPROXY_BACK_SERVER_OPTIONS_TEMPLATE =
            "HAPROXY_%d_BACKEND_SERVER_OPTIONS";
    /**
     * Used only with the value "false", for exposed ports that are disabled or not external, and
     * only written when some other port is exposed externally.
     */
    private static final String HAPROXY_ENABLED = "HAPROXY_%d_ENABLED";
    private static final String HAPROXY_STICKY_TEMPLATE = "HAPROXY_%d_STICKY";
    private static final String HAPROXY_BACK_HTTP_HEALTHCHECK_TEMPLATE =
            "HAPROXY_%d_BACKEND_HTTP_HEALTHCHECK_OPTIONS";

    private static final String HAPROXY_MODE_TEMPLATE =
            "HAPROXY_%d_MODE";

    private static final String HAPROXY_PORT_TEMPLATE = "HAPROXY_%d_PORT";

    private static final String HAPROXY_ACL_PATH_TEMPLATE =
            "HAPROXY_%d_HTTPS_FRONTEND_ACL_WITH_PATH";
    private static final String HAPROXY_HTTP_BACKEND_PROXYPASS_TEMPLATE =
            "HAPROXY_%d_HTTP_BACKEND_PROXYPASS_PATH";
    private static final String HAPROXY_HTTP_BACKEND_OPTIONS_TEMPLATE =
            "HAPROXY_%d_BACKEND_HTTP_OPTIONS";
    private static final String HAPROXY_BACKEND_SERVER_TCP_HEALTHCHECK_OPTIONS_TEMPLATE =
            "HAPROXY_%d_BACKEND_SERVER_TCP_HEALTHCHECK_OPTIONS";
    /**
     * Has no port placeholder, so there is one such label per deployment; when several exposed
     * models set a vault certificate path, the last one handled wins.
     */
    private static final String HAPROXY_VAULT_CERT =
            "HAPROXY_VAULT_CERT";

    /**
     * An empty default means the CLUSTER_ID parameter becomes an empty string when no cluster id
     * is configured.
     */
    @Value("${spring.dcos.cluster.id:}")
    private String dcosClusterId;

    /**
     * Only read back through getDcosClusterPrefix.
     */
    @Value("${spring.dcos.cluster.prefix:}")
    private String dcosClusterPrefix;


    /**
     * This value and the three package values below default to fixed strings and are written as
     * DCOS_ labels by addDCOSCommonsLabels.
     */
    @Value("${spring.dcos.migration.api.path:/v1/path}")
    private String dcosMigrationApiPath;

    @Value("${spring.dcos.migration.api.version:v1}")
    private String dcosMigrationApiVersion;

    @Value("${spring.dcos.package.release.value:1}")
    private String dcosPackageRelease;

    @Value("${spring.dcos.package.registry.version:3.0}")
    private String dcosPackageRegistryVersion;

    @Value("${spring.dcos.package.version:2.0.0}")
    private String dcosPackageVersion;

    /**
     * Defaults to the text NONE and is returned unchanged by getClusterAdminTenant; registerInSSO
     * does not read it.
     */
    @Value("${spring.service.clusterAdminTenant:NONE}")
    private String clusterAdminTenant;

    /**
     * These injected services are never used from instance methods, only through their static
     * copies.
     */
    @Autowired
    private UniverseService universeService;
    @Autowired
    private DeployService deployService;
    @Autowired
    private SingleSignOnTokenResolver tokenResolver;
    @Autowired
    private CoreServicesHelper coreServicesHelper;

    /**
     * Static copies used by the static helpers; each stays null until postConstruct has run, so a
     * static helper called earlier sees null values.
     */
    private static String dcosMigrationApiPathValue;
    private static String dcosMigrationApiVersionValue;
    private static String dcosPackageReleaseValue;
    private static String dcosPackageRegistryVersionValue;
    private static String dcosPackageVersionValue;
    private static String dcosClusterIdValue;
    private static String dcosClusterPrefixValue;
    private static String clusterAdminTenantValue;
    private static UniverseService universeServiceValue;
    private static DeployService deployServiceValue;
    private static SingleSignOnTokenResolver tokenResolverValue;
    private static CoreServicesHelper coreServicesHelperValue;

    // Copies the injected values into static fields so the static helpers can use them
    @PostConstruct
    public void postConstruct(){
        // Every static reader depends on this method having run once; a second instance of this
        // class would overwrite all copies with its own values.
        this.dcosMigrationApiPathValue = dcosMigrationApiPath;
        this.dcosMigrationApiVersionValue = dcosMigrationApiVersion;
        this.dcosPackageReleaseValue = dcosPackageRelease;
        this.dcosPackageRegistryVersionValue = dcosPackageRegistryVersion;
        this.dcosPackageVersionValue = dcosPackageVersion;
        this.dcosClusterIdValue = dcosClusterId;
        this.dcosClusterPrefixValue = dcosClusterPrefix;
        this.clusterAdminTenantValue = clusterAdminTenant;
        this.universeServiceValue = universeService;
        this.deployServiceValue = deployService;
        this.tokenResolverValue = tokenResolver;
        this.coreServicesHelperValue = coreServicesHelper;
    }

    /**
     * Avoid duplicated volumes between volumes and docker parameter volume's
     */
    public static ServiceDeployment evaluateAndUpdateDuplicatedVolumes(ServiceDeployment deploymentService) {
        // When any link in this chain is null, the deployment is returned unchanged.
        if (deploymentService.getDeployment() != null
                && deploymentService.getDeployment().getContainer() != null
                && deploymentService.getDeployment().getContainer().getVolumes() != null
                && deploymentService.getDeployment().getContainer().getDocker() != null
                && deploymentService.getDeployment().getContainer().getDocker().getParameters() != null) {
            // Docker parameters whose key is "volume" in any letter case yield the text before the
            // first colon; for a value "/data:/data:ro" this is "/data".
            List<String> parameterList = deploymentService.getDeployment().getContainer().getDocker().getParameters().stream()
                    .filter(p -> "volume".equals(p.getKey().toLowerCase()))
                    .map(p -> p.getValue().split(":")[0])
                    .collect(Collectors.toList());
            // A volume is dropped when its container path equals one of those extracted paths, so
            // a volume with container path "/data" is removed in the example above and the docker
            // parameter is left to mount it.
            List<Volume> toRemove = deploymentService.getDeployment().getContainer().getVolumes().stream()
                    .filter(
                            v -> parameterList.stream().anyMatch(path -> v.getContainerPath().equals(path))
                    ).collect(Collectors.toList());
            if (toRemove != null) {
                // removeAll changes the container's volume list in place, so the returned
                // deployment is the same object that was passed in, and callers may ignore the
                // return value.
                deploymentService.getDeployment().getContainer().getVolumes().removeAll(toRemove);
            }
        }
        return deploymentService;
    }

    /**
     * Fills the deployment's command, docker container and fetch list from the configured runners,
     * then its volumes; nothing happens when the configuration has no container section.
     */
    public static void addContainerToDeployment(ServiceDeployment sd, ServiceConfiguration sc) {
        if (sc.getContainer() != null) {
            // With several command runners the last command set wins, while fetch URIs from all
            // runners are gathered and then de-duplicated by URI.
            if (sc.getContainer().getRunners() != null && sc.getContainer().getRunners().size() > 0) {
                ArrayList<Fetchable> deploymentFetchs = new ArrayList<>();
                for (ServiceRunner sr : sc.getContainer().getRunners()) {
                    if (sr instanceof CommandRunner) {
                        sd.getDeployment().setCmd(((CommandRunner) sr).getCommand());
                        deploymentFetchs.addAll(
                                getFetchToDeployment(((CommandRunner) sr).getExecutionUris()));
                    }
                    if (sr instanceof DockerRunner) {
                        // Makes sure a container and docker object exist on the deployment before
                        // the docker runner is applied.
                        initDockerContainerDeployment(sd);
                        // Installs a brand new Container, replacing any container, volumes or
                        // docker settings present before, so the network type must be set after
                        // this call and volumes must be added later.
                        addDockerContainerToDeployment(sd, (DockerRunner) sr);
                        addDockerContainerNetworkTypeToDeployment(sd, sc);
                        deploymentFetchs.addAll(
                                getFetchToDeployment(((DockerRunner) sr).getExecutionUris()));
                    }
                }
                // When no runner supplied fetch URIs, removeDuplicatedFetches returns null and the
                // deployment's fetch list is set to null.
                sd.getDeployment().setFetch(removeDuplicatedFetches(deploymentFetchs));
            }
            // Runs even when there are no runners, so a configuration with a container section
            // always gets its volume list rebuilt.
            addVolumesToDeployment(sd, sc);
        }
    }

    /**
     * Keeps the first Fetchable for each URI; for [a, b, a'] with a and a' sharing a URI the
     * result holds a and b. The order comes from the map Collectors.toMap builds, not from the
     * input. Returns null instead of an empty list when the input is null or empty.
     */
    private static List<Fetchable> removeDuplicatedFetches(List<Fetchable> deploymentFetchs) {
        if(deploymentFetchs!=null && deploymentFetchs.size()>0){
            return deploymentFetchs.stream()
                    .collect(Collectors.toMap(Fetchable::getUri, Function.identity(), (fetch1,fetch2)->fetch1))
                    .values()
                    .stream()
                    .collect(Collectors.toList());
        }
        return null;
    }

    /**
     * Replaces the container's volume list with, in this order, the two default read-only host
     * mounts, the persistent volumes and the container volumes, then drops volumes that a docker
     * volume parameter already mounts.
     */
    public static void addVolumesToDeployment(ServiceDeployment sd, ServiceConfiguration sc) {
        List<Volume> volumes = new ArrayList<>();

        volumes.addAll(getDefaultDeploymentsVolumes());
        if (sc.getPersistentVolumes() != null && sc.getPersistentVolumes().size() > 0) {
            volumes.addAll(getPersistentVolumesToDeployment(sc.getPersistentVolumes()));
        }
        // Requires sc.getContainer() to be non-null whenever the deployment has a container;
        // addContainerToDeployment only calls this inside its own container check.
        if (sd.getDeployment().getContainer() != null && sc.getContainer().getVolumes()!= null) {
            volumes.addAll(toDeployContainerVolumes(sc.getContainer().getVolumes()));

        }
        // Without a container nothing is applied, and the volumes built above are discarded.
        if (sd.getDeployment().getContainer() != null) {
            sd.getDeployment().getContainer().setVolumes(volumes);
            evaluateAndUpdateDuplicatedVolumes(sd);
        }
    }

    /**
     * Arguments are copied only when the configuration has a non-empty list; otherwise existing
     * arguments on the deployment stay.
     */
    public static void addDeploymentArgs(ServiceDeployment sd, ServiceConfiguration sc) {
        if (sd != null && sc != null && sd.getDeployment() != null &&
                sc.getArgs() != null && !sc.getArgs().isEmpty()) {
            sd.getDeployment().setArgs(sc.getArgs());
        }
    }

    /**
     * Each constraint is a list of strings: blank entries are removed and constraints left empty
     * are dropped, so [["hostname","UNIQUE"],[""," "]] becomes [["hostname","UNIQUE"]].
     */
    public static void addDeploymentConstraints(ServiceDeployment sd, ServiceConfiguration sc) {
        if (sd != null && sc != null) {
            if(sd.getDeployment() != null && sc.getConstraints() != null
                    && !sc.getConstraints().isEmpty()) {
                sd.getDeployment().setConstraints(sc.getConstraints().stream()
                        .map(lc -> lc.stream().filter(StringUtils::hasText).collect(Collectors.toList()))
                        .filter(lc -> !lc.isEmpty())
                        .collect(Collectors.toList()));
            } else if (sd.getDeployment() != null) {
                // With no configured constraints, any constraints already on the deployment are
                // cleared to an empty list.
                sd.getDeployment().setConstraints(Collections.emptyList());
            }
        }
    }

    /**
     * Accepted resource roles are copied only when present and non-empty; otherwise earlier roles
     * stay.
     */
    public static void addDeploymentAcceptedResourceRoles(ServiceDeployment sd, ServiceConfiguration sc) {
        if (sd != null && sc != null && sd.getDeployment() != null &&
                sc.getAcceptedResourceRoles() != null && !sc.getAcceptedResourceRoles().isEmpty()) {
            sd.getDeployment().setAcceptedResourceRoles(sc.getAcceptedResourceRoles());
        }
    }


    /**
     * With high availability both capacities are 1.0, so Marathon keeps all old tasks healthy
     * until replacements run and may start up to 100% extra tasks; otherwise both are 0.0, so old
     * tasks may be stopped before new ones start. The deployment's Marathon app must be non-null.
     */
    public static void addHighAvailabilityConstraints(ServiceDeployment sd, ServiceConfiguration sc) {
        if (sd != null && sc != null) {
            UpgradeStrategy upgradeStrategy = new UpgradeStrategy();
            upgradeStrategy.setMaximumOverCapacity(sc.getHighAvailability() ? 1.0 : 0.0);
            upgradeStrategy.setMinimumHealthCapacity(sc.getHighAvailability() ? 1.0 : 0.0);
            sd.getDeployment().setUpgradeStrategy(upgradeStrategy);
        }
    }

    /**
     * Returns an empty list without changes when the configuration has no SSO section; otherwise
     * it returns interpolation errors plus one SSO_REGISTRY_ERROR when registration did not
     * succeed.
     */
    public static List<ErrorConcept> registerInSSO(ServiceDeployment serviceDeployment,
        ServiceConfiguration serviceConfiguration,
        Map<String, Object> parametersAndValues) {
        List<ErrorConcept> errors = new ArrayList<>();
        if (serviceConfiguration != null && serviceConfiguration.getSso() != null) {
            // The SSO model is created on demand, so fields set earlier on an existing model, such
            // as a secret path, are kept.
            if (serviceDeployment.getSsoModel() == null) {
                serviceDeployment.setSsoModel(new SSOModel());
            }
            serviceDeployment.getSsoModel().setClientId(serviceConfiguration.getSso().getClientId());
            serviceDeployment.getSsoModel().setServiceId(serviceConfiguration.getSso().getServiceId());
            logger.info("interpolating SSO clientId:" + serviceConfiguration.getSso().getClientId());
            logger.info("interpolating SSO serviceId:" + serviceConfiguration.getSso().getServiceId());

            // SSO parameters are interpolated before the secret path is read, so a secret path
            // containing placeholders is resolved first.
            errors.addAll(InterpolationUtils.interpolateSsoParameters(serviceDeployment, parametersAndValues));
            GosecSense gosec = Senses.access(GosecSense.class);
            // The identity is the last path segment of serviceId after interpolation, or an empty
            // string when the map has no serviceId.
            String identity = getServiceId(parametersAndValues, errors);
            logger.info("Add sanitize identity to SSO model:" + identity);
            serviceDeployment.getSsoModel().setName(identity);
            // The tenant is always the literal "NONE", not the configured cluster admin tenant.
            serviceDeployment.getSsoModel().setTenant("NONE");
            logger.info("Add tenant to SSO model:" + serviceDeployment.getSsoModel().getTenant());
            VaultSense vault = Senses.access(VaultSense.class);
            String passwordPath = "";
            // A blank secret path falls back to the default, so for identity "kafka" the secret is
            // read from "userland/passwords/kafka/oauthinfo".
            if(StringUtils.hasText(serviceDeployment.getSsoModel().getSecretPath())){
                passwordPath= serviceDeployment.getSsoModel().getSecretPath();
            }else{
                logger.info("No secretPath found in descriptor, using default path");
                passwordPath = "userland/passwords/".concat(identity).concat("/oauthinfo");
            }
            logger.info("Get SSO oauth password from:"+passwordPath);
            // An empty Optional from the vault sense skips registration and leads to the SSO error
            // added below.
            Optional<Map<String, Object>> secretsMap = vault.fetchSecret(passwordPath);
            boolean registerInSSOOK = false;
            if (secretsMap.isPresent()) {
                logger.info("SSO password exists");
                try {
                    Map<String, Object> data = secretsMap.get();
                    // The client secret is the secret's "pass" entry turned into text; a missing
                    // entry becomes the text "null" through String.valueOf.
                    serviceDeployment.getSsoModel().setClientSecret(String.valueOf(data.get("pass")));
                    // Registration counts as done only when gosec returns a model, and that
                    // model's name then replaces the locally derived identity.
                    Optional<SSOModel> registeredModel =
                            gosec.registerServiceInSSO(serviceDeployment.getSsoModel());
                    if (registeredModel.isPresent()) {
                        logger.info("Deployment register ok in SSO with name:"
                                + registeredModel.get().getName());
                        serviceDeployment.getSsoModel().setName(registeredModel.get().getName());
                        registerInSSOOK = true;
                    }
                } catch (Exception e) {
                    logger.error("Exception while register in SSO " + identity + ":" + e);
                    logger.debug("Exception while register in SSO " + identity, e);
                }

            } else {
                logger.error("No oauth password found in vault");
            }
            // ssoRegistered is set only on success; on failure the flag is left as it was.
            if (!registerInSSOOK) {
                errors.add(
                        new ErrorConcept(ErrorConcept.SSO_REGISTRY_ERROR, "Error in SSO register"));
            } else {
                serviceDeployment.setSsoRegistered(true);
            }
        }
        return errors;
    }

    /**
     * Returns "" when serviceId is absent; otherwise the text after the last "/", so
     * "/group/kafka" gives "kafka" and "/group/" gives "group" because split drops trailing empty
     * parts. That segment is then interpolated, and any interpolation errors are appended to
     * errors.
     */
    public static String getServiceId(Map<String, Object> parametersAndValues, List<ErrorConcept> errors) {
        final String SERVICE_ID = "serviceId";
        if(!parametersAndValues.containsKey(SERVICE_ID)){
            return "";
        }
        String serviceId = parametersAndValues.get("serviceId").toString();
        if(serviceId.contains("/")){
            String[] path = parametersAndValues.get("serviceId").toString().split("/");
            serviceId = path[path.length - 1];
        }
        serviceId = InterpolationUtils.interpolateValue( serviceId,
                parametersAndValues, errors ).toString();
        return serviceId;
    }

    /**
     * Delegates to the discovery sense and returns its Optional as it is.
     */
    public static Optional<String> resolveServiceDiscoveryConnectionString(String instanceName,
                                                                           String prefix, String suffix){
        DiscoverySense sense = Senses.access(DiscoverySense.class);
        return sense.toConnectionString(instanceName, prefix, suffix);
    }

    /**
     * Joins prefix, name and suffix with plain concatenation: prefix "a-", name "kafka", suffix
     * ".svc" gives "a-kafka.svc". A null prefix or suffix is skipped; with a null name and null
     * prefix the result is the suffix alone, or an empty Optional when the suffix is also null.
     */
    public static Optional<String> resolveServiceDiscoveryInstanceName(String instanceName,
                                                                       String prefix, String suffix){
        if(prefix != null){
            instanceName = prefix.concat(instanceName);
        }
        return Optional.ofNullable(suffix != null ? instanceName != null ?
                instanceName.concat(suffix) : suffix : instanceName);
    }

    /**
     * The caller's map is changed: CLUSTER_ID, SERVICE_ID and NETWORK_NAME are added first so that
     * placeholders naming them can be resolved by the interpolation that follows.
     */
    public static InterpolationResult<ServiceDeployment> resolveInterpolation(
            ServiceDeployment serviceDeployment,
            Map<String, Object> parametersAndValues) {
        DeploymentUtils.addClusterIdToParametersMap(parametersAndValues);
        DeploymentUtils.addServiceIdToParametersMap(parametersAndValues);
        DeploymentUtils.addNetworkNameToParametersMap(parametersAndValues);
        return InterpolationUtils.interpolateObject(serviceDeployment, parametersAndValues);
    }

    /**
     * Same preparation as resolveInterpolation, but the interpolated values are copied back onto
     * the passed deployment and only the errors are returned.
     */
    @Deprecated
    public static List<ErrorConcept> resolveServiceConfigurationInterpolation(ServiceDeployment serviceDeployment,
        Map<String, Object> parametersAndValues) {
        List<ErrorConcept> errors = new ArrayList<>();
        DeploymentUtils.addClusterIdToParametersMap(parametersAndValues);
        DeploymentUtils.addServiceIdToParametersMap(parametersAndValues);
        DeploymentUtils.addNetworkNameToParametersMap(parametersAndValues);
        InterpolationResult<ServiceDeployment> result = InterpolationUtils.interpolateObject(serviceDeployment, parametersAndValues);

        // BeanUtils copies every property that has a matching getter and setter, so the passed
        // object takes the interpolated values while callers keep their reference.
        BeanUtils.copyProperties(result.getInterpolated(), serviceDeployment);

        if (!result.isSuccessful()) {
            errors.addAll(result.getErrors());
        }
        return errors;
    }

    /**
     * Adds NETWORK_NAME as an upper-case alias of networkName, stored as text; nothing is added
     * when networkName is absent.
     */
    private static void addNetworkNameToParametersMap(Map<String, Object> parametersAndValues) {
        if (parametersAndValues.containsKey("networkName")) {
            String networkName = parametersAndValues.get("networkName").toString();
            parametersAndValues.put("NETWORK_NAME", networkName);
        }
    }

    /**
     * Always written, even when the cluster id is empty, and null if postConstruct has not run.
     */
    private static void addClusterIdToParametersMap(Map<String, Object> parametersAndValues){
        parametersAndValues.put("CLUSTER_ID", dcosClusterIdValue);
    }

    /**
     * Like getServiceId but without interpolation: "/group/kafka" stores SERVICE_ID "kafka";
     * nothing is added when serviceId is absent.
     */
    private static void addServiceIdToParametersMap(Map<String, Object> parametersAndValues){
        final String SERVICE_ID = "serviceId";
        if(parametersAndValues.containsKey(SERVICE_ID)){
            String serviceId = parametersAndValues.get("serviceId").toString();
            if(serviceId.contains("/")){
                String[] path = parametersAndValues.get("serviceId").toString().split("/");
                serviceId = path[path.length - 1];
            }
            parametersAndValues.put("SERVICE_ID", serviceId);
        }

    }


    /**
     * Uses an empty parameter map, so expose enable expressions are interpolated against no
     * values.
     */
    public static void addLabelsToDeployment(ServiceDeployment deploymentService) {
        addLabelsToDeployment(deploymentService, new HashMap<>());
    }

    /**
     * Labels already on the deployment are reused and the same map is stored back, so later puts
     * override earlier ones with the same key. The order is common DC/OS labels, service deploy
     * labels, control labels, then network labels.
     */
    public static void addLabelsToDeployment(ServiceDeployment deploymentService,
            Map<String, Object> parametersAndValues) {

        Map<String, String> labels = deploymentService.getDeployment().getLabels() != null ?
                deploymentService.getDeployment().getLabels() :
                new HashMap<>();
        deploymentService.getDeployment().setLabels(labels);


        addDCOSCommonsLabels(labels);
        addDCOSServiceDeployLabels(deploymentService, labels);
        addTAISControlLabels(deploymentService, labels);
        addNetworkLabels(deploymentService, parametersAndValues, labels);

    }

    private static void addNetworkLabels(ServiceDeployment deploymentService,
            Map<String, Object> parametersAndValues, Map<String, String> labels) {
        // The configuration must have a networking section; expose models drive both admin router
        // and HAProxy labels, and a null expose array adds neither.
        ServiceNetworking networking = deploymentService.getServiceConfiguration().getNetworking();
        NetworkingExposeServiceModel[] networkingExposeServiceModels = networking.getExpose();
        String externalGroup = networking.getExposeExternalGroup();
        if (networkingExposeServiceModels != null) {
            // Admin router labels must come first, because that step assigns port indices to
            // models without one, and the HAProxy step then uses those indices.
            addAdminRouterLabels(labels, networkingExposeServiceModels,
                    deploymentService.getServiceConfiguration().getNetworking().getAdmin(),
                    deploymentService.getServiceConfiguration().getNetworking().getLandingPath());
            addMarathonLBLabels(parametersAndValues, labels, networkingExposeServiceModels, externalGroup);
        }
    }

    /**
     * Adds discovery labels only when a discovery section exists; the pattern label is always
     * written, the port only when set, and tags joined with commas, so ["a","b"] becomes "a,b".
     */
    public static void addServiceDiscoveryLabelsToDeployment(ServiceDeployment deploymentService) {
        ServiceExposition discovery = deploymentService.getServiceConfiguration().getDiscovery();
        if (discovery != null) {
            Map<String, String> labels = deploymentService.getDeployment().getLabels() != null ?
                    deploymentService.getDeployment().getLabels() :
                    new HashMap<>();
            deploymentService.getDeployment().setLabels(labels);
            labels.put("BRANONOR_DISCOVERY_PATTERN", discovery.getPattern());
            if (discovery.getPort() != null) {
                labels.put("BRANONOR_DISCOVERY_PORT", String.valueOf(discovery.getPort()));
            }
            if (discovery.getTags() != null && !discovery.getTags().isEmpty()) {
                labels.put("BRANONOR_DISCOVERY_TAGS",
                        org.apache.commons.lang3.StringUtils.join(discovery.getTags(), ","));
            }
        }
    }

    /**
     * Records service name, model and version as labels so the deployed app can be traced back to
     * its descriptor.
     */
    private static void addTAISControlLabels(ServiceDeployment deploymentService,
            Map<String, String> labels) {
        labels.put("BRANONOR_SERVICE", deploymentService.getServiceName());
        labels.put("BRANONOR_SERVICE_MODEL", deploymentService.getModel());
        labels.put("BRANONOR_SERVICE_VERSION", deploymentService.getVersion());
    }

    /**
     * The service name, package name and framework name labels all take the same
     * getServiceId(true) value; the framework flag becomes "true", "false" or "null" through
     * String.valueOf.
     */
    private static void addDCOSServiceDeployLabels(
            ServiceDeployment deploymentService, Map<String, String> labels) {
        labels.put("DCOS_SERVICE_NAME", deploymentService.getServiceId(true));
        labels.put("DCOS_PACKAGE_IS_FRAMEWORK", String.valueOf(
                deploymentService.getServiceConfiguration().getFramework()));
        labels.put("DCOS_PACKAGE_NAME", deploymentService.getServiceId(true));
        labels.put("DCOS_PACKAGE_FRAMEWORK_NAME", deploymentService.getServiceId(true));
    }

    /**
     * A null setting is written as an empty string, so these five labels are always present.
     */
    private static void addDCOSCommonsLabels(Map<String, String> labels) {
        labels.put("DCOS_PACKAGE_RELEASE", (dcosPackageReleaseValue != null ?
                dcosPackageReleaseValue : ""));
        labels.put("DCOS_PACKAGE_REGISTRY_VERSION", (dcosPackageRegistryVersionValue != null ?
                dcosPackageRegistryVersionValue : ""));
        labels.put("DCOS_PACKAGE_VERSION", (dcosPackageVersionValue != null ?
                dcosPackageVersionValue : ""));
        labels.put("DCOS_MIGRATION_API_PATH", (dcosMigrationApiPathValue != null ?
                dcosMigrationApiPathValue : ""));
        labels.put("DCOS_MIGRATION_API_VERSION", (dcosMigrationApiVersionValue != null ?
                dcosMigrationApiVersionValue : ""));
    }

    /**
     * A blank external group falls back to the group name "external".
     */
    private static void addHAProxyGroupLabel(Map<String, String> labels, String externalGroup) {
        labels.put("HAPROXY_GROUP", StringUtils.hasText(externalGroup) ? externalGroup : "external");
        logger.debug("Set label HAPROXY_GROUP to ".concat(labels.get("HAPROXY_GROUP")));
    }

    /**
     * Null values add no label, so unset expose options leave no trace; the value is turned into
     * text with String.valueOf, so a redirect flag true at index 2 gives
     * HAPROXY_2_REDIRECT_TO_HTTPS = "true".
     */
    private static void addHAProxyTemplateLabel(
            String template,
            int portIndex, Object value,
            Map<String, String> labels) {
        if (value != null) {
            labels.put(String.format(template, portIndex), String.valueOf(value));
            logger.debug("Set label " + String.format(template, portIndex)
                    .concat(" to ")
                    .concat(labels.get(String.format(template, portIndex))));
        }
    }

    /**
     * Writes one indexed label for each non-null option of the exposed model; the port label is
     * written only when the model has a port.
     */
    private static void addHAProxyTemplateLabels(Map<String, String> labels, int portIndex,
            NetworkingExposeServiceModel networkingExposeServiceModel) {
        addHAProxyTemplateLabel(HAPROXY_REDIRECT_TEMPLATE, portIndex,
                networkingExposeServiceModel.getRedirectHttpToHttps(), labels);
        addHAProxyTemplateLabel(HAPROXY_BACK_SERVER_OPTIONS_TEMPLATE, portIndex,
                networkingExposeServiceModel.getBackendServerOptions(), labels);
        addHAProxyTemplateLabel(HAPROXY_FRONT_HEAD_TEMPLATE, portIndex,
                networkingExposeServiceModel.getFrontendHead(), labels);
        addHAProxyTemplateLabel(HAPROXY_BACK_HEAD_TEMPLATE, portIndex,
                networkingExposeServiceModel.getBackendHead(), labels);
        addHAProxyTemplateLabel(HAPROXY_FRONT_BACK_GLUE_TEMPLATE, portIndex,
                networkingExposeServiceModel.getFrontendBackendGlue(), labels);
        addHAProxyTemplateLabel(HAPROXY_VHOST_TEMPLATE, portIndex,
                networkingExposeServiceModel.getVhost(), labels);
        addHAProxyTemplateLabel(HAPROXY_PATH_TEMPLATE, portIndex,
                networkingExposeServiceModel.getPath(), labels);
        addHAProxyTemplateLabel(HAPROXY_BACKEND_WEIGHT_TEMPLATE, portIndex,
                networkingExposeServiceModel.getBackendWeight(), labels);
        addHAProxyTemplateLabel(HAPROXY_STICKY_TEMPLATE, portIndex,
               networkingExposeServiceModel.getSticky(), labels);
        addHAProxyTemplateLabel(HAPROXY_BACK_HTTP_HEALTHCHECK_TEMPLATE, portIndex,
                networkingExposeServiceModel.getBackendHttpHealthcheck(), labels);
        addHAProxyTemplateLabel(HAPROXY_MODE_TEMPLATE, portIndex,
                networkingExposeServiceModel.getMode(), labels);
        if(networkingExposeServiceModel!=null && networkingExposeServiceModel.getPort()!=null){
            addHAProxyTemplateLabel(HAPROXY_PORT_TEMPLATE, portIndex,
                    networkingExposeServiceModel.getPort()!=null ?
                            networkingExposeServiceModel.getPort() : portIndex, labels);
        }
        addHAProxyTemplateLabel(HAPROXY_ACL_PATH_TEMPLATE, portIndex,
                networkingExposeServiceModel.getFrontendAclPath(), labels);
        addHAProxyTemplateLabel(HAPROXY_HTTP_BACKEND_PROXYPASS_TEMPLATE, portIndex,
                networkingExposeServiceModel.getFrontEndHTTPSProxyPass(), labels);
        addHAProxyTemplateLabel(HAPROXY_HTTP_BACKEND_OPTIONS_TEMPLATE, portIndex,
                networkingExposeServiceModel.getBackendHttpOptions(), labels);
        addHAProxyTemplateLabel(HAPROXY_BACKEND_SERVER_TCP_HEALTHCHECK_OPTIONS_TEMPLATE, portIndex,
                networkingExposeServiceModel.getBackEndServerTCPHealthCheckOptions(), labels);
        // The vault certificate label is written only for a non-empty path and carries no port
        // index.
        if(networkingExposeServiceModel.getVaultCertificatesPath() != null
            && !networkingExposeServiceModel.getVaultCertificatesPath().isEmpty()){
            labels.put(HAPROXY_VAULT_CERT, networkingExposeServiceModel.getVaultCertificatesPath());
        }
    }

    /**
     * adminRouterPort is compared with port indices, not port numbers; nothing is written when it
     * is null.
     */
    private static void addAdminRouterLabels(Map<String, String> labels,
            NetworkingExposeServiceModel[] networkingExposeServiceModels, Number adminRouterPort,
            String landingPath) {
        if (adminRouterPort != null) {
            // Places models in an array by their explicit port index, so every explicit index must
            // be below the number of models, or the array store throws.
            NetworkingExposeServiceModel[] orderedExposedPorts =
                    new NetworkingExposeServiceModel[networkingExposeServiceModels.length];
            Arrays.stream(networkingExposeServiceModels)
                    .filter(p -> p.getPortIndex() != null)
                    .forEach(p -> {
                        orderedExposedPorts[p.getPortIndex()] = p;
                    });
            // Models without a port index take the first free slot
            Arrays.stream(networkingExposeServiceModels)
                    .filter(p -> p.getPortIndex() == null)
                    .forEach(p -> {
                        // Each model without an index takes the lowest free slot, and setPortIndex
                        // changes the model itself: for A with index 1 and B, C without one, B
                        // gets 0 and C gets 2.
                        for (int i = 0; i < orderedExposedPorts.length; i++) {
                            if (orderedExposedPorts[i] == null) {
                                p.setPortIndex(i);
                                orderedExposedPorts[i] = p;
                                break;
                            }
                        }
                    });
            // Finds the model whose port index equals the admin port index; when none matches, no
            // admin router label is written.
            Optional<NetworkingExposeServiceModel> exposePort =
                    Arrays.stream(orderedExposedPorts)
                            .filter(p -> p != null && adminRouterPort.intValue() == p.getPortIndex().intValue())
                            .findAny();
            if (exposePort.isPresent()) {
                labels.put("DCOS_SERVICE_PORT_INDEX", String.valueOf(adminRouterPort));

                if (exposePort.get().getSchema() != null) {
                    labels.put("DCOS_SERVICE_SCHEME", exposePort.get().getSchema());
                }
                if (StringUtils.hasText(landingPath)) {
                    // A leading slash is dropped from the landing path, so "/ui" is stored as
                    // "ui".
                    labels.put("DCOS_SERVICE_LANDING_PATH",
                            landingPath.startsWith("/") ? landingPath.substring(1) : landingPath);
                }
            }
        }
    }

    /**
     * HAProxy labels are written only when at least one model is external and enabled; the
     * disabled flags for other ports are collected apart and added only in that case. For
     * [external enabled, internal] the result is HAPROXY_GROUP, the HAPROXY_0_* labels and
     * HAPROXY_1_ENABLED = "false".
     */
    private static void addMarathonLBLabels(Map<String, Object> parametersAndValues,
            Map<String, String> labels,
            NetworkingExposeServiceModel[] networkingExposeServiceModels, String externalGroup) {
        boolean externalGroupEnable = false;
        Map<String, String> labelsHaProxyEnabled = new HashMap<>();
        for (int portIndex = 0; portIndex < networkingExposeServiceModels.length; portIndex++) {
            NetworkingExposeServiceModel networkingExposeServiceModel =
                    networkingExposeServiceModels[portIndex];
            boolean isEnabled =
                    checkIsEnableNetworkExposeModel(parametersAndValues,
                            networkingExposeServiceModel);
            // A null external flag counts as not external, so such a port is marked disabled.
            boolean isExternalExposePort = Boolean.TRUE.equals(networkingExposeServiceModel.getExternal());
            // The index is the model's port index, which may have been set by
            // addAdminRouterLabels, or else its array position.
            int currentPort = networkingExposeServiceModel.getPortIndex()!=null?
                    networkingExposeServiceModel.getPortIndex() : portIndex;
            if (isExternalExposePort && isEnabled) {
                externalGroupEnable = true;
                addHAProxyTemplateLabels(labels,
                        currentPort,
                        networkingExposeServiceModel);
            } else {
                addHAProxyTemplateLabel(HAPROXY_ENABLED, currentPort,
                        "false", labelsHaProxyEnabled);
            }
        }
        if (externalGroupEnable) {
            addHAProxyGroupLabel(labels, externalGroup);
            labels.putAll(labelsHaProxyEnabled);
        }
    }

    /**
     *
     * @param parametersAndValues
     * @param networkingExposeServiceModel
     * @return true when the haproxy should be generated
     */
    private static boolean checkIsEnableNetworkExposeModel(Map<String, Object> parametersAndValues,
            NetworkingExposeServiceModel networkingExposeServiceModel) {
        // A null, empty or literal "true" enable value means enabled without interpolation; any
        // other text, such as a placeholder, is interpolated and enables the port only when the
        // result is exactly "true".
        if (!"true".equals(networkingExposeServiceModel.getEnable())
                && !StringUtils.isEmpty(
                networkingExposeServiceModel.getEnable())) {
            String value = (String) InterpolationUtils.interpolateValue(
                    networkingExposeServiceModel.getEnable(),
                    parametersAndValues);
            return "true".equals(value);
        }
        return true;
    }


    /**
     * Returns the static copy, which is null until postConstruct has run.
     */
    public static String getDcosClusterPrefix() {
        return dcosClusterPrefixValue;
    }

    /**
     * Set the docker network type of the service deployment from the networking configuration
     *
     * @param sd the service deployment
     * @param sc the service configuration
     */
    private static void addDockerContainerNetworkTypeToDeployment(ServiceDeployment sd, ServiceConfiguration sc)
    {
        // The network type is upper-cased, so "bridge" becomes "BRIDGE"; it requires the docker
        // object that addDockerContainerToDeployment has just set.
        if(sc.getNetworking()!=null
                && sc.getNetworking().getNetwork()!=null
                && StringUtils.hasText(sc.getNetworking().getNetwork().getNetworkType())){
            sd.getDeployment().getContainer().getDocker().setNetwork(
                    sc.getNetworking().getNetwork().getNetworkType().toUpperCase());
            logger.debug("Network type set to "+
                    sc.getNetworking().getNetwork().getNetworkType().toUpperCase()
                    +" in deployment");
        }
    }

    /**
     * Initialize deployment container and docker.
     *
     * @param sd the service deployment
     */
    private static void initDockerContainerDeployment(ServiceDeployment sd) {
        // Creates the container and docker objects only when missing and marks the container type
        // DOCKER; it does nothing when the deployment has no Marathon app.
        if(sd.getDeployment() != null) {
            if(sd.getDeployment().getContainer() == null){
                sd.getDeployment().setContainer(new Container());
            }
            if(sd.getDeployment().getContainer().getDocker() == null){
                sd.getDeployment().getContainer().setDocker(new Docker());
            }
            sd.getDeployment().getContainer().setType("DOCKER");
        }
    }

    /**
     * Get Deploy fetch collection from ResourceURI collection
     *
     * @param uris original collection
     * @return a fetch collection
     */
    private static ArrayList<Fetchable> getFetchToDeployment(Collection<ResourceURI> uris)
    {
        // Always returns a list, empty for null or empty input, and skips null entries; each URI
        // is copied field by field into a Marathon Fetchable.
        ArrayList<Fetchable> deploymentFetchs = new ArrayList<>();

        if (uris != null && uris.size() > 0) {
            for (ResourceURI deployFetch : uris) {
                if (deployFetch != null) {
                    Fetchable fetch = new Fetchable();
                    fetch.setCache(deployFetch.getCache());
                    fetch.setExecutable(deployFetch.getExecutable());
                    fetch.setExtract(deployFetch.getExtract());
                    fetch.setDestPath(deployFetch.getDestPath() != null ? deployFetch.getDestPath() : null);
                    fetch.setUri(deployFetch.getUri());
                    logger.debug("Added "+deployFetch.getUri()+"to deployment");
                    deploymentFetchs.add(fetch);
                }
            }
        }

        return deploymentFetchs;
    }

    /**
     * Add the docker container to the service deployment
     *
     * @param sd the service deployment
     * @param dr the docker runner
     */
    private static void addDockerContainerToDeployment(ServiceDeployment sd, DockerRunner dr) {
        // Builds a fresh Container and Docker and sets them on the deployment, dropping any
        // existing container volumes and settings. Privileged mode and forced image pulls default
        // to false when unset. Parameters are copied one by one, and the parameter field stays
        // unset when the runner has none.
        if(sd != null && dr != null) {
            Container container = new Container();
            container.setType("DOCKER");

            Docker docker = new Docker();

            if(dr.getPrivileged() != null) {
                docker.setPrivileged(dr.getPrivileged());
            }else{
                docker.setPrivileged(false);
            }
            docker.setImage(dr.getImage());

            logger.debug("Add Docker force pull image");
            Boolean forcePull = dr.getForcePullImage();
            docker.setForcePullImage(forcePull!=null?forcePull:false);

            logger.debug("docker set parameters");

            if(dr.getParameters()!=null && dr.getParameters().size()>0){
                Collection<Parameter> parameters = new ArrayList<>();
                for(DockerParameter dp:dr.getParameters()){
                    logger.debug("docker set parameters. adding parameter "+dp.getKey()
                            +" and value "+dp.getValue());
                    Parameter p = new Parameter();
                    p.setKey(dp.getKey());
                    p.setValue(dp.getValue());
                    parameters.add(p);
                }
                docker.setParameters(parameters);
            }

            container.setDocker(docker);
            logger.debug("docker set container");
            sd.getDeployment().setContainer(container);
        }
    }

    /**
     * Get persistent Volumes
     */
    private static List<Volume> getPersistentVolumesToDeployment(
            Collection<VolumePersistent> persistentVolumes) {
        // An external volume is made only when its flag is true, with name, mode and optional
        // volume type and size; every other entry becomes a persistent local volume with mode and
        // container path only.
        logger.debug("Add external and local persistentVolumes");
        List<Volume> persisitantVolumes = new ArrayList<>();
        for(VolumePersistent persistentVolume: persistentVolumes){
            if(persistentVolume.getExternalVolume()!=null
                    && persistentVolume.getExternalVolume()){
                logger.debug("Add a persist external volume volume with path:"
                        +persistentVolume.getContainerPath());
                ExternalVolume externalVolume = new ExternalVolume();
                externalVolume.setName(persistentVolume.getName());
                externalVolume.setContainerPath(persistentVolume.getContainerPath());
                // Only READ_WRITE maps to "RW"; any other mode, including null, maps to "RO".
                externalVolume.setMode(VolumeWriteMode.READ_WRITE==persistentVolume.getMode()?"RW":"RO");
                if(persistentVolume.getVolumeConfig()!=null) {
                    externalVolume.setOptVolumeType(persistentVolume.getVolumeConfig().getType().name());
                    externalVolume.setOptSize(persistentVolume.getVolumeConfig().getSize());
                }
                persisitantVolumes.add(externalVolume);
            }else{
                logger.debug("Add an persist local volume with path:"
                        +persistentVolume.getContainerPath());
                PersistentLocalVolume localVolume = new PersistentLocalVolume();
                localVolume.setMode(VolumeWriteMode.READ_WRITE==persistentVolume.getMode()?"RW":"RO");
                localVolume.setContainerPath(persistentVolume.getContainerPath());
                persisitantVolumes.add(localVolume);
            }
        }
        return persisitantVolumes;
    }

    /**
     * Returns new objects on each call: /etc/resolv.conf and /etc/krb5.conf mounted read-only at
     * the same path inside the container.
     */
    private static Collection<? extends Volume> getDefaultDeploymentsVolumes() {
        logger.debug("Add default common volumes");

        LocalVolume resolvVolume = new LocalVolume();
        resolvVolume.setContainerPath("/etc/resolv.conf");
        resolvVolume.setHostPath("/etc/resolv.conf");
        resolvVolume.setMode("RO");

        LocalVolume krbVolume = new LocalVolume();
        krbVolume.setContainerPath("/etc/krb5.conf");
        krbVolume.setHostPath("/etc/krb5.conf");
        krbVolume.setMode("RO");

        List<Volume> volumes = new ArrayList<>();
        logger.debug("Added default common volumes to container");
        volumes.add(resolvVolume);
        volumes.add(krbVolume);
        return volumes;
    }


    /**
     * To deploy container volumes.
     *
     * @param volumes original collection
     */
    private static Collection<Volume> toDeployContainerVolumes(Collection<VolumeModel> volumes)
    {
        // A persistent flag set to true gives a persistent local volume sized from the model; any
        // other value gives a host bind mount. Null or empty input gives an empty list.
        if(volumes != null && volumes.size()>0) {
            return volumes.stream()
                    .map(v -> {
                        if(v.getPersistent() != null && v.getPersistent()) {
                            PersistentLocalVolume volume = new PersistentLocalVolume();
                            volume.setContainerPath(v.getContainerPath());
                            volume.setMode(VolumeWriteMode.READ_WRITE == v.getMode() ? "RW" : "RO");
                            volume.setPersistentLocalVolumeInfo(
                                    new PersistentLocalVolume.PersistentLocalVolumeInfo(v.getSize()));
                            return volume;
                        } else {
                            LocalVolume volume = new LocalVolume();
                            volume.setContainerPath(v.getContainerPath());
                            volume.setMode(VolumeWriteMode.READ_WRITE == v.getMode() ? "RW" : "RO");
                            volume.setHostPath(v.getHostPath());
                            return volume;
                        }
                    })
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Keeps parameters with no level or a level at most finalLevel, keeping the first parameter
     * for each duplicate uuid. The uuids of the other parameters are removed from every section of
     * the configuration, and deep clones of the kept parameters are returned. With levels [null,
     * 1, 3] and finalLevel 2, the first two are kept and the third uuid is removed from the
     * sections.
     */
    public static List<ServiceConfigurationParameter> filterParametersByLevel(
            final Integer finalLevel,
            Optional<ServiceConfiguration> sc,
            List<ServiceConfigurationParameter> serviceParameters) {
        Map<String, ServiceConfigurationParameter> parametersByLevel = serviceParameters
                .stream()
                .filter(param -> param.getLevel()==null
                        || (param.getLevel() != null && param.getLevel() <= finalLevel))
                .collect(Collectors.toMap(ServiceConfigurationParameter::getUuid,
                        Function.identity(), (p1,p2)-> {
                            logger.warn("Duplicated parameter {}", p1.getUuid());
                            return p1;
                        }));
        // A uuid shared by a kept parameter and a dropped one is not deleted, because the map
        // already contains it.
        List<String> toDelete = serviceParameters
                .stream()
                .filter(param -> !parametersByLevel.containsKey(param.getUuid()))
                .map(ServiceConfigurationParameter::getUuid)
                .collect(Collectors.toList());
        // sc must hold a value whenever some parameter was dropped, because get() is called for
        // each deleted uuid.
        toDelete
                .forEach(key -> sc.get().getServiceConfigurationSections()
            .forEach(section -> filterParameters(key, section)));

        // SerializationUtils.clone makes deep copies, so parameters must be Serializable; the list
        // order follows the map, not the input.
        return parametersByLevel.values().stream().map(SerializationUtils::clone)
                .collect(Collectors.toList());
    }

    /**
     * Handles nested sections first, then this section's own list; getAppParameterList must be
     * non-null.
     */
    public static void filterParameters(String key, ServiceConfigurationSection section) {
        if(section.getSections() != null && !section.getSections().isEmpty()) {
            section.getSections().forEach(s -> filterParameters(key, s));
        }
        Iterator<ServiceConfigurationComponent> iterParameters = section.getAppParameterList().iterator();
        // Removal goes through the iterator because removing from the list inside a for-each loop
        // would throw ConcurrentModificationException.
        while (iterParameters.hasNext()) {
            ServiceConfigurationComponent component = iterParameters.next();
            if (key.equals(component)) {
                iterParameters.remove();
            }
        }
    }

    /**
     * Looks up the catalogue entry for the deployment's name, model and version and passes it,
     * with the slash-prefixed service id, to the deploy service. Any exception becomes a single
     * GENERAL_ERROR; that list comes from Arrays.asList and is fixed-size, so callers cannot add
     * to it.
     */
    @Deprecated
    public static List<ErrorConcept> executePrerequisiteActions(ServiceDeployment deployment) {
        try {
            return deployServiceValue.executePrerequisiteActions(deployment.getServiceIdWithSlash(),
                    universeServiceValue
                            .getService(deployment.getServiceName(), deployment.getModel(),
                                    deployment.getVersion()),
                    deployment
            );
        } catch (Exception e) {
            logger.error("Error on executePrerequisiteActions, message: {}", e.getMessage());
            logger.debug("Error on executePrerequisiteActions", e);
            return Arrays.asList(new ErrorConcept(ErrorConcept.GENERAL_ERROR,
                    "Unexpected error during prerequisite evaluation: " + e.getMessage()));
        }
    }

    /**
     * Same lookup as above but without the service id; exceptions are handled with the same
     * logging and message text as executePrerequisiteActions.
     */
    public static List<ErrorConcept> executePreDeployActions(ServiceDeployment deployment) {
        try {
            return deployServiceValue.executePreDeployActions(
                    universeServiceValue
                            .getService(deployment.getServiceName(), deployment.getModel(),
                                    deployment.getVersion()),
                    deployment
            );
        } catch (Exception e) {
            logger.error("Error on executePrerequisiteActions, message: {}", e.getMessage());
            logger.debug("Error on executePrerequisiteActions", e);
            return Arrays.asList(new ErrorConcept(ErrorConcept.GENERAL_ERROR,
                    "Unexpected error during prerequisite evaluation: " + e.getMessage()));
        }
    }

    /**
     * True when the deployed app lists at least one network.
     */
    public static boolean existCalicoNetworkParam(DeployedService app) {
        return app.getNetworks() != null && !app.getNetworks().isEmpty();
    }

    /**
     * Returns the first network's name, or "" when no network is listed.
     */
    public static String getCalicoNetworkName(DeployedService app) {
        String calicoNetworkName = "";
        if (existCalicoNetworkParam(app)) {
            calicoNetworkName = app.getNetworks().get(0).getName();
        }
        return calicoNetworkName;
    }

    /**
     * Serializes each prerequisite to JSON with Jackson and reports true when any text contains
     * the literal placeholder "${dcosToken}"; prerequisites that fail to serialize are skipped,
     * and no prerequisites gives false.
     */
    public static boolean requiresDcosToken(ServiceConfiguration serviceConfiguration){
        ObjectMapper mapper = new ObjectMapper();
        if(serviceConfiguration.getPrerequisites()!= null
                && !serviceConfiguration.getPrerequisites().isEmpty()){
            return serviceConfiguration.getPrerequisites().stream()
                    .map(pre -> {
                        try {
                            return mapper.writeValueAsString(pre);
                        } catch (JsonProcessingException e) {
                            return null;
                        }
                            })
                    .filter(json -> json != null)
                    .filter(json -> json.contains("${dcosToken}"))
                    .findAny()
                    .isPresent();
        }
        return false;
    }

    /**
     * Delegates to the token resolver copy, which is only set after postConstruct.
     */
    public static Optional<String> generateDcosToken(){
        return tokenResolverValue.getAdminToken();
    }

    /**
     * Delegates to the core services helper copy set in postConstruct.
     */
    public static boolean isCoreService(String id) {
        return coreServicesHelperValue.isCoreService(id);
    }

    public static boolean isCoreModel(String model) {
        return coreServicesHelperValue.isCoreModel(model);
    }

    /**
     * Returns the configured admin tenant, "NONE" by default, or null before postConstruct.
     */
    public static String getClusterAdminTenant() {
        return clusterAdminTenantValue;
    }

}
