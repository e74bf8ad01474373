/*
 * Holds a serializable value object of four fields (name, relatedTo, a visible map and an
 * updatable flag), with plain accessors, value-based equality and a readable toString.
 */
package com.branonor.tais.persistence.model.service;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

import lombok.NoArgsConstructor;

/**
 * Lombok adds a no-argument constructor that leaves every field null. The shorter constructors
 * likewise leave the fields they omit null.
 */
@NoArgsConstructor
public class ServiceConfigurationComponent implements Serializable {

    private String name;

    private String relatedTo;

    /**
     * Java serialization of this object succeeds only if the map and its values are themselves
     * serializable.
     */
    private Map<String, Object> visible;

    /**
     * Boxed, so an unset value stays null, distinct from false.
     */
    private Boolean updatable;

    public ServiceConfigurationComponent(String name) {
        this.name = name;
    }

    public ServiceConfigurationComponent(String name, String relatedTo, Map<String, Object> visible) {
        this.name = name;
        this.relatedTo = relatedTo;
        this.visible = visible;
    }

    public ServiceConfigurationComponent(String name, String relatedTo, Map<String, Object> visible, Boolean updatable) {
        this.name = name;
        this.relatedTo = relatedTo;
        this.visible = visible;
        this.updatable = updatable;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRelatedTo() {
        return relatedTo;
    }

    public void setRelatedTo(String relatedTo) {
        this.relatedTo = relatedTo;
    }

    public Map<String, Object> getVisible() {
        return visible;
    }

    public void setVisible(Map<String, Object> visible) {
        this.visible = visible;
    }

    public Boolean getUpdatable() {
        return updatable;
    }

    public void setUpdatable(Boolean updatable) {
        this.updatable = updatable;
    }

    /**
     * Value equality over all four fields matches hashCode, so instances behave correctly as map
     * keys and set members.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServiceConfigurationComponent that = (ServiceConfigurationComponent) o;
        return Objects.equals(name, that.name) &&
                Objects.equals(relatedTo, that.relatedTo) &&
                Objects.equals(visible, that.visible) &&
                Objects.equals(updatable, that.updatable);
    }

    @Override
    public int hashCode() {

        return Objects.hash(name, relatedTo, visible, updatable);
    }

    /**
     * Quotes name and relatedTo, so a null value prints as 'null' and an empty string as ''.
     */
    @Override
    public String toString() {
        return new StringBuilder("ServiceConfigurationComponent{").append("name='").append(name).append('\'')
                .append(", relatedTo='").append(relatedTo).append('\'').append(", visible=").append(visible)
                .append(", updatable=").append(updatable).append('}').toString();
    }
}
