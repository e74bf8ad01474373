/*
 * Builds a source descriptor of six string parameters in two forms: a parameter list served by a
 * mocked KnowledgeRepository, and one "general" section of a UniverseServiceModel. It migrates
 * that descriptor against a Marathon app JSON, using DescriptorMigrationService with a real
 * DescriptorGeneratorService. The expected diff has OLD_FLAG removed, WORKERS new and GREETING
 * changed from "hello". MEM (64 against 128) and the equal PORT and INSTANCES are not reported.
 * The new model keeps the surviving parameters in source order in its first section and adds a
 * "newparameters" section.
 */
package com.branonor.tais.service;

import static org.junit.Assert.assertEquals;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyString;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;

import com.branonor.tais.config.KnowledgeConfig;
import com.branonor.tais.controller.model.UniverseProperty;
import com.branonor.tais.controller.model.UniverseServiceModel;
import com.branonor.tais.controller.model.UniverseServiceParameter;
import com.branonor.tais.controller.model.UniverseServiceSection;
import com.branonor.tais.persistence.model.ServiceConfigurationParameter;
import com.branonor.tais.persistence.model.service.ServiceConfiguration;
import com.branonor.tais.repository.KnowledgeRepository;
import com.branonor.tais.service.model.MigrationDescriptorData;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.Test;
import org.kie.api.runtime.KieSession;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The parameters a descriptor migrated from a Marathon app JSON removes, adds and changes
 * against its source descriptor.
 */
public class DescriptorMigrationServiceTest {

    /**
     * Names and default values alternate, so the loop below reads them two at a time. The name
     * also fills the three string arguments of each parameter.
     */
    private static final String[] SOURCE = {"SERVICE_ID", "web", "MEM", "64", "INSTANCES", "1",
            "GREETING", "hello", "PORT", "8080", "OLD_FLAG", "yes"};

    @Test
    public void removedNewAndChangedParametersLeaveOutTheResourcesAndAnEqualNumber() throws Exception {
        ServiceConfiguration source = new ServiceConfiguration("web", "basic", "1.0.0");
        List<ServiceConfigurationParameter> sourceParameters = new ArrayList<>();
        UniverseServiceSection section = new UniverseServiceSection();
        section.setName("general");
        for (int i = 0; i < SOURCE.length; i += 2) {
            ServiceConfigurationParameter parameter = new ServiceConfigurationParameter(SOURCE[i], SOURCE[i], SOURCE[i]);
            parameter.setDefaultValue(SOURCE[i + 1]);
            parameter.setType("string");
            sourceParameters.add(parameter);
            UniverseServiceParameter property = new UniverseServiceParameter();
            property.setName(SOURCE[i]);
            property.setInternalName(SOURCE[i]);
            property.setType("string");
            property.setDefaultValue(SOURCE[i + 1]);
            section.getParametersAndSections().add(property);
        }
        UniverseServiceModel sourceModel = new UniverseServiceModel();
        sourceModel.setServiceSections(Arrays.asList(section));
        KnowledgeRepository repository = mock(KnowledgeRepository.class);
        // The matchers make the repository return the same source for any session, name, model and
        // version.
        doReturn(Optional.of(source)).when(repository).findServiceConfigurationByNameAndModel(any(KieSession.class),
                anyString(), anyString(), anyString());
        doReturn(sourceParameters).when(repository).findParametersByParentConcept(any(KieSession.class), anyString());
        KnowledgeConfig knowledgeConfig = mock(KnowledgeConfig.class);
        // A present session is returned so the service has a KieSession to hand to the mocked
        // repository.
        doReturn(Optional.of(mock(KieSession.class))).when(knowledgeConfig).universeSession();
        DescriptorMigrationService service = new DescriptorMigrationService();
        ReflectionTestUtils.setField(service, "knowledgeRepository", repository);
        ReflectionTestUtils.setField(service, "knowledgeConfig", knowledgeConfig);
        // A real generator is used so the diff is computed on the descriptor actually derived from
        // the JSON.
        ReflectionTestUtils.setField(service, "generatorService", new DescriptorGeneratorService());

        // WORKERS is only in the JSON env, so it is new. OLD_FLAG is only in the source, so it is
        // removed. GREETING goes from hello to hola. MEM 128 differs from the default 64, yet only
        // GREETING is expected as updated.
        MigrationDescriptorData migration = service.migrateModelWithJson(new ObjectMapper().readTree(
                "{\"id\":\"/web\",\"cpus\":0.1,\"mem\":128,\"instances\":1,\"cmd\":\"serve\","
                        + "\"env\":{\"GREETING\":\"hola\",\"PORT\":\"8080\",\"WORKERS\":\"4\"}}"),
                "web", "basic", "1.0.0", "migrated", "2.0.0", Optional.of(sourceModel));

        assertEquals(Arrays.asList("OLD_FLAG"), internalNames(migration.getRemovedParams()));
        assertEquals(Arrays.asList("WORKERS"), internalNames(migration.getNewParams()));
        assertEquals(1, migration.getUpdatedParams().size());
        assertEquals("GREETING", migration.getUpdatedParams().get(0).getUpdated().getInternalName());
        assertEquals("hello", migration.getUpdatedParams().get(0).getOldDefaultValue());
        List<UniverseServiceSection> sections = migration.getNewserviceModel().getServiceSections();
        // OLD_FLAG is gone, and the other five parameters keep their source order.
        assertEquals(Arrays.asList("SERVICE_ID", "MEM", "INSTANCES", "GREETING", "PORT"),
                sections.get(0).getParametersAndSections().stream().map(this::internalName).collect(Collectors.toList()));
        assertEquals("newparameters", sections.get(1).getName());
    }

    private List<String> internalNames(List<ServiceConfigurationParameter> parameters) {
        return parameters.stream().map(ServiceConfigurationParameter::getInternalName).collect(Collectors.toList());
    }

    private String internalName(UniverseProperty property) {
        // The cast holds only while the first section contains parameters and no nested sections.
        return ((UniverseServiceParameter) property).getInternalName();
    }
}
