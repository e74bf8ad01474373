/*
 * Pairs a model ObjectNode with an optional list of validation errors, and gives equality over
 * both.
 */
package com.branonor.tais.controller.model;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.branonor.tais.persistence.model.ErrorConcept;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Updated app model together with its optional validation errors.
 */
public class UpdateAppModel {

    Optional<List<ErrorConcept>> errors;
    ObjectNode model;

    public UpdateAppModel(Optional<List<ErrorConcept>> errors, ObjectNode model) {
        this.errors = errors;
        this.model = model;
    }

    /**
     * Leaves both fields null, so getErrors can return null instead of an empty Optional.
     */
    public UpdateAppModel() {
    }

    public Optional<List<ErrorConcept>> getErrors() {
        return errors;
    }

    public void setErrors(Optional<List<ErrorConcept>> errors) {
        this.errors = errors;
    }

    public ObjectNode getModel() {
        return model;
    }

    public void setModel(ObjectNode model) {
        this.model = model;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UpdateAppModel that = (UpdateAppModel) o;
        // Equal when both the Optional errors and the model nodes are equal. hashCode hashes the
        // same pair.
        return Objects.equals(errors, that.errors) &&
                Objects.equals(model, that.model);
    }

    @Override
    public int hashCode() {
        return Objects.hash(errors, model);
    }
}
