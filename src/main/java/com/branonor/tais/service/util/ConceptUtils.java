/*
 * Converts service descriptors between a stored ServiceConfiguration, a JSON descriptor and the
 * UniverseServiceModel used by the controller layer, and derives Marathon health checks. The
 * configuration path copies bean properties, indexes the known parameters by uuid and rebuilds the
 * section tree through parseServiceSectionToUniverseModel, which recurses into nested sections.
 * The JSON path maps the "data" node directly, then walks "/parameters/properties" with
 * extractSections, recursing on entries typed "object", and finally reads the optional "parent"
 * identifier. The static ObjectMapper, set to ignore unknown properties, is used by
 * extractSections and extractParentFromDescriptor.
 */
package com.branonor.tais.service.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branonor.tais.controller.model.UniverseServiceModel;
import com.branonor.tais.controller.model.UniverseServiceParameter;
import com.branonor.tais.controller.model.UniverseServiceSection;
import com.branonor.tais.persistence.model.ServiceConfigurationParameter;
import com.branonor.tais.persistence.model.service.DescriptorIdentifier;
import com.branonor.tais.persistence.model.service.ServiceConfiguration;
import com.branonor.tais.persistence.model.service.ServiceConfigurationComponent;
import com.branonor.tais.persistence.model.service.ServiceConfigurationSection;
import com.branonor.tais.persistence.model.service.ui.SectionUI;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import mesosphere.marathon.client.model.v2.HealthCheck;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

/**
 * Utility methods
 */
public class  ConceptUtils {


    private static final Logger logger = LoggerFactory.getLogger(ConceptUtils.class);

    private static ObjectMapper mapper = new ObjectMapper();

