package com.branonor.tais.persistence.model;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * A named, typed value. The uuid is built from the parent and the name.
 *
 * Values typed as Parameter (or a subclass) are read and written without the "typeClass"
 * property, so plain parameter JSON such as the central configuration's binds to it; values typed
 * as Concept keep it.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@NoArgsConstructor
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class Parameter extends Concept {

    @ID
    private String name;

    private String internalName;

    private String title;

    private String description;

    private String type;

    private Boolean required;

    private Boolean readOnly;

    private Object value;

    private String[] enumValues;

    public Parameter(String name, String title, String description, String type, Boolean required,
                     Boolean readOnly, Object value) {
        this.name = name;
        this.title = title;
        this.description = description;
        this.type = type;
        this.required = required;
        this.readOnly = readOnly;
        this.value = value;
    }

    /**
     * An unset flag reads as false.
     */
    public Boolean getReadOnly() {
        return readOnly != null && readOnly;
    }

    @Override
    public String describe() {
        return name;
    }
}
