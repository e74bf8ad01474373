/*
 * Runs the update, upgrade and migrate endpoints against apps held by the Marathon server at
 * spring.marathon.url, and checks each change by reading the app back from Marathon. Apps either
 * come from the deploy endpoint or are posted straight to Marathon. Before each test, a wait polls
 * until the hello-web 1.1.0 descriptor is served; after each test, every test app id and the
 * update-action registration on the dyplon URL are deleted, so no test sees another's apps. The
 * update test also retypes a parameter in the knowledge session, and restores it, to cover the
 * text fallback of the update form.
 */
package com.branonor.tais.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.branonor.tais.StandInsContextTest;
import com.branonor.tais.config.KnowledgeConfig;
import com.branonor.tais.persistence.model.ServiceConfigurationParameter;
import com.branonor.tais.repository.KnowledgeRepository;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.kie.api.runtime.KieSession;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Reading, updating, upgrading and migrating services deployed by the deploy job from the sample
 * descriptors hello-web/basic 1.0.0 and 1.1.0 (stubs/hosts/descriptors), and an app put straight
 * into the Marathon stand-in; each change is read back from the Marathon stand-in.
 */
public class UpdateUpgradeMigrateJobsTest extends StandInsContextTest {

    /**
     * Each test uses its own app id, so removeApps can delete them all without knowing which test
     * ran.
     */
    private static final String UPDATED = "/update-test/updated";
    private static final String UPGRADED = "/update-test/upgraded";
    private static final String LEGACY = "/update-test/legacy";
    /** An app under a group named migrate, which the id taken from the path keeps. */
    private static final String LEGACY_IN_MIGRATE = "/update-test/migrate/legacy";
    /** The plugin that the update action of hello-web 1.1.0 registers. */
    private static final String UPDATE_ACTION = "/register/service/hello-web/1.1.0/updated";

    /**
     * Plain RestTemplate, so a failing answer from Marathon or dyplon throws RestClientException.
     */
    private static final RestTemplate STAND_INS = new RestTemplate();
    private static final ObjectMapper JSON = new ObjectMapper();

    @Value("${spring.marathon.url}")
    private String marathonUrl;

    @Value("${spring.dyplon.url}")
    private String dyplonUrl;

    /**
     * Used together with knowledgeRepository only to reach the GREETING parameter of hello-web
     * 1.1.0 that the update test retypes.
     */
    @Autowired
    private KnowledgeConfig knowledgeConfig;

    @Autowired
    private KnowledgeRepository knowledgeRepository;

    /**
     * Up to 60 polls one second apart; after that the test runs anyway and fails on its own
     * assertions.
     */
    @Before
    public void waitForTheDescriptors() throws Exception {
        // The descriptors arrive with the first Universe polls after start.
        for (int i = 0; i < 60 && rest.getForEntity("/universe/hello-web/basic/1.1.0/descriptor", String.class)
                .getStatusCode() != HttpStatus.OK; i++) {
            Thread.sleep(1000);
        }
    }

    @After
    public void removeApps() {
        // Deletes every id whether or not this test created it; a failed delete, such as for an
        // app that was never deployed, is caught.
        for (String id : new String[] {UPDATED, UPGRADED, LEGACY, LEGACY_IN_MIGRATE}) {
            try {
                STAND_INS.delete(marathonUrl + "/v2/apps" + id);
            } catch (RestClientException notDeployed) {
                // nothing to remove
            }
        }
        // Clears what the update action registers, so the next run starts without it.
        STAND_INS.delete(dyplonUrl + UPDATE_ACTION);
    }

