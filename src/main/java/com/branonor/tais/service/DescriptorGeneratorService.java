/*
 * Turns a Marathon app definition into a service descriptor: one ServiceConfiguration plus
 * parameter concepts that point back to it by UUID. The app comes either live from MarathonSense
 * by id or from a JSON tree. Both entry points first reject a name, model and version that the
 * KieSession already holds, then build the concepts and memorize them through KnowledgeRepository.
 * toNewDescriptorConcepts fills the configuration's container runners, volumes, health checks,
 * networking, secrets and flags. It then builds a "general" and an "environment" section, whose
 * components list parameter UUIDs. Networking combines HAPROXY_* labels, the
 * DCOS_SERVICE_PORT_INDEX label and port definitions or Docker port mappings.
 */
package com.branonor.tais.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.branonor.tais.config.KnowledgeConfig;
import com.branonor.tais.persistence.model.Concept;
import com.branonor.tais.persistence.model.ConceptState;
import com.branonor.tais.persistence.model.Parameter;
import com.branonor.tais.persistence.model.ServiceConfigurationParameter;
import com.branonor.tais.persistence.model.service.ServiceConfiguration;
import com.branonor.tais.persistence.model.service.ServiceConfigurationComponent;
import com.branonor.tais.persistence.model.service.ServiceConfigurationSection;
import com.branonor.tais.persistence.model.service.command.CommandRunner;
import com.branonor.tais.persistence.model.service.command.ResourceURI;
import com.branonor.tais.persistence.model.service.container.DockerParameter;
import com.branonor.tais.persistence.model.service.container.DockerRunner;
import com.branonor.tais.persistence.model.service.container.ServiceContainer;
import com.branonor.tais.persistence.model.service.healthCheck.HealthCheckCommand;
import com.branonor.tais.persistence.model.service.healthCheck.HealthCheckHTTP;
import com.branonor.tais.persistence.model.service.healthCheck.HealthCheckMesos;
import com.branonor.tais.persistence.model.service.healthCheck.HealthCheckModel;
import com.branonor.tais.persistence.model.service.healthCheck.HealthCheckTCP;
import com.branonor.tais.persistence.model.service.healthCheck.ServiceHealthCheck;
import com.branonor.tais.persistence.model.service.networking.NetworkTypeModel;
import com.branonor.tais.persistence.model.service.networking.NetworkTypesEnum;
import com.branonor.tais.persistence.model.service.networking.NetworkingExposeServiceModel;
import com.branonor.tais.persistence.model.service.networking.PortDefinitionModel;
import com.branonor.tais.persistence.model.service.networking.ServiceNetworking;
import com.branonor.tais.persistence.model.service.secret.ServiceSecret;
import com.branonor.tais.persistence.model.service.volume.VolumeModel;
import com.branonor.tais.persistence.model.service.volume.VolumeWriteMode;
import com.branonor.tais.repository.KnowledgeRepository;
import com.branonor.tais.senses.service.MarathonSense;
import com.branonor.tais.service.exception.MarathonAppNotFoundException;
import com.branonor.tais.service.exception.ServiceConfigurationConflictException;
import com.branonor.tais.service.util.InterpolationUtils;
import com.branonor.tais.service.util.TypeInferenceUtils;
import com.branonor.tais.service.util.UniverseUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import mesosphere.marathon.client.model.v2.Container;
import mesosphere.marathon.client.model.v2.Fetchable;
import mesosphere.marathon.client.model.v2.HealthCheck;
import mesosphere.marathon.client.model.v2.LocalVolume;
import mesosphere.marathon.client.model.v2.Port;
import mesosphere.marathon.client.model.v2.PortDefinition;
import mesosphere.marathon.client.model.v2.SecretSource;
import mesosphere.marathon.client.model.v2.VersionedApp;

import org.kie.api.runtime.KieSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Spring bean whose only state is the three injected collaborators, the logger and the compiled
 * label pattern; every conversion works on local objects, so calls do not share mutable data.
 */
@Service
public class DescriptorGeneratorService {

    /**
     * Group 1 is the text between "HAPROXY_" and the next underscore. The trailing group can only
     * match empty, so the whole match ends at that underscore. For HAPROXY_0_VHOST the match is
     * "HAPROXY_0_", group 1 is "0" and the key left after removing the match is VHOST. A label
     * such as HAPROXY_GROUP has no second underscore and does not match.
     */
    private final Pattern LABEL_HAPROXY_PATTERN =
            Pattern.compile("HAPROXY\\_(.*?)\\_(.*?)*");

    private final Logger log = LoggerFactory.getLogger(getClass());


    /**
     * Source of the running app when a descriptor is built from a live service id.
     */
    @Autowired
    private MarathonSense marathonSense;

    /**
     * Used both for the duplicate name/model/version lookup and to store the generated concepts.
     */
    @Autowired
    private KnowledgeRepository knowledgeRepository;

    /**
     * Supplies the universe KieSession that the lookup and memorize calls run against.
     */
    @Autowired
    private KnowledgeConfig knowledgeConfig;

