/*
 * Fills the enumeration values of dynamic configuration parameters from service discovery.
 * populateServiceDiscovery first runs the discovery-prerequisite pass, which lists matching
 * registered services itself, and then the dependency pass, which hands each parameter's query
 * list to ServiceDiscoveryService. Both passes change the parameters in place and return the same
 * list. Parameters are tied to prerequisites through a global parameter of the form
 * prerequisites.N, and the configured cluster admin tenant sees services of every tenant while
 * other tenants see only their own.
 */
package com.branonor.tais.service;

import com.branonor.tais.discovery.ServiceDiscoveryService;
import com.branonor.tais.persistence.model.ServiceConfigurationParameter;
import com.branonor.tais.persistence.model.service.ServiceConfiguration;
import com.branonor.tais.persistence.model.service.discovery.ServiceDependency;
import com.branonor.tais.persistence.model.service.prerequisites.PrerequisiteDiscovery;
import com.branonor.tais.prerequisites.sdl.PrerequisiteDependency;
import com.branonor.tais.senses.service.DiscoverySense;

import io.vavr.CheckedFunction0;
import io.vavr.control.Try;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/*
 * This service contains business logic for dynamic parameters that need service discovery.
 * They will use parameter's information as well as the service discovery system
 * to find and fill the enumerate given the configuration parameters.
 */
@Service
public class DiscoveryService {

    private static final Logger log = LoggerFactory.getLogger(DiscoveryService.class);

    private DiscoverySense discoverySense;

    private ServiceDiscoveryService serviceDiscovery;

    /**
     * Compared with the caller's tenant to decide whether the discovery lookup spans all tenants.
     */
    private String clusterAdminTenant;

    public List<ServiceConfigurationParameter> populateServiceDiscovery(
            ServiceConfiguration withDependencies,
            List<ServiceConfigurationParameter> parameters,
            String tenant) {

        // A null or empty list passes through both passes unchanged.
        return processServiceDependencies(
                withDependencies,
                processPrerequisitesDiscovery(withDependencies, parameters, tenant),
                tenant);
    }

    private List<ServiceConfigurationParameter> processPrerequisitesDiscovery(
            ServiceConfiguration withDependencies,
            List<ServiceConfigurationParameter> parameters,
            String tenant) {

        if (parameters == null || parameters.isEmpty()) {
            return parameters;
        }

        final List<Pair<ServiceConfigurationParameter, PrerequisiteDiscovery>> prerequisites = matchParametersWithPrerequisites(
                withDependencies, parameters, PrerequisiteDiscovery.class);

        if (!prerequisites.isEmpty()) {
            // Services are fetched once per call and shared by every matched parameter; the admin
            // tenant gets all services and any other tenant only its own.
            final List<ServiceDependency> dependencies = tenant.equals(clusterAdminTenant) ? this.discoverySense.findAll() : this.discoverySense.findAll(tenant);
            prerequisites.forEach(dep -> {
                final ServiceConfigurationParameter parameter = dep.getLeft();
                // A service qualifies only if it passes all three filters, and each filter accepts
                // everything when its criterion is null.
                final List<String> instances = dependencies.stream()
                        .filter(app -> filterByServiceName(app, dep.getRight().getServiceName()))
                        .filter(app -> filterByServiceModel(app, dep.getRight().getModel()))
                        .filter(app -> filterByServiceTags(app, dep.getRight().getTags()))
                        .map(sd -> {
                            // Path notation needs both flags set, the instance name alone the
                            // first. Otherwise the service label is used.
                            if (usesPathNotation(dep.getRight())) {
                                return resolvePathNotation(sd);
                            }
                            if (Boolean.TRUE.equals(dep.getRight().getUseInstanceName())) {
                                return sd.getServiceInstance();
                            }
                            return sd.getServiceLabel();
                        })
                        .collect(Collectors.toList());

                // The enumeration is replaced outright, so a parameter with no qualifying services
                // ends up with an empty array.
                parameter.setEnumValues(instances.toArray(new String[0]));

            });
        }

        return parameters;
    }

    private List<ServiceConfigurationParameter> processServiceDependencies(
            ServiceConfiguration withDependencies,
            List<ServiceConfigurationParameter> parameters,
            String tenant){

        if (parameters == null || parameters.isEmpty()) {
            return parameters;
        }

        final List<Pair<ServiceConfigurationParameter, PrerequisiteDependency>> prerequisites = matchParametersWithPrerequisites(
                withDependencies, parameters, PrerequisiteDependency.class);

        // No filtering happens here: each matched parameter is passed with its prerequisite's
        // query list and the tenant to fillEnum.
        prerequisites.forEach(dep -> {
            final ServiceConfigurationParameter parameter = dep.getLeft();
            final List<String> queries = dep.getRight().getDependencies();
            this.serviceDiscovery.fillEnum(parameter, queries, tenant);
        });

        return parameters;
    }

