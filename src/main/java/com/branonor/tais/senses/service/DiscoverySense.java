/*
 * Answers service-discovery queries by asking marathonServicesSense for exposed deployed apps that
 * match a filter and converting each one into a ServiceDependency, dropping apps that have no
 * exposition. Connection strings come from the Mesos DNS enumeration. For an instance, the code
 * finds its tasks either under a framework with that name or among Marathon's own tasks. It keeps
 * the tasks whose names match the exposition pattern and joins name.domain.mesos:port entries,
 * taking each port from a task's SRV records. fromConnectionString runs the other way: it flattens
 * the whole enumeration into a host:port-to-instance lookup and resolves the first host through
 * findByInstanceName. The lazily built REST client is the only mutable state kept between calls.
 */
package com.branonor.tais.senses.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branonor.tais.cns.interfaces.DiscoverySenseInterface;
import com.branonor.tais.persistence.model.marathon.DeployedService;
import com.branonor.tais.persistence.model.marathon.DeployedServicesFilter;
import com.branonor.tais.persistence.model.marathon.Healthiness;
import com.branonor.tais.persistence.model.service.discovery.ServiceDependency;
import com.branonor.tais.persistence.model.service.discovery.ServiceExposition;
import com.branonor.tais.security.RestBuilder;
import com.branonor.tais.security.exceptions.RestClientInitializationException;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Implements the operations related to the {@link ServiceDependency} objects.
 */
@Service
public class DiscoverySense extends DiscoverySenseInterface {

    private static final Logger log = LoggerFactory.getLogger(DiscoverySense.class);

    /**
     * Field projection sent with every query. It covers each DeployedService property read by
     * toServiceDependency and by the connection-string methods.
     */
    private static final List<String> SERVICES_FIELDS = Arrays.asList("id", "service", "model", "version", "serviceLabel",
            "healthiness", "exposition");

    @Autowired
    private MarathonServicesSense marathonServicesSense;

    @Autowired
    private RestBuilder restBuilder;

    /**
     * Built on the first Mesos DNS request and reused afterwards. It stays null while building it
     * fails, so each later request tries again.
     */
    private RestTemplate client;


    /**
     * Each finder below has the same shape: a filter that always sets exposed(true) and the field
     * projection, conversion through toServiceDependency, and removal of apps that convert to
     * empty. Any exception, whether from the query or from the conversion, is logged as a warning
     * and gives an empty result instead of propagating.
     */
    @Override
    public List<ServiceDependency> findAll() {
        try {
            DeployedServicesFilter filter = DeployedServicesFilter.builder().exposed(true).fields(SERVICES_FIELDS).build();
            return marathonServicesSense.findDeployedApps(filter).stream()
                    .map(this::toServiceDependency)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            log.warn("Unable to retrieve the deployed apps. An empty list will be returned", e);
            return Collections.emptyList();
        }
    }


    /**
     * Same pipeline as findAll(), with the query limited to one tenant.
     */
    @Override
    public List<ServiceDependency> findAll(String tenant) {
        try {
            DeployedServicesFilter filter = DeployedServicesFilter.builder()
                    .tenant(tenant)
                    .exposed(true)
                    .fields(SERVICES_FIELDS)
                    .build();
            return marathonServicesSense.findDeployedApps(filter)
                    .stream()
                    .map(this::toServiceDependency)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            log.warn("Unable to retrieve the deployed apps. An empty list will be returned", e);
            return Collections.emptyList();
        }
    }


    /**
     * Limits the query to one service name. An empty list means either no match or a failed
     * lookup, because both cases return the same value.
     */
    @Override
    public List<ServiceDependency> findByServiceName(String serviceName) {
        try {
            DeployedServicesFilter filter = DeployedServicesFilter.builder().exposed(true).service(serviceName)
                    .fields(SERVICES_FIELDS).build();
            return marathonServicesSense.findDeployedApps(filter)
                    .stream()
                    .map(this::toServiceDependency)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            log.warn("Unable to retrieve the deployed apps. An empty list will be returned", e);
            return Collections.emptyList();
        }
    }


