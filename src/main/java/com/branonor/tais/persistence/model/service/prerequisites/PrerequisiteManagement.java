/*
 * Extends the REST prerequisite with a managementPath string, which Lombok-generated equality and
 * hashing compare along with the superclass fields.
 */
package com.branonor.tais.persistence.model.service.prerequisites;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.springframework.http.HttpMethod;

@Deprecated
@Data
@ToString
@EqualsAndHashCode(callSuper = true)
@JsonDeserialize(as  = PrerequisiteManagement.class)
public class PrerequisiteManagement extends PrerequisiteRest  {

    private String managementPath;

    /**
     * Leaves managementPath null; Jackson can build the object here and then set managementPath
     * through its generated setter.
     */
    public PrerequisiteManagement(){}

    /**
     * Passes verb, path and expect to the superclass, then stores managementPath as given.
     */
    public PrerequisiteManagement(HttpMethod verb, String path, int expect, String managementPath) {
        super(verb, path, expect);
        this.managementPath = managementPath;

    }
}
