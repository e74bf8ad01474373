package com.branonor.tais.persistence.model.service;

import com.branonor.tais.persistence.model.service.ui.SectionUI;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A section of a service configuration. Its components name either a parameter (by uuid) or a
 * sub-section (by name); the sub-sections themselves are held in sections.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServiceConfigurationSection implements Serializable {

    private String name;

    private String title;

    private String description;

    private SectionUI ui;

    private List<ServiceConfigurationComponent> appParameterList;

    private List<ServiceConfigurationSection> sections;

    @JsonIgnore
    public void setAppParametersList(List<ServiceConfigurationComponent> appParameterList) {
        this.appParameterList = appParameterList;
    }

    /**
     * The component of this section with the given name, if any.
     */
    public Optional<ServiceConfigurationComponent> getParameterInSession(String name) {
        if (appParameterList == null) {
            return Optional.empty();
        }
        return appParameterList.stream().filter(c -> name.equals(c.getName())).findFirst();
    }
}
