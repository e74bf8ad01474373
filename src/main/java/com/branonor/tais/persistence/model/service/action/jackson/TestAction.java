/*
 * Minimal Action for exercising the JSON serializer and deserializer: prop goes through JSON,
 * ignored is skipped, and the id is a fixed constant.
 */
package com.branonor.tais.persistence.model.service.action.jackson;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.branonor.tais.persistence.model.service.action.Action;
import com.branonor.tais.persistence.model.service.action.ActionResponse;

/**
 * Test Action for JSON serializer/deserializer.
 */
@JsonDeserialize(as = TestAction.class)
public class TestAction implements Action {
    private String prop;
    @JsonIgnore private String ignored;

    @Override
    public ActionResponse execute() {
        // Gives callers null instead of a response.
        return null;
    }

    @Override
    public String getId() {
        // Returns the same constant on every call, so every instance reports the same id.
        return "8bd9d78b-5558-44df-a4c5-2e5ceaeba391";
    }

    @Override
    public void setId(String id) {

    }

    /**
     * Set property returned, only for test purposes.
     *
     * @param prop property value
     */
    public void setProp(String prop) {
        this.prop = prop;
    }

    public void setIgnored(String ignored) {
        this.ignored = ignored;
    }

    public String getProp(){
        return this.prop;
    }

    public String getIgnored() { return this.ignored; }
}