    public List<Concept> generateDescriptorFromRunningApp(String serviceId,
                                                          String serviceName,
                                                          String model,
                                                          String version)
            throws MarathonAppNotFoundException, ServiceConfigurationConflictException {

        // The Optional is read with get() without a check, so an empty session ends in
        // NoSuchElementException before any lookup.
        Optional<KieSession> session = knowledgeConfig.universeSession();
        // The conflict check runs before Marathon is queried, so a duplicate name, model and
        // version fails fast and nothing is fetched or stored.
        if (knowledgeRepository.findServiceConfigurationByNameAndModel(session.get(), serviceName, model, version).isPresent()){
            log.error("Not valid service name {} and model {}. " +
                    "Previous service and model exists", serviceName, model);
            throw new ServiceConfigurationConflictException();
        }
        // An empty Optional from Marathon falls through to MarathonAppNotFoundException; nothing
        // is memorized in that case.
        Optional<VersionedApp> app = marathonSense.getRunningApp(serviceId);
        if (app.isPresent()) {
            // Copies the built list so the caller gets the same list that was handed to memorize.
            List<Concept> concepts = new ArrayList<>(toNewDescriptorConcepts(app.get(), serviceName ,
                    model, version));
            knowledgeRepository.memorize(session.get(), concepts);
            return concepts;
        }
        throw new MarathonAppNotFoundException();
    }

    public List<Concept> generateDescriptorFromMarathonJsonApp(JsonNode marathonJson,
                                                               String serviceName,
                                                               String model,
                                                               String version)
            throws ServiceConfigurationConflictException, IOException {

        Optional<KieSession> session = knowledgeConfig.universeSession();
        if (knowledgeRepository.findServiceConfigurationByNameAndModel(session.get(), serviceName, model, version).isPresent()){
            log.error("Not valid service name {} and model {}. " +
                    "Previous service and model exists", serviceName, model);
            throw new ServiceConfigurationConflictException();
        }
        // The JSON tree is turned back into text and read with the VersionedApp mapper. A parse
        // failure throws IOException after the conflict check but before memorize, so the session
        // is left unchanged.
        List<Concept> concepts = toNewDescriptorConcepts(UniverseUtils.getVersionedAppObjectMapper()
                .readValue(marathonJson.toString(), VersionedApp.class),
                serviceName, model, version).stream().collect(Collectors.toList());
        knowledgeRepository.memorize(session.get(), concepts);
        return concepts;
    }




    /**
     * Builds the descriptor without storing it, so callers decide whether to memorize. The
     * returned order is general parameters, then environment parameters, then the
     * ServiceConfiguration itself last.
     */
    public List<Concept> toNewDescriptorConcepts(VersionedApp versionedApp,
                                             String serviceName,
                                             String model,
                                             String version) {
        List<Concept> concepts = new ArrayList<>();
        ServiceConfiguration serviceInstance = new ServiceConfiguration(serviceName, model, version);

        // Every generated concept, the configuration and its parameters alike, is marked LEARNED.
        serviceInstance.setState(ConceptState.LEARNED);
        // The section list must exist before the general and environment builders append to it.
        serviceInstance.setServiceConfigurationSections(new ArrayList<>());

        // Must run before the general section is built, because that builder reads the framework
        // flag set here.
        generateDescriptorData(versionedApp, serviceInstance);

        // Sections are appended in call order, so general always comes before environment in the
        // configuration.
        List<Concept> generalConcepts = generateDescriptorGeneralSection(versionedApp, serviceInstance);
        List<Concept> serviceParameters = generateDescriptorEnvironmentSection(versionedApp, serviceInstance);

        concepts.addAll(generalConcepts);

        concepts.addAll(serviceParameters);
        concepts.add(serviceInstance);
        return concepts;
    }

    /**
     * Makes one parameter per environment variable and an "environment" section that lists each
     * parameter's UUID. String-typed defaults are first given the service id, then the cluster id,
     * through InterpolationUtils.
     */
    private List<Concept> generateDescriptorEnvironmentSection(VersionedApp versionedApp, ServiceConfiguration serviceInstance) {
        Map<String, Object> env = versionedApp.getEnv();
        List<Concept> serviceParameters = env.keySet().stream().map(envVarKey -> {
            return toServiceConfigurationParameterFromEnv(envVarKey, env.get(envVarKey), serviceInstance);
        }).collect(Collectors.toList());

        // Keeps only the last path segment of the Marathon id; for "/prod/web" the split gives
        // ["", "prod", "web"] and the result is "web". An id without "/" is used as is, and a null
        // id stays null.
        String serviceID = (versionedApp.getId() != null && versionedApp.getId().contains("/") ? versionedApp.getId().split("/")[versionedApp.getId()
                .split("/").length - 1] : versionedApp.getId());

        ServiceConfigurationSection environment =
                new ServiceConfigurationSection();
        environment.setDescription("Environment");
        environment.setTitle("Environment");
        environment.setName("environment");
        environment.setAppParametersList(new ArrayList<>());
        serviceParameters.stream().forEach(p  -> {
            // Only parameters whose inferred type is "string" get interpolation; numbers, booleans
            // and other types keep the default as inferred.
            if ( p instanceof  ServiceConfigurationParameter && "string".equals((((ServiceConfigurationParameter)p).getType()))) {
                // Service-id interpolation is skipped when the id is null or blank. Cluster-id
                // interpolation still runs on the default's string form.
                if (StringUtils.hasText(serviceID))
                    InterpolationUtils.interpolateServiceIdInDefault((ServiceConfigurationParameter)p, serviceID);
                ((ServiceConfigurationParameter)p).setDefaultValue(InterpolationUtils.interpolateClusterIDToValue((((ServiceConfigurationParameter)p).getDefaultValue()+"")));
            }
            // Every parameter, interpolated or not, is referenced from the section by UUID.
            environment.getAppParameterList().add(new ServiceConfigurationComponent(p.getUuid()));
        });
        serviceInstance.getServiceConfigurationSections().add(environment);
        return serviceParameters;
    }

