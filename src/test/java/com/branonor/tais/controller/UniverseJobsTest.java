/*
 * Drives the universe endpoints from start to finish through the inherited rest client. It covers
 * browsing the catalogue with lock checks, reading a descriptor that has a parent, generating
 * descriptors from a posted or a running Marathon app, deriving a migrated descriptor, resyncing
 * from the descriptor directory, exporting zips, and curating a descriptor through the learn and
 * knowledge endpoints. When a test needs a running app, it posts that app to the Marathon URL
 * through a separate plain RestTemplate and deletes it in a finally block. Descriptors a test
 * generates are dropped through UniverseService by forget, so later tests see only the catalogue
 * that the descriptor files define.
 */
package com.branonor.tais.controller;

import com.branonor.tais.StandInsContextTest;
import com.branonor.tais.persistence.model.service.DescriptorIdentifier;
import com.branonor.tais.service.UniverseService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StreamUtils;
import org.springframework.web.client.RestTemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The universe jobs as a user runs them, on descriptors that the Universe stand-in serves from
 * stubs/hosts/descriptors: versioned-web/basic 1.0.0 and 1.1.0, the abstract abstract-base/template
 * 1.0.0 and its child inheriting-worker/job 1.0.0.
 */
public class UniverseJobsTest extends StandInsContextTest {

    /**
     * One mapper parses response bodies, reads and writes descriptor files, and lets field turn
     * collected nodes back into a JSON string.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Relative to the working directory, and the same directory the descriptors are served from.
     * This is why resyncFromTheRepository can write a file here and expect it to show up after the
     * cache is cleared.
     */
    private static final File DESCRIPTORS = new File("stubs/hosts/descriptors");

    /**
     * Used only by forget, to remove descriptors that a test created.
     */
    @Autowired
    private UniverseService universeService;

    /**
     * Base URL of Marathon; apps that must be running are created and deleted there directly, not
     * through the application.
     */
    @Value("${spring.marathon.url}")
    private String marathonUrl;

    /**
     * Cache refresh period in milliseconds; it sets how long the resync test keeps polling for a
     * new file.
     */
    @Value("${spring.cct-universe.cache-refresh}")
    private long cacheRefresh;

    /**
     * A plain RestTemplate with the default error handler, so a 4xx or 5xx answer from the
     * Marathon URL throws instead of returning a response.
     */
    private final RestTemplate standIn = new RestTemplate();

    /**
     * Runs before every test and polls up to 60 times, one second apart, until the
     * versioned-web/basic versions answer 2xx. After about a minute it stops waiting, and the test
     * then fails on its own assertions if the catalogue is still missing.
     */
    @Before
    public void universeIsLoaded() throws InterruptedException {
        for (int i = 0; i < 60 && !rest.getForEntity("/universe/versioned-web/basic/versions", String.class)
                .getStatusCode().is2xxSuccessful(); i++) {
            Thread.sleep(1000);
        }
    }

    @Test
    public void browseTheCatalogue() throws Exception {
        // An app labelled as versioned-web/basic 1.0.0 is what makes checkLocks report that
        // version as locked.
        standIn.postForEntity(marathonUrl + "/v2/apps", jsonEntity(app("/universe-test/lock-web",
                "{\"BRANONOR_SERVICE\":\"versioned-web\",\"BRANONOR_SERVICE_MODEL\":\"basic\",\"BRANONOR_SERVICE_VERSION\":\"1.0.0\"}")),
                String.class);
        try {
            // With onlyDeployable=true the abstract abstract-base lists no models, and with
            // checkLocks=true each model carries a locked flag.
            JsonNode universe = rest.getForObject("/universe?onlyDeployable=true&checkLocks=true", JsonNode.class);
            // Versions come newest first, so 1.1.0 precedes 1.0.0. Only 1.0.0, the version the
            // deployed app names, is locked.
            assertEquals("[\"1.1.0\",\"1.0.0\"]", field(models(universe, "versioned-web"), "version"));
            assertEquals("[false,true]", field(models(universe, "versioned-web"), "locked"));
            assertTrue(models(universe, "abstract-base").isEmpty());

            // containsAll leaves room for releases from other descriptor files; release=1.0 then
            // narrows the versions to 1.0.0 alone, leaving out 1.1.0.
            List<String> releases = Arrays.asList(rest.getForObject("/universe/releases", String[].class));
            assertTrue(releases.containsAll(Arrays.asList("1.1", "1.0")));
            assertEquals("[\"1.0.0\"]",
                    field(rest.getForObject("/universe/versioned-web/basic/versions?release=1.0", JsonNode.class), "version"));

            // An unknown service answers 404 with a JSON array whose first element holds the
            // message.
            ResponseEntity<JsonNode> unknown = rest.getForEntity("/universe/unknown-service/basic/versions", JsonNode.class);
            assertEquals(HttpStatus.NOT_FOUND, unknown.getStatusCode());
            assertEquals("Descriptor model not found", unknown.getBody().get(0).get("message").asText());
        } finally {
            // Deleting in finally keeps this lock from showing up in other tests' checkLocks
            // results.
            standIn.delete(marathonUrl + "/v2/apps/universe-test/lock-web");
        }
    }

