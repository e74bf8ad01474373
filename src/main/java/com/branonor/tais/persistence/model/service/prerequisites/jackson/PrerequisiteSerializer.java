/*
 * Binds the shared typed serializer to Prerequisite and adds nothing of its own.
 */
package com.branonor.tais.persistence.model.service.prerequisites.jackson;

import com.branonor.tais.persistence.model.service.jackson.TypedSerializer;
import com.branonor.tais.persistence.model.service.prerequisites.Prerequisite;

public class PrerequisiteSerializer extends TypedSerializer<Prerequisite> {

}
