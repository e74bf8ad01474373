/*
 * Models one section of a service descriptor as a node in a tree whose children are parameters or
 * further sections. getAsSchema walks that tree into a JSON object schema, each child adding its
 * own schema under its name. getValidationErrors walks the same tree to collect errors.
 */
package com.branonor.tais.controller.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.branonor.tais.persistence.model.ErrorConcept;
import com.branonor.tais.persistence.model.service.ui.SectionUI;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Section of a Universe service descriptor, holding nested parameters and sections.
 */
@SuppressWarnings({"unchecked"})
@JsonDeserialize(using = JsonDeserializer.None.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public class UniverseServiceSection extends UniverseProperty {

    // Shared node factory for building schema nodes. Jackson ignores it and equals does not
    // compare it.
    @JsonIgnore
    final JsonNodeFactory factory = JsonNodeFactory.instance;
    private SectionUI ui;
    private String name;
    private String title;
    private String description;
    // Starts empty, so a section with no children yields empty properties and required arrays.
    // getAsSchema iterates it directly, so it expects a non-null list.
    private List<UniverseProperty> parametersAndSections = new ArrayList<>();

    public UniverseServiceSection() {
    }

    public List<UniverseProperty> getParametersAndSections() {
        return parametersAndSections;
    }

    public void setParametersAndSections(List<UniverseProperty> parametersAndSections) {
        this.parametersAndSections = parametersAndSections;
    }

    @JsonIgnore
    @Override
    public ObjectNode getAsSchema(boolean includeUi) {
        // Children are added in list order. A later child with the same name replaces the earlier
        // one. Only parameter children whose getRequired is TRUE are listed in required; sections
        // never are. Example: param a (required true), param b (required null) and section s give
        // properties {a, b, s} and required [a].
        ObjectNode sectionNode = factory.objectNode();
        ObjectNode properties = factory.objectNode();
        ArrayNode required = factory.arrayNode();

        // We create an object mapper instance to ignore the Json fields inside the SectionUI class that has null
        // data
        ObjectMapper om = new ObjectMapper();
        // NON_NULL drops null SectionUI fields from the converted ui node. A null ui, name, title
        // or description ends up as a JSON null value.
        om.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        sectionNode.set("type", factory.textNode("object"));
        sectionNode.set("additionalProperties", factory.booleanNode(false));
        sectionNode.set("ui", om.convertValue(this.getUi(), JsonNode.class));
        sectionNode.set("name", factory.textNode(this.getName()));
        sectionNode.set("title", factory.textNode(this.getTitle()));
        sectionNode.set("description", factory.textNode(this.getDescription()));

        for (UniverseProperty up : this.getParametersAndSections()) {
            properties.set(up.getName(), up.getAsSchema(includeUi));
            if (up instanceof UniverseServiceParameter) {
                if (up.getRequired() != null && up.getRequired()) {
                    required.add(up.getName());
                }
            }
        }
        sectionNode.set("properties", properties);
        sectionNode.set("required", required);
        return sectionNode;
    }

    @Override
    public JsonNode getAsSchema() {
        return getAsSchema(true);
    }

    public SectionUI getUi() {
        return ui;
    }

    public void setUi(SectionUI ui) {
        this.ui = ui;
    }

    @Override
    public String getName() {
        return name;
    }


    @JsonIgnore
    @Override
    public Boolean getRequired() {
        // Sections carry no required flag, and the annotation keeps this out of serialized output.
        return null;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public boolean equals(Object o) {
        // Equality needs the same runtime class and matching ui, name, title, description and
        // child list, compared element by element in order.
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        UniverseServiceSection that = (UniverseServiceSection) o;

        if (!Objects.equals(ui, that.ui)) {
            return false;
        }
        if (!Objects.equals(name, that.name)) {
            return false;
        }
        if (!Objects.equals(title, that.title)) {
            return false;
        }
        if (!Objects.equals(description, that.description)) {
            return false;
        }
        return Objects.equals(parametersAndSections, that.parametersAndSections);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ui, name, title, description, parametersAndSections);
    }

    @Override
    public String toString() {
        return "UniverseServiceSection{ " + "ui=" + ui + ", name='" + name + '\'' + ", title='" + title + '\'' +
                ", description='" + description + '\'' + ", parametersAndSections=" + parametersAndSections + '}';
    }


    @Override
    public ArrayList<ErrorConcept> getValidationErrors() {
        // Returns a new list, empty when nothing is wrong. A missing title adds one error naming
        // the section. Errors from each non-null child are then appended in list order, so nested
        // sections contribute recursively. A null child list is skipped.
        ArrayList<ErrorConcept> errors = new ArrayList<>();

        if (this.title == null)
            errors.add(new ErrorConcept(ErrorConcept.GENERAL_ERROR, this.name + " title is null"));
        if (this.parametersAndSections != null) {
            parametersAndSections.stream().filter(p -> p != null).forEach(p -> {
                if (p.getValidationErrors() != null && p.getValidationErrors().size() > 0) {
                    errors.addAll(p.getValidationErrors());
                }
            });
        }
        return errors;
    }
}
