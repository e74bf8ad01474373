package com.branonor.tais.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branonor.tais.StandInsContextTest;
import com.branonor.tais.persistence.model.ErrorConcept;
import com.branonor.tais.persistence.model.GlobalParameter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Rule packages of the knowledge base, applied to dry runs of the sample descriptor
 * hello-web/basic/1.0.0 (stubs/hosts/descriptors) deployed as /knowledge-test-web; and raw concepts.
 */
public class KnowledgeJobsTest extends StandInsContextTest {

    private static final String DRY_RUN = "/deploy/hello-web/basic/1.0.0/marathon";

    private static final String DEPLOY = "{\"general\":{\"serviceId\":\"/knowledge-test-web\",\"CPUs\":0.1,\"MEM\":64,"
            + "\"INSTANCES\":1},\"environment\":{\"GREETING\":\"hi\",\"LOG_LEVEL\":\"INFO\"}}";

    /** A rule that changes the App of /knowledge-test-web (only) before its placeholders are resolved. */
    private static String drl(String rule, String change) {
        return "package knowledge.test;\n\nimport com.branonor.tais.persistence.model.ServiceDeployment;\n\n"
                + "rule \"" + rule + "\"\n    salience 10\nwhen\n"
                + "    $d : ServiceDeployment( deploymentState == ServiceDeployment.STATE_CHECKING_DEPLOYMENT, "
                + "serviceId == \"/knowledge-test-web\" )\nthen\n    $d.getDeployment()." + change + ";\nend\n";
    }

    @Test
    public void rulePackagesByTextAndZipApplyToTheirReleaseArePatchedStoredAndRemoved() throws Exception {
        try {
            assertEquals(HttpStatus.OK, putRules("text", "1.0.1",
                    drl("knowledge test label", "getLabels().put(\"KNOWLEDGE_TEST\", \"text\")")).getStatusCode());
            assertEquals(HttpStatus.OK, upload(zip("version.yml", version("zip", "2.5.0"),
                    "rules/env.drl", drl("knowledge test env", "getEnv().put(\"KNOWLEDGE_TEST\", \"zip\")"))).getStatusCode());
            JsonNode app = dryRun();
            assertEquals("text", app.path("labels").path("KNOWLEDGE_TEST").asText());
            assertTrue(app.path("env").path("KNOWLEDGE_TEST").isMissingNode());

            assertEquals(HttpStatus.OK, rest.exchange("/knowledge/base/version?groupId=knowledge.test&artifactId=zip"
                    + "&oldVersion=2.5.0&newVersion=1.0.2&priority=1", HttpMethod.PATCH, null, String.class).getStatusCode());
            assertEquals("zip", dryRun().path("env").path("KNOWLEDGE_TEST").asText());
            List<String> stored = new ArrayList<>();
            rest.getForObject("/diagnostic/arango/com.branonor.tais.service.model.PackageUnit", JsonNode.class)
                    .forEach(unit -> stored.add(unit.path("releaseId").path("groupId").asText() + ":"
                            + unit.path("releaseId").path("artifactId").asText() + ":" + unit.path("releaseId").path("version").asText()));
            assertTrue(stored.toString(), stored.containsAll(Arrays.asList("knowledge.test:text:1.0.1", "knowledge.test:zip:1.0.2")));
        } finally {
            remove("knowledge.test:text:1.0.1", "knowledge.test:zip:2.5.0", "knowledge.test:zip:1.0.2");
        }
        assertFalse(listed().contains("knowledge.test:text:1.0.1"));
        assertTrue(dryRun().path("labels").path("KNOWLEDGE_TEST").isMissingNode());
    }

    @Test
    public void rulesAreListedReadAndExported() throws Exception {
        String rule = drl("knowledge test export", "getLabels().put(\"KNOWLEDGE_TEST\", \"export\")");
        try {
            putRules("export", "1.0.3", rule);
            List<String> listed = listed();
            assertEquals("com.branonor.tais:core:base", listed.get(listed.size() - 1));
            assertEquals(rule + "\n", rest.getForObject("/knowledge/base/" + listed.indexOf("knowledge.test:export:1.0.3"), String.class));
            assertEquals(HttpStatus.BAD_REQUEST, rest.getForEntity("/knowledge/base/-1", String.class).getStatusCode());

            Map<String, String> all = unzip(rest.getForObject("/knowledge/download/all", byte[].class));
            assertTrue(all.entrySet().stream().anyMatch(entry ->
                    entry.getKey().startsWith("knowledge_test_export_1_0_3/") && rule.equals(entry.getValue())));
            Map<String, String> compiled = unzip(rest.getForObject("/knowledge/download/compiled", byte[].class));
            assertTrue(compiled.get("1.0.drl").contains(rule));
            assertTrue(compiled.get("base.drl").contains("query conceptByUuid"));
        } finally {
            remove("knowledge.test:export:1.0.3");
        }
    }

