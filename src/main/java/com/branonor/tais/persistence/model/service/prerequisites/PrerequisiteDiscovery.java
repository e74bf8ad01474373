package com.branonor.tais.persistence.model.service.prerequisites;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A deployed service the service depends on, chosen among those discovery finds with this
 * service name, model and tags. A parameter refers to it with globalParameter "prerequisites.n".
 */
@Data
@EqualsAndHashCode(callSuper = true)
@JsonDeserialize(as = PrerequisiteDiscovery.class)
public class PrerequisiteDiscovery extends Prerequisite {

    private String serviceName;

    private String model;

    private List<String> tags;

    /**
     * Offer instance names instead of service labels.
     */
    private Boolean useInstanceName;

    /**
     * With useInstanceName, offer the instance name as a path ("a.b.c" as "c/b/a").
     */
    private Boolean usePathNotation;

    /**
     * Stripped from the instance name read back from a deployed app.
     */
    private String prefix;

    private String suffix;
}
