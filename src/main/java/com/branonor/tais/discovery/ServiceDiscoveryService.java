/*
 * Fills a configuration parameter's enum values from service discovery. Each query string goes
 * through the SDL parser twice, and the second result is cast to a ServiceQuery. The discovery
 * sense is then asked for matching services in the tenant, and one field, named by the query, is
 * read from each match by reflection. The parser and discovery sense arrive through setter
 * injection and must be set before fillEnum runs.
 */
package com.branonor.tais.discovery;

import com.branonor.tais.discovery.sdl.ServiceQuery;
import com.branonor.tais.persistence.model.ServiceConfigurationParameter;
import com.branonor.tais.persistence.model.service.discovery.ServiceDependency;
import com.branonor.tais.sdl.SDLParser;
import com.branonor.tais.senses.service.DiscoverySense;

import io.vavr.API;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ServiceDiscoveryService {

    private static final Logger log = LoggerFactory.getLogger(ServiceDiscoveryService.class);
    private DiscoverySense discoverySense;
    private SDLParser sdl;

    public ServiceConfigurationParameter fillEnum(
            ServiceConfigurationParameter parameter,
            List<String> queries,
            String tenant
    ) {
        // A null or empty query list leaves the parameter as it was. Otherwise its enum values are
        // replaced, and the same object is returned in both cases.
        if (queries != null && !queries.isEmpty()) {
            // A query that fails either parse is dropped without error. A second-pass result of
            // any type other than ServiceQuery fails the cast with ClassCastException.
            parameter.setEnumValues(
                    queries.stream()
                            .map(query -> sdl.parse(query))
                            // After first parse process we have string
                            .filter(Optional::isPresent)
                            .map(sentence -> sdl.parse(sentence.get()))
                            .filter(Optional::isPresent)
                            .map(Optional::get)
                            .map(ServiceQuery.class::cast)
                            .flatMap(dep -> findService(dep, tenant).stream())
                            .toArray(String[]::new)
            );
        }
        return parameter;
    }

    private List<String> findService(ServiceQuery query, String tenant) {
        // Every filter carried by the query is passed to the discovery sense together with the
        // caller's tenant.
        List<ServiceDependency> results = discoverySense.findBy(
                query.getServiceName(),
                query.getServiceLabel(),
                query.getModel(),
                query.getVersion(),
                query.getTags(),
                query.getHealthy(),
                tenant
        );
        // Each match adds at most one value, kept in discovery order, and String.valueOf turns a
        // null field value into the text "null".
        return results.stream()
                .flatMap(result -> API.Try(() -> {
                    // getDeclaredField sees only fields declared on the match's own runtime class,
                    // not inherited ones. A missing or unreadable field gives no value rather than
                    // an exception.
                    Field returnField = result.getClass().getDeclaredField(query.getToReturn());
                    // Needed because the field read is normally private, and get would otherwise
                    // throw IllegalAccessException.
                    returnField.setAccessible(true);
                    return returnField.get(result);
                }).toJavaStream())
                .map(String::valueOf)
                .collect(Collectors.toList());
    }

    @Autowired
    public void setDiscoverySense(DiscoverySense discoverySense) {
        this.discoverySense = discoverySense;
    }

    @Autowired
    public void setSdl(SDLParser sdl) {
        this.sdl = sdl;
    }
}
