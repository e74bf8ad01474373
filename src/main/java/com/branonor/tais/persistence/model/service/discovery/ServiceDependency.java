package com.branonor.tais.persistence.model.service.discovery;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A deployed service another one may depend on, as service discovery finds it.
 */
@Data
@NoArgsConstructor
public class ServiceDependency {

    private String serviceInstance;

    private String serviceName;

    private String serviceLabel;

    private String model;

    private String version;

    private List<String> tags;

    /**
     * A Healthiness name.
     */
    private String healthy;

    private String pattern;

    private Integer port;

    private String connectionString;

    /**
     * True when no field is set.
     */
    @JsonIgnore
    public boolean isEmpty() {
        return Stream.of(serviceInstance, serviceName, serviceLabel, model, version, tags, healthy, pattern,
                port, connectionString).allMatch(Objects::isNull);
    }
}
