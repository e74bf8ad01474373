package com.branonor.tais.service.model.mesos;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An agent in the Mesos master's /slaves.
 */
@Data
@NoArgsConstructor
public class MesosSlave {

    private String id;
    private String hostname;
}
