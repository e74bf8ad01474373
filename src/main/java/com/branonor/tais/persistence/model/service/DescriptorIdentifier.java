package com.branonor.tais.persistence.model.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Identifies a descriptor by service name, model and version (e.g. a descriptor's "parent").
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class DescriptorIdentifier implements Serializable {

    private String serviceName;

    private String model;

    private String version;
}
