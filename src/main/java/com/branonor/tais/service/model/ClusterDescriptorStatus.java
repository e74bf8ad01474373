package com.branonor.tais.service.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Whether the universe holds a descriptor for the service, model and release an APP check asks
 * for.
 */
@Data
@AllArgsConstructor
public class ClusterDescriptorStatus {

    private String serviceName;
    private String model;
    private String release;
    private ClusterReadyStatusEnum status;
}
