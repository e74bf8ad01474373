/*
 * Builds a migrated service descriptor by copying the source descriptor's sections, pruning them
 * to the parameters that still exist in concepts generated from a Marathon app JSON, and
 * refreshing their defaults from those concepts. migrateModelWithJson drives the work. It calls
 * the recursive section mapper, which records changed defaults into the shared
 * MigrationDescriptorData, and then compares the stored source parameters with the generated ones
 * to fill the removed and new lists. addNewMigratedParameters runs last and appends the new
 * parameters as an extra section, and a fixed set of resource and identity names is kept out of
 * the removed, new and updated lists.
 */
package com.branonor.tais.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.branonor.tais.config.KnowledgeConfig;
import com.branonor.tais.controller.model.UniverseProperty;
import com.branonor.tais.controller.model.UniverseServiceModel;
import com.branonor.tais.controller.model.UniverseServiceParameter;
import com.branonor.tais.controller.model.UniverseServiceSection;
import com.branonor.tais.persistence.model.Concept;
import com.branonor.tais.persistence.model.ServiceConfigurationParameter;
import com.branonor.tais.persistence.model.service.ServiceConfiguration;
import com.branonor.tais.repository.KnowledgeRepository;
import com.branonor.tais.service.model.MigrationDescriptorData;
import com.branonor.tais.service.model.MigrationParameterInfo;
import com.branonor.tais.service.util.TypeInferenceUtils;
import com.branonor.tais.service.util.UniverseUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import mesosphere.marathon.client.model.v2.VersionedApp;