    /**
     * Replaces the container with a new one, then adds a Docker runner (if the app has a
     * container) before a command runner (if it has cmd). It then trims shared fetch URIs, copies
     * volumes and sets the remaining fields. toVolumes relies on the container created on the
     * first line.
     */
    private void generateDescriptorData(VersionedApp versionedApp, ServiceConfiguration serviceInstance) {
        serviceInstance.setContainer(new ServiceContainer());
        if (versionedApp.getContainer() != null) {
            toDockerRunner(versionedApp.getContainer(), versionedApp.getFetch(), serviceInstance.getContainer());
        }
        if (versionedApp.getCmd() != null) {
            toCmdRunner(versionedApp.getCmd(), versionedApp.getFetch(), serviceInstance);
        }
        // Runs after both runners exist, because it only acts when an app produced both.
        removeDuplicatedFetchCmdAndDockerRunners(serviceInstance, versionedApp);
        toVolumes(versionedApp.getContainer(), serviceInstance);
        // A null health-check list leaves the configuration's health checks null rather than
        // empty.
        serviceInstance.setHealthChecks(toServiceHealthCheck(versionedApp.getHealthChecks()));
        serviceInstance.setNetworking(toServiceNetworking(versionedApp));
        serviceInstance.setSecrets(getSecretsFromVersionedApp(versionedApp));
        serviceInstance.setFramework(isFramework(versionedApp));

        serviceInstance.setArgs(versionedApp.getArgs());
        // The helper always returns a list, possibly empty, never null.
        serviceInstance.setAcceptedResourceRoles(getAcceptedResourceRoles(versionedApp));

        // Constraints and args are passed through without conversion.
        serviceInstance.setConstraints(versionedApp.getConstraints());
    }

    /**
     * Copies the roles into a new list; a null or empty source yields an empty list.
     */
    private List<String> getAcceptedResourceRoles(VersionedApp versionedApp) {
        List<String> out = new ArrayList<>();
        if (versionedApp.getAcceptedResourceRoles() != null && versionedApp.getAcceptedResourceRoles().size() > 0) {
            versionedApp.getAcceptedResourceRoles().stream().forEach(ar -> out.add(ar));
        }
        return out;
    }

    /**
     * When an app has a container, a cmd and a non-empty fetch list, both runners got the same
     * URIs. Clearing them on every DockerRunner leaves the fetch URIs only on the CommandRunner.
     */
    private void removeDuplicatedFetchCmdAndDockerRunners(ServiceConfiguration serviceInstance, VersionedApp app) {
        if (serviceInstance != null &&
                app != null &&
                app.getContainer() != null &&
                app.getCmd() != null &&
                app.getFetch() != null && app.getFetch().size() > 0 &&
                serviceInstance.getContainer() != null &&
                serviceInstance.getContainer().getRunners() != null)
                serviceInstance.getContainer().getRunners().stream().filter(r -> r instanceof DockerRunner).forEach(r -> ((DockerRunner)r).setExecutionUris(null));
    }

    /**
     * Case-insensitive: "true" or "TRUE" in DCOS_PACKAGE_IS_FRAMEWORK gives true; any other value
     * or a missing label gives false.
     */
    private boolean isFramework(VersionedApp versionedApp) {
        if (versionedApp.getLabels() != null && versionedApp.getLabels().get("DCOS_PACKAGE_IS_FRAMEWORK") != null)
            return "true".equals(versionedApp.getLabels().get("DCOS_PACKAGE_IS_FRAMEWORK").toLowerCase());
        return false;
    }

    /**
     * The APPROLE environment entry is read as a map and its "secret" key taken as the app role.
     * The source of the "role" secret is taken as the secret role. Either may be null; only a null
     * app gives a null ServiceSecret.
     */
    private ServiceSecret getSecretsFromVersionedApp(VersionedApp versionedApp) {
        if (versionedApp != null) {
            String appRole = (versionedApp.getEnv().get("APPROLE") != null ? (String) ((Map)versionedApp.getEnv().get("APPROLE")).get("secret") : null);
            String secretRole = (versionedApp.getSecrets() != null && versionedApp.getSecrets().get("role") != null ? versionedApp.getSecrets().get("role").getSource() : null);
            return new ServiceSecret(appRole, secretRole);
        }
        return null;
    }

    /**
     * Collects the service-id parameter, the resource parameters and, for frameworks, a Mesos
     * principal parameter. It adds a "general" section that lists their UUIDs in that order.
     */
    private List<Concept> generateDescriptorGeneralSection(VersionedApp versionedApp,
                                                           ServiceConfiguration serviceInstance) {
        List<Concept> generalConcepts = new ArrayList<>();

        generalConcepts.add(UniverseUtils.toServiceIdParameter(serviceInstance.getUuid()));
        generalConcepts.addAll(toServiceResources(versionedApp, serviceInstance.getUuid()));

        // getFramework was set by generateDescriptorData, which toNewDescriptorConcepts calls
        // first.
        if (serviceInstance.getFramework())
            generalConcepts.add(UniverseUtils.toMesosPrincipalParameter("open", serviceInstance.getUuid()));

        ServiceConfigurationSection general =
                new ServiceConfigurationSection();
        general.setDescription("General");
        general.setTitle("General");
        general.setName("general");
        general.setAppParametersList(new ArrayList<>());
        generalConcepts.stream().forEach(p  -> general.getAppParameterList().add(new ServiceConfigurationComponent(p.getUuid())));
        serviceInstance.getServiceConfigurationSections().add(general);
        return generalConcepts;
    }

