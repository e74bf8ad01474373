/*
 * Base type for polymorphic runners. In JSON each runner carries its implementing class's fully
 * qualified name in a "typeClass" property, and unknown properties are ignored on reading.
 */
package com.branonor.tais.persistence.model.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "typeClass")
@JsonIgnoreProperties(ignoreUnknown = true)
public interface ServiceRunner extends Serializable {
}