    /**
     * Given a <code>ServiceConfiguration</code> and a list of <code>ServiceConfigurationParameter</code>,
     * retrieve the configuration for dynamic parameters that require service discovery, and pair them with the associated parameter.
     *
     * @param configuration a <code>ServiceConfiguration</code>
     * @param parameters    a list of <code>ServiceConfigurationParameter</code>
     * @param type          prerequisite type to match
     * @param <T>           this can be <code>PrerequisiteDependency</code> or <code>PrerequisiteDiscovery</code>
     * @return a list of <code>ServiceConfigurationParameter</code> paired with their service discovery configuration
     */
    private <T> List<Pair<ServiceConfigurationParameter, T>> matchParametersWithPrerequisites(
            final ServiceConfiguration configuration,
            final List<ServiceConfigurationParameter> parameters,
            final Class<T> type) {

        // Example: global parameter prerequisites.1 parses to index 1, so with three prerequisites
        // the parameter is paired with the second one if that is an instance of type. Out-of-range
        // indexes are skipped, but any exception in the chain, such as a non-numeric suffix,
        // empties the result for every parameter and is only logged.
        return Try.of(() -> parameters.stream().filter(param -> configuration.getPrerequisites() != null)
                .filter(param -> param.getGlobalParameter() != null)
                .filter(param -> param.getGlobalParameter().startsWith("prerequisites"))
                .map(global -> Pair.of(global, Integer.valueOf(global.getGlobalParameter().split("prerequisites.")[1])))
                .filter(index -> configuration.getPrerequisites().size() > index.getRight())
                .map(index -> Pair.of(index.getLeft(), configuration.getPrerequisites().get(index.getRight())))
                .filter(prerequisite -> type.isInstance(prerequisite.getRight()))
                .map(prerequisite -> Pair.of(prerequisite.getLeft(), type.cast(prerequisite.getRight())))
                .collect(Collectors.toList())
        ).onFailure(e -> log.error("Unable to extract service discovery configuration for parameter due to {}", e.getMessage())).getOrElse(Collections.emptyList());
    }

    /**
     * Null flags count as false.
     */
    private boolean usesPathNotation(PrerequisiteDiscovery prerequisite) {
        return prerequisite.getUseInstanceName() != null && prerequisite.getUseInstanceName()
                && prerequisite.getUsePathNotation() != null && prerequisite.getUsePathNotation();
    }

    /**
     * Reverses the dot-separated segments into a slash path: a.b.c builds a/, then b/a/, then
     * c/b/a/, and cutting the trailing slash gives c/b/a. An empty instance name leaves an empty
     * string, and the substring call then throws.
     */
    private String resolvePathNotation(ServiceDependency dependency) {
        StringTokenizer st = new StringTokenizer(dependency.getServiceInstance(), ".");
        // inverse the path
        String sReversed = "";
        while (st.hasMoreTokens()) {
            sReversed = st.nextToken().concat("/").concat(sReversed);
        }
        return sReversed.substring(0, sReversed.length() - 1);    // we need to remove the last trailing slash
    }

    private boolean filterByServiceName(ServiceDependency app, String serviceName) {
        return serviceName != null ? serviceName.equals(app.getServiceName()) : true;
    }

    private boolean filterByServiceModel(ServiceDependency app, String model) {
        return model != null ? model.equals(app.getModel()) : true;
    }

    /**
     * Null required tags accept any service. Otherwise a service with null tags is rejected, and
     * every tag it has must be in the required list, e.g. required x,y passes a service tagged x
     * but rejects one tagged x,z.
     */
    private boolean filterByServiceTags(ServiceDependency app, List<String> tags) {
        return tags != null ? app.getTags() != null ? app.getTags().stream().allMatch(serviceTag -> tags.contains(serviceTag)) : false : true;
    }

    @Autowired
    public void setDiscoverySense(DiscoverySense discoverySense) {
        this.discoverySense = discoverySense;
    }

    @Autowired
    public void setServiceDiscovery(ServiceDiscoveryService serviceDiscovery) {
        this.serviceDiscovery = serviceDiscovery;
    }

    /**
     * Filled from the spring.service.cluster-admin-tenant property.
     */
    @Value("${spring.service.cluster-admin-tenant}")
    public void setClusterAdminTenant(String clusterAdminTenant) {
        this.clusterAdminTenant = clusterAdminTenant;
    }
}
