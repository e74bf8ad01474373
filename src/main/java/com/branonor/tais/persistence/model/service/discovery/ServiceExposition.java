package com.branonor.tais.persistence.model.service.discovery;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * How a service is found by others: the pattern its task names match, its port and tags.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServiceExposition implements Serializable {

    private String pattern;

    private Integer port;

    private List<String> tags;
}
