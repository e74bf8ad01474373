/*
 * Applies learned data to service configurations held in the rule engine's universe session. Each
 * public method first asks the knowledge configuration for that session, then looks up the service
 * configuration by name, model and version through the repository, and changes nothing when either
 * is absent. One path sets a new state on a copy of the configuration and writes the copy back.
 * The other takes a map from parameter internal name to an attribute map with description,
 * required, updatable and default entries. It updates matching existing parameters and the
 * configuration's section entries, then builds new parameters for keys that match no existing
 * parameter.
 */
package com.branonor.tais.service;

import com.branonor.tais.config.KnowledgeConfig;
import com.branonor.tais.persistence.model.Concept;
import com.branonor.tais.persistence.model.ConceptState;
import com.branonor.tais.persistence.model.Parameter;
import com.branonor.tais.persistence.model.ServiceConfigurationParameter;
import com.branonor.tais.persistence.model.service.ServiceConfiguration;
import com.branonor.tais.repository.KnowledgeRepository;
import com.branonor.tais.service.exception.ServiceConfigurationConflictException;
import com.branonor.tais.service.util.TypeInferenceUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.kie.api.runtime.KieSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LearningService {

    private final Logger log = LoggerFactory.getLogger(getClass());

    @Autowired
    private KnowledgeRepository knowledgeRepository;

    /**
     * Source of the universe KieSession; each public method reads it once per call and passes that
     * same session to every repository call it makes.
     */
    @Autowired
    private KnowledgeConfig knowledgeConfig;

    /**
     * Returns the repository's update result, or empty when there is no session or no matching
     * configuration. The state is set on a fresh ServiceConfiguration filled by bean property
     * copy, so the looked-up object's own state is never set here; only the copy is handed to
     * update.
     */
    public Optional<Concept> learnServiceConfiguration(String service, String model, String version, ConceptState state) {
        Optional<KieSession> session = knowledgeConfig.universeSession();
        if (session.isPresent()) {
            Optional<ServiceConfiguration> sc = knowledgeRepository
                    .findServiceConfigurationByNameAndModel(session.get(), service, model, version);
            if (sc.isPresent()) {
                Concept serviceConfiguration = sc.get();
                ServiceConfiguration modifiedServiceConfiguration = new ServiceConfiguration();
                BeanUtils.copyProperties(serviceConfiguration, modifiedServiceConfiguration);
                modifiedServiceConfiguration.setState(state);
                return knowledgeRepository.update(session.get(), modifiedServiceConfiguration);
            } else {
                return Optional.empty();
            }
        }
        return Optional.empty();

    }

    public List<Parameter> learnDescriptionsForParameters(String serviceName, String model, String version,
                                                          HashMap<String, HashMap<String, String>> descriptions)
            throws ServiceConfigurationConflictException, IllegalArgumentException {
        Optional<KieSession> session = knowledgeConfig.universeSession();

        // sc is assigned inside the condition, and short-circuiting skips the lookup when no
        // session exists; every later sc.get() relies on this check having passed.
        Optional<ServiceConfiguration> sc;
        // The configuration lookup runs before the null check on descriptions. A missing session or
        // configuration is reported even when descriptions is null.
        if (!session.isPresent() || !(sc = knowledgeRepository.findServiceConfigurationByNameAndModel(session.get(), serviceName, model, version))
                .isPresent()) {
            log.error("Service {} {} not found", serviceName, model);
            throw new ServiceConfigurationConflictException();
        }

        if (descriptions == null) {
            throw new IllegalArgumentException("descriptions map cannot be null");
        }

        // Parameters are found by the configuration's uuid as their parent. Step 1 mutates these
        // same objects, so step 2 iterates objects whose description and required values are
        // already refreshed.
        List<Parameter> parameters = knowledgeRepository.findParametersByParentConcept(session.get(), sc.get().getUuid());

        // 1) REFRESH THE ATTRIBUTES DESCRIPTION AND REQUIRED
        List<Parameter> updated = parameters.stream()
                .filter(param -> param.getInternalName() != null && descriptions.containsKey(param.getInternalName()))
                .map(param -> extractParameterDescription(param, descriptions))
                .map(param -> extractParameterRequired(param, descriptions))
                .collect(Collectors.toList());

        // Only parameters whose internal name is a key of descriptions are passed to update; the
        // others are not written.
        knowledgeRepository.update(session.get(), updated);

        // 2) REFRESH THE ATTRIBUTE UPDATABLE AT THE SERVICE CONFIGURATION LEVEL
        parameters.stream()
                .filter(param -> param.getInternalName() != null && descriptions.containsKey(param.getInternalName()))
                .forEach(param -> extractParameterUpdatable(param, sc.get(), descriptions));

        // Step 2 changed updatable flags on the configuration's section entries in place, so the
        // whole configuration is written back once, after all parameters are processed.
        knowledgeRepository.update(session.get(), sc.get());

        // 3) CREATE NEW PARAMETERS (if necessary)
        Set<String> indexedParameters = parameters.stream().map(Parameter::getInternalName)
                .collect(Collectors.toSet());

        // Each key with no existing parameter becomes a new parameter with an inferred name and
        // title, then gets its description, required, type and value from its entry. For example,
        // a key "port" when only "host" exists yields one new parameter. The new parameters are
        // returned to the caller without being passed to the repository here.
        List<Parameter> newOnes = descriptions.keySet().stream().filter(key -> !indexedParameters.contains(key))
                .map(key -> new ServiceConfigurationParameter(key, TypeInferenceUtils.inferParameterName(key),
                        TypeInferenceUtils.inferTitle(key)))
                .map(param -> extractParameterDescription(param, descriptions))
                .map(param -> extractParameterRequired(param, descriptions))
                .map(param -> extractParameterType(param, descriptions))
                .map(param -> extractParameterValue(param, descriptions))
                .collect(Collectors.toList());

        return newOnes;
    }

    private Parameter extractParameterDescription(Parameter param, HashMap<String, HashMap<String, String>> descriptions) {
        // this method is called only if the parameter is in the map
        if (descriptions.containsKey(param.getInternalName())) {
            try {
                // If the key maps to a null attribute map, this get throws, the catch logs it, and
                // the parameter is returned with its description unchanged.
                log.info("Setting {} 'description' to '{}'", param.getInternalName(),
                        descriptions.get(param.getInternalName()).get("description"));
                param.setDescription(descriptions.get(param.getInternalName()).get("description"));
            } catch (Exception e) {
                log.error("Error extracting 'description' attribute due to {}", e.getMessage());
                log.debug("Error extracting 'description' attribute due", e);
            }
        }
        return param;
    }

    private Parameter extractParameterRequired(Parameter param, HashMap<String, HashMap<String, String>> descriptions) {
        // this method is called only if the parameter is in the map
        if (descriptions.containsKey(param.getInternalName())) {
            try {
                log.info("Setting {} 'required' to '{}'", param.getInternalName(),
                        descriptions.get(param.getInternalName()).get("required"));
                // Boolean.valueOf yields true only for "true" in any letter case. For example,
                // "TRUE" gives true, while "yes" or a missing entry gives false.
                param.setRequired(Boolean.valueOf(descriptions.get(param.getInternalName()).get("required")));
            } catch (Exception e) {
                log.error("Error extracting 'required' attribute due to {}", e.getMessage());
                log.debug("Error extracting 'required' attribute", e);
            }
        }
        return param;
    }

    private Parameter extractParameterType(Parameter param, HashMap<String, HashMap<String, String>> descriptions) {
        // this method is called only if the parameter is in the map
        if (descriptions.containsKey(param.getInternalName())) {
            try {
                String defaultValue = descriptions.get(param.getInternalName()).get("default");
                // The type is inferred from the "default" entry, the same string that
                // extractParameterValue later stores as the value.
                String defaultType = TypeInferenceUtils.inferParameterType(defaultValue);
                log.info("Setting {} 'type' to '{}'", param.getInternalName(), defaultType);
                param.setType(defaultType);
            } catch (Exception e) {
                log.error("Error extracting 'type' attribute due to {}", e.getMessage());
                log.debug("Error extracting 'type' attribute", e);
            }
        }
        return param;
    }

    private Parameter extractParameterValue(Parameter param, HashMap<String, HashMap<String, String>> descriptions) {
        // this method is called only if the parameter is in the map
        if (descriptions.containsKey(param.getInternalName())) {
            try {
                // A missing "default" entry sets the value to null rather than leaving the
                // previous value.
                String defaultValue = descriptions.get(param.getInternalName()).get("default");
                log.info("Setting {} 'value' to '{}'", param.getInternalName(), defaultValue);
                param.setValue(defaultValue);
            } catch (Exception e) {
                log.error("Error extracting 'value' attribute due to {}", e.getMessage());
                log.debug("Error extracting 'value' attribute", e);
            }
        }
        return param;
    }

    /**
     * Mutates the passed configuration and returns it; the step 2 caller ignores the return value
     * and relies on the mutation.
     */
    private ServiceConfiguration extractParameterUpdatable(Parameter param, ServiceConfiguration sc,
                                                           HashMap<String, HashMap<String, String>> descriptions) {
        // this method is called only if the parameter is in the map
        if (descriptions.containsKey(param.getInternalName())) {
            try {
                // Follows the same rule as required: any value other than "true" in any letter
                // case, including a missing entry, sets updatable to false on the matched entries.
                Boolean updatable = Boolean.valueOf(descriptions.get(param.getInternalName()).get("updatable"));
                // Section entries are matched by comparing their name to the parameter's uuid, not
                // its internal name. Every match receives the flag. An exception on one entry
                // stops the remaining matches for this parameter, but other parameters are still
                // processed.
                sc.getServiceConfigurationSections().stream()
                        .flatMap(scs -> scs.getAppParameterList().stream())
                        .filter(scc -> scc.getName().equals(param.getUuid()))
                        .forEach(scc -> {
                            scc.setUpdatable(updatable);
                            log.info("Setting {} 'updatable' to '{}'", param.getInternalName(), updatable);
                        });
            } catch (Exception e) {
                log.error("Error extracting 'updatable' attribute due to {}", e.getMessage());
                log.debug("Error extracting 'updatable' attribute", e);
            }
        }
        return sc;
    }

}
