/*
 * Describes a deployable service: its name, model and version, container, networking, health
 * checks, secrets, volumes, lifecycle actions, placement constraints and a tree of configuration
 * sections, optionally linked to a parent configuration. Lombok's @Data supplies the accessors,
 * while equals and hashCode are written by hand. Section lookups flatten the nested section tree
 * recursively. Parameter lookups walk the same tree, recording the sections that list a given
 * parameter. toDeployment produces a bare Marathon App skeleton.
 */
package com.branonor.tais.persistence.model.service;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.branonor.tais.persistence.model.Concept;
import com.branonor.tais.persistence.model.ID;
import com.branonor.tais.persistence.model.service.action.Action;
import com.branonor.tais.persistence.model.service.container.DockerRunner;
import com.branonor.tais.persistence.model.service.container.ServiceContainer;
import com.branonor.tais.persistence.model.service.discovery.ServiceExposition;
import com.branonor.tais.persistence.model.service.healthCheck.ServiceHealthCheck;
import com.branonor.tais.persistence.model.service.networking.ServiceNetworking;
import com.branonor.tais.persistence.model.service.prerequisites.Prerequisite;
import com.branonor.tais.persistence.model.service.secret.ServiceSecret;
import com.branonor.tais.persistence.model.service.sso.SSOModel;
import com.branonor.tais.persistence.model.service.uninstall.UninstallConfiguration;
import com.branonor.tais.persistence.model.service.volume.VolumePersistent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.Data;

import mesosphere.marathon.client.model.v2.App;

import org.springframework.util.StringUtils;

@Data
public class ServiceConfiguration extends Concept {

    @ID
    private String serviceName;

    @ID
    private String model;

    @ID
    private String version;

    /**
     * Mapped to the JSON key "abstract" because that word is reserved in Java and cannot name a
     * field.
     */
    @JsonProperty("abstract")
    private Boolean isAbstract;

    private String description;

    // Health checks
    private ServiceHealthCheck healthChecks;

    private ServiceNetworking networking;

    private ServiceContainer container;

    private ServiceSecret secrets;

    private UninstallConfiguration uninstall;

    private Collection<VolumePersistent> persistentVolumes;

    /**
     * Starts empty rather than null, so getSectionByName works on a newly built instance.
     */
    private List<ServiceConfigurationSection> serviceConfigurationSections = new ArrayList<>();

    private List<Action> update;

    private List<Action> restart;

    private List<String> args;

    private List<String> acceptedResourceRoles;

    /**
     * Accepts a single flat constraint array as well as a list of them, through
     * ConstraintsDeserializer.
     */
    @JsonDeserialize(using = ConstraintsDeserializer.class)
    private List<List<String>> constraints;

    private SSOModel sso;

    private List<Prerequisite> prerequisites;

    private Boolean framework;

    private Boolean highAvailability;

    private List<Action> preInstall;

    private List<Action> postInstall;

    private ServiceExposition discovery;



    //Configuration of the parent Service Configuration
    private DescriptorIdentifier parentConfiguration;

    public ServiceConfiguration() {
    }

    public ServiceConfiguration(String serviceName, String model, String version) {
        this.serviceName = serviceName;
        this.model = model;
        this.version = version;
    }

    /**
     * Same as the three-argument form, additionally recording the parent descriptor.
     */
    public ServiceConfiguration(String serviceName, String model, String version, DescriptorIdentifier parent) {
        this.serviceName = serviceName;
        this.model = model;
        this.version = version;
        this.parentConfiguration = parent;
    }

    @Override
    public String describe() {
        // The service name alone serves as the description.
        return this.serviceName;
    }

    /**
     * A missing abstract flag reads as false, so callers never receive null.
     */
    public Boolean getIsAbstract() {
        return isAbstract != null && isAbstract;
    }

    /**
     * Returns an App with empty, mutable env and label maps and no upgrade strategy. None of this
     * configuration's fields are copied into it.
     */
    @JsonIgnore
    public App toDeployment(){
        App deployment = new App();

        Map<String, Object> env = new HashMap<>();
        Map<String, String> labels = new HashMap<>();

        deployment.setEnv(env);
        deployment.setLabels(labels);
        deployment.setUpgradeStrategy(null);

        return deployment;
    }

    @JsonIgnore
    public boolean hasAnyDockerRunner(){
        // False when there is no container or no runner collection; otherwise true if any runner
        // is a DockerRunner.
        if( (getContainer() != null) && (getContainer().getRunners() != null)) {
            return getContainer().getRunners().stream()
                    .anyMatch(r -> r instanceof DockerRunner);
        } else {
            return false;
        }
    }

