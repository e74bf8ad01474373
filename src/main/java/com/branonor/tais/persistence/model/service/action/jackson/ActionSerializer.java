package com.branonor.tais.persistence.model.service.action.jackson;

import com.branonor.tais.persistence.model.service.action.Action;
import com.branonor.tais.persistence.model.service.jackson.TypedSerializer;

/**
 * Action serializer for the action.
 */
public class ActionSerializer extends TypedSerializer<Action> {}
