package com.branonor.tais.persistence.model.service.prerequisites;

import com.branonor.tais.persistence.model.service.prerequisites.jackson.PrerequisiteDeserializer;
import com.branonor.tais.persistence.model.service.prerequisites.jackson.PrerequisiteSerializer;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Something a service needs before it is deployed. In JSON its "type" names the subtype, e.g.
 * "prerequisiteDiscovery"; without one it is a PrerequisiteInfo.
 */
@Data
@NoArgsConstructor
@JsonSerialize(using = PrerequisiteSerializer.class)
@JsonDeserialize(using = PrerequisiteDeserializer.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class Prerequisite implements Serializable {

    private String title;

    private String description;

    public Prerequisite(String title, String description) {
        this.title = title;
        this.description = description;
    }
}
