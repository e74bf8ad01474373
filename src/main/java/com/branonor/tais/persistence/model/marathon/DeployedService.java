package com.branonor.tais.persistence.model.marathon;

import com.branonor.tais.persistence.model.service.discovery.ServiceExposition;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

import mesosphere.marathon.client.model.v2.Network;

/**
 * A service as the marathon-services API reports it. Only the fields asked for are filled.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeployedService {

    private String id;

    private String service;

    private String model;

    private String version;

    private String release;

    private String serviceLabel;

    /**
     * A {@link Healthiness} name.
     */
    private String healthiness;

    /**
     * A {@link ServiceStatus} name.
     */
    private String status;

    private ServiceExposition exposition;

    private Map<String, Object> env;

    private Integer instances;

    private List<DeployedServiceTask> tasks;

    private List<Network> networks;
}
