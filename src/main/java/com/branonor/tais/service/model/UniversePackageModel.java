package com.branonor.tais.service.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A descriptor of a universe service: its model, version and description, and whether it is
 * locked because a deployed service uses it (null when locks were not checked).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UniversePackageModel {

    private String model;
    private String version;
    private String description;
    private Boolean locked;

    public UniversePackageModel(String model, String version, String description) {
        this(model, version, description, null);
    }
}