import org.kie.api.runtime.KieSession;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class DescriptorMigrationService {

    @Autowired
    private KnowledgeRepository knowledgeRepository;

    @Autowired
    private KnowledgeConfig knowledgeConfig;

    @Autowired
    private DescriptorGeneratorService generatorService;

    /**
     * With no source model the result carries only newModel, newVersion and no sections, and no parameters are
     * reported as removed, new or updated.
     */
    public MigrationDescriptorData migrateModelWithJson(JsonNode marathonJson, String serviceName, String sourceModel, String sourceVersion, String newModel, String newVersion, Optional<UniverseServiceModel> sourceUniverseModel) throws IOException {
        // The session is unwrapped only when a source model is given, and an empty Optional there
        // makes get() throw NoSuchElementException.
        Optional<KieSession> session = knowledgeConfig.universeSession();
        MigrationDescriptorData migrationData = new MigrationDescriptorData();
        //Initialize new descriptor
        UniverseServiceModel newUniverseServiceModel = new UniverseServiceModel();
        // Copies every matching bean property of the source, including its sections list, which
        // the next lines overwrite with the new model, version and an empty list to refill.
        sourceUniverseModel.ifPresent(source -> BeanUtils.copyProperties(source, newUniverseServiceModel));
        newUniverseServiceModel.setModel(newModel);
        newUniverseServiceModel.setVersion(newVersion);
        newUniverseServiceModel.setServiceSections(new ArrayList<>());

        if (sourceUniverseModel.isPresent()) {
            //Generate new base service model by json
            List<Concept> newModelConcepts = this.generatorService.toNewDescriptorConcepts(
                    UniverseUtils.getVersionedAppObjectMapper().readValue(marathonJson.toString(), VersionedApp.class),
                    serviceName,
                    newModel,
                    newVersion
            ).stream().collect(Collectors.toList());

            //Get configuration of new service model
            ServiceConfiguration newServiceConfig = (ServiceConfiguration) newModelConcepts.stream().filter(c -> c instanceof ServiceConfiguration).findFirst().get();
            // The generated configuration's sections are emptied, and the get() above throws if
            // the generated concepts hold no ServiceConfiguration.
            newServiceConfig.setServiceConfigurationSections(new ArrayList<>());

            //Move mutable information of existing concept
            mapMutableServiceConfigurationStaticData(newUniverseServiceModel, newServiceConfig);

            //Prepare map for matching existing model and upgraded model
            Map<String, ServiceConfigurationParameter> upgradeParamsMap = new HashMap<>();

            // Keys by internal name and skips parameters without one; if two generated parameters
            // share a name, the later one in stream order wins.
            newModelConcepts.stream().filter(p -> p instanceof ServiceConfigurationParameter)
                    .filter(p -> ((ServiceConfigurationParameter) p).getInternalName() != null).forEach(p -> upgradeParamsMap.put(((ServiceConfigurationParameter) p).getInternalName(), (ServiceConfigurationParameter) p));

            // Sections are mapped in source order, and the mapper adds to migrationData's updated
            // list whenever a kept parameter's default differs from the generated one.
            for (UniverseServiceSection s : sourceUniverseModel.get().getServiceSections()) {
                newUniverseServiceModel.getServiceSections().add(mapBaseServiceModelSectionToNewModelSection(s, upgradeParamsMap, migrationData));
            }

            // The stored source configuration is looked up by service name, source model and
            // source version, and an absent match makes get() throw.
            ServiceConfiguration baseconfig = this.knowledgeRepository.findServiceConfigurationByNameAndModel(session.get(), serviceName, sourceModel, sourceVersion).get();

            List<ServiceConfigurationParameter> sourceParameters = this.knowledgeRepository.findParametersByParentConcept(session.get(), baseconfig.getUuid());
            //Map of updated parameters
            Map<String, ServiceConfigurationParameter> updatedParamsByInternalName = new HashMap<>();
            migrationData.getUpdatedParams().stream().forEach(np -> {
                updatedParamsByInternalName.put(np.getUpdated().getInternalName(), np.getUpdated());
            });

            //Find in source model all deleted parameters
            sourceParameters.forEach(p -> {
                // Example: stored source parameters A,B and generated A,C give B as removed unless
                // B is a protected name; a source parameter with a null internal name never
                // matches and is reported as removed.
                if (upgradeParamsMap.get(p.getInternalName()) == null && !isNoRemovableParameter(p.getInternalName()))
                    migrationData.getRemovedParams().add(p);
            });
            //Find in conceptUpdated all new parameters in source model
            upgradeParamsMap.keySet().stream().forEach(k -> {
                // This is the mirror check, so in the same example C is reported as new.
                if (!isNoRemovableParameter(k))
                    if (sourceParameters.stream().noneMatch(sp -> k.equals(sp.getInternalName()))) {
                        migrationData.getNewParams().add(upgradeParamsMap.get(k));
                    }
            });
        }

        // The model must be set before addNewMigratedParameters, which appends to this model's
        // sections.
        migrationData.setNewserviceModel(newUniverseServiceModel);
        addNewMigratedParameters(migrationData);

        return migrationData;
    }

    /**
     * Container, health checks and networking come from the generated configuration and replace
     * whatever was copied from the source descriptor.
     */
    private void mapMutableServiceConfigurationStaticData(UniverseServiceModel usm, ServiceConfiguration sc) {
        usm.setContainer(sc.getContainer());
        usm.setHealthChecks(sc.getHealthChecks());
        usm.setNetworking(sc.getNetworking());
    }

    /**
     * Does nothing when the new list is null or empty; otherwise appends one section named
     * newparameters after all migrated sections, holding a copy of each new parameter whose blank
     * or missing description is set to an empty string.
     */
    public void addNewMigratedParameters(MigrationDescriptorData migrationData) {
        if (migrationData.getNewParams() != null && migrationData.getNewParams().size() > 0) {
            UniverseServiceSection sectionOfNewParams = new UniverseServiceSection();
            sectionOfNewParams.setParametersAndSections(new ArrayList<>());
            sectionOfNewParams.setTitle("*** New parameters **");
            sectionOfNewParams.setName("newparameters");
            sectionOfNewParams.setDescription("");
            for (ServiceConfigurationParameter scp : migrationData.getNewParams()) {
                UniverseServiceParameter usp = new UniverseServiceParameter();
                BeanUtils.copyProperties(scp, usp);
                if (!StringUtils.hasText(scp.getDescription())) {
                    usp.setDescription("");
                }
                sectionOfNewParams.getParametersAndSections().add(usp);
            }
            migrationData.getNewserviceModel().getServiceSections().add(sectionOfNewParams);
        }
    }

    /**
     * Exact, case-sensitive match on eight names, which are never reported as removed, new or
     * updated, though the section mapper still keeps them and refreshes their defaults.
     */
    private boolean isNoRemovableParameter(String internalName) {
        return "DISK".equals(internalName)
                || "CPUs".equals(internalName)
                || "MEM".equals(internalName)
                || "GPUs".equals(internalName)
                || "APPROLE".equals(internalName)
                || "SERVICE_ID".equals(internalName)
                || "MESOS_PRINCIPAL".equals(internalName)
                || "NETWORK_NAME".equals(internalName)
                ;
    }


    /**
     * Recursively rebuilds a section: properties are copied, nested sections are mapped and kept
     * only if they end up with at least one entry, and parameters are kept only when their
     * internal name is in newParamsMap. A null section yields a new, unfilled section, and a null
     * migrationData gets a local instance, so updates recorded then do not reach the caller.
     */
    private UniverseServiceSection mapBaseServiceModelSectionToNewModelSection(UniverseServiceSection section, Map<String, ServiceConfigurationParameter> newParamsMap, MigrationDescriptorData migrationData) {
        if (migrationData == null) {
            migrationData = new MigrationDescriptorData();
        }
        UniverseServiceSection sectionToReturn = new UniverseServiceSection();
        if (section != null) {
            MigrationDescriptorData finalMigrationData = migrationData;

            BeanUtils.copyProperties(section, sectionToReturn);


            ArrayList<UniverseProperty> parametersAndSections = new ArrayList<>();
            for (UniverseProperty up : section.getParametersAndSections()) {
                if (up instanceof UniverseServiceSection) {
                    UniverseServiceSection newSection = mapBaseServiceModelSectionToNewModelSection((UniverseServiceSection) up, newParamsMap, finalMigrationData);
                    if (newSection != null){
                        if (newSection.getParametersAndSections() != null && newSection.getParametersAndSections().size() > 0) {
                            parametersAndSections.add(newSection);
                        }
                    }
                } else if (up instanceof UniverseServiceParameter) {
                    String parameterInternalName = ((UniverseServiceParameter) up).getInternalName();
                    ServiceConfigurationParameter newScp = newParamsMap.get(parameterInternalName);
                    if (parameterInternalName != null && newScp != null){
                        UniverseServiceParameter usp = new UniverseServiceParameter();
                        BeanUtils.copyProperties(up, usp);
                        if (newScp != null) {
                            // The generated default replaces the old one, converted by
                            // TypeInferenceUtils according to the source parameter's type.
                            usp.setDefaultValue(TypeInferenceUtils.inferParameterValue(newScp.getDefaultValue(), usp.getType()));
                            Object oldDefaultValue = ((UniverseServiceParameter) up).getDefaultValue();
                            parametersAndSections.add(usp);
                            // Example: old default "1" and generated default "2" keep the
                            // parameter with the new default and record it as updated with "1" as
                            // the old value; a null old default is never recorded.
                            if (!isNoRemovableParameter(parameterInternalName) &&
                                    oldDefaultValue != null && defaultValueHasChanged(newScp.getDefaultValue(), oldDefaultValue))
                                finalMigrationData.getUpdatedParams().add(new MigrationParameterInfo(newScp, oldDefaultValue));
                        }
                    }
                }
            }
            sectionToReturn.setParametersAndSections(parametersAndSections);
        }
        return sectionToReturn;
    }

    /**
     * A String new value is compared with String.equals, so "8" against an Integer 8 counts as
     * changed, while other non-null pairs compare string forms, so Integer 8 against "8" does not;
     * a null new value always counts as changed.
     */
    private boolean defaultValueHasChanged(Object newDefaultValue, Object oldDefaultValue) {
        if (newDefaultValue != null && String.class.getCanonicalName().equals(newDefaultValue.getClass().getCanonicalName())) {
            return !newDefaultValue.equals(oldDefaultValue);
        } else if (newDefaultValue == null && oldDefaultValue == null) {
            return true;
        } else if (newDefaultValue != null && oldDefaultValue == null) {
            return true;
        } else if (newDefaultValue != null && oldDefaultValue != null) {
            return !(String.valueOf(newDefaultValue)).equals(String.valueOf(oldDefaultValue));
        } else {
            return true;
        }
    }
}
