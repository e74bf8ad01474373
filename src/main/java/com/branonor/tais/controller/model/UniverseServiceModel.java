/*
 * Reads a service descriptor from JSON, ignoring unknown keys, and turns it into one JSON object.
 * getAsJsonNode fills that object in three steps: the descriptor's own values go under "data", a
 * schema built from the service sections goes under "parameters", and the parent identifier goes
 * under "parent". Reading the fields is the only thing the conversion does to the model, so it can
 * be called many times. getFunctionalValidationErrors checks the required fields separately and
 * adds each section's own errors.
 */
package com.branonor.tais.controller.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.branonor.tais.persistence.model.ErrorConcept;
import com.branonor.tais.persistence.model.service.ConstraintsDeserializer;
import com.branonor.tais.persistence.model.service.DescriptorIdentifier;
import com.branonor.tais.persistence.model.service.action.Action;
import com.branonor.tais.persistence.model.service.container.ServiceContainer;
import com.branonor.tais.persistence.model.service.discovery.ServiceExposition;
import com.branonor.tais.persistence.model.service.healthCheck.ServiceHealthCheck;
import com.branonor.tais.persistence.model.service.networking.ServiceNetworking;
import com.branonor.tais.persistence.model.service.prerequisites.Prerequisite;
import com.branonor.tais.persistence.model.service.secret.ServiceSecret;
import com.branonor.tais.persistence.model.service.sso.SSOModel;
import com.branonor.tais.persistence.model.service.uninstall.UninstallConfiguration;
import com.branonor.tais.persistence.model.service.volume.VolumePersistent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Service descriptor model, converted to json schema data through {@link #getAsJsonNode()}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class UniverseServiceModel {

    @JsonIgnore
    private final Logger log = LoggerFactory.getLogger(getClass());

    private String serviceName;
    private String model;
    private String version;
    /**
     * "abstract" is a Java keyword, so the JSON name is mapped onto isAbstract.
     */
    @JsonProperty("abstract")
    private Boolean isAbstract;
    private String description;
    private ServiceHealthCheck healthChecks;
    private ServiceNetworking networking;
    private ServiceContainer container;
    private Collection<VolumePersistent> persistentVolumes;
    private ServiceSecret secrets;
    private UninstallConfiguration uninstall;
    private List<Action> update;
    private List<Action> restart;
    /**
     * Starts empty, so a descriptor without this key produces an empty "properties" object.
     */
    private List<UniverseServiceSection> serviceSections = new ArrayList<>();
    private List<String> args;
    private List<String> acceptedResourceRoles;
    /**
     * Bound through ConstraintsDeserializer rather than Jackson's default list binding.
     * getAsJsonNode writes it only when it is non-empty.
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
    /**
     * Written under the top-level "parent" key of getAsJsonNode, not inside "data".
     */
    private DescriptorIdentifier parent;

    /**
     * Hand-written, so Lombok does not generate equals or hashCode. The logger is left out of
     * both.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is compared rather than using instanceof, so a subclass instance never equals a
        // plain UniverseServiceModel.
        if (o == null || getClass() != o.getClass()) return false;
        UniverseServiceModel that = (UniverseServiceModel) o;
        // Objects.equals hands each field to its own equals. For the List fields this means
        // element order matters, so [a, b] and [b, a] are not equal.
        return framework == that.framework &&
                Objects.equals(serviceName, that.serviceName) &&
                Objects.equals(model, that.model) &&
                Objects.equals(description, that.description) &&
                Objects.equals(isAbstract, that.isAbstract) &&
                Objects.equals(healthChecks, that.healthChecks) &&
                Objects.equals(networking, that.networking) &&
                Objects.equals(container, that.container) &&
                Objects.equals(persistentVolumes, that.persistentVolumes) &&
                Objects.equals(secrets, that.secrets) &&
                Objects.equals(uninstall, that.uninstall) &&
                Objects.equals(serviceSections, that.serviceSections) &&
                Objects.equals(update, that.update) &&
                Objects.equals(acceptedResourceRoles, that.acceptedResourceRoles) &&
                Objects.equals(args, that.args) &&
                Objects.equals(constraints, that.constraints) &&
                Objects.equals(sso, that.sso) &&
                Objects.equals(postInstall, that.postInstall) &&
                Objects.equals(preInstall, that.preInstall) &&
                Objects.equals(prerequisites, that.prerequisites) &&
                Objects.equals(highAvailability, that.highAvailability) &&
                Objects.equals(discovery, that.discovery) &&
                Objects.equals(version, that.version) &&
                Objects.equals(restart, that.restart) &&
                Objects.equals(parent, that.parent);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so two models that compare equal also
        // produce the same hash in hash-based collections.
        return Objects.hash(serviceName, model, description, isAbstract, healthChecks, networking, container,
                persistentVolumes, secrets, serviceSections, uninstall, framework, update, restart, args,
                acceptedResourceRoles, constraints, sso, prerequisites, highAvailability, preInstall, postInstall,
                discovery, version, restart, parent);
    }

    /**
     * Jackson needs this no-argument constructor to create the instance before it fills fields
     * through the setters that Lombok generates.
     */
    public UniverseServiceModel() { }

    @JsonIgnore
    public JsonNode getAsJsonNode() throws IllegalArgumentException {
        // Passes withUi as true, and it is handed on to each section's getAsSchema.
        return getAsJsonNode(true);
    }

    /**
     * The output always has keys in the order data, parameters, parent, because ObjectNode keeps
     * insertion order. An IOException while building the static data is logged and not rethrown.
     * In that case "data" is missing, but "parameters" and "parent" are still written.
     */
    @JsonIgnore
    public JsonNode getAsJsonNode(boolean withUi) throws IllegalArgumentException {
        // NON_NULL applies only to values converted through this mapper.
        ObjectMapper om = new ObjectMapper();
        om.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Each of the three helpers below adds one top-level key to this node.
        ObjectNode serviceNode = JsonNodeFactory.instance.objectNode();

        // Only IOException is caught here. It can come from the typed writeValueAsString and
        // readTree calls. An IllegalArgumentException from convertValue is not caught and leaves
        // getAsJsonNode, as its throws clause declares.
        try {
            parseUniverseModelStaticData(om, serviceNode);
        } catch (IOException e) {
            log.error("Unable to parse model static data, message: {}", e.getMessage());
            // The full stack trace is logged only at debug level. The error line carries just the
            // message.
            log.debug("Unable to parse model static data", e);
        }

        // This step cannot fail on IOException, so "parameters" is written even when "data" was
        // dropped.
        parseUniverseModelSectionsAndParams(serviceNode, withUi);

        parseParent(om, serviceNode);

        return serviceNode;
    }

    /**
     * Builds {"type":"object","additionalProperties":false,"properties":{<section name>: <section
     * schema>}}. additionalProperties false rejects any section key that is not listed. If two
     * sections share a name, the later one replaces the earlier.
     */
    private void parseUniverseModelSectionsAndParams(ObjectNode serviceNode, boolean withUi) {
        // Keys are the values returned by getName. For example, sections named "service" and
        // "node" give {"service": {...}, "node": {...}}.
        ObjectNode properties = JsonNodeFactory.instance.objectNode();

        // Needed because a JSON null for serviceSections, or a call to the setter, replaces the
        // empty list set at declaration with null.
        if (this.getServiceSections() != null) {
            for (UniverseServiceSection sec : this.getServiceSections()){
                properties.set(sec.getName(), sec.getAsSchema(withUi));
            }
        }

        ObjectNode paramsNode = JsonNodeFactory.instance.objectNode();
        paramsNode.set("type", JsonNodeFactory.instance.textNode("object"));
        paramsNode.set("additionalProperties", JsonNodeFactory.instance.booleanNode(false));
        paramsNode.set("properties", properties);

        serviceNode.set("parameters", paramsNode);
    }

    /**
     * Fields that are null are left out, and args, acceptedResourceRoles and constraints are also
     * left out when empty. "data" is attached only after every field succeeds, so an exception
     * part way through drops the whole node.
     */
    private void parseUniverseModelStaticData(ObjectMapper om, ObjectNode serviceNode) throws IOException {
        // Keys in "data" follow the order of the checks below, not the order of the input JSON.
        ObjectNode dataNode = JsonNodeFactory.instance.objectNode();

        // Only null is checked, so an empty string is still written, for example "serviceName":
        // "".
        if (this.getServiceName() != null)
            dataNode.set("serviceName", JsonNodeFactory.instance.textNode(getServiceName()));
        if (this.getModel() != null)
            dataNode.set("model", JsonNodeFactory.instance.textNode(getModel()));
        if (this.getVersion() != null)
            dataNode.set("version", JsonNodeFactory.instance.textNode(getVersion()));
        if (this.getDescription() != null)
            dataNode.set("description", JsonNodeFactory.instance.textNode(getDescription()));
        // The Boolean is unboxed into booleanNode only after the null check, which avoids a
        // NullPointerException for a missing flag.
        if (this.getIsAbstract() != null)
            dataNode.set("abstract", JsonNodeFactory.instance.booleanNode(getIsAbstract()));
        if (this.getFramework() != null)
            dataNode.set("framework", JsonNodeFactory.instance.booleanNode(getFramework()));
        if (this.getHighAvailability() != null)
            dataNode.set("highAvailability", JsonNodeFactory.instance.booleanNode(getHighAvailability()));
        // Converted through om, so null fields inside the nested object are left out because of
        // NON_NULL. The typed Action and Prerequisite lists below behave differently and keep
        // their nulls.
        if (this.getHealthChecks() != null)
            dataNode.set("healthChecks", om.convertValue(this.getHealthChecks(), JsonNode.class));
        if (this.getNetworking() != null)
            dataNode.set("networking", om.convertValue(this.getNetworking(), JsonNode.class));
        if (this.getContainer() != null)
            dataNode.set("container", om.convertValue(this.getContainer(), JsonNode.class));
        // Unlike args below, an empty collection is still written here, as [].
        if (this.getPersistentVolumes() != null)
            dataNode.set("persistentVolumes", om.convertValue(this.getPersistentVolumes(), JsonNode.class));
        if (this.getSecrets() != null)
            dataNode.set("secrets", om.convertValue(this.getSecrets(), JsonNode.class));
        if (this.getUninstall() != null)
            dataNode.set("uninstall", om.convertValue(this.getUninstall(), JsonNode.class));
        if (this.getUpdate() != null) {
            // Written through a writer typed as List<Action>, so Jackson uses the declared element
            // type rather than only each element's runtime class. This fresh mapper has the
            // default inclusion, so null fields inside the actions are kept as JSON nulls. The
            // same applies to restart, preInstall, postInstall and prerequisites.
            String typedUpdate = new ObjectMapper().writerFor(new TypeReference<List<Action>>(){})
                    .writeValueAsString(this.getUpdate());
            // readTree parses the string back into a tree. NON_NULL does not apply to this step,
            // so nulls written by the fresh mapper stay in the result.
            dataNode.set("update", om.readTree(typedUpdate));
        }
        if (this.getRestart() != null) {
            String typedRestart = new ObjectMapper().writerFor(new TypeReference<List<Action>>(){})
                    .writeValueAsString(this.getRestart());
            dataNode.set("restart", om.readTree(typedRestart));
        }
        if (this.getPreInstall() != null) {
            String typedPre = new ObjectMapper().writerFor(new TypeReference<List<Action>>(){})
                    .writeValueAsString(this.getPreInstall());
            dataNode.set("preInstall", om.readTree(typedPre));
        }
        if (this.getPostInstall() != null) {
            String typedPost = new ObjectMapper().writerFor(new TypeReference<List<Action>>(){})
                    .writeValueAsString(this.getPostInstall());
            dataNode.set("postInstall", om.readTree(typedPost));
        }
        // args = [] gives no "args" key, while args = ["-v"] gives "args": ["-v"].
        if (this.getArgs() != null && this.getArgs().size() > 0)
            dataNode.set("args", om.convertValue(this.getArgs(), ArrayNode.class));
        if (this.getAcceptedResourceRoles() != null && this.getAcceptedResourceRoles().size() > 0)
            dataNode.set("acceptedResourceRoles", om.convertValue(this.getAcceptedResourceRoles(), ArrayNode.class));
        // The nested lists become an array of arrays, for example [["a", "b"]].
        if (this.getConstraints() != null && this.getConstraints().size() > 0)
            dataNode.set("constraints", om.convertValue(this.getConstraints(), ArrayNode.class));
        if (this.getSso() != null)
            dataNode.set("sso", om.convertValue(this.getSso(), JsonNode.class));
        // Same typed-writer path as the action lists, so an empty list is written as [] here.
        if (this.getPrerequisites() != null) {
            String typedList = new ObjectMapper().writerFor(new TypeReference<List<Prerequisite>>(){})
                    .writeValueAsString(this.getPrerequisites());
            dataNode.set("prerequisites", om.readTree(typedList));
        }
        if (this.getDiscovery() != null)
            dataNode.set("discovery", om.convertValue(this.getDiscovery(), JsonNode.class));

        // Reached only if every conversion above returned without throwing.
        serviceNode.set("data", dataNode);
    }

    /**
     * Always sets "parent". When parent is null, convertValue returns null and ObjectNode stores
     * it as a JSON null.
     */
    private void parseParent(ObjectMapper om, ObjectNode serviceNode) {
        serviceNode.set("parent", om.convertValue(parent, JsonNode.class));
    }

    @JsonIgnore
    public List<ErrorConcept> getFunctionalValidationErrors() {
        List<ErrorConcept> errors = new ArrayList<>();

        // Only the presence of networking is checked here, not its content.
        if (networking == null) {
            errors.add(new ErrorConcept(ErrorConcept.GENERAL_ERROR,
                    "Networking data field must be not null"));
        }
        // hasText also rejects empty and whitespace-only values, so "  " fails this check even
        // though the message speaks of null.
        if (!StringUtils.hasText(serviceName)) {
            errors.add(new ErrorConcept(ErrorConcept.GENERAL_ERROR,
                    "Service name field must be not null"));
        }
        if (!StringUtils.hasText(model)) {
            errors.add(new ErrorConcept(ErrorConcept.GENERAL_ERROR,
                    "Service model field must be not null"));
        }
        // Section errors are added after the field errors, in the order the sections are listed.
        if (this.getServiceSections() != null) {
            this.getServiceSections().stream().forEach(s -> errors.addAll(s.getValidationErrors()));
        }

        return errors;
    }

}
