package com.branonor.tais.persistence.model.service.healthCheck.jackson;

import com.branonor.tais.persistence.model.service.healthCheck.HealthCheckModel;
import com.branonor.tais.persistence.model.service.jackson.TypedDeserializer;

/**
 * Reads a health check as the HealthCheckModel subtype its "type" (or "typeClass") names.
 */
public class HealthCheckDeserializer extends TypedDeserializer<HealthCheckModel> {

    private static final long serialVersionUID = 3318240474745219013L;
}