    @Test
    public void aNonCompilingDrlAndAZipWithoutVersionAreRefused() throws Exception {
        ResponseEntity<JsonNode> broken = putRules("broken", "1.0.4", "rule \"broken\" when Foo( then end");
        assertEquals(HttpStatus.BAD_REQUEST, broken.getStatusCode());
        assertEquals(ErrorConcept.NON_COMPILING_RULES, broken.getBody().path("code").asInt());

        ResponseEntity<JsonNode> noVersion = upload(zip("rules/env.drl", drl("knowledge test no version", "getEnv().clear()")));
        assertEquals(HttpStatus.BAD_REQUEST, noVersion.getStatusCode());
        assertEquals(ErrorConcept.EMPTY_ZIP, noVersion.getBody().path("code").asInt());
        assertFalse(listed().contains("knowledge.test:broken:1.0.4"));
    }

    @Test
    public void aConceptIsRecalledAndWrittenBack() {
        String recall = "/knowledge/recall?uuid=gp-globals.metrics.enabled";
        rest.getForObject("/central/globals", JsonNode.class);
        JsonNode concept = rest.getForObject(recall, JsonNode.class);
        ObjectNode changed = concept.deepCopy();
        changed.put("typeClass", GlobalParameter.class.getName());
        changed.put("title", "knowledge test title");
        try {
            assertEquals(HttpStatus.OK, memorize(changed));
            assertEquals("knowledge test title", rest.getForObject(recall, JsonNode.class).path("title").asText());
        } finally {
            memorize(changed.put("title", concept.path("title").asText()));
        }
        assertEquals(HttpStatus.NOT_FOUND, rest.getForEntity("/knowledge/recall?uuid=knowledge-test-none", String.class).getStatusCode());
    }

    private ResponseEntity<JsonNode> putRules(String artifactId, String version, String rules) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.TEXT_PLAIN);
        return rest.exchange("/knowledge/base?groupId=knowledge.test&artifactId=" + artifactId + "&version=" + version,
                HttpMethod.PUT, new HttpEntity<>(rules, headers), JsonNode.class);
    }

    private ResponseEntity<JsonNode> upload(byte[] zip) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("file", new ByteArrayResource(zip) {
            @Override
            public String getFilename() {
                return "rules.zip";
            }
        });
        form.add("priority", "1");
        return rest.postForEntity("/knowledge/upload", form, JsonNode.class);
    }

    private HttpStatus memorize(JsonNode concept) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return rest.exchange("/knowledge/memorize", HttpMethod.PUT, new HttpEntity<>(concept.toString(), headers),
                String.class).getStatusCode();
    }

    private JsonNode dryRun() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        ResponseEntity<JsonNode> app = rest.postForEntity(DRY_RUN, new HttpEntity<>(DEPLOY, headers), JsonNode.class);
        assertEquals(String.valueOf(app.getBody()), HttpStatus.OK, app.getStatusCode());
        return app.getBody();
    }

    private List<String> listed() {
        List<String> ids = new ArrayList<>();
        rest.getForObject("/knowledge/base", JsonNode.class).forEach(id -> ids.add(id.asText()));
        return ids;
    }

    /** Deletes each listed package by its index in the knowledge base. */
    private void remove(String... releaseIds) {
        for (String releaseId : releaseIds) {
            int index = listed().indexOf(releaseId);
            if (index >= 0) {
                rest.delete("/knowledge/base/" + index);
            }
        }
    }

    private static String version(String artifactId, String version) {
        return "package:\n  groupId: knowledge.test\n  artifactId: " + artifactId + "\n  version: " + version + "\n";
    }

    private static byte[] zip(String... namesAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static Map<String, String> unzip(byte[] zip) throws Exception {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.put(entry.getName(), IOUtils.toString(in, StandardCharsets.UTF_8));
            }
        }
        return entries;
    }
}
