/*
 * Exercises the /installer endpoints through the inherited rest client. The status test copies the
 * release 1.1 schema and appends an APP entry and a CHECK_SECRET entry tied to a unique name. It
 * expects ERROR for both, then creates the Marathon app and the Vault secret directly and waits
 * for OK. The default-switch test flips the default release and builds a new InstallerConfig on
 * the same knowledge beans to check that the choice persists. The refusal test checks that invalid
 * PUTs leave release 1.1 unchanged. Each test restores what it changed in a finally block.
 */
package com.branonor.tais.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.branonor.tais.StandInsContextTest;
import com.branonor.tais.config.InstallerConfig;
import com.branonor.tais.config.KnowledgeConfig;
import com.branonor.tais.repository.KnowledgeRepository;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.vault.core.VaultTemplate;
import org.springframework.web.client.RestTemplate;

/**
 * The /installer jobs: the cluster-ready status of a release against the stand-ins (an app put into
 * the Marathon stand-in, a secret written in the Vault stand-in), and the schemas kept in the
 * ArangoDB stand-in. Both use release 1.1 of the classpath schemas and put it back as it was.
 */
public class InstallerJobsTest extends StandInsContextTest {

    /**
     * JUnit 4 creates a new instance for each test method, so each test gets its own timestamped
     * name.
     */
    private final String name = "installer-test-" + System.currentTimeMillis();

    @Value("${spring.marathon.url}")
    private String marathonUrl;

    @Autowired
    private VaultTemplate vaultTemplate;

    @Autowired
    private KnowledgeConfig knowledgeConfig;

    @Autowired
    private KnowledgeRepository knowledgeRepository;

    /**
     * Sends the whole schema document as the body; callers check the status themselves.
     */
    private ResponseEntity<String> put(JsonNode schema) {
        return rest.exchange("/installer/schema", HttpMethod.PUT, new HttpEntity<>(schema), String.class);
    }

    /**
     * Appends a non-optional DEPLOY entry at the end of the array. It returns the new object so
     * the caller can add its parameters.
     */
    private static ObjectNode entry(ArrayNode schema, String name, String type) {
        return schema.addObject().put("name", name).put("type", type).put("action", "DEPLOY").put("optional", false);
    }

    /** Refreshes the status of every release (as the installer scheduler does) and gives the one asked for. */
    private Map<String, String> statuses(String release) {
        assertEquals(HttpStatus.OK, rest.getForEntity("/diagnostic/health", String.class).getStatusCode());
        Map<String, String> statuses = new HashMap<>();
        // Statuses are keyed by check name, so if two checks share a name the later one wins.
        rest.getForObject("/installer/status/{v}", JsonNode.class, release).get("schema")
                .forEach(check -> statuses.put(check.get("name").asText(), check.get("status").asText()));
        return statuses;
    }

    @Test
    public void theStatusOfAReleaseFollowsItsAppsAndSecrets() throws Exception {
        // Kept untouched for the restore in finally; the deep copy below is the one that is
        // edited.
        JsonNode original = rest.getForObject("/installer/schema/1.1", JsonNode.class);
        ObjectNode probed = original.deepCopy();
        ArrayNode schema = (ArrayNode) probed.get("schema");
        entry(schema, "probe app", "APP").putObject("parameters")
                .put("serviceName", name).put("model", "probe").put("release", "1.1");
        entry(schema, "probe secret", "CHECK_SECRET").putObject("parameters")
                .put("secretPath", "userland/passwords/" + name + "/pass");
        String app = marathonUrl + "/v2/apps/" + name + "/probe";
        try {
            assertEquals(HttpStatus.OK, put(probed).getStatusCode());
            Map<String, String> before = statuses("1.1");
            // Both checks fail before the app and the secret exist.
            assertEquals("ERROR", before.get("probe app"));
            assertEquals("ERROR", before.get("probe secret"));

            // The labels carry the same service name and model as the entry's parameters, and a
            // 1.1.0 version within release 1.1.
            Map<String, Object> labels = new HashMap<>();
            labels.put("BRANONOR_SERVICE", name);
            labels.put("BRANONOR_SERVICE_MODEL", "probe");
            labels.put("BRANONOR_SERVICE_VERSION", "1.1.0");
            Map<String, Object> spec = new HashMap<>();
            spec.put("id", "/" + name + "/probe");
            spec.put("cmd", "sleep 3600");
            spec.put("labels", labels);
            spec.put("healthChecks", Collections.singletonList(Collections.singletonMap("protocol", "TCP")));
            // Posted straight to Marathon, not through the application, with the id /name/probe
            // that the cleanup URL above deletes.
            new RestTemplate().postForEntity(marathonUrl + "/v2/apps", spec, String.class);
            // The entry's secretPath is this path plus the key pass written here.
            vaultTemplate.write("userland/passwords/" + name, Collections.singletonMap("pass", "secret"));

            Map<String, String> after = statuses("1.1");
            // The app may take time to become healthy, so the app status is polled up to 20 more
            // times at 500 ms, about ten seconds in all. The secret is not polled.
            for (int i = 0; i < 20 && !"OK".equals(after.get("probe app")); i++) {
                Thread.sleep(500);
                after = statuses("1.1");
            }
            assertEquals("OK", after.get("probe app"));
            assertEquals("OK", after.get("probe secret"));

            String defaultRelease = rest.getForObject("/installer/schema", JsonNode.class).get("version").asText();
            // /installer/status without a version must report the current default release.
            assertEquals(defaultRelease, rest.getForObject("/installer/status", JsonNode.class).get("version").asText());
            assertEquals(HttpStatus.NOT_FOUND, rest.getForEntity("/installer/status/99.99", String.class).getStatusCode());
        } finally {
            // Cleanup runs even after a failure: the app, then the secret, then the original 1.1
            // schema is put back.
            new RestTemplate().delete(app);
            vaultTemplate.delete("userland/passwords/" + name);
            put(original);
        }
    }