    /**
     * The name, type, default and title are inferred from the variable's key and value. The
     * default is inferred with the already-set type, so setType must come first. The raw key is
     * kept as internalName, and the parameter is tied to the service by parent UUID at level 1.
     */
    private ServiceConfigurationParameter toServiceConfigurationParameterFromEnv(String envVarKey,
                                                                                 Object value,
                                                                                 ServiceConfiguration serviceInstance) {
        ServiceConfigurationParameter parameter =
                new ServiceConfigurationParameter();

        parameter.setName(TypeInferenceUtils.inferParameterName(envVarKey));
        parameter.setType(TypeInferenceUtils.inferParameterType(value));
        parameter.setDefaultValue(TypeInferenceUtils.inferParameterValue(value, parameter.getType()));
        parameter.setTitle(TypeInferenceUtils.inferTitle(envVarKey));
        parameter.setInternalName(envVarKey);
        parameter.setState(ConceptState.LEARNED);
        parameter.setParent(serviceInstance.getUuid());
        parameter.setLevel(1);
        parameter.setReadOnly(false);
        return parameter;
    }

    /**
     * A new index map per call keeps Docker port-mapping indexes apart from port-definition
     * indexes.
     */
    private PortDefinitionModel[] getContainerPortsMapping(VersionedApp app) {
        ArrayList<PortDefinitionModel> portList  = new ArrayList<>();
        HashMap<Integer, Integer> versionedAppPorMapsIndex = new HashMap<>();
        getContainerDockerPortMappings(app, portList, versionedAppPorMapsIndex);
        return portList.toArray(new PortDefinitionModel[portList.size()]);
    }

    /**
     * Entry point for the port-definitions path, with its own new index map; returns an empty
     * array when the app has no definitions.
     */
    private PortDefinitionModel[] getPortDefinitions(VersionedApp app) {
        ArrayList<PortDefinitionModel> portList  = new ArrayList<>();
        HashMap<Integer, Integer> versionedAppPorMapsIndex = new HashMap<>();
        getPortDefinitions(app, portList, versionedAppPorMapsIndex);
        return portList.toArray(new PortDefinitionModel[portList.size()]);
    }

    /**
     * Maps each defined port number to its position, e.g. [10000, 10001] gives {10000:0, 10001:1}.
     * A repeated port keeps its last position, and null ports are not indexed. The map then drives
     * the conversion in getPortDefinitionModels.
     */
    private void getPortDefinitions(VersionedApp app, ArrayList<PortDefinitionModel> portList,
                                    HashMap<Integer, Integer> versionedAppPorMapsIndex) {
        if (app.getPortDefinitions() != null && app.getPortDefinitions() != null)  {
            List<PortDefinition> portDefinitions = app.getPortDefinitions();
            for(int i=0; i<portDefinitions.size(); i++) {
                if (portDefinitions.get(i).getPort() != null) {
                    versionedAppPorMapsIndex.put(portDefinitions.get(i).getPort(), i);
                }
            }
            ArrayList<PortDefinitionModel> ports = getPortDefinitionModels(versionedAppPorMapsIndex, portDefinitions, app.getRequirePorts());
            portList.addAll(ports);
        }
    }


    /**
     * Reads port mappings only from the Docker section of the container; nothing is added when any
     * link in that chain is null.
     */
    private void getContainerDockerPortMappings(VersionedApp app, ArrayList<PortDefinitionModel> portList, HashMap<Integer, Integer> versionedAppPorMapsIndex) {
        if (app.getContainer() != null &&
            app.getContainer().getDocker() != null &&
            app.getContainer().getDocker().getPortMappings() != null)  {
            List<Port> portDefinitions = (List<Port>) app.getContainer().getDocker().getPortMappings();
            getPortIndexMap(portList, versionedAppPorMapsIndex, portDefinitions);
        }
    }

    /**
     * Keys are host ports and values are mapping positions. A repeated host port keeps its last
     * position, so host ports [0, 0] give {0:1}.
     */
    private void getPortIndexMap(ArrayList<PortDefinitionModel> portList, HashMap<Integer, Integer> versionedAppPorMapsIndex, List<Port> portDefinitions) {
        if (portDefinitions != null) {
            for(int i=0; i<portDefinitions.size(); i++) {
                if (portDefinitions.get(i).getHostPort() != null) {
                    versionedAppPorMapsIndex.put(portDefinitions.get(i).getHostPort(), i);
                }
            }
            getContainerPortDefinitionModels(portList, versionedAppPorMapsIndex, portDefinitions);
        }
    }

