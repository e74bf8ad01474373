package com.branonor.tais.persistence.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * A parameter of a service configuration (its parent is the configuration's uuid).
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class ServiceConfigurationParameter extends Parameter {

    private Object defaultValue;

    private Integer level;

    private String globalParameter;

    /**
     * Set on the parameters tais adds itself (service id, resources...); these are kept when an
     * update of the descriptor leaves them out.
     */
    private boolean application;

    public ServiceConfigurationParameter(String internalName, String name, String title) {
        setInternalName(internalName);
        setName(name);
        setTitle(title);
    }

    public ServiceConfigurationParameter(String name, String title, String description, String type,
                                         Boolean required, Boolean readOnly, boolean application,
                                         Object defaultValue) {
        super(name, title, description, type, required, readOnly, null);
        this.application = application;
        this.defaultValue = defaultValue;
    }
}
