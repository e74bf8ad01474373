/*
 * Converts a universe service model, a tree of sections that hold parameters and subsections, into
 * persisted service configuration objects, and also builds the fixed resource parameters.
 * toServiceConfigurationParameters flattens every parameter in the tree through extractParameters.
 * toServiceConfigurationData then rebuilds the section tree and refers to each parameter by the
 * UUID found by name in that flattened list, so the parameter list has to exist first. The
 * remaining helpers add or remove parameter references in sections, detect user networking, build
 * a Jackson mapper for app definitions and check upload file names.
 */
package com.branonor.tais.service.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.branonor.tais.controller.model.UniverseProperty;
import com.branonor.tais.controller.model.UniverseServiceModel;
import com.branonor.tais.controller.model.UniverseServiceParameter;
import com.branonor.tais.controller.model.UniverseServiceSection;
import com.branonor.tais.persistence.model.Parameter;
import com.branonor.tais.persistence.model.ServiceConfigurationParameter;
import com.branonor.tais.persistence.model.service.ServiceConfiguration;
import com.branonor.tais.persistence.model.service.ServiceConfigurationComponent;
import com.branonor.tais.persistence.model.service.ServiceConfigurationSection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import mesosphere.marathon.client.model.v2.Volume;
import mesosphere.marathon.client.model.v2.deserializer.MarathonAppVolumeDeserializer;

import org.springframework.beans.BeanUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

public class UniverseUtils {

    public static final String PARAM_CPUS = "CPUs";
    public static final String PARAM_GPUS = "GPUs";
    public static final String PARAM_MEM = "MEM";
    public static final String PARAM_DISK = "DISK";
    public static final String PARAM_INSTANCES = "INSTANCES";
    public static final String PARAM_SERVICE_ID = "SERVICE_ID";
    public static final String PARAM_CLUSTER_ID = "CLUSTER_ID";
    public static final String PARAM_NETWORK = "NETWORK_NAME";
    public static final String PARAM_NETWORK_IP_POOL = "networkIpPool";
    public static final String PARAM_MESOS_PPAL = "mesosPrincipal";
    public static final String PARAM_TENANT_ID = "tenantId";
    public static final String PARAM_SERVICE_NAME = "serviceName";
    public static final String PARAM_SERVICE_MODEL = "serviceModel";
    public static final String PARAM_MULTITENANT_INSTANCE_NAME = "multitenantInstanceName";
    public static final String PARAM_DCOS_TOKEN = "dcosToken";

    public static final String GLOBAL_LDAP_MANAGER_DN = "globals.ldap.managerDn";
    public static final String GLOBAL_CONSUL_DATACENTER = "eos.consulDatacenter";
    public static final String GLOBAL_INTERNAL_DOMAIN = "eos.internalDomain";
    public static final String GLOBAL_KERBEROS_REALM = "globals.kerberos.realm";

    /**
     * Names treated as resource parameters; the network name is grouped here with CPUs, GPUs,
     * memory, disk and instances.
     */
    public static final List<String> RESOURCES_LIST =
            Arrays.asList(
                    PARAM_CPUS,
                    PARAM_DISK ,
                    PARAM_INSTANCES,
                    PARAM_MEM,
                    PARAM_GPUS,
                    PARAM_NETWORK);

    public static final String GLOBAL_PARAMETER_NETWORK_LIST = "globals.network";

    public static final String GLOBAL_PARAMETER_NETWORK_IPPOOL_LIST = "globals.network.ipPool";

    public static final String GLOBAL_PARAMETER_VAULT_ROLES_LIST = "globals.vault.roles";

    public static ServiceConfiguration toServiceConfigurationData(UniverseServiceModel service,
        List<ServiceConfigurationParameter> parametersConcepts) {
        ServiceConfiguration serviceToReturn = new ServiceConfiguration();
        // "parent" is left out of the bean copy and is assigned to parentConfiguration two steps
        // later instead.
        BeanUtils.copyProperties(service, serviceToReturn, "parent");
        // Each top-level section is converted recursively, and parametersConcepts supplies the
        // UUID that replaces each parameter name.
        List<ServiceConfigurationSection> sections = service.getServiceSections().stream()
                                                             .map(sec -> toServiceConfigurationSection(sec, parametersConcepts)).collect(Collectors.toList());
        serviceToReturn.setServiceConfigurationSections(sections);
        serviceToReturn.setParentConfiguration(service.getParent());
        return serviceToReturn;
    }