    static {
        // With FAIL_ON_UNKNOWN_PROPERTIES off, descriptor JSON may carry fields the target classes
        // lack; they are dropped instead of raising a JsonProcessingException, so one extra key
        // does not cost a whole parameter.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }


    /**
     * Method that transforms a serviceConcept into a Universe model.
     *
     * @param serviceConcept the service configuration
     * @param serviceParameters the known service parameters
     * @return the Universe model
     */
    public static UniverseServiceModel toUniverseServiceModel(ServiceConfiguration serviceConcept, List<ServiceConfigurationParameter> serviceParameters) {

        UniverseServiceModel serviceToReturn = new UniverseServiceModel();

        // The "parent" property is skipped here; the model's parent is assigned only at the end,
        // from getParentConfiguration.
        BeanUtils.copyProperties(serviceConcept, serviceToReturn, "parent");

        // Known parameters indexed by uuid; a later parameter with the same uuid replaces an
        // earlier one, and section entries are matched against these keys.
        Map<String, ServiceConfigurationParameter> knowledgeParams = new HashMap<>();
        for (ServiceConfigurationParameter param : serviceParameters) {
            knowledgeParams.put(param.getUuid(), param);
        }

        //Translate Sections to universe equivalent.
        serviceToReturn.setServiceSections(
                serviceConcept.getServiceConfigurationSections()
                        .stream()
                        .map( section -> {
                            // Each top-level section gets the full index and the whole
                            // configuration, so an entry naming another section can be resolved
                            // anywhere in the configuration.
                            return parseServiceSectionToUniverseModel(knowledgeParams, section, serviceConcept);
                        })
                        .collect(Collectors.toList()));

        serviceToReturn.setParent(serviceConcept.getParentConfiguration());
        return serviceToReturn;
    }


    /**
     * Converts a Universe service Json in to a Universe Service Model
     * @param descriptor Json Object
     * @return Universe model
     * @throws JsonProcessingException if the descriptor cannot be parsed
     */
    public static Optional<UniverseServiceModel> toUniverseServiceModel(JsonNode descriptor) throws JsonProcessingException {

        // A mapper local to this method, configured like the static one, maps the "data" node.
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try {
            // A descriptor without data has no model.
            if (!descriptor.hasNonNull("data")) {
                // Only a missing or JSON-null "data" node gives an empty result without an
                // exception.
                return Optional.empty();
            }
            //let's try mapping directly the whole basics
            UniverseServiceModel universeServiceModel = mapper.treeToValue(descriptor.get("data"), UniverseServiceModel.class);



            // When this path does not exist, at() returns a missing node with no field names, so
            // the loop adds nothing and the model keeps only what "data" supplied.
            JsonNode jsonSchema = descriptor.at("/parameters/properties");
            Iterator<String> jsonKeys = jsonSchema.fieldNames();
            while (jsonKeys.hasNext()) {
                String sectionName = jsonKeys.next();
                UniverseServiceSection section = extractSections(sectionName, jsonSchema.get(sectionName));
                // Schema sections are appended in key order after any sections already mapped from
                // "data".
                universeServiceModel.getServiceSections().add(section);
            }

            /* Set the parent descriptor, if any */
            extractParentFromDescriptor(descriptor).ifPresent(universeServiceModel::setParent);

            return Optional.ofNullable(universeServiceModel);
        } catch (JsonProcessingException e) {
            logger.error("Unable to parse universe descriptor, message: {}", e.getMessage());
            logger.debug("Unable to parse universe descriptor", e);
            // Logged at error with the message and at debug with the stack trace, then rethrown so
            // the caller still sees the parse failure.
            throw e;
        }
    }

    /**
     * Builds sections recursively. Entries typed "object" become nested sections and the rest
     * become parameters named by their key. A node without "properties" becomes a single parameter
     * named from its own "name" field, or by its key when it has none. An entry that fails to
     * parse is logged and left out, and the section is still returned.
     */
    private static UniverseServiceSection extractSections(String name, JsonNode section) {
        UniverseServiceSection parent = new UniverseServiceSection();
        // Title, description and ui stay null when the node lacks them or holds JSON null.
        parent.setTitle(section.hasNonNull("title") ? section.get("title").asText() : null);
        parent.setName(name);
        parent.setDescription(section.hasNonNull("description") ? section.get("description").asText() : null);
        parent.setUi(section.hasNonNull("ui") ? new ObjectMapper().convertValue(section.get("ui"), SectionUI.class) : null);

        JsonNode jsonSchema = section.get("properties");
        if (jsonSchema != null) {

            Iterator<String> jsonKeys = jsonSchema.fieldNames();

            jsonKeys.forEachRemaining( (sectionName) -> {
                JsonNode element = jsonSchema.get(sectionName);
                // Only an explicit "type" of "object" makes a nested section; any other entry,
                // even one with its own "properties", is mapped as a parameter. Example: {"port":
                // {"type": "integer"}, "net": {"type": "object", "properties": {...}}} yields
                // parameter port, then nested section net.
                if (element.has("type") && "object".equals(element.get("type").asText())) {
                    parent.getParametersAndSections().add(extractSections(sectionName, element));
                } else {
                    UniverseServiceParameter universeServiceParameter = null;
                    try {
                        universeServiceParameter = mapper.treeToValue(element, UniverseServiceParameter.class);
                        // The parameter is named by its key, whatever name the JSON held.
                        universeServiceParameter.setName(sectionName);
                        parent.getParametersAndSections().add(universeServiceParameter);
                    } catch (JsonProcessingException e) {
                        logger.error("Unable to parse UniverseServiceParameter <{}> from section <{}>: {}", element, sectionName, e.getMessage());
                        logger.debug("Unable to parse UniverseServiceParameter", e);
                    }
                }
            });
        } else {
            UniverseServiceParameter universeServiceParameter = null;
            try {
                universeServiceParameter = mapper.treeToValue(section, UniverseServiceParameter.class);
                universeServiceParameter.setName(section.hasNonNull("name") ? section.get("name").asText() : name);
                parent.getParametersAndSections().add(universeServiceParameter);
            } catch (JsonProcessingException e) {
                logger.error("Unable to parse parameter json at first level, message: {}", e.getMessage());
                logger.debug("Unable to parse parameter json at first level", e);
            }
        }
        return parent;
    }


    /**
     * Returns null rather than an empty list when the configuration has no health checks, so
     * callers must check for null.
     */
    public static List<HealthCheck> toMarathonHealthChecks(ServiceConfiguration serviceConcept) {

        List<HealthCheck> output = null;
        if (serviceConcept.getHealthChecks()!=null) {
            output = serviceConcept.getHealthChecks().toMarathonHealthCheck();
        }

        return output;

    }

    /**
     * Builds one section of the Universe tree. When the section lists app parameters, each entry
     * is resolved in list order: a name found in knowledgeParams becomes a parameter, otherwise a
     * section of that name anywhere in the configuration becomes a nested section, and a name
     * matching neither is dropped. With a null or empty parameter list, the child sections are
     * converted instead.
     */
    private static UniverseServiceSection parseServiceSectionToUniverseModel(
                    Map<String, ServiceConfigurationParameter> knowledgeParams, ServiceConfigurationSection section,
                    ServiceConfiguration serviceConfiguration) {
        UniverseServiceSection universeSection = new UniverseServiceSection();
        BeanUtils.copyProperties(section, universeSection);


        //If this section has parameters, Parse them, otherwise parse sections
        if ((section.getAppParameterList() != null) && (section.getAppParameterList().size() > 0)) {
            section.getAppParameterList().forEach( (e) -> {
                // The entry's name is looked up in the index that is keyed by parameter uuid.
                if (knowledgeParams.get(e.getName()) != null) {
                    Optional<ServiceConfigurationComponent> component = section.getParameterInSession(e.getName());
                    if (component.isPresent()) {
                        UniverseServiceParameter universeParameter = new UniverseServiceParameter();

                        // Parameter fields come from the known parameter, while the section entry
                        // is copied into a new ServiceConfigurationComponent and attached as ui,
                        // so the entry object itself is not placed in the model.
                        BeanUtils.copyProperties(knowledgeParams.get(component.get().getName()), universeParameter);
                        ServiceConfigurationComponent scc = new ServiceConfigurationComponent();
                        BeanUtils.copyProperties(e, scc);
                        universeParameter.setUi(scc);
                        universeSection.getParametersAndSections().add(universeParameter);
                    }
                } else {
                    //If not, may be a section
                    ServiceConfigurationSection scs = serviceConfiguration.getSectionByName(e.getName()).orElse(null);
                    if (scs != null) {
                        universeSection.getParametersAndSections().add(parseServiceSectionToUniverseModel(knowledgeParams, scs, serviceConfiguration));
                    }

                }

            });
        } else {
            if (section.getSections()!=null) {
                section.getSections().forEach( (s) -> {
                    universeSection.getParametersAndSections().add(parseServiceSectionToUniverseModel(knowledgeParams, s, serviceConfiguration));
                });
            }
        }

        return universeSection;
    }

    /**
     * Reads the optional "parent" node into a DescriptorIdentifier with the static mapper; an
     * absent node gives an empty result, and a mapping error propagates as
     * JsonProcessingException.
     */
    public static Optional<DescriptorIdentifier> extractParentFromDescriptor(JsonNode descriptor)
            throws JsonProcessingException {

        JsonNode parentNode = descriptor.get("parent");
        if (parentNode != null) {
            return Optional.ofNullable(mapper.treeToValue(parentNode, DescriptorIdentifier.class));
        }

        return Optional.empty();

    }

}
