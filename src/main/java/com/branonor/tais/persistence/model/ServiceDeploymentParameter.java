package com.branonor.tais.persistence.model;

import lombok.NoArgsConstructor;

/**
 * A value given to one deployment (its parent is the deployment's uuid). The value is held as
 * text, as it comes from the deploy JSON.
 */
@NoArgsConstructor
public class ServiceDeploymentParameter extends Parameter {

    private String value;

    public ServiceDeploymentParameter(String name, String value) {
        setName(name);
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void setValue(Object value) {
        this.value = value == null ? null : String.valueOf(value);
    }
}
