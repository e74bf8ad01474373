/*
 * Runs in the Spring context of StandInsContextTest. A @Before step waits for the universe to
 * load. Each test then reads a descriptor file from stubs/hosts/descriptors, edits it as a Jackson
 * tree, turns it into a UniverseServiceModel through ConceptUtils and passes it to createService.
 * Tests that add descriptors remove them in a finally block, because the universe is shared and a
 * leftover would change the versions and conflicts the other tests see. The conflict test relies
 * on versioned-web basic 1.0.0 being loaded already.
 */
package com.branonor.tais.service;

import com.branonor.tais.StandInsContextTest;
import com.branonor.tais.controller.model.UniverseServiceModel;
import com.branonor.tais.persistence.model.ErrorConcept;
import com.branonor.tais.persistence.model.service.DescriptorIdentifier;
import com.branonor.tais.service.exception.DescriptorConflictException;
import com.branonor.tais.service.util.ConceptUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.vavr.control.Either;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the universe jobs rest on, through the program's UniverseService: a child descriptor
 * needs its parent in the universe, the release filters skip versions that are not semver, and a
 * descriptor that exists already is a conflict.
 */
public class UniverseRulesTest extends StandInsContextTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    @Autowired
    private UniverseService universeService;

    @Before
    public void universeIsLoaded() throws InterruptedException {
        // Polls once a second, at most 60 times, for a descriptor that the loaded universe holds;
        // after about a minute the loop ends without failing, so a universe that never loads shows
        // up as failures in the tests themselves.
        for (int i = 0; i < 60 && !universeService.existsService("versioned-web", "basic", "1.1.0"); i++) {
            Thread.sleep(1000);
        }
    }

    @Test
    public void aChildIsCreatedOnlyWhenItsParentExists() throws Exception {
        // The child keeps the parent named in the file, while the orphan points at parent version
        // 9.9.9; both get new model names so that neither collides with a descriptor already
        // loaded.
        ObjectNode child = descriptor("inheriting-worker_job_1.0.0.json");
        ((ObjectNode) child.get("data")).put("model", "child-test");
        ObjectNode orphan = descriptor("inheriting-worker_job_1.0.0.json");
        ((ObjectNode) orphan.get("data")).put("model", "orphan-test");
        ((ObjectNode) orphan.get("parent")).put("version", "9.9.9");
        try {
            assertTrue(universeService.createService(model(child)).isRight());

            // A rejection comes back as the Left of the Either; getLeft on a Right throws, so an
            // orphan that is wrongly accepted fails here.
            Either<List<ErrorConcept>, UniverseServiceModel> rejected = universeService.createService(model(orphan));
            assertEquals("A descriptor parent not exists inside the descriptor hierarchy", rejected.getLeft().get(0).getMessage());
            assertFalse(universeService.existsService("inheriting-worker", "orphan-test", null));
        } finally {
            universeService.deleteServices(Arrays.asList(new DescriptorIdentifier("inheriting-worker", "child-test", "1.0.0"),
                    new DescriptorIdentifier("inheriting-worker", "orphan-test", "1.0.0")));
        }
    }

    @Test
    public void releaseFiltersSkipVersionsThatAreNotSemver() throws Exception {
        ObjectNode nightly = descriptor("versioned-web_basic_1.1.0.json");
        ((ObjectNode) nightly.get("data")).put("version", "nightly");
        universeService.createService(model(nightly));
        try {
            JsonNode all = JSON.valueToTree(universeService.getUniversePackages(null, false, false));
            // Semver versions come newest first and the non-semver nightly comes last; findValues
            // gathers every version field under the models in document order.
            assertEquals("[\"1.1.0\",\"1.0.0\",\"nightly\"]", versions(all, "versioned-web"));
            // nightly yields no release, since every release must be a major.minor pair.
            assertTrue(universeService.getReleases().stream().allMatch(r -> r.matches("\\d+\\.\\d+")));
        } finally {
            universeService.deleteServices(Arrays.asList(new DescriptorIdentifier("versioned-web", "basic", "nightly")));
        }
    }

    @Test(expected = DescriptorConflictException.class)
    public void anExistingDescriptorIsAConflict() throws Exception {
        // Unlike the orphan case, a conflict is thrown as an exception instead of being returned
        // as a Left.
        universeService.createService(model(descriptor("versioned-web_basic_1.0.0.json")));
    }

    private static ObjectNode descriptor(String file) throws Exception {
        return (ObjectNode) JSON.readTree(new File("stubs/hosts/descriptors", file));
    }

    private static UniverseServiceModel model(JsonNode descriptor) throws Exception {
        return ConceptUtils.toUniverseServiceModel(descriptor).get();
    }

    private static String versions(JsonNode universe, String service) {
        for (JsonNode p : universe) {
            if (service.equals(p.get("service").asText())) {
                return versions(p.get("models"));
            }
        }
        return "[]";
    }

    private static String versions(JsonNode models) {
        return JSON.valueToTree(models.findValues("version")).toString();
    }
}