    public static List<ServiceConfigurationParameter> toServiceConfigurationParameters(UniverseServiceModel service) {
        // This configuration is never returned; it is filled only so its uuid can be read after
        // the bean copy, and each returned parameter gets that uuid as its parent.
        ServiceConfiguration serviceNotToReturn = new ServiceConfiguration();
        BeanUtils.copyProperties(service, serviceNotToReturn);
        // A fresh accumulator is passed, so repeated calls never share results; parameter order is
        // breadth-first over sections (see extractParameters).
        return extractParameters(service.getServiceSections(), new ArrayList<>()).stream()
                                                                                 .map(p -> toServiceConfigurationParameter(p, serviceNotToReturn.getUuid()))
                                                                                 .collect(Collectors.toList());
    }

    /**
     * The requested type picks the result: a ServiceConfigurationParameter type gets level 1 and
     * internal name "CPUs", any other Parameter type gets a plain Parameter, and anything else
     * throws ClassCastException. For example, (2.0, ServiceConfigurationParameter.class) yields
     * name and internal name "CPUs", type "number" and value 2.0.
     */
    public static <T extends Parameter> T toCpuResourceParameter(Double cpu, Class<T> type) {
        if(ServiceConfigurationParameter.class.isAssignableFrom(type)) {
            ServiceConfigurationParameter scp =
                    new ServiceConfigurationParameter(PARAM_CPUS, "CPUs for the service", "CPUs for the service", "number",
                            true, false, true, cpu);
            scp.setLevel(1);
            scp.setInternalName(PARAM_CPUS);
            return (T)scp;
        }
        if(Parameter.class.isAssignableFrom(type)) {
            return (T)new Parameter(PARAM_CPUS, "CPUs for the service", "CPUs for the service", "number", true, false, cpu);
        }
        throw new ClassCastException("Unable to find class "+type.getName());
    }

    /**
     * Same selection by type as the CPU builder, for memory under the name "MEM".
     */
    public static <T extends Parameter> T toMemResourceParameter( Double mem, Class<T> type) {
        if(ServiceConfigurationParameter.class.isAssignableFrom(type)) {
            ServiceConfigurationParameter scp =
                    new ServiceConfigurationParameter(PARAM_MEM, "Memory for the service", "Memory for the service", "number",
                            true, false, true, mem);
            scp.setLevel(1);
            scp.setInternalName(PARAM_MEM);
            return (T)scp;
        }
        if(Parameter.class.isAssignableFrom(type)) {
            return (T)new Parameter(PARAM_MEM, "Memory for the service", "Memory for the service", "number", true, false, mem);
        }
        throw new ClassCastException("Unable to find class "+type.getName());
    }

    /**
     * Same selection by type as the CPU builder, for disk under the name "DISK".
     */
    public static <T extends Parameter> T toDiskResourceParameter( Double disk, Class<T> type) {
        if(ServiceConfigurationParameter.class.isAssignableFrom(type)) {
            ServiceConfigurationParameter scp =
                    new ServiceConfigurationParameter(PARAM_DISK, "Disk for the service", "Disk for the service", "number",
                            true, false, true, disk);
            scp.setLevel(1);
            scp.setInternalName(PARAM_DISK);
            return (T)scp;
        }
        if(Parameter.class.isAssignableFrom(type)) {
            return (T)new Parameter(PARAM_DISK, "Disk for the service", "Disk for the service", "number", true, false, disk);
        }
        throw new ClassCastException("Unable to find class "+type.getName());
    }

    /**
     * Same selection by type as the CPU builder, but the value is an Integer instance count under
     * the name "INSTANCES".
     */
    public static <T extends Parameter> T toInstanceResourceParameter( Integer instances, Class<T> type) {
        if(ServiceConfigurationParameter.class.isAssignableFrom(type)) {
            ServiceConfigurationParameter scp =
                    new ServiceConfigurationParameter(PARAM_INSTANCES, "Instances for the service", "Instances for the service",
                            "number", true, false, true, instances);
            scp.setLevel(1);
            scp.setInternalName(PARAM_INSTANCES);
            return (T)scp;
        }
        if(Parameter.class.isAssignableFrom(type)) {
            return (T)new Parameter(PARAM_INSTANCES, "Instances for the service", "Instances for the service", "number", true, false,
                    instances);
        }
        throw new ClassCastException("Unable to find class "+type.getName());
    }

    /**
     * Same selection by type as the CPU builder, for GPUs under the name "GPUs".
     */
    public static <T extends Parameter> T toGpuResourceParameter( Double gpus, Class<T> type) {
        if(ServiceConfigurationParameter.class.isAssignableFrom(type)) {
            ServiceConfigurationParameter scp =
                    new ServiceConfigurationParameter(PARAM_GPUS, "GPUs for the service", "GPUs for the service", "number",
                            true, false, true, gpus);
            scp.setLevel(1);
            scp.setInternalName(PARAM_GPUS);
            return (T)scp;
        }
        if(Parameter.class.isAssignableFrom(type)) {
            return (T)new Parameter(PARAM_GPUS, "GPUs for the service", "GPUs for the service", "number", true, false, gpus);
        }
        throw new ClassCastException("Unable to find class "+type.getName());
    }

