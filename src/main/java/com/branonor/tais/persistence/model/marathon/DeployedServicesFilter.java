package com.branonor.tais.persistence.model.marathon;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Criteria of a marathon-services search. A null criterion does not filter.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DeployedServicesFilter {

    public static final DeployedServicesFilter NO_FILTER = new DeployedServicesFilter();

    /**
     * true: only services with an exposition pattern; false: only services without one.
     */
    private Boolean exposed;

    private Boolean healthy;

    private Boolean inSaas;

    private List<String> expositionTags;

    /**
     * Fields to return; all of them when null or empty.
     */
    private List<String> fields;

    private String tenant;

    private String model;

    private String service;

    private String serviceLabel;

    private String version;
}
