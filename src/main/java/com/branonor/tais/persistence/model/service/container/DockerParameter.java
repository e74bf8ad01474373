package com.branonor.tais.persistence.model.service.container;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A docker run parameter, e.g. key "volume" and value "/etc/krb5.conf:/etc/krb5.conf:ro".
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DockerParameter implements Serializable {

    private String key;

    private String value;
}
