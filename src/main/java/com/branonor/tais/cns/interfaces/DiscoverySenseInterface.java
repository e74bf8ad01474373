package com.branonor.tais.cns.interfaces;

import com.branonor.tais.cns.Callback;
import com.branonor.tais.persistence.model.marathon.DeployedService;
import com.branonor.tais.persistence.model.service.discovery.ServiceDependency;

import java.util.List;
import java.util.Optional;

/**
 * The nerve type is Void, so all subscriptions share the null key.
 */
public abstract class DiscoverySenseInterface extends SensesInterface<Void, Callback<Void>> {

    // Find services with different filters
    public abstract List<ServiceDependency> findAll();

    public abstract List<ServiceDependency> findAll(String tenant);

    public abstract List<ServiceDependency> findAll(String serviceName, String model, List<String> tags);

    public abstract List<ServiceDependency> findByServiceName(String serviceName);

    public abstract List<ServiceDependency> findByModel(String model);

    public abstract List<ServiceDependency> findByTags(List<String> tags);

    public abstract List<ServiceDependency> findByServiceNameAndModel(String serviceName, String model);

    /**
     * An instance lookup yields at most one result, hence Optional, while the other finders return
     * lists.
     */
    public abstract Optional<ServiceDependency> findByInstanceName(String instance);


    // Services to connection string
    public abstract Optional<String> toConnectionString(String instance);

    /**
     * The overloads take more context in turn: an instance alone, an instance with prefix and
     * suffix, or an already resolved DeployedService with prefix and suffix.
     */
    public abstract Optional<String> toConnectionString(String instance, String prefix, String suffix);

    public abstract Optional<String> toConnectionString(DeployedService deployedService, String prefix, String suffix);

    public abstract Optional<String> buildConnectionString(ServiceDependency dep);

    public abstract Optional<String> buildConnectionString(String pattern, String instanceName);

    public abstract Optional<String> buildConnectionString(String pattern, String instanceName, Integer port);

    public abstract Optional<String> buildConnectionString(String pattern, String instanceName, Integer port, String prefix, String suffix);

    // Service from connection string
    public abstract Optional<ServiceDependency> fromConnectionString(String connectionString);

    public abstract List<ServiceDependency> findBy(final String serviceName, final String serviceLabel, final String model, final String version, final List<String> tags,final String healthy);

    /**
     * Same filter as the overload above, with a tenant added after healthy.
     */
    public abstract List<ServiceDependency> findBy(final String serviceName, final String serviceLabel, final String model, final String version, final List<String> tags, final String healthy, final String tenant);
}