    @Test
    public void theDefaultSchemaCanBeSwitchedAndIsStillTheDefaultAfterARestart() throws Exception {
        // Both releases must exist so the default can be moved to the other one.
        assertTrue(rest.getForObject("/installer/releases", List.class).containsAll(Arrays.asList("1.1", "1.0")));
        String before = rest.getForObject("/installer/schema", JsonNode.class).get("version").asText();
        // If the default is 1.1 the test switches to 1.0; for any other value it switches to 1.1.
        String other = "1.1".equals(before) ? "1.0" : "1.1";
        try {
            ResponseEntity<JsonNode> switched = rest.exchange("/installer/schema/default/{v}", HttpMethod.PATCH, null,
                    JsonNode.class, other);
            assertEquals(HttpStatus.OK, switched.getStatusCode());
            assertTrue(switched.getBody().get("defaultSchema").asBoolean());
            assertEquals(other, rest.getForObject("/installer/schema", JsonNode.class).get("version").asText());

            // A restart reads the schemas back from the memory store.
            InstallerConfig restarted = new InstallerConfig();
            // The new InstallerConfig is not managed by Spring, so its dependencies are set by
            // reflection before initialize() reads the stored schemas.
            ReflectionTestUtils.setField(restarted, "knowledgeConfig", knowledgeConfig);
            ReflectionTestUtils.setField(restarted, "knowledgeRepository", knowledgeRepository);
            restarted.initialize();
            assertEquals(other, restarted.getDefaultRelease());
        } finally {
            // Puts the previous default back even if an assertion failed.
            rest.exchange("/installer/schema/default/{v}", HttpMethod.PATCH, null, String.class, before);
        }
    }

    @Test
    public void aSchemaThatBreaksItsRulesIsRefusedAndNothingIsStored() {
        JsonNode original = rest.getForObject("/installer/schema/1.1", JsonNode.class);
        assertEquals(HttpStatus.NOT_FOUND, rest.getForEntity("/installer/schema/99.99", String.class).getStatusCode());

        // A PUT whose version has no stored schema is answered with 404.
        assertEquals(HttpStatus.NOT_FOUND, put(((ObjectNode) original.deepCopy()).put("version", "1")).getStatusCode());

        ObjectNode nameless = original.deepCopy();
        // The APP entry has no serviceName, which makes the PUT fail with 400 and a message naming
        // the entry.
        entry((ArrayNode) nameless.get("schema"), "nameless app", "APP").putObject("parameters")
                .put("model", "probe").put("release", "1.1");
        ResponseEntity<String> refused = put(nameless);
        assertEquals(HttpStatus.BAD_REQUEST, refused.getStatusCode());
        assertEquals("Missing properties for nameless app", refused.getBody());

        // Neither refused PUT changed the stored 1.1 schema.
        assertEquals(original, rest.getForObject("/installer/schema/1.1", JsonNode.class));
    }
}
