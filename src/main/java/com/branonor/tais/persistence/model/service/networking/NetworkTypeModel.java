/*
 * Holds a network type name, its port definitions and a required-ports flag, with Lombok-generated
 * accessors and equality.
 */
package com.branonor.tais.persistence.model.service.networking;

import java.io.Serializable;

import lombok.Data;

@Data
public class NetworkTypeModel implements Serializable {

    String networkType;
    PortDefinitionModel[] ports;
    boolean requirePorts;

    public NetworkTypeModel() {
    }

    public NetworkTypeModel(String networkType) {
        this.networkType = networkType;
    }
}
