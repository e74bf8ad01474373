/*
 * Abstract base for descriptor properties that render themselves as JSON schema nodes and report
 * their name, required flag and validation errors. Jackson builds instances only through
 * UniversePropertyDeserialize, and unknown JSON fields are ignored when reading.
 */
package com.branonor.tais.controller.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.branonor.tais.persistence.model.ErrorConcept;

import java.util.ArrayList;

/**
 * Converts descriptor properties to json schema data; it has a custom jackson deserializer only.
 */

@JsonDeserialize(using = UniversePropertyDeserialize.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class UniverseProperty {

    public abstract JsonNode getAsSchema(boolean withUi);

    public abstract JsonNode getAsSchema();

    public abstract String getName();

    public abstract Boolean getRequired();

    public abstract ArrayList<ErrorConcept> getValidationErrors();

}