    /**
     * Returns the first converted match, so the result depends on the order in which
     * marathonServicesSense returns apps. fromConnectionString relies on this method to turn a
     * Mesos DNS key back into a dependency.
     */
    @Override
    public Optional<ServiceDependency> findByInstanceName(String instanceName) {
        try {
            DeployedServicesFilter filter = DeployedServicesFilter.builder().exposed(true).serviceLabel(instanceName)
                    .fields(SERVICES_FIELDS).build();
            return marathonServicesSense.findDeployedApps(filter)
                .stream()
                .map(this::toServiceDependency)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .findFirst();
        } catch (Exception e) {
            log.warn("Unable to retrieve the deployed apps. An empty optional will be returned", e);
            return Optional.empty();
        }
    }


    @Override
    public List<ServiceDependency> findByModel(String model) {
        try {
            DeployedServicesFilter filter = DeployedServicesFilter.builder().exposed(true)
                    .model(model).fields(SERVICES_FIELDS).build();
            return marathonServicesSense.findDeployedApps(filter)
                    .stream()
                    .map(this::toServiceDependency)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            log.warn("Unable to retrieve the deployed apps. An empty list will be returned", e);
            return Collections.emptyList();
        }
    }


    @Override
    public List<ServiceDependency> findByTags(List<String> tags) {
        try {
            DeployedServicesFilter filter = DeployedServicesFilter.builder().exposed(true)
                    .expositionTags(tags != null ? tags : Collections.emptyList())
                    .fields(SERVICES_FIELDS).build();
            return marathonServicesSense.findDeployedApps(filter)
                    .stream()
                    .map(this::toServiceDependency)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            log.warn("Unable to retrieve the deployed apps. An empty list will be returned", e);
            return Collections.emptyList();
        }
    }


    /**
     * Combines the service-name and model constraints in one query.
     */
    @Override
    public List<ServiceDependency> findByServiceNameAndModel(String serviceName, String model) {
        try {
            DeployedServicesFilter filter = DeployedServicesFilter.builder().exposed(true)
                    .service(serviceName).model(model).fields(SERVICES_FIELDS).build();
            return marathonServicesSense.findDeployedApps(filter)
                    .stream()
                    .map(this::toServiceDependency)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            log.warn("Unable to retrieve the deployed apps. An empty list will be returned", e);
            return Collections.emptyList();
        }
    }


    /**
     * Service name, model and tags in one query, with null tags turned into an empty list as in
     * findByTags.
     */
    @Override
    public List<ServiceDependency> findAll(String serviceName, String model, List<String> tags) {
        try {
            DeployedServicesFilter filter = DeployedServicesFilter.builder().exposed(true)
                    .service(serviceName).model(model).expositionTags(tags != null ? tags : Collections.emptyList())
                    .fields(SERVICES_FIELDS).build();
            return marathonServicesSense.findDeployedApps(filter)
                    .stream()
                    .map(this::toServiceDependency)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            log.warn("Unable to retrieve the deployed apps. An empty list will be returned", e);
            return Collections.emptyList();
        }
    }


    /**
     * Retrieves the list of {@link ServiceDependency} based on the filter attributes.
     *
     * @param serviceName  Name of the service to retrieve
     * @param serviceLabel Label of the service
     * @param model        Service model
     * @param version      Version
     * @param tags         tags
     * @param healthy      healthiness
     * @return list of {@link ServiceDependency}
     */
    @Override
    public List<ServiceDependency> findBy(String serviceName, String serviceLabel, String model, String version,
                                          List<String> tags, String healthy) {
        // Same as the tenant-aware overload, with no tenant constraint.
        return findBy(serviceName, serviceLabel, model, version, tags, healthy, null);
    }


