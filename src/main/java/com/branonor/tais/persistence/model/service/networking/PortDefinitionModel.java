package com.branonor.tais.persistence.model.service.networking;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A port of the service (a Marathon port definition or docker port mapping).
 */
@Data
@NoArgsConstructor
public class PortDefinitionModel implements Serializable {

    private String name;

    private String protocol;

    private Integer containerPort;

    private Integer hostPort;

    private Integer servicePort;

    private Map<String, String> labels;
}