    /**
     * Both the container port and the host port are looked up in the map keyed by host port. A
     * match is replaced by that mapping's position; otherwise the raw value is kept. For mappings
     * 8080→31000 and 9090→31001 the map is {31000:0, 31001:1}: container ports stay 8080 and 9090,
     * host ports become 0 and 1.
     */
    private void getContainerPortDefinitionModels(ArrayList<PortDefinitionModel> portList, HashMap<Integer, Integer> versionedAppPorMapsIndex, List<Port> portDefinitions) {
        portList.addAll(portDefinitions.stream().map(pd -> {
            PortDefinitionModel pdm = new PortDefinitionModel();
            pdm.setName(pd.getName());
            pdm.setProtocol(pd.getProtocol());
            pdm.setContainerPort(versionedAppPorMapsIndex.get(pd.getContainerPort()) != null ?
                    versionedAppPorMapsIndex.get(pd.getContainerPort()) :
                    pd.getContainerPort());
            pdm.setHostPort(versionedAppPorMapsIndex.get(pd.getHostPort()) != null ?
                    versionedAppPorMapsIndex.get(pd.getHostPort()) :
                    pd.getHostPort());
            pdm.setLabels(pd.getLabels() != null ? pd.getLabels() : null);
            // Any set service port is written as 0, and an unset one as null, so the real Marathon
            // service port number is not carried over.
            pdm.setServicePort(pd.getServicePort() != null ? 0 : null);

            return pdm;
        }).collect(Collectors.toList()));
    }

    /**
     * Turns each Marathon port definition into a model with its name, protocol and labels. The
     * port numbers are chosen by requirePorts as described below.
     */
    private ArrayList<PortDefinitionModel> getPortDefinitionModels(HashMap<Integer, Integer> versionedAppPorMapsIndex, List<PortDefinition> portDefinitions, Boolean requirePorts) {
        return (ArrayList<PortDefinitionModel>) portDefinitions.stream().map(pd -> {
            PortDefinitionModel pdm = new PortDefinitionModel();
            pdm.setName(pd.getName());
            pdm.setProtocol(pd.getProtocol());
            // Without requirePorts, both ports become this port's position in portDefinitions,
            // e.g. [10000, 10001] gives 0 and 1. With it, the real number is kept. A missing
            // requirePorts counts as false, as in Marathon.
            if (!Boolean.TRUE.equals(requirePorts)) {
                pdm.setContainerPort(getValueFromPortIndex(versionedAppPorMapsIndex, pd));
                pdm.setHostPort(getValueFromPortIndex(versionedAppPorMapsIndex, pd));
            } else {
                pdm.setContainerPort(pd.getPort());
                pdm.setHostPort(pd.getPort());
            }
            pdm.setLabels(pd.getLabels() != null ? pd.getLabels() : null);
            return pdm;
        }).collect(Collectors.toList());
    }

    /**
     * Falls back to the definition's own port when it is not in the map. Null ports were never
     * indexed, so they stay null. With a repeated port, both definitions get the later position.
     */
    private Integer getValueFromPortIndex(HashMap<Integer, Integer> versionedAppPorMapsIndex, PortDefinition pd) {
        return versionedAppPorMapsIndex.get(pd.getPort()) != null ?
                versionedAppPorMapsIndex.get(pd.getPort())
                : pd.getPort();
    }

    /**
     * CPU, memory and instances are always added in that order; disk and GPUs only when the app
     * sets them. Each parameter is tied to the service UUID as its parent.
     */
    private List<Parameter> toServiceResources(VersionedApp versionedApp, String uuid) {
        List<Parameter> concepts = new ArrayList<>();

        concepts.add(UniverseUtils.toCpuResourceParameter(versionedApp.getCpus(), ServiceConfigurationParameter.class));
        concepts.add(UniverseUtils.toMemResourceParameter(versionedApp.getMem(), ServiceConfigurationParameter.class));
        concepts.add(UniverseUtils.toInstanceResourceParameter(versionedApp.getInstances(), ServiceConfigurationParameter.class));

        // optional resources
        if (versionedApp.getDisk() != null) {
            concepts.add(UniverseUtils.toDiskResourceParameter(versionedApp.getDisk(), ServiceConfigurationParameter.class));
        }
        if (versionedApp.getGpus() != null) {
            concepts.add(UniverseUtils.toGpuResourceParameter(versionedApp.getGpus(), ServiceConfigurationParameter.class));
        }
        concepts.stream().forEach(concept -> concept.setParent(uuid));
        return concepts;
    }

    /**
     * Copies image, force-pull, privileged flag and Docker parameters from the container's Docker
     * section into a new runner appended to the container's runner list. Each fetch entry becomes
     * a ResourceURI with uri, executable, cache, extract and destination path; a null fetch list
     * leaves the URIs null.
     */
    private void toDockerRunner(Container container, List<Fetchable> fetchables, ServiceContainer sc) {
        if ( sc == null )
            sc = new ServiceContainer();
        DockerRunner dockerContainerModel = new DockerRunner();
        dockerContainerModel.setImage(container.getDocker().getImage());
        dockerContainerModel.setForcePullImage(container.getDocker().isForcePullImage());
        dockerContainerModel.setPrivileged(container.getDocker().isPrivileged());
        dockerContainerModel.setParameters(toDockerParameterModel(container.getDocker().getParameters()));
        // The runner list is created on first use so the later command runner appends after this
        // one.
        if ( sc.getRunners() ==  null )
            sc.setRunners(new ArrayList<>());
        List<ResourceURI> executionUris = null;
        if ( fetchables != null) {
            executionUris = fetchables.stream().map(
                        f -> new ResourceURI(f.getUri(), f.getExecutable(), f.getCache(), f.getExtract(), f.getDestPath()))
                    .collect(Collectors.toList());
        }
        dockerContainerModel.setExecutionUris(executionUris);
        sc.getRunners().add(dockerContainerModel);
    }

