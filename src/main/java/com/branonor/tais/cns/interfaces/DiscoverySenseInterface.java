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

    public abstract List<ServiceDependency> findAll(String namespace);

    public abstract List<ServiceDependency> findAll(String namespace, String microservice, List<String> tags);

    public abstract List<ServiceDependency> findByServiceName(String namespace);

    public abstract List<ServiceDependency> findByModel(String microservice);

    public abstract List<ServiceDependency> findByTags(List<String> tags);

    public abstract List<ServiceDependency> findByServiceNameAndModel(String namespace, String microservice);

    /**
     * An instance lookup yields at most one result, hence Optional, while the other finders return
     * lists.
     */
    public abstract Optional<ServiceDependency> findByInstanceName(String instance);


    // Services to connection string
    public abstract Optional<String> toConnectionString(String instance);

    /**
     * The overloads take more context in turn: an instance alone, an instance with microservice
     * and namespace, or an already resolved DeployedService.
     */
    public abstract Optional<String> toConnectionString(String instance, String microservice, String namespace);

    public abstract Optional<String> toConnectionString(DeployedService deployedService, String instance, String microservice);

    public abstract Optional<String> buildConnectionString(ServiceDependency dep);

    public abstract Optional<String> buildConnectionString(String pattern, String instanceName);

    public abstract Optional<String> buildConnectionString(String pattern, String instanceName, Integer port);

    public abstract Optional<String> buildConnectionString(String pattern, String instanceName, Integer port, String prefix, String suffix);

    // Service from connection string
    public abstract Optional<ServiceDependency> fromConnectionString(String connectionString);

    public abstract List<ServiceDependency> findBy(final String instance, final String microservice, final String marathonId, final String namespace, final List<String> tags,final String type);

    /**
     * Same filter as the overload above, except that its final type argument is replaced by host
     * and port.
     */
    public abstract List<ServiceDependency> findBy(final String instance, final String microservice, final String marathonId, final String namespace, final List<String> tags, final String host, final String port);
}