    @Test
    public void anUpdateChangesTheAppAndRunsTheUpdateActions() throws Exception {
        // Cleared first, so the later poll can only succeed if this update registers it again.
        STAND_INS.delete(dyplonUrl + UPDATE_ACTION);
        // Deploys 1.1.0 with 64 MB and one instance, which the form below must report.
        deploy("1.1.0", UPDATED, 64, 1);
        JsonNode current = rest.getForObject("/update" + UPDATED, JsonNode.class);
        assertEquals(64, current.at("/general/MEM").asInt());
        assertEquals(UPDATED, current.at("/general/serviceId").asText());
        // Asking for a version other than the deployed one answers 404 with a plain-text message.
        ResponseEntity<String> otherVersion = rest.getForEntity("/update" + UPDATED + "?version=1.0.0", String.class);
        assertEquals(HttpStatus.NOT_FOUND, otherVersion.getStatusCode());
        assertEquals("Descriptor not found for given version 1.0.0", otherVersion.getBody());
        // A parameter of a type with no conversion of its own shows the deployed value as text.
        KieSession session = knowledgeConfig.universeSession().get();
        // Looks up the GREETING parameter object in the knowledge session; setType below changes
        // that object in place, and the next GET sees the change.
        List<ServiceConfigurationParameter> parameters = knowledgeRepository.findParametersByParentConcept(session,
                knowledgeRepository.findServiceConfigurationByNameAndModel(session, "hello-web", "basic", "1.1.0").get().getUuid());
        ServiceConfigurationParameter greeting = parameters.stream()
                .filter(p -> "GREETING".equals(p.getInternalName())).findFirst().get();
        // With type array, the deployed value hi is expected back as text; the finally restores
        // string so later reads see the original type.
        greeting.setType("array");
        try {
            assertEquals("hi", rest.getForObject("/update" + UPDATED, JsonNode.class).at("/environment/GREETING").asText());
        } finally {
            greeting.setType("string");
        }

        // Updates to 128 MB and two instances.
        ResponseEntity<String> updated = send(HttpMethod.PUT, "/update" + UPDATED, body(UPDATED, 128, 2));

        assertEquals(HttpStatus.ACCEPTED, updated.getStatusCode());
        JsonNode app = marathonApp(UPDATED);
        assertEquals(128, app.path("mem").asInt());
        assertEquals(2, app.path("instances").asInt());
        // The update action runs once the updated app is healthy again.
        boolean registered = false;
        // Polls dyplon for up to 60 seconds; the registration URL answers a boolean as text.
        for (int i = 0; i < 60 && !registered; i++) {
            Thread.sleep(1000);
            registered = Boolean.parseBoolean(STAND_INS.getForObject(dyplonUrl + UPDATE_ACTION, String.class));
        }
        assertTrue(registered);
    }

    @Test
    public void anUpgradeCarriesTheValuesOverAndMovesTheAppToTheNewVersion() throws Exception {
        // Deploys 1.0.0 with 96 MB, a value that differs from 1.1.0's 128 so the carried-over
        // value can be told apart.
        deploy("1.0.0", UPGRADED, 96, 1);

        // level=1 returns the current and upgraded forms together.
        JsonNode forms = rest.getForObject("/upgrade/hello-web/basic/1.1.0" + UPGRADED + "?level=1", JsonNode.class);
        assertEquals("1.0.0", forms.at("/current/data/version").asText());
        assertEquals("1.1.0", forms.at("/upgraded/data/version").asText());
        // The deployed memory, not the 128 of 1.1.0, and the default of the parameter 1.1.0 adds.
        assertEquals(96, forms.at("/upgraded/parameters/properties/general/properties/MEM/default").asInt());
        assertTrue(forms.at("/upgraded/parameters/properties/environment/properties/ACCESS_LOG/default").asBoolean());

        // Upgrades with the same values that were deployed.
        ResponseEntity<String> upgraded = send(HttpMethod.PUT, "/upgrade/hello-web/basic/1.1.0" + UPGRADED,
                body(UPGRADED, 96, 1));

        assertEquals(HttpStatus.ACCEPTED, upgraded.getStatusCode());
        JsonNode app = marathonApp(UPGRADED);
        // The upgraded app carries the 1.1.0 version label, that version's image, and ACCESS_LOG
        // set to true.
        assertEquals("1.1.0", app.at("/labels/BRANONOR_SERVICE_VERSION").asText());
        assertEquals("nginx:1.27", app.at("/container/docker/image").asText());
        assertEquals("true", app.at("/env/ACCESS_LOG").asText());
        // Upgrading again to the version the app already runs is rejected with 400.
        ResponseEntity<String> again = send(HttpMethod.PUT, "/upgrade/hello-web/basic/1.1.0" + UPGRADED, body(UPGRADED, 96, 1));
        assertEquals(HttpStatus.BAD_REQUEST, again.getStatusCode());
        assertTrue(again.getBody(), again.getBody().contains("You are trying to upgrade to the exact same service"));
    }

    @Test
    public void aMigrationPutsAnAppWithoutDescriptorUnderOne() throws Exception {
        // A legacy app with no service labels; its OLD_FLAG env entry is the one the form lists
        // under unknown.
        STAND_INS.postForObject(marathonUrl + "/v2/apps", JSON.readTree("{\"id\":\"" + LEGACY + "\",\"instances\":1,"
                + "\"cpus\":0.1,\"mem\":48,\"container\":{\"type\":\"DOCKER\",\"docker\":{\"image\":\"nginx:1.25\"}},"
                + "\"env\":{\"GREETING\":\"legacy\",\"OLD_FLAG\":\"yes\"}}"), JsonNode.class);
        String target = "?serviceName=hello-web&model=basic&version=1.0.0";

        // In the level=1 form, GREETING's current default is the deployed value legacy.
        JsonNode forms = rest.getForObject("/migrate" + LEGACY + target + "&level=1", JsonNode.class);
        assertEquals("legacy", forms.at("/current/parameters/properties/environment/properties/GREETING/default").asText());
        assertEquals("[{\"name\":\"OLD_FLAG\",\"value\":\"yes\"}]", forms.path("unknown").toString());

        // Migration answers 200, whereas update and upgrade answer 202, and Marathon then shows
        // the service label and the new resources.
        ResponseEntity<String> migrated = send(HttpMethod.PUT, "/migrate" + LEGACY + target, body(LEGACY, 80, 2));

        assertEquals(HttpStatus.OK, migrated.getStatusCode());
        JsonNode app = marathonApp(LEGACY);
        assertEquals("hello-web", app.at("/labels/BRANONOR_SERVICE").asText());
        assertEquals(80, app.path("mem").asInt());
        assertEquals(2, app.path("instances").asInt());
    }