    @Test
    public void readADescriptorThatInheritsFromItsParent() throws Exception {
        // Read as a String and parsed, then checked at JSON Pointer paths for the parent link and
        // for the QUEUE default.
        JsonNode descriptor = JSON.readTree(rest.getForObject("/universe/inheriting-worker/job/1.0.0/descriptor", String.class));
        assertEquals("abstract-base", descriptor.at("/parent/serviceName").asText());
        assertEquals("tasks", descriptor.at("/parameters/properties/environment/properties/QUEUE/default").asText());

        // Prerequisites come back as an array; the first entry's title is checked.
        JsonNode prerequisites = rest.getForObject("/universe/inheriting-worker/job/1.0.0/prerequisites", JsonNode.class);
        assertEquals("Queue", prerequisites.get(0).get("title").asText());
        assertEquals("Job that inherits runner and networking from abstract-base",
                rest.getForObject("/universe/inheriting-worker/job/1.0.0/descriptor/info", String.class));

        // A two-part version is rejected with 400, and the plain-text body starts with the semver
        // message.
        ResponseEntity<String> notSemver = rest.getForEntity("/universe/inheriting-worker/job/1.0/descriptor", String.class);
        assertEquals(HttpStatus.BAD_REQUEST, notSemver.getStatusCode());
        assertTrue(notSemver.getBody().startsWith("Version [1.0] is not semver compliant"));
    }

    @Test
    public void generateADescriptorFromAMarathonAppJson() throws Exception {
        try {
            // The body is the app JSON built by app with empty labels; service, model and version
            // come only from the path.
            ResponseEntity<String> created = rest.postForEntity("/universe/generate/universe-test-gen/web/1.0.0",
                    jsonEntity(app("/universe-test/gen-web", "{}")), String.class);
            assertEquals(HttpStatus.CREATED, created.getStatusCode());
            JsonNode descriptor = JSON.readTree(created.getBody());
            assertEquals("1.0.0", descriptor.at("/data/version").asText());
            // The app's env WORKERS "2" is expected as an environment parameter workers with type
            // number and numeric default 2.
            assertEquals("number", descriptor.at("/parameters/properties/environment/properties/workers/type").asText());
            assertEquals(2, descriptor.at("/parameters/properties/environment/properties/workers/default").asInt());

            // Posting the same service, model and version a second time answers 409.
            assertEquals(HttpStatus.CONFLICT, rest.postForEntity("/universe/generate/universe-test-gen/web/1.0.0",
                    jsonEntity(app("/universe-test/gen-web", "{}")), String.class).getStatusCode());
            // Marathon leaves requirePorts out when it is false.
            assertEquals(HttpStatus.CREATED, rest.postForEntity("/universe/generate/universe-test-gen/web/1.0.1",
                    jsonEntity(app("/universe-test/gen-web", "{}").replace("\"requirePorts\":false,", "")), String.class)
                    .getStatusCode());
        } finally {
            // Both generated versions are removed so that a rerun can generate them again without
            // a 409.
            forget("universe-test-gen", "web", "1.0.0");
            forget("universe-test-gen", "web", "1.0.1");
        }
    }

