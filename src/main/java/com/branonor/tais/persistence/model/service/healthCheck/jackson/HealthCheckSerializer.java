/*
 * Serializer for HealthCheckModel that adds no members, so all its behavior comes from
 * TypedSerializer.
 */
package com.branonor.tais.persistence.model.service.healthCheck.jackson;

import com.branonor.tais.persistence.model.service.healthCheck.HealthCheckModel;
import com.branonor.tais.persistence.model.service.jackson.TypedSerializer;

public class HealthCheckSerializer extends TypedSerializer<HealthCheckModel> {

}