    /**
     * Retrieves the list of {@link ServiceDependency} based on the filter attributes.
     *
     * @param serviceName  Name of the service to retrieve
     * @param serviceLabel Label of the service
     * @param model        Service model
     * @param version      Version
     * @param tags         labels
     * @param tenant       tenant name
     * @return list of {@link ServiceDependency}
     */
    @Override
    public List<ServiceDependency> findBy(String serviceName, String serviceLabel, String model, String version,
                                          List<String> tags, String healthy, String tenant) {
        try {
            // Only the exact names of the HEALTHY and UNHEALTHY constants become a query-level
            // true or false. Any other value, including null or "healthy" in lower case, leaves
            // the query unconstrained on health.
            Boolean isHealthy = null;

            if (Healthiness.HEALTHY.name().equals(healthy)) {
                isHealthy = true;
            } else if (Healthiness.UNHEALTHY.name().equals(healthy)) {
                isHealthy = false;
            }

            DeployedServicesFilter filter = DeployedServicesFilter.builder()
                    .exposed(true)
                    .service(serviceName)
                    .serviceLabel(serviceLabel)
                    .model(model)
                    .version(version)
                    .tenant(tenant)
                    .healthy(isHealthy)
                    .expositionTags(tags != null ? tags : Collections.emptyList())
                    .fields(SERVICES_FIELDS)
                    .build();
            return marathonServicesSense.findDeployedApps(filter)
                    .stream()
                    .map(this::toServiceDependency)
                    .filter(Optional::isPresent)
                    .filter(app -> {
                        // The raw healthy string is also compared with each dependency's healthy
                        // value after conversion. So a value that did not map to a Boolean above
                        // still keeps only dependencies whose value equals it. A null value lets
                        // everything through.
                        return healthy == null || healthy.equals(app.get().getHealthy());
                    })
                    .map(app -> {
                        // Each surviving dependency triggers its own Mesos DNS request. When no
                        // connection string can be built, the field is left unset but the
                        // dependency is still returned.
                        Optional<String> connectionString = buildConnectionString(app.get());
                        if (connectionString.isPresent()) {
                            app.get().setConnectionString(connectionString.get());
                        }
                        return app;
                    })
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            log.warn("Unable to retrieve the deployed apps. An empty list will be returned", e);
            return Collections.emptyList();
        }
    }


    /**
     * Obtains the connection string associated to a service instance. It makes a lookup using the marathon info
     * and the MesosDNS API.
     *
     * @param instanceName service instance name
     * @return Optional with the connection string or empty when it does not find the instance and doesn't find the instance in MesosDNS
     */
    @Override
    public Optional<String> toConnectionString(String instanceName) {
        // Delegates with no prefix or suffix.
        return toConnectionString(instanceName, null, null);
    }


    @Override
    public Optional<String> toConnectionString(String instanceName, String prefix, String suffix) {
        Optional<DeployedService> app = Optional.empty();

        try {
            // The query is filtered by service label, and the stream below checks again for an
            // exact, non-null label match before taking the first app.
            DeployedServicesFilter filter = DeployedServicesFilter.builder().exposed(true).serviceLabel(instanceName)
                    .fields(SERVICES_FIELDS).build();
            app = marathonServicesSense.findDeployedApps(filter)
                    .stream()
                    .filter(marathon -> Objects.nonNull(marathon.getServiceLabel()) && marathon.getServiceLabel().equals(instanceName))
                    .findFirst();
        } catch (Exception e) {
            // A failed lookup leaves app empty, so the method falls through to an empty result
            // instead of throwing.
            log.warn("Unable to retrieve the deployed apps. An empty optional will be returned", e);
        }

        if (app.isPresent()) {
            return toConnectionString(app.get(), prefix, suffix);
        }

        return Optional.empty();
    }


    /**
     * Obtains the connection string associated to a service instance. It makes a lookup using the marathon info
     * and the MesosDNS API.
     *
     * @param app the deployed service
     * @return Optional with the connection string or empty when it does not find the instance and doesn't find the instance in MesosDNS
     */
    @Override
    public Optional<String> toConnectionString(DeployedService app, String prefix, String suffix) {
        ServiceExposition exposition = app.getExposition();
        // Without an exposition pattern there is nothing to match task names against, so no Mesos
        // DNS request is made.
        if (Objects.isNull(exposition) || Objects.isNull(exposition.getPattern())) {
            return Optional.empty();
        }

        Integer port = null;
        String pattern = exposition.getPattern();
        if (Objects.nonNull(exposition.getPort())) {
            // The exposition port, when present, becomes the preferred SRV port: only tasks that
            // expose exactly that port contribute to the string.
            port = Integer.valueOf(exposition.getPort());
        }

        Optional<String> connectionString = buildConnectionString(pattern, app.getServiceLabel(), port, prefix, suffix);
        if (connectionString.isPresent()) {
            return connectionString;
        }

        return Optional.empty();
    }


