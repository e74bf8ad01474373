/*
 * Carries a service's networking settings as a Lombok bean, with Jackson writing its fields in the
 * fixed order landingPath, admin, network, exposeExternalGroup, expose.
 */
package com.branonor.tais.persistence.model.service.networking;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.io.Serializable;

@Data
@ToString
@EqualsAndHashCode
@JsonPropertyOrder({"landingPath", "admin", "network", "exposeExternalGroup", "expose"})
public class ServiceNetworking implements Serializable {

    private NetworkingExposeServiceModel[] expose;
    private String exposeExternalGroup;
    private NetworkTypeModel network;
    private Number admin;
    // Left out of JSON output while null.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String landingPath;

    // A new instance has a non-null network, while the other four fields start null.
    public ServiceNetworking(){
        network = new NetworkTypeModel();
    }
}
