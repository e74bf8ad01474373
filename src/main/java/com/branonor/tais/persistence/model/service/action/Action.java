package com.branonor.tais.persistence.model.service.action;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.branonor.tais.persistence.model.service.action.jackson.ActionDeserializer;
import com.branonor.tais.persistence.model.service.action.jackson.ActionSerializer;

import java.io.Serializable;

/**
 * Contract that every action must compliant.
 */
@JsonSerialize(using = ActionSerializer.class)
@JsonDeserialize(using = ActionDeserializer.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public interface Action extends Serializable {

    /**
     * Method which executes the action.
     * @return ActionResponse
     */
    ActionResponse execute();

    /**
     * Method which returns the action uuid.
     * @return the uuid
     */
    String getId();

    /**
     * Method which sets the action uuid.
     *
     * @param id uuid
     */
    void setId(String id);
}
