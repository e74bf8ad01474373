package com.branonor.tais.service.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A service of the universe with its descriptors (model and version each).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UniversePackage {

    private String service;
    private List<UniversePackageModel> models;
}
