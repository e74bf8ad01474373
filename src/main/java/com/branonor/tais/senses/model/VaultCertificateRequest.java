/*
 * Serializes to Vault's snake_case parameter names and leaves out null fields.
 */
package com.branonor.tais.senses.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of a Vault PKI issue request (POST {pki}/issue/{role}).
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class VaultCertificateRequest {

    @JsonProperty("common_name")
    private String commonName;

    @JsonProperty("alt_names")
    private String altNames;

    @JsonProperty("ip_sans")
    private String ipSans;

    /**
     * This is a primitive, so NON_NULL never drops it and false is sent unless the field is set.
     */
    @JsonProperty("exclude_cn_from_sans")
    private boolean excludeCnFromSans;

    public VaultCertificateRequest(String commonName) {
        this.commonName = commonName;
    }
}