    @Test
    public void generateADescriptorFromAnAppRunningInMarathon() throws Exception {
        // The app must exist in Marathon because the generate call below fetches it by the id at
        // the end of its path.
        standIn.postForEntity(marathonUrl + "/v2/apps", jsonEntity(app("/universe-test/run-web", "{}")), String.class);
        try {
            // The trailing universe-test/run-web is the Marathon app id, so no request body is
            // sent.
            ResponseEntity<String> created = rest.postForEntity("/universe/generate/universe-test-run/web/1.0.0/universe-test/run-web",
                    null, String.class);
            assertEquals(HttpStatus.CREATED, created.getStatusCode());
            // The app's HTTP health check comes out as the first healthChecks entry, with type
            // healthCheckHTTP.
            assertEquals("healthCheckHTTP", JSON.readTree(created.getBody()).at("/data/healthChecks/healthChecks/0/type").asText());
            // The generated descriptor can be read back at once through the descriptor endpoint.
            assertEquals(HttpStatus.OK, rest.getForEntity("/universe/universe-test-run/web/1.0.0/descriptor", String.class).getStatusCode());

            // An id that is not in Marathon answers 404 with a plain-text body that includes the
            // leading slash.
            ResponseEntity<String> absent = rest.postForEntity("/universe/generate/universe-test-run/web/1.0.1/universe-test/absent",
                    null, String.class);
            assertEquals(HttpStatus.NOT_FOUND, absent.getStatusCode());
            assertEquals("/universe-test/absent not found in marathon", absent.getBody());
        } finally {
            standIn.delete(marathonUrl + "/v2/apps/universe-test/run-web");
            forget("universe-test-run", "web", "1.0.0");
        }
    }

    @Test
    public void deriveAMigratedDescriptor() throws Exception {
        // The request names the new model and version and carries an app JSON; the replace changes
        // GREETING from hello to hola.
        ObjectNode body = JSON.createObjectNode().put("newModelName", "basic").put("newVersion", "2.0.0");
        body.set("marathonJson", JSON.readTree(app("/universe-test/mig-web", "{}").replace("\"hello\"", "\"hola\"")));

        // Migrates from versioned-web/basic 1.0.0; the response holds the new descriptor plus
        // lists of updated and created parameters.
        ResponseEntity<JsonNode> migrated = rest.postForEntity("/universe/migrate/versioned-web/basic/1.0.0", jsonEntity(body.toString()),
                JsonNode.class);
        assertEquals(HttpStatus.CREATED, migrated.getStatusCode());
        assertEquals("2.0.0", migrated.getBody().at("/newDescriptorModel/data/version").asText());
        // The first updated parameter pairs the old default hello with the hola taken from the
        // app.
        assertEquals("hello", migrated.getBody().at("/updatedParams/0/oldDefaultValue").asText());
        assertEquals("hola", migrated.getBody().at("/updatedParams/0/updated/defaultValue").asText());
        // field collects every created parameter's internalName into a JSON array string, which
        // must include WORKERS.
        assertTrue(field(migrated.getBody().get("createdParams"), "internalName").contains("\"WORKERS\""));
        // The migrated descriptor is returned but not stored, so 2.0.0 still answers 404.
        assertEquals(HttpStatus.NOT_FOUND, rest.getForEntity("/universe/versioned-web/basic/2.0.0/descriptor", String.class).getStatusCode());

        // The same body with 1.1.0, a version that already exists, answers 409.
        body.put("newVersion", "1.1.0");
        assertEquals(HttpStatus.CONFLICT, rest.postForEntity("/universe/migrate/versioned-web/basic/1.0.0", jsonEntity(body.toString()),
                String.class).getStatusCode());
    }