    /**
     * Copies Marathon parameters into key/value DockerParameter objects, keeping their order; a
     * null input gives null, not an empty collection.
     */
    private Collection<DockerParameter> toDockerParameterModel(Collection<mesosphere.marathon.client.model.v2.Parameter> parameters) {
        if (parameters != null) {
            Collection<DockerParameter> dockerParameters = new ArrayList<>();
            for (mesosphere.marathon.client.model.v2.Parameter param : parameters) {
                dockerParameters.add(new DockerParameter(param.getKey(), param.getValue()));
            }
            return dockerParameters;
        }
        return null;
    }

    /**
     * Only LocalVolume entries are kept and replace the container's volume list. Mode "RO" maps to
     * READ_ONLY and "RW" to READ_WRITE; any other mode gives a null write mode. With no container
     * or no volumes, the existing volumes are left as they were.
     */
    private void toVolumes(Container container, ServiceConfiguration serviceInstance) {
        if ( container != null &&
            container.getVolumes() != null) {
            serviceInstance.getContainer().setVolumes(
                    container.getVolumes()
                            .stream()
                            .filter(v -> v instanceof LocalVolume)
                            .map(LocalVolume.class::cast)
                            .map(v ->  new VolumeModel(
                                            v.getContainerPath(),
                                            v.getHostPath(),
                                            ("RO".equals(v.getMode()) ? VolumeWriteMode.READ_ONLY :
                                                    ("RW".equals(v.getMode()) ? VolumeWriteMode.READ_WRITE : null))))
                            .collect(Collectors.toList()));
        }
    }

    /**
     * Adds a CommandRunner with the command and the fetch URIs, built the same way as for Docker.
     * It creates the container and runner list if they are missing, so it works whether or not a
     * Docker runner came first.
     */
    private void toCmdRunner(String command, List<Fetchable> fetchables, ServiceConfiguration serviceInstance) {
        if ( serviceInstance.getContainer() == null )
            serviceInstance.setContainer(new ServiceContainer());
        if ( serviceInstance.getContainer().getRunners() ==  null )
            serviceInstance.getContainer().setRunners(new ArrayList<>());
        List<ResourceURI> executionUris = null;
        if ( fetchables != null) {
            executionUris = fetchables.stream().map(
                    f -> new ResourceURI(f.getUri(), f.getExecutable(), f.getCache(), f.getExtract(), f.getDestPath()))
                    .collect(Collectors.toList());
        }
        serviceInstance.getContainer().getRunners().add(new CommandRunner(command, executionUris));
    }

    /**
     * Keeps the source order of the checks in one ServiceHealthCheck; a null list gives null,
     * while an empty list gives an empty holder.
     */
    private ServiceHealthCheck toServiceHealthCheck(List<HealthCheck> healthChecks) {
        if (healthChecks != null) {
            ServiceHealthCheck serviceHealthCheck = new ServiceHealthCheck();
            healthChecks.stream().forEach(healthCheck -> serviceHealthCheck.addHealthCheck(toHealthCheckModel(healthCheck)));
            return serviceHealthCheck;
        }
        return null;
    }

    /**
     * Picks the model from the protocol string: TCP, HTTP/HTTPS (both to the HTTP model), COMMAND,
     * or anything containing "MESOS_". The timing fields shared by all models are then copied.
     */
    private HealthCheckModel toHealthCheckModel(HealthCheck healthCheck) {
        HealthCheckModel healthCheckModel = null;
        if (healthCheck.getProtocol().equals("TCP")) {
            HealthCheckTCP healthCheckModelTcp = new HealthCheckTCP();
            healthCheckModelTcp.setPort(healthCheck.getPort());
            healthCheckModelTcp.setPortIndex(healthCheck.getPortIndex());
            healthCheckModel = healthCheckModelTcp;
        } else if (healthCheck.getProtocol().equals("HTTP") || healthCheck.getProtocol().equals("HTTPS")) {
            HealthCheckHTTP healthCheckModelHttp = new HealthCheckHTTP();
            healthCheckModelHttp.setPort(healthCheck.getPort());
            healthCheckModelHttp.setPortIndex(healthCheck.getPortIndex());
            healthCheckModelHttp.setPath(healthCheck.getPath());
            healthCheckModel = healthCheckModelHttp;
        } else if (healthCheck.getProtocol().equals("COMMAND")) {
            HealthCheckCommand healthCheckCommand = new HealthCheckCommand();
            healthCheckCommand.setValue(healthCheck.getCommand().getValue());
            healthCheckModel = healthCheckCommand;
        } else if (healthCheck.getProtocol().contains("MESOS_")) {
            HealthCheckMesos healthCheckMesos = new HealthCheckMesos();
            healthCheckMesos.setSecure(healthCheck.getProtocol().endsWith("_HTTPS"));
            healthCheckMesos.setPort(healthCheck.getPort());
            healthCheckMesos.setPortIndex(healthCheck.getPortIndex());
            healthCheckMesos.setPath(healthCheck.getPath());
            healthCheckModel = healthCheckMesos;
        }
        // Any exception from the timing setters is logged with the check's text and the model is
        // still returned. When no protocol branch matched, the model is null, the catch logs and
        // null is returned.
        try{
            healthCheckModel.setGracePeriodSeconds(healthCheck.getGracePeriodSeconds());
            healthCheckModel.setIntervalSeconds(healthCheck.getIntervalSeconds());
            healthCheckModel.setMaxConsecutiveFailures(healthCheck.getMaxConsecutiveFailures());
            healthCheckModel.setTimeoutSeconds(healthCheck.getTimeoutSeconds());
        } catch (Exception e){
            log.error("Unable to parse healthcheck for service {}", healthCheck.toString());
        }
        return healthCheckModel;
    }

