package com.branonor.tais.persistence.model.service.dyplonhttp;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Identifies a service instance whose HTTP plugin registration is checked in Dyplon.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DyplonHttpAPIModel {

    private String serviceName;

    private String version;

    private String instance;
}