    @Test
    public void resyncFromTheRepository() throws Exception {
        // Created through the API and not as a file, so the final assertion can show that a resync
        // no longer serves it.
        rest.postForEntity("/universe/generate/universe-test-sync/web/1.0.0", jsonEntity(app("/universe-test/sync-web", "{}")), String.class);
        // Copies the versioned-web 1.0.0 file and renames its service, giving a descriptor that
        // exists only on disk.
        ObjectNode added = (ObjectNode) JSON.readTree(new File(DESCRIPTORS, "versioned-web_basic_1.0.0.json"));
        ((ObjectNode) added.get("data")).put("serviceName", "universe-test-added");
        // A parameter right under the schema's properties, with no name field, takes its key as name.
        ((ObjectNode) added.at("/parameters/properties")).set("NOTE", JSON.readTree("{\"title\":\"Note\",\"type\":\"string\",\"default\":\"x\"}"));
        // The file name follows the service_model_version.json pattern of the other files in the
        // directory.
        File file = new File(DESCRIPTORS, "universe-test-added_basic_1.0.0.json");
        JSON.writeValue(file, added);
        try {
            // the Universe sense keeps the repository's descriptors for spring.cct-universe.cache-refresh ms
            long deadline = System.currentTimeMillis() + cacheRefresh + 15000;
            boolean appeared = false;
            while (!appeared && System.currentTimeMillis() < deadline) {
                // Each pass clears the cache, expecting 202, then checks whether the new service's
                // versions answer 200.
                assertEquals(HttpStatus.ACCEPTED, rest.exchange("/universe/cache", HttpMethod.DELETE, null, String.class)
                        .getStatusCode());
                appeared = rest.getForEntity("/universe/universe-test-added/basic/versions", String.class).getStatusCode() == HttpStatus.OK;
                // Waits 3 seconds only after a pass that failed, so a success leaves the loop at
                // once.
                Thread.sleep(appeared ? 0 : 3000);
            }
            assertTrue(appeared);
            // The key-named NOTE parameter is read back at properties/NOTE/properties/NOTE, nested
            // under a group of the same name, with default x.
            assertEquals("x", JSON.readTree(rest.getForObject("/universe/universe-test-added/basic/1.0.0/descriptor", String.class))
                    .at("/parameters/properties/NOTE/properties/NOTE/default").asText());
            assertEquals(HttpStatus.NOT_FOUND, rest.getForEntity("/universe/universe-test-sync/web/1.0.0/descriptor", String.class)
                    .getStatusCode());
        } finally {
            // The file is removed before the descriptors are forgotten, and its deletion must
            // succeed.
            assertTrue(file.delete());
            forget("universe-test-added", "basic", "1.0.0");
            forget("universe-test-sync", "web", "1.0.0");
        }
    }

    @Test
    public void exportTheUniverseAsZip() throws Exception {
        // Fetched as bytes; the Content-Disposition header names the zip file.
        ResponseEntity<byte[]> zip = rest.getForEntity("/universe/download", byte[].class);
        assertEquals("attachment; filename=\"saas-universe-descriptors.zip\"",
                zip.getHeaders().getFirst("Content-Disposition"));
        // The plain download keeps bare file names at the zip's root, one per descriptor.
        Map<String, byte[]> entries = unzip(zip.getBody());
        assertTrue(entries.keySet().containsAll(Arrays.asList("versioned-web_basic_1.0.0.json", "versioned-web_basic_1.1.0.json",
                "abstract-base_template_1.0.0.json")));
        assertEquals("abstract-base", JSON.readTree(entries.get("inheriting-worker_job_1.0.0.json")).at("/parent/serviceName").asText());

        // download/all puts descriptors under descriptors/ and also carries rule files ending in
        // .drl under rules/.
        Map<String, byte[]> all = unzip(rest.getForObject("/universe/download/all", byte[].class));
        assertTrue(all.containsKey("descriptors/inheriting-worker_job_1.0.0.json"));
        assertTrue(all.keySet().stream().anyMatch(name -> name.startsWith("rules/") && name.endsWith(".drl")));
    }