    @Test
    public void aMigrationFormUnderAChildHoldsWhatItInherits() throws Exception {
        // Has only cmd and INTERVAL 9, so the form for hello-worker/worker has no unknown node.
        STAND_INS.postForObject(marathonUrl + "/v2/apps", JSON.readTree("{\"id\":\"" + LEGACY_IN_MIGRATE
                + "\",\"instances\":1,\"cmd\":\"sleep 1000\",\"env\":{\"INTERVAL\":\"9\"}}"), JsonNode.class);

        JsonNode forms = rest.getForObject("/migrate" + LEGACY_IN_MIGRATE + "?serviceName=hello-worker&model=worker&version=1.0.0&level=1",
                JsonNode.class);
        // The serviceId default keeps the migrate group segment of the path.
        assertEquals(LEGACY_IN_MIGRATE, forms.at("/current/parameters/properties/general/properties/serviceId/default").asText());
        assertEquals(9, forms.at("/current/parameters/properties/environment/properties/INTERVAL/default").asInt());
        // The migrated form has a CPUs parameter object under general.
        assertTrue(forms.at("/migrated/parameters/properties/general/properties/CPUs").isObject());
        assertTrue(forms.toString(), forms.path("unknown").isMissingNode());
    }

    @Test
    public void harmlessMistakesGetTheirAnswers() {
        // /update-test/nope never exists, and each endpoint answers it with its own error.
        assertEquals(HttpStatus.NOT_FOUND, rest.getForEntity("/update/update-test/nope", String.class).getStatusCode());
        ResponseEntity<String> update = send(HttpMethod.PUT, "/update/update-test/nope", body("/update-test/nope", 64, 1));
        assertEquals(HttpStatus.NOT_FOUND, update.getStatusCode());
        assertEquals("Application not found as marathon deploy", update.getBody());
        ResponseEntity<String> upgrade = send(HttpMethod.PUT, "/upgrade/hello-web/basic/1.1.0/update-test/nope",
                body("/update-test/nope", 64, 1));
        assertEquals(HttpStatus.NOT_FOUND, upgrade.getStatusCode());
        assertTrue(upgrade.getBody().contains("Application not found as marathon deploy"));
        // A two-part version answers 400 with the semver message even though the app does not
        // exist.
        ResponseEntity<String> version = rest.getForEntity("/upgrade/hello-web/basic/1.1/update-test/nope?level=1", String.class);
        assertEquals(HttpStatus.BAD_REQUEST, version.getStatusCode());
        assertTrue(version.getBody().startsWith("Version [1.1] is not semver compliant"));
        ResponseEntity<String> migrate = send(HttpMethod.PUT, "/migrate/update-test/nope?serviceName=hello-web&model=basic"
                + "&version=1.0.0", body("/update-test/nope", 64, 1));
        assertEquals(HttpStatus.NOT_FOUND, migrate.getStatusCode());
    }

    /**
     * Deploys hello-web/basic at the given version through the schema endpoint and expects 202.
     */
    private void deploy(String version, String serviceId, int mem, int instances) {
        assertEquals(HttpStatus.ACCEPTED, send(HttpMethod.POST, "/deploy/hello-web/basic/" + version + "/schema",
                body(serviceId, mem, instances)).getStatusCode());
    }

    /**
     * Builds a form body; CPUs 0.1, GREETING hi and LOG_LEVEL INFO are fixed, so e.g.
     * body(UPDATED, 128, 2) sets only MEM 128 and INSTANCES 2.
     */
    private static String body(String serviceId, int mem, int instances) {
        return "{\"general\":{\"serviceId\":\"" + serviceId + "\",\"CPUs\":0.1,\"MEM\":" + mem + ",\"INSTANCES\":"
                + instances + "},\"environment\":{\"GREETING\":\"hi\",\"LOG_LEVEL\":\"INFO\"}}";
    }

    /**
     * Sends JSON with any method through the inherited rest client and returns the body as text.
     */
    private ResponseEntity<String> send(HttpMethod method, String url, String json) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return rest.exchange(url, method, new HttpEntity<>(json, headers), String.class);
    }

    /**
     * Marathon wraps a single app under app; path gives a missing node instead of null when that
     * key is absent.
     */
    private JsonNode marathonApp(String id) {
        return STAND_INS.getForObject(marathonUrl + "/v2/apps" + id, JsonNode.class).path("app");
    }
}