    /**
     * Builds the network type and HAPROXY exposures, then lets the admin-router step adjust the
     * exposures. Finally ports are chosen: host network with a container but no container-level
     * port mappings uses port definitions. Any other app with a container uses Docker port
     * mappings, and an app without a container uses port definitions.
     */
    private ServiceNetworking toServiceNetworking(VersionedApp versionedApp) {
        ServiceNetworking serviceNetworking = new ServiceNetworking();
        serviceNetworking.setNetwork(toNetworkTypeModel(versionedApp));
        serviceNetworking.setExpose(toNetworkingExposeServiceModels(versionedApp));

        // Must follow setExpose, because it reads and may rewrite the exposure array built just
        // before.
        getAdminRouter(versionedApp, serviceNetworking);
        if (NetworkTypesEnum.host.name().equals(serviceNetworking.getNetwork().getNetworkType()) &&
            versionedApp.getContainer() != null &&
            versionedApp.getContainer().getPortMappings() == null)
            serviceNetworking.getNetwork().setPorts(getPortDefinitions(versionedApp));
        //bridge && user network
        else if (versionedApp.getContainer() != null )
            serviceNetworking.getNetwork()
                    .setPorts(getContainerPortsMapping(versionedApp));
        else
            serviceNetworking.getNetwork().setPorts(getPortDefinitions(versionedApp));


        return serviceNetworking;
    }

    /**
     * When DCOS_SERVICE_PORT_INDEX is set, records it as the admin port and marks the matching
     * exposure with the DCOS_SERVICE_SCHEME label. If no exposure has that index, a new one is
     * appended at the end, e.g. after an index-1 exposure, so the array is then no longer sorted.
     */
    private void getAdminRouter(VersionedApp versionedApp, ServiceNetworking serviceNetworking) {
        Number adminRouterPortIndex = getNetworkAdminrouter(versionedApp);
        if (adminRouterPortIndex != null ) {
            serviceNetworking.setAdmin(adminRouterPortIndex);
            NetworkingExposeServiceModel adminRouterExposePort = null;
            List<NetworkingExposeServiceModel> exposedPorts;
            if (serviceNetworking.getExpose() != null)  {
                exposedPorts = Arrays.stream(serviceNetworking.getExpose()).collect(Collectors.toList());
                Optional<NetworkingExposeServiceModel> nesm = exposedPorts.stream().filter(ep -> ep.getPortIndex().equals(adminRouterPortIndex)).findAny();
                if (nesm.isPresent()) {
                    adminRouterExposePort = nesm.get();
                    setAdminrouterValuesToExposedPort(versionedApp, adminRouterPortIndex, adminRouterExposePort);
                }
            } else {
                exposedPorts = new ArrayList<>();
            }
            if (adminRouterExposePort == null)
                exposedPorts.add(createAdminRouterExposedPort(versionedApp, adminRouterPortIndex));
            serviceNetworking.setExpose(exposedPorts.toArray(new NetworkingExposeServiceModel[exposedPorts.size()]));
        }
    }

    private NetworkingExposeServiceModel createAdminRouterExposedPort(VersionedApp versionedApp,
                                                                      Number adminRouterPortIndex) {
        NetworkingExposeServiceModel adminRouterExposePort = new NetworkingExposeServiceModel();
        setAdminrouterValuesToExposedPort(versionedApp, adminRouterPortIndex, adminRouterExposePort);
        return adminRouterExposePort;
    }

    /**
     * The scheme is null when the DCOS_SERVICE_SCHEME label is absent; labels are non-null here
     * because an admin index exists only when labels do.
     */
    private void setAdminrouterValuesToExposedPort(VersionedApp versionedApp, Number adminRouterPortIndex, NetworkingExposeServiceModel adminRouterExposePort) {
        adminRouterExposePort.setSchema(versionedApp.getLabels().get("DCOS_SERVICE_SCHEME"));
        adminRouterExposePort.setPortIndex(adminRouterPortIndex.intValue());
    }

    /**
     * A non-numeric DCOS_SERVICE_PORT_INDEX makes Integer.parseInt throw NumberFormatException,
     * which propagates out of descriptor generation.
     */
    private Number getNetworkAdminrouter(VersionedApp versionedApp) {
        return (versionedApp.getLabels()!= null &&
                versionedApp.getLabels().get("DCOS_SERVICE_PORT_INDEX") != null ?
                Integer.parseInt(versionedApp.getLabels().get("DCOS_SERVICE_PORT_INDEX")) : null);

    }

    /**
     * The Docker network name is lowercased, e.g. "BRIDGE" becomes "bridge", so it can be compared
     * with NetworkTypesEnum names. With no Docker network the type stays unset, and requirePorts
     * is copied only when the app sets it.
     */
    private NetworkTypeModel toNetworkTypeModel(VersionedApp versionedApp) {
        NetworkTypeModel networkTypeModel = new NetworkTypeModel();
        String currentNetwork = null;
        if (versionedApp.getContainer() != null && versionedApp.getContainer().getDocker() != null) {
            currentNetwork = versionedApp.getContainer().getDocker().getNetwork();
        }

        if (currentNetwork != null) {
            networkTypeModel
                    .setNetworkType(currentNetwork.toLowerCase());
        }

        if (versionedApp.getRequirePorts() != null)
            networkTypeModel.setRequirePorts(versionedApp.getRequirePorts());
        return networkTypeModel;
    }