    @Test
    public void curateADescriptor() throws Exception {
        // Generates a descriptor whose knowledge uuid, sc-universe-test-learn-web-1.0.0, is
        // recalled below.
        rest.postForEntity("/universe/generate/universe-test-learn/web/1.0.0", jsonEntity(app("/universe-test/learn-web", "{}")), String.class);
        try {
            // Sets the descriptor's state to READY; the recall by uuid then reports that state.
            assertEquals(HttpStatus.OK, rest.postForEntity("/learn/descriptor/universe-test-learn/web/1.0.0?state=READY", null,
                    String.class).getStatusCode());
            assertEquals("READY", rest.getForObject("/knowledge/recall?uuid=sc-universe-test-learn-web-1.0.0", JsonNode.class)
                    .get("state").asText());

            // Descriptions are posted per env key. The first entry returned is TIMEOUT, typed
            // number, whose only given field is default "30".
            JsonNode inferred = rest.postForObject("/learn/descriptions/universe-test-learn/web/1.0.0", jsonEntity(
                    "{\"GREETING\":{\"description\":\"Greeting text\",\"required\":\"true\"},\"TIMEOUT\":{\"default\":\"30\"}}"),
                    JsonNode.class);
            assertEquals("TIMEOUT", inferred.get(0).get("internalName").asText());
            assertEquals("number", inferred.get(0).get("type").asText());
            // GREETING's description is stored under the key greeting, and its required "true"
            // puts greeting in the environment's required list.
            JsonNode environment = JSON.readTree(rest.getForObject("/universe/universe-test-learn/web/1.0.0/descriptor", String.class))
                    .at("/parameters/properties/environment");
            assertEquals("Greeting text", environment.at("/properties/greeting/description").asText());
            assertEquals("[\"greeting\"]", environment.get("required").toString());

            // Learning on an unknown service answers 404.
            assertEquals(HttpStatus.NOT_FOUND, rest.postForEntity("/learn/descriptor/unknown-service/web/1.0.0?state=READY", null,
                    String.class).getStatusCode());
        } finally {
            forget("universe-test-learn", "web", "1.0.0");
        }
    }

    /**
     * Builds a Marathon app JSON with the given id and inserts labels verbatim, so callers pass
     * "{}" or an object literal. Assertions above rely on the env values GREETING hello and
     * WORKERS 2 and on the HTTP health check at port index 0. Callers also replace the exact text
     * "requirePorts":false, and "hello", so this text must stay as written.
     */
    private static String app(String id, String labels) {
        return "{\"id\":\"" + id + "\",\"cmd\":\"sleep 3600\",\"cpus\":0.1,\"mem\":32,\"instances\":1,\"requirePorts\":false,"
                + "\"portDefinitions\":[{\"port\":10000,\"protocol\":\"tcp\",\"name\":\"http\"}],"
                + "\"env\":{\"GREETING\":\"hello\",\"WORKERS\":\"2\"},"
                + "\"healthChecks\":[{\"protocol\":\"HTTP\",\"path\":\"/\",\"portIndex\":0}],\"labels\":" + labels + "}";
    }

    /**
     * Wraps a JSON string with a Content-Type: application/json header.
     */
    private static HttpEntity<String> jsonEntity(String body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return new HttpEntity<>(body, headers);
    }

    /**
     * Gathers the models arrays of every catalogue entry whose service matches, in catalogue
     * order; returns an empty list when none matches.
     */
    private static List<JsonNode> models(JsonNode universe, String service) {
        List<JsonNode> models = new ArrayList<>();
        universe.forEach(p -> {
            if (service.equals(p.get("service").asText())) {
                p.get("models").forEach(models::add);
            }
        });
        return models;
    }

    /**
     * Serializes the named field of each node into a JSON array string, e.g. versions 1.1.0 and
     * 1.0.0 give ["1.1.0","1.0.0"]. A node without the field adds null.
     */
    private static String field(Iterable<JsonNode> nodes, String name) {
        List<JsonNode> values = new ArrayList<>();
        nodes.forEach(n -> values.add(n.get(name)));
        return JSON.valueToTree(values).toString();
    }

    /**
     * Reads every entry into memory, keyed by name. copyToByteArray stops where the current entry
     * ends because ZipInputStream reports the end of each entry. An empty archive fails the
     * assertion.
     */
    private static Map<String, byte[]> unzip(byte[] zip) throws Exception {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                entries.put(e.getName(), StreamUtils.copyToByteArray(in));
            }
        }
        assertFalse(entries.isEmpty());
        return entries;
    }

    /**
     * Deletes one descriptor through UniverseService directly, not over HTTP.
     */
    private void forget(String service, String model, String version) {
        universeService.deleteServices(Collections.singletonList(new DescriptorIdentifier(service, model, version)));
    }
}
