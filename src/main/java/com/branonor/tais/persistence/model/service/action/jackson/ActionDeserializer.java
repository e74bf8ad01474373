package com.branonor.tais.persistence.model.service.action.jackson;

import com.branonor.tais.persistence.model.service.action.Action;
import com.branonor.tais.persistence.model.service.jackson.TypedDeserializer;

/**
 * Action deserializer for the action.
 */
public class ActionDeserializer extends TypedDeserializer<Action> {}