    /**
     * Retrieves a service dependency from a connection string.
     * The method uses the exposure attribute of a deployed applications.
     *
     * @param connectionString connection string
     * @return optional service dependency
     */
    @Override
    public Optional<ServiceDependency> fromConnectionString(String connectionString) {
        // Only the first host is used for the reverse lookup. For
        // "a.kafka.mesos:9092,b.kafka.mesos:9092" the key looked up is "a.kafka.mesos:9092".
        String[] hosts = connectionString.split(",");
        // String.split drops trailing empty strings, so the array is empty only when the input
        // consists of commas alone.
        if (hosts.length <= 0) {
            return Optional.empty();
        }
        Map<String, List<String>> mesosConnectionStrings = mesosConnectionStrings();
        // The inverted map goes from host:port back to its Mesos key, which is a framework name or
        // a Marathon task name. That key is then treated as the instance name.
        String deployedServiceMesosName = inverse(mesosConnectionStrings).get(hosts[0]);
        if (deployedServiceMesosName != null) {
            return findByInstanceName(deployedServiceMesosName);
        } else {
            log.warn("Not exists a deployed service for connection string: {}", connectionString);
            return Optional.empty();
        }
    }


    /**
     * Fetches and parses the Mesos DNS enumeration. A non-OK status, a null body or unparsable
     * JSON each collapse to an empty map, so the reverse lookup finds nothing instead of failing.
     * Exceptions thrown by the HTTP call itself are not caught here.
     */
    private Map<String, List<String>> mesosConnectionStrings() {
        return fetchMesosDnsList()
                .flatMap(r -> {
                    if (HttpStatus.OK.equals(r.getStatusCode())) {
                        return Optional.ofNullable(r.getBody());
                    } else {
                        log.error("Mesos DNS returned {}", r.getStatusCodeValue());
                    }
                    return Optional.empty();
                })
                .map(b -> {
                    try {
                        // A fresh ObjectMapper is created on every call. The body is read as a
                        // generic map because only the frameworks, tasks and records keys are
                        // walked afterwards.
                        return new ObjectMapper().readValue(b, new TypeReference<Map<String, Object>>() {});
                    } catch (Exception e) {
                        log.error("Error retrieving Mesos DNS data, message: {}", e.getMessage(), e);
                    }
                    return Collections.<String, Object>emptyMap();
                })
                .map(this::mesosConnectionStringsFromMesosDns)
                .orElseGet(Collections::emptyMap);
    }


