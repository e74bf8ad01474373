package com.branonor.tais.senses.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A Vault PKI role, written to {pki}/roles/{name}; the name is part of the path, not the body.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class VaultRole {

    @JsonIgnore
    private String name;

    @JsonProperty("enforce_hostnames")
    private Boolean enforceHostnames;

    private String organization;

    private String ttl;

    @JsonProperty("allow_any_name")
    private Boolean allowAnyName;
}
