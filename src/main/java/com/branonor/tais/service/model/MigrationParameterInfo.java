package com.branonor.tais.service.model;

import com.branonor.tais.persistence.model.ServiceConfigurationParameter;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A parameter whose default changes in a migration: the parameter of the new model and the default
 * it had in the source model.
 */
@Data
@AllArgsConstructor
public class MigrationParameterInfo {

    private ServiceConfigurationParameter updated;
    private Object oldDefaultValue;
}
