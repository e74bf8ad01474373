/*
 * Binds the shared typed deserializer to Prerequisite and names PrerequisiteInfo as the default
 * type class it offers.
 */
package com.branonor.tais.persistence.model.service.prerequisites.jackson;

import com.branonor.tais.persistence.model.service.jackson.TypedDeserializer;
import com.branonor.tais.persistence.model.service.prerequisites.Prerequisite;
import com.branonor.tais.persistence.model.service.prerequisites.PrerequisiteInfo;

import java.util.Optional;

public class PrerequisiteDeserializer extends TypedDeserializer<Prerequisite> {

    private static final long serialVersionUID = 1716321181191561943L;

    /**
     * The explicit type argument makes the Optional match the Optional<Class<?>> return type.
     */
    @Override
    protected Optional<Class<?>> defaultTypeClass() {
        return Optional.<Class<?>>of(PrerequisiteInfo.class);
    }
}