    /**
     * Builds a map from a Mesos key to host:port strings. Example: a framework "kafka" with task
     * "broker-0", whose SRV record host is "x:9092", gives {"kafka":
     * ["broker-0.kafka.mesos:9092"]}. A Marathon task "web" with SRV port 31000 gives {"web":
     * ["web.marathon.mesos:31000"]}. Tasks without SRV records or a numeric port are dropped, and
     * any key left with no hosts is removed.
     */
    @SuppressWarnings("unchecked")
    private Map<String, List<String>> mesosConnectionStringsFromMesosDns(Map<String, Object> mesosDns) {
        // flatten frameworks in the following format:
        // { frameworkName: { taskName : { "records": [ {type, host}, ...], ...]}, ...}}
        List<Map<String, Object>> frameworks = (List<Map<String, Object>>) mesosDns.get("frameworks");
        // An enumeration without a frameworks list yields no connection strings.
        if (frameworks == null) {
            return Collections.emptyMap();
        }
        // Frameworks that share a name are merged by concatenating their task lists, so toMap
        // never fails on a duplicate name.
        Map<String, List<Map<Object, Object>>> frameworkTasksMap = frameworks.stream()
                .collect(Collectors.toMap(
                        f -> Objects.toString(f.get("name")),
                        f -> (List<Map<Object, Object>>) f.get("tasks"),
                        (l1, l2) -> {
                            List<Map<Object, Object>> l = new ArrayList<>();
                            l.addAll(l1);
                            l.addAll(l2);
                            return l;
                        }));

        // organise tasks based on name and the framework domain, filter items internal to Marathon
        // to filter out the ones which may exist in both
        // result: { $framework.mesos|marathon.mesos : [ { host : SRV.$taskName...' } ] }
        Map<String, List<Pair<String, Map<Object, Object>>>> mesosTasksMap = frameworkTasksMap.entrySet().stream()
                .filter(e -> !e.getValue().isEmpty())
                .flatMap(e -> {
                    // Each Marathon task becomes its own key under the marathon.mesos domain. A
                    // task whose name equals a framework name is skipped, because that framework
                    // is already listed under its own key.
                    if ("marathon".equals(e.getKey())) {
                        return e.getValue().stream()
                                .map(m -> new SimpleEntry<>(Objects.toString(m.get("name")), m))
                                .filter(e2 -> !frameworkTasksMap.containsKey(e2.getKey()))
                                .map(e2 -> new SimpleEntry<String, List<Pair<String, Map<Object, Object>>>>(
                                        e2.getKey(),
                                        Collections.singletonList(
                                                Pair.of(e2.getKey() + ".marathon.mesos", e2.getValue()))
                                ));
                    }
                    // Any other framework keeps its name as the key, and each task becomes
                    // taskName.frameworkName.mesos. Duplicate keys are merged by concatenating
                    // their lists.
                    return Stream.of(new SimpleEntry<>(e.getKey(), e.getValue().stream()
                            .map(m -> Pair.of(m.get("name") + "." + e.getKey() + ".mesos", m))
                            .collect(Collectors.toList())));
                })
                .collect(Collectors.toMap(Entry::getKey, Entry::getValue,
                        (v1, v2) -> Stream.concat(v1.stream(), v2.stream()).collect(Collectors.toList())));

        // convert into the connection strings
        // { connectionString => [ host:port ] }
        return mesosTasksMap.entrySet().stream()
                .map(e -> new SimpleEntry<>(
                        e.getKey(),
                        e.getValue().stream()
                                .map(p -> Pair.of(p.getLeft(), (List<Map<String, String>>) p.getRight().get("records")))
                                .filter(p -> p.getRight() != null && !p.getRight().isEmpty())
                                .map(p -> Pair.of(p.getLeft(), servicePortFromTaskRecords(p.getRight(), null)))
                                .filter(p -> p.getRight().isPresent())
                                .map(p -> Pair.of(p.getLeft(), p.getRight().get()))
                                .map(p -> p.getLeft() + ":" + p.getRight())
                                .collect(Collectors.toList())))
                .filter(e -> !e.getValue().isEmpty())
                .collect(Collectors.toMap(Entry::getKey, Entry::getValue));

    }


    /**
     * Takes SRV records only and splits each host on ":", keeping the second part when it is all
     * digits. The ports are de-duplicated and the first one passing the preferred-port filter is
     * returned. Example: hosts "a:31000" and "a:31001" give 31000 with no preference and 31001
     * when 31001 is preferred. Records with no port or a non-numeric port are ignored.
     */
    private Optional<Integer> servicePortFromTaskRecords(List<Map<String, String>> records, Integer preferredPort) {
        return records.stream()
                .filter(record -> "SRV".equals(record.get("rtype")))
                .map(record -> record.get("host"))
                .map(host -> host.split(":"))
                .filter((String[] items) -> items.length > 1)
                .map((String[] items) -> items[1])
                .filter(NumberUtils::isDigits)
                .map(Integer::valueOf)
                .distinct()
                .filter(port -> preferredPort == null || preferredPort.equals(port))
                .findFirst();
    }


    /**
     * Turns each list element into a key that points back to its owning key. When the same element
     * appears under several keys, the first one encountered is kept.
     */
    private <K, V> Map<V, K> inverse(Map<K, List<V>> map) {
        return map.entrySet().stream()
                .flatMap(e -> e.getValue().stream()
                    .map(s -> new SimpleEntry<>(s, e.getKey())))
                .collect(Collectors.toMap(Entry::getKey, Entry::getValue, (k1, k2) -> k1));
    }