    /**
     * The name equals PARAM_MESOS_PPAL; unlike the resource builders, no internal name is set,
     * only level 1 and the given parent.
     */
    public static ServiceConfigurationParameter toMesosPrincipalParameter(String  principal, String parentUuid) {
        ServiceConfigurationParameter frameworkMesosPrincipal =
                new ServiceConfigurationParameter("mesosPrincipal", "Mesos principal", "Mesos principal","string", true, false, true, principal);
        frameworkMesosPrincipal.setLevel(1);
        frameworkMesosPrincipal.setParent(parentUuid);
        return frameworkMesosPrincipal;
    }

    public static ServiceConfigurationParameter toServiceIdParameter(String parentUuid) {
        // Starts with an empty value and is forced to required; the visible name is "serviceId"
        // while the internal name is PARAM_SERVICE_ID.
        ServiceConfigurationParameter scpId = new ServiceConfigurationParameter("serviceId", "Service ID", "Service ID", "string", true, false, true, "");
        scpId.setLevel(1);
        scpId.setRequired(true);
        scpId.setInternalName(PARAM_SERVICE_ID);
        scpId.setParent(parentUuid);
        return scpId;
    }

    private static ServiceConfigurationParameter toServiceConfigurationParameter(UniverseServiceParameter parameter, String parentConceptId) {
        ServiceConfigurationParameter parameterToReturn = new ServiceConfigurationParameter();
        BeanUtils.copyProperties(parameter, parameterToReturn);
        // Set after the bean copy, so any parent copied from the source is overwritten.
        parameterToReturn.setParent(parentConceptId);
        return parameterToReturn;
    }

    /**
     * Every child is visited in order and adds one component to appParametersList. A subsection
     * adds a component carrying its name and is also converted recursively into sections. A
     * parameter adds a component carrying its UI properties and its UUID. Children of any other
     * UniverseProperty kind are skipped.
     */
    private static ServiceConfigurationSection toServiceConfigurationSection(UniverseServiceSection section, List<ServiceConfigurationParameter> parametersConcepts) {
        ServiceConfigurationSection sectionToReturn = new ServiceConfigurationSection();
        BeanUtils.copyProperties(section, sectionToReturn);
        ArrayList<ServiceConfigurationComponent> parametersIds = new ArrayList<>();
        List<ServiceConfigurationSection> subSections = new ArrayList<>();
        for (UniverseProperty up : section.getParametersAndSections()) {
            if (up instanceof UniverseServiceSection) {
                ServiceConfigurationComponent ucp = new ServiceConfigurationComponent();
                ucp.setName(up.getName());
                parametersIds.add(ucp);
                subSections.add(toServiceConfigurationSection((UniverseServiceSection) up, parametersConcepts));
            } else if (up instanceof UniverseServiceParameter) {
                ServiceConfigurationComponent ucp = new ServiceConfigurationComponent();
                // Parameters without UI settings still get a component, just with no copied UI
                // properties.
                if (((UniverseServiceParameter) up).getUi() != null) {
                    BeanUtils.copyProperties(((UniverseServiceParameter) up).getUi(), ucp);
                }
                // Done after the UI copy, so the UUID replaces any name the UI properties
                // supplied.
                ucp.setName(getParameterUuid(up.getName(), parametersConcepts));
                parametersIds.add(ucp);
            }
        }
        sectionToReturn.setAppParametersList(parametersIds);
        sectionToReturn.setSections(subSections);
        return sectionToReturn;
    }

    /**
     * A null list yields an empty string. Otherwise the first parameter whose name matches wins,
     * and a name absent from the list makes get() throw NoSuchElementException.
     */
    private static String getParameterUuid(String name, List<ServiceConfigurationParameter> parametersConcepts) {
        String uuid = "";
        if (parametersConcepts != null) {
            uuid = parametersConcepts.stream().filter(p -> name.equals(p.getName())).findFirst().get().getUuid();
        }
        return uuid;
    }

    /**
     * @param toProcess Sections list to process in each recursive call
     * @param acc       Accumulator for parameter
     * @return List<UniverseServiceParameter> including all the parameters of a universe service
     */
    private static List<UniverseServiceParameter> extractParameters(List<UniverseServiceSection> toProcess, List<UniverseServiceParameter> acc) {
        // The queue is empty once every section has been visited; the accumulator, filled in
        // place, is the result.
        if (toProcess.isEmpty()) {
            return acc;
        }
        UniverseServiceSection section = toProcess.get(0);
        List<UniverseServiceSection> newToProcess;
        // The rest of the queue is copied into a new list, so the caller's list is never changed
        // by the addAll below.
        newToProcess = toProcess.size() == 1 ? new ArrayList<>() : new ArrayList<>(toProcess.subList(1, toProcess.size()));
        // Child sections go to the end of the queue. For sections [A, B], where A holds p1 and
        // subsection C holding p2, and B holds p3: after A the queue is [B, C] and acc is [p1],
        // after B it is [C] and [p1, p3], and after C acc is [p1, p3, p2].
        newToProcess.addAll(section.getParametersAndSections().stream().filter(s -> s instanceof UniverseServiceSection).map(e -> (UniverseServiceSection) e).collect(Collectors.toList()));
        acc.addAll(section.getParametersAndSections().stream().filter(i -> i instanceof UniverseServiceParameter).map(i -> (UniverseServiceParameter) i).collect(Collectors.toList()));
        return extractParameters(newToProcess, acc);
    }

