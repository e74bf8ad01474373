/*
 * Carries the result of building a Marathon App definition: a list of ErrorConcept errors and an
 * Optional App. A field that the chosen constructor does not set stays null, including the
 * Optional itself, so callers must check for null before calling Optional methods. equals and
 * hashCode compare both fields through Objects, which accepts nulls.
 */
package com.branonor.tais.service.model;

import com.branonor.tais.persistence.model.ErrorConcept;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import mesosphere.marathon.client.model.v2.App;

public class DeploymentMarathonJsonModel {

    private List<ErrorConcept> errors;

    private Optional<App> marathonJson;

    /**
     * Leaves marathonJson null rather than Optional.empty().
     */
    public DeploymentMarathonJsonModel(List<ErrorConcept> errors) {
        this.errors = errors;
    }

    public DeploymentMarathonJsonModel(List<ErrorConcept> errors, Optional<App> marathonJson) {

        this.errors = errors;
        this.marathonJson = marathonJson;
    }

    /**
     * Leaves errors null, not an empty list.
     */
    public DeploymentMarathonJsonModel(Optional<App> marathonJson) {

        this.marathonJson = marathonJson;
    }

    public List<ErrorConcept> getErrors() {
        return errors;
    }

    public void setErrors(List<ErrorConcept> errors) {
        this.errors = errors;
    }

    public Optional<App> getMarathonJson() {
        return marathonJson;
    }

    public void setMarathonJson(Optional<App> marathonJson) {
        this.marathonJson = marathonJson;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DeploymentMarathonJsonModel that = (DeploymentMarathonJsonModel) o;
        return Objects.equals(errors, that.errors) &&
                Objects.equals(marathonJson, that.marathonJson);
    }

    /**
     * Uses the same two fields as equals, so equal instances hash alike.
     */
    @Override
    public int hashCode() {

        return Objects.hash(errors, marathonJson);
    }

    @Override
    public String toString() {
        return "DeploymentMarathonJsonModel{" +
                "errors=" + errors +
                ", marathonJson=" + marathonJson +
                '}';
    }
}