    /**
     * @param dep: {@link ServiceDependency}
     * @return Connection string
     */
    @Override
    public Optional<String> buildConnectionString(ServiceDependency dep) {
        // Uses the pattern, label and port already copied from the exposition, with no prefix or
        // suffix.
        return buildConnectionString(dep.getPattern(), dep.getServiceLabel(), dep.getPort(), null, null);
    }


    /**
     * Builds a connection string
     *
     * @param pattern      regex expression
     * @param instanceName service instance identifier
     * @return Connection string
     */
    @Override
    public Optional<String> buildConnectionString(String pattern, String instanceName) {
        // No preferred port, so any numeric SRV port is accepted.
        return buildConnectionString(pattern, instanceName, null, null, null);
    }


    /**
     * Builds a connection string
     *
     * @param pattern      regex expression
     * @param instanceName service instance identifier
     * @param port         port
     * @return Connection string
     */
    @Override
    public Optional<String> buildConnectionString(String pattern, String instanceName, Integer port) {
        return buildConnectionString(pattern, instanceName, port, null, null);
    }


    /**
     * Builds a connection string
     *
     * @param pattern      regex expression
     * @param instanceName service instance identifier
     * @return Connection string
     */
    @Override
    public Optional<String> buildConnectionString(String pattern, String instanceName, Integer port, String prefix, String suffix) {
        // Looks up the instance in Mesos DNS, keeps the tasks whose names match the pattern and
        // joins their host:port entries. Prefix and suffix wrap the whole joined string. Any
        // failure along the way, such as an invalid regex, an unparsable body or an unexpected
        // JSON shape, is logged and gives an empty result.
        try {
            Optional<ResponseEntity<String>> response;
            // An absent response means the REST client could not be built.
            if (!(response = fetchMesosDnsList()).isPresent()) {
                return Optional.empty();
            }
            if (!HttpStatus.OK.equals(response.get().getStatusCode())) {
                log.error("Mesos DNS returned {}", response.get().getStatusCodeValue());
                return Optional.empty();
            }

            // Raw HashMap parsing. The casts below assume frameworks is a JSON array of objects.
            HashMap body = new ObjectMapper().readValue(response.get().getBody(), HashMap.class);
            ArrayList<HashMap> frameworks = (ArrayList<HashMap>) body.get("frameworks");

            // A framework named after the instance takes precedence. Only when none exists are
            // Marathon's tasks named after the instance used, and the flag then switches the host
            // format to the marathon.mesos domain.
            boolean isFramework = true;
            List<HashMap> tasks = getTasks(false, instanceName, frameworks);
            if (tasks.isEmpty()) {
                isFramework = false;
                tasks = getTasks(true, instanceName, frameworks);
            }

            if (tasks.isEmpty()) {
                return Optional.empty();
            }

            // matches() requires the whole task name to fit the pattern. For instance "kafka" with
            // tasks broker-0 and broker-1, the pattern "broker-.*" keeps both, while "broker"
            // keeps neither. In the Marathon case the task name equals the instance name, so the
            // pattern must match the instance name itself.
            Pattern compiledPattern = Pattern.compile(pattern);
            List<HashMap> matching = tasks.stream()
                    .filter(task -> compiledPattern.matcher(String.valueOf(task.get("name"))).matches())
                    .collect(Collectors.toList());
            String connectionPrefix = prefix == null ? "" : prefix;
            String connectionSuffix = suffix == null ? "" : suffix;
            String connectionString = getStringConnection(instanceName, port, isFramework, matching);
            String connection = connectionPrefix.concat(connectionString.concat(connectionSuffix));
            // The emptiness check applies to the joined hosts, not to the wrapped string. So a
            // prefix or suffix alone never produces a result.
            return connectionString.isEmpty() ? Optional.empty() : Optional.of(connection);
        } catch (Exception e) {
            // The message goes to the error log, and the stack trace only to the debug log.
            log.error("Error during connection string resolution, message: {}", e.getMessage());
            log.debug("Error during connection string resolution", e);
            return Optional.empty();
        }

    }