    @JsonIgnore
    public Optional<ServiceConfigurationSection> getSectionByName(String queryName) {
        // Top-level sections are searched before nested ones, so a top-level name wins over a
        // nested duplicate. queryName must be non-null.
        return extractSections(this.serviceConfigurationSections).stream()
                .filter(s -> queryName.equals(s.getName()))
                .findFirst();
    }

    /**
     * Flattens the tree level by level within each subtree: for [A(children A1), B] it returns [A,
     * B, A1]. The input list itself is not modified.
     */
    private List<ServiceConfigurationSection> extractSections(List<ServiceConfigurationSection> sections) {
        List<ServiceConfigurationSection> allSections = new ArrayList<>();
        allSections.addAll(sections);
        sections.forEach(section -> {
            if(section.getSections()!= null && !section.getSections().isEmpty()) {
                allSections.addAll(extractSections(section.getSections()));
            }
        });
        return allSections;
    }

    @JsonIgnore
    public boolean existsParameterInAnySection(String parameterName) {
        // True when the parameter appears in a section at any depth. A blank or null name gives
        // false.
        ArrayList<ServiceConfigurationSection> sectionWhereParamExits = new ArrayList<>();
        extractSectionsByParameterName(parameterName, sectionWhereParamExits);
        return sectionWhereParamExits != null && sectionWhereParamExits.size() > 0;
    }

    @JsonIgnore
    private void extractSectionsByParameterName(String parameterName, ArrayList<ServiceConfigurationSection> sec) {
        // hasText rejects null, empty and whitespace-only names, and a null section list is
        // skipped entirely.
        if(StringUtils.hasText(parameterName) && this.getServiceConfigurationSections() != null) {
            this.getServiceConfigurationSections().stream().forEach(s -> evaluateParameterInSection(parameterName, s, sec));
        }
    }

    @JsonIgnore
    private boolean evaluateParameterInSection(String parameterName, ServiceConfigurationSection s, ArrayList<ServiceConfigurationSection> sec) {
        boolean found = false;
        // A section that lists the parameter directly is recorded, and its subsections are not
        // searched.
        if(s.getAppParameterList() != null && s.getAppParameterList().stream().anyMatch(p -> parameterName.equals(p.getName()))) {
            sec.add(s);
            return true;
        } else if(s.getSections() != null) {
            s.getSections().stream().forEach(ss -> {
                boolean foundInSection = evaluateParameterInSection(parameterName, ss, sec);
                if(foundInSection) {
                    sec.add(ss);
                }
            });
        }
        // Stays false unless s itself lists the parameter. Matches in descendants are recorded in
        // sec only and do not change this result.
        return found;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServiceConfiguration that = (ServiceConfiguration) o;
        // Compares this class's own fields only, without calling super.equals. discovery takes no
        // part in the comparison.
        return framework == that.framework &&
                Objects.equals(serviceName, that.serviceName) &&
                Objects.equals(model, that.model) &&
                Objects.equals(description, that.description) &&
                Objects.equals(isAbstract, that.isAbstract) &&
                Objects.equals(healthChecks, that.healthChecks) &&
                Objects.equals(networking, that.networking) &&
                Objects.equals(container, that.container) &&
                Objects.equals(secrets, that.secrets) &&
                Objects.equals(persistentVolumes, that.persistentVolumes) &&
                Objects.equals(serviceConfigurationSections, that.serviceConfigurationSections) &&
                Objects.equals(uninstall, that.uninstall) &&
                Objects.equals(update, that.update) &&
                Objects.equals(args, that.args) &&
                Objects.equals(sso, that.sso) &&
                Objects.equals(preInstall, that.preInstall) &&
                Objects.equals(postInstall, that.postInstall) &&
                Objects.equals(acceptedResourceRoles, that.acceptedResourceRoles) &&
                Objects.equals(constraints, that.constraints) &&
                Objects.equals(prerequisites, that.prerequisites) &&
                Objects.equals(highAvailability, that.highAvailability) &&
                Objects.equals(version, that.version) &&
                Objects.equals(restart, that.restart) &&
                Objects.equals(parentConfiguration, that.parentConfiguration);

    }

    @Override
    public int hashCode() {

        // Hashes the fields that equals compares, so equal instances get equal hash codes.
        return Objects.hash(serviceName, model, description, isAbstract, healthChecks, networking, container, secrets,
                framework, persistentVolumes, uninstall, serviceConfigurationSections, update, restart, args,
                constraints, acceptedResourceRoles, sso, prerequisites, highAvailability, preInstall, postInstall,
                version, restart, parentConfiguration);
    }
}