    /**
     * Unknown JSON properties are ignored and null fields are not written. Map entries are sorted
     * by key, so the same map always serializes the same way. Volume is read through the Marathon
     * deserializer.
     */
    public static ObjectMapper getVersionedAppObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        SimpleModule module = new SimpleModule();
        final SimpleModule simpleModule = module.addDeserializer(Volume.class, new MarathonAppVolumeDeserializer());
        mapper.registerModule(simpleModule);
        return mapper;
    }

    public static boolean serviceConfigurationIsUserNetwork(
            final ServiceConfiguration sc) {
        // Each null check short-circuits before the next getter. hasText rejects null or blank
        // types before toLowerCase runs, so "USER" and "User" both match but a missing type gives
        // false.
        return (sc.getNetworking() != null) &&
                (sc.getNetworking().getNetwork() != null) &&
                (StringUtils.hasText(sc.getNetworking().getNetwork().getNetworkType())) &&
                ("user".equals(
                        sc.getNetworking().getNetwork().getNetworkType().toLowerCase()));
    }

    public static ServiceConfiguration addNetworkNameParameterToSection(final String sectionName,
                                                                        final ServiceConfigurationParameter scp, final ServiceConfiguration sc) {

        // With no section of that name, a new section holding only a reference to the parameter's
        // UUID is appended to the configuration.
        if(!sc.getSectionByName(sectionName).isPresent()) {
            ServiceConfigurationSection scs = new ServiceConfigurationSection();
            scs.setName(sectionName);
            scs.setAppParametersList(new ArrayList<>());
            scs.getAppParameterList().add(new ServiceConfigurationComponent(scp.getUuid()));
            sc.getServiceConfigurationSections().add(scs);
        }
        else {
            // Every section with that name gets the reference appended, and a null list is created
            // first; a reference already present is added again.
            sc.getServiceConfigurationSections().stream()
                    .filter(s -> sectionName.equals(s.getName()))
                    .forEach(s -> {
                        if(s.getAppParameterList() == null) {
                            s.setAppParametersList(new ArrayList<>());
                        }
                        s.getAppParameterList().add(new ServiceConfigurationComponent(scp.getUuid()));
                    });
        }

        // The same configuration instance is returned, changed in place.
        return sc;
    }

    public static void removeServiceConfigurationParameterFromSections(
            final ServiceConfigurationParameter scp,
            final ServiceConfiguration sc) {
        // Removal runs only when both arguments and the section list are non-null and the
        // configuration reports the UUID in some section; otherwise nothing changes.
        if ((scp != null)
                    && (sc != null)
                    && (sc.getServiceConfigurationSections() != null)
                    && (sc.existsParameterInAnySection(scp.getUuid()))) {
            sc.getServiceConfigurationSections().forEach(
                    scs -> removeServiceConfigurationParameterInSection(scs, scp));
        }
    }

    private static void removeServiceConfigurationParameterInSection(
            final ServiceConfigurationSection scs,
            final ServiceConfigurationParameter scp) {

        // Only a section with a non-empty parameter list is processed, and descending into its
        // subsections happens inside this branch too.
        if ((scs.getAppParameterList() != null) && (scs.getAppParameterList().size() > 0)) {

            // Components for parameters store the UUID as their name (see
            // toServiceConfigurationSection), so matching by name equal to the UUID finds every
            // reference, duplicates included.
            List<ServiceConfigurationComponent> sccList =
                    scs.getAppParameterList().stream().filter(p -> p.getName().equals(scp.getUuid()))
                            .collect(Collectors.toList());
            scs.getAppParameterList().removeAll(sccList);

            // Subsections are cleaned recursively; getSections is expected to be non-null here.
            scs.getSections().forEach(s -> removeServiceConfigurationParameterInSection(s, scp));
        }
    }

    public static boolean isZipFile(
            @RequestParam(value = "file", required = true) MultipartFile file) {
        // Only the client-supplied file name is checked, ignoring case, so "Data.ZIP" passes; a
        // null name gives false, and the content is never inspected.
        return file.getOriginalFilename() != null && file.getOriginalFilename().toLowerCase().endsWith(".zip");
    }
}
