package com.branonor.tais.controller.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.branonor.tais.persistence.model.ErrorConcept;
import com.branonor.tais.persistence.model.service.ServiceConfigurationComponent;

import java.util.ArrayList;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Parameter of a Universe service descriptor: one entry of a section's "properties". Its JSON is
 * its JSON schema, so the schema keywords keep their names ("default", "enum", "readOnly"), next
 * to the descriptor's own keys (internalName, globalParameter, application, level, ui).
 * The properties carry the names of ServiceConfigurationParameter's, as both are copied into each
 * other by property name.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = false)
@JsonDeserialize(using = JsonDeserializer.None.class)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UniverseServiceParameter extends UniverseProperty {

    private String name;
    private String title;
    private String description;
    private String type;
    @JsonProperty("default")
    private Object defaultValue;
    @JsonProperty("enum")
    private String[] enumValues;
    private Object value;
    private Boolean readOnly;
    /**
     * Read from descriptors but not written: the section lists its required parameters in its
     * own "required" array, and a boolean "required" inside a property schema is rejected by the
     * JSON schema validator (draft 4 wants an array there).
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private Boolean required;
    private String internalName;
    private String globalParameter;
    private boolean application;
    private Integer level;
    private ServiceConfigurationComponent ui;

    /**
     * The parameter as it is written in the descriptor, null fields left out; without includeUi
     * the "ui" key is left out too.
     */
    @JsonIgnore
    @Override
    public ObjectNode getAsSchema(boolean includeUi) {
        // NON_NULL also leaves out the null fields of the ui object.
        ObjectMapper om = new ObjectMapper();
        om.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        ObjectNode parameterNode = om.valueToTree(this);
        if (!includeUi) {
            parameterNode.remove("ui");
        }
        return parameterNode;
    }

    @JsonIgnore
    @Override
    public JsonNode getAsSchema() {
        return getAsSchema(true);
    }

    /**
     * A parameter must declare its type: deploy values are converted by it.
     */
    @JsonIgnore
    @Override
    public ArrayList<ErrorConcept> getValidationErrors() {
        ArrayList<ErrorConcept> errors = new ArrayList<>();
        if (this.type == null) {
            errors.add(new ErrorConcept(ErrorConcept.GENERAL_ERROR, this.name + " type is null"));
        }
        return errors;
    }
}