    /**
     * Converts one deployed app. An app without an exposition yields empty, so the finders drop
     * it. Service name, model and tags are set only when present, leaving the dependency's own
     * defaults otherwise.
     */
    private Optional<ServiceDependency> toServiceDependency(DeployedService app) {
        ServiceDependency dependency = new ServiceDependency();

        dependency.setHealthy(app.getHealthiness());
        dependency.setServiceInstance(app.getId());

        ServiceExposition exposition = app.getExposition();
        if (exposition == null) {
            return Optional.empty();
        }

        dependency.setServiceLabel(app.getServiceLabel());
        dependency.setPattern(exposition.getPattern());
        dependency.setPort(exposition.getPort());

        if(app.getService() != null) {
            dependency.setServiceName(app.getService());
        }
        if(app.getModel() != null) {
            dependency.setModel(app.getModel());
        }
        if(exposition.getTags() != null && !exposition.getTags().isEmpty()) {
            dependency.setTags(exposition.getTags());
        }
        // The dependency's own emptiness check decides whether the converted app is kept.
        return dependency.isEmpty() ? Optional.empty() : Optional.of(dependency);
    }


    /**
     * Produces "task.instance.mesos:port" for framework tasks and "task.marathon.mesos:port" for
     * Marathon tasks. Example: task broker-0 of instance kafka with port 9092 gives
     * "broker-0.kafka.mesos:9092".
     */
    private String getStringConnection(String instanceName, Integer port, boolean isFramework, List<HashMap> matching) {
        StringJoiner connectionString = new StringJoiner(",");
        for (HashMap task : matching) {
            List<Map<String, String>> records = (List<Map<String, String>>) task.get("records");
            // A task with no SRV port, or none equal to the preferred port, adds nothing.
            Optional<Integer> srvPort = servicePortFromTaskRecords(records, port);
            if(srvPort.isPresent()) {
                if (isFramework) {
                    connectionString.add(
                            String.valueOf(task.get("name")).concat(".").concat(instanceName).concat(".mesos:")
                                    .concat(srvPort.get().toString()));
                } else {
                    connectionString.add(
                            String.valueOf(task.get("name")).concat(".marathon.mesos:").concat(srvPort.get().toString()));
                }
            }
        }

        // Splitting and rejoining removes duplicate host:port entries and keeps the first
        // occurrence's order. When no task matched, the joiner yields "", and the caller returns
        // empty.
        return Arrays.stream(connectionString.toString().split(",")).distinct().collect(Collectors.joining(","));
    }


    /**
     * Returns empty only when the client cannot be built. Once the client exists, every call
     * performs a fresh GET of the enumeration endpoint.
     */
    private Optional<ResponseEntity<String>> fetchMesosDnsList() {
        if (client == null) {
            try {
                client = restBuilder.buildRestTemplate("http://leader.mesos:8123", false);
            } catch (RestClientInitializationException e) {
                log.error("Unable to talk to http://leader.mesos:8123, message: {}", e.getMessage());
                log.debug("Unable to talk to http://leader.mesos:8123", e);
                return Optional.empty();
            }
        }
        // Exceptions thrown by the HTTP call propagate to the caller.
        return Optional.of(client.getForEntity("/v1/enumerate", String.class));
    }


    /**
     * Returns the tasks for one instance from the parsed frameworks list. In Marathon mode it
     * searches the tasks of the first framework named "marathon". Otherwise it returns the task
     * list of the first framework named after the instance.
     */
    private List<HashMap> getTasks(boolean fromMarathon, String instanceName, ArrayList<HashMap> frameworks) {
        List<HashMap> tasks;
        if (fromMarathon) {
            // Only Marathon tasks whose name equals the instance name are kept. A missing marathon
            // framework gives an empty list.
            tasks = ((List<HashMap>) frameworks.stream()
                    .filter(entry -> "marathon".equals(entry.get("name")))
                    .map(entry -> entry.get("tasks"))
                    .findFirst()
                    .orElse(Collections.emptyList()))
                    .stream()
                    .filter(entry -> instanceName.equals(entry.get("name")))
                    .collect(Collectors.toList());
        } else {
            // Returns the framework's whole task list unfiltered, or an empty list when no
            // framework has that name.
            tasks = (List<HashMap>) frameworks.stream()
                    .filter(entry -> instanceName.equals(entry.get("name")))
                    .map(entry -> entry.get("tasks"))
                    .findFirst()
                    .orElse(Collections.emptyList());
        }
        return tasks;
    }
}