    /**
     * Groups HAPROXY_<index>_<key> labels into one external exposure per index and returns them
     * sorted by index. For HAPROXY_1_VHOST, HAPROXY_0_PATH and HAPROXY_0_MODE the result is [index
     * 0 with path and mode, index 1 with vhost]. Null labels give an empty array.
     */
    public NetworkingExposeServiceModel[] toNetworkingExposeServiceModels(VersionedApp versionedApp) {
        List<NetworkingExposeServiceModel> lExportServiceRegistries = new ArrayList<>();
        Map<String, String> labels = versionedApp.getLabels();
        if (labels != null) {
            Iterator<String> iterator = labels.keySet().iterator();
            Map<String, NetworkingExposeServiceModel> mExportServiceRegistry = new HashMap<>();
            while (iterator.hasNext()) {
                String label = iterator.next();
                Matcher m = LABEL_HAPROXY_PATTERN.matcher(label);
                while (m.find()) {

                    String portIndex = m.group(1);
                    String labelkey = label.replace(m.group(0), "");
                    String labelValue = labels.get(label);
                    // Keyed by the index text, so all labels of one port fill the same model
                    // whatever order the label map yields them in.
                    NetworkingExposeServiceModel exportServiceRegistry = mExportServiceRegistry.get(portIndex);
                    if (exportServiceRegistry == null) {
                        exportServiceRegistry = new NetworkingExposeServiceModel();
                        mExportServiceRegistry.put(portIndex, exportServiceRegistry);
                    }
                    exportServiceRegistry.setExternal(true);

                    // A non-numeric index, as in HAPROXY_X_VHOST, makes Integer.valueOf throw
                    // NumberFormatException.
                    exportServiceRegistry.setPortIndex(Integer.valueOf(portIndex));
                    setExportModelValues(labelValue,exportServiceRegistry,labelkey);
                }
            }
            lExportServiceRegistries.addAll(mExportServiceRegistry.values());
            lExportServiceRegistries.sort(Comparator.comparing(NetworkingExposeServiceModel::getPortIndex));
        }
        return lExportServiceRegistries.toArray(new NetworkingExposeServiceModel[lExportServiceRegistries.size()]);
    }

    /**
     * Copies one label value into the field named by its key; an unknown key changes nothing.
     * Vhost, path, health-check, ACL, proxy-pass and HTTP-options values go through cluster-id
     * interpolation, while the others are stored as given.
     */
    private void setExportModelValues(String value, NetworkingExposeServiceModel model, String key) {

        // Only the exact text "true" gives true; "TRUE" or any other text gives false, and an
        // empty or null value leaves the flag null.
        if ("REDIRECT_TO_HTTPS".equals(key)) {
            if (value != null && StringUtils.hasText(value)) {
                model.setRedirectHttpToHttps("true".equals(value));
            } else {
                model.setRedirectHttpToHttps(null);
            }
        }
        if ("FRONTEND_HEAD".equals(key)) {
            model.setFrontendHead(value);
        }
        if ("BACKEND_HEAD".equals(key)) {
            model.setBackendHead(value);
        }
        if ("FRONTEND_BACKEND_GLUE".equals(key)) {
            model.setFrontendBackendGlue(value);
        }
        if ("VHOST".equals(key)) {
            model.setVhost(InterpolationUtils.interpolateClusterIDToValue(value));
        }
        if ("PATH".equals(key)) {
            model.setPath(InterpolationUtils.interpolateClusterIDToValue(value));
        }
        if ("BACKEND_SERVER_OPTIONS".equals(key)) {
            model.setBackendServerOptions(value);
        }
        if ("STICKY".equals(key)) {
            if (value != null && StringUtils.hasText(value)) {
                model.setSticky("true".equals(value));
            } else {
                model.setSticky(null);
            }
        }
        if ("BACKEND_HTTP_HEALTHCHECK_OPTIONS".equals(key)) {
            model.setBackendHttpHealthcheck(InterpolationUtils.interpolateClusterIDToValue(value));
        }
        if ("MODE".equals(key)) {
            model.setMode(value);
        }
        // A blank port clears the field; non-numeric text makes Integer.valueOf throw
        // NumberFormatException.
        if ("PORT".equals(key)) {
            if (StringUtils.hasText(value)) {
                model.setPort(Integer.valueOf(value));
            } else {
                model.setPort(null);
            }
        }
        if ("HTTPS_FRONTEND_ACL_WITH_PATH".equals(key)) {
            model.setFrontendAclPath(InterpolationUtils.interpolateClusterIDToValue(value));
        }
        if ("HTTP_BACKEND_PROXYPASS_PATH".equals(key)) {
            model.setFrontEndHTTPSProxyPass(InterpolationUtils.interpolateClusterIDToValue(value));
        }
        if ("BACKEND_HTTP_OPTIONS".equals(key)) {
            model.setBackendHttpOptions(InterpolationUtils.interpolateClusterIDToValue(value));
        }
    }

}
