/*
 * Binds one task entry of a marathon-services answer; fields not declared here are ignored, and an
 * absent field stays null.
 */
package com.branonor.tais.persistence.model.marathon;

import com.branonor.tais.persistence.model.mesos.Resources;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A task of a {@link DeployedService}.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeployedServiceTask {

    private String name;

    /**
     * Kept as the text received, not parsed into a time.
     */
    private String timestamp;

    private Healthiness healthiness;

    private Resources resources;
}
