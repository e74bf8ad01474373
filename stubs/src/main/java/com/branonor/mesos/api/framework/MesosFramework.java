/*
 * Stand-in for the maker's Mesos client library class
 * com.branonor.mesos.api.framework.MesosFramework (no registry serves that library): a framework
 * as the Mesos master's /frameworks lists it.
 */
package com.branonor.mesos.api.framework;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class MesosFramework {

    private String id;
    private String name;
    private String role;
    private String principal;
}
