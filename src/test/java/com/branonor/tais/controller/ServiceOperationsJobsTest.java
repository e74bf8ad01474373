/*
 * Exercises the tais /deploy operations end to end. Each test deploys a descriptor service through
 * tais with deploy or deployFramework and calls one endpoint. It then checks the outcome directly
 * against Marathon, Mesos, Exhibitor, the SSO registry, Dyplon and Vault, not only against tais's
 * answer. Every id a test deploys is recorded in deployed, so the @After step can force-uninstall
 * what still runs and drop its SSO client and secrets. Ids, the SSO client name and the Mesos role
 * all derive from one millisecond stamp, so runs started at different milliseconds use distinct
 * names.
 */
package com.branonor.tais.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.branonor.tais.StandInsContextTest;
import com.branonor.tais.senses.service.ShivaService;
import com.branonor.tais.service.DeployService;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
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
import org.springframework.vault.core.VaultTemplate;

/**
 * Restart, scale, uninstall and the framework clean-ups (/deploy/restart, /scale, /uninstall,
 * /uninstall/janithor, /uninstall/sso, /teardown, /unreserve, /exhibitor, /marathon) on services
 * deployed through tais from the descriptors of the Universe stand-in: hello-web (plain app),
 * sso-web (plain app with an SSO client and restart/uninstall actions) and postgres-db (a framework:
 * it registers in Mesos with a reservation for its role; janithor znode /dbaas/{framework}). Each
 * test works under a group of its own and reads the stand-ins back.
 */
public class ServiceOperationsJobsTest extends StandInsContextTest {

    /**
     * Taken when the instance is built; JUnit 4 builds a new instance for each test method, so
     * every test gets its own stamp, group, client name and role.
     */
    private final long stamp = System.currentTimeMillis();

    /**
     * Parent of every id a test uses; for example, stamp 42 gives /operations-test-42, so the
     * framework id becomes /operations-test-42/postgres.
     */
    private final String group = "/operations-test-" + stamp;

    /** The SSO client of an sso-web instance is named by the last segment of its id. */
    private final String ssoClient = "sso-" + stamp;

    /**
     * A framework instance is named "postgres" and deployed with DB_NAME postgres: the znode its
     * post-install creates, /dbaas/postgres, is the one its janithor removes.
     */
    private final String framework = group + "/postgres";

    /**
     * The group without its leading slash, plus -role; for example, stamp 42 gives
     * operations-test-42-role. deployFramework passes it as FRAMEWORK_ROLE, and frameworkOfRole
     * and reserved look Mesos up by exactly this string.
     */
    private final String role = group.substring(1) + "-role";

    /**
     * Ids to clean up after the test, in deploy order. Only ids added here are removed, which is
     * why the test that creates an app directly in Marathon adds its id by hand.
     */
    private final List<String> deployed = new ArrayList<>();

    /**
     * app() appends /v2/apps and the id directly to this URL, so it must not end in a slash.
     */
    @Value("${spring.marathon.url}")
    private String marathonUrl;

    /**
     * Base of the Mesos master; the tests read /frameworks for registrations and /slaves for
     * reservations from it.
     */
    @Value("${spring.mesos.leader-url}")
    private String mesosUrl;

    @Value("${spring.gosec.url}")
    private String ssoRegistryUrl;

    @Value("${spring.dyplon.url}")
    private String dyplonUrl;

    /**
     * First entry of a comma-separated host list; every znode read and write in this test goes
     * through this one host.
     */
    private final String exhibitorUrl = ShivaService.HTTP_EXHIBITOR_ZK.split(",")[0];

    @Autowired
    private DeployService deployService;

    @Autowired
    private VaultTemplate vaultTemplate;

    /**
     * Polls once a second, for at most 60 tries, until tais knows sso-web basic 1.0.0. It does not
     * fail on timeout, so a slow poll shows up later as a failed deploy assertion.
     */
    @Before
    public void waitForTheDescriptors() throws Exception {
        // The descriptors arrive with the first Universe poll, right after start.
        for (int i = 0; i < 60 && !deployService.getServiceConfiguration("sso-web", "basic", "1.0.0").isPresent(); i++) {
            Thread.sleep(1000);
        }
    }

    @After
    public void removeWhatIsLeft() {
        // Runs after every test, whether it passed or failed; force=true lets tais remove apps it
        // has no descriptor for, as the test of a foreign app shows.
        for (String id : deployed) {
            // Skipped when the test already removed the app, because uninstalling a missing id
            // answers 404.
            if (app(id) != null) {
                delete("/deploy/uninstall?app=" + id + "&force=true");
            }
            // Runs whatever the app's state, because some tests remove the app but leave its SSO
            // client and Vault secret. The answers are not checked, so a 404 here is harmless.
            delete("/deploy/uninstall/sso?app=" + id);
            delete("/secrets/instance?instance=" + id);
        }
    }

    @Test
    public void restartWithoutRestartActionsRestartsTheMarathonApp() {
        // Marathon gives an app a new version when it restarts it, so a changed version shows that
        // hello-web, which has no restart actions, was restarted through Marathon.
        String id = deploy("hello-web", group + "/web");
        String version = app(id).get("version").asText();

        assertEquals(HttpStatus.OK, post("/deploy/restart?app=" + id).getStatusCode());
        assertNotEquals(version, app(id).get("version").asText());

        // An id tais never deployed is answered 409 with the missing-configuration message, not
        // 404.
        ResponseEntity<String> unknown = post("/deploy/restart?app=" + group + "/nope");
        assertEquals(HttpStatus.CONFLICT, unknown.getStatusCode());
        assertTrue(unknown.getBody().contains("Unable to find service configuration for " + group + "/nope"));
    }

    @Test
    public void restartRunsTheRestartActionsOfTheDescriptorInstead() {
        // The id's last segment is ssoClient, so the SSO client registered for this instance
        // carries that name.
        String id = deploy("sso-web", group + "/" + ssoClient);
        String version = app(id).get("version").asText();

        assertEquals(HttpStatus.OK, post("/deploy/restart?app=" + id).getStatusCode());
        // The body true shows the descriptor's restart action registered the restarted entry in
        // Dyplon; the unchanged Marathon version checked next shows the app itself was not
        // restarted.
        assertEquals("true", rest.getForObject(dyplonUrl + "/register/service/sso-web/1.0.0/restarted", String.class));
        assertEquals(version, app(id).get("version").asText());
    }

    @Test
    public void scaleSetsTheInstancesOfTheMarathonApp() throws Exception {
        String id = deploy("hello-web", group + "/web");

        // The desired instances change at once, but running tasks are polled for up to 20
        // half-second tries (10 seconds) before they are asserted.
        assertEquals(HttpStatus.OK, put("/deploy/scale?serviceName=" + id + "&instances=2").getStatusCode());
        assertEquals(2, app(id).get("instances").asInt());
        for (int i = 0; i < 20 && app(id).get("tasksRunning").asInt() != 2; i++) {
            Thread.sleep(500);
        }
        assertEquals(2, app(id).get("tasksRunning").asInt());

        // As with restart, an unknown service is a 409, here with an "is not found" message.
        ResponseEntity<String> unknown = put("/deploy/scale?serviceName=" + group + "/nope&instances=2");
        assertEquals(HttpStatus.CONFLICT, unknown.getStatusCode());
        assertTrue(unknown.getBody().contains(group + "/nope is not found"));
    }

    @Test
    public void uninstallRemovesAPlainAppWithItsSsoClientAndSecrets() {
        String id = deploy("sso-web", group + "/" + ssoClient);
        // Vault path of the OAuth info for the client, built from the client name rather than from
        // the app id.
        String clientSecret = "userland/passwords/" + ssoClient + "/oauthinfo";
        assertTrue(ssoClients().contains(ssoClient));
        assertNotNull(vaultTemplate.read(clientSecret));

        assertEquals(HttpStatus.OK, delete("/deploy/uninstall?app=" + id).getStatusCode());
        assertNull(app(id));
        assertFalse(ssoClients().contains(ssoClient));
        assertNull(vaultTemplate.read(clientSecret));
        // After the uninstall, Dyplon answers false for the restarted entry of sso-web 1.0.0.
        assertEquals("false", rest.getForObject(dyplonUrl + "/register/service/sso-web/1.0.0/restarted", String.class));

        // Uninstalling an unknown id is 404, while restart and scale answer 409 for one.
        assertEquals(HttpStatus.NOT_FOUND, delete("/deploy/uninstall?app=" + group + "/nope").getStatusCode());
    }

    @Test
    public void uninstallReportsAnSsoClientItCouldNotRemove() {
        String id = deploy("sso-web", group + "/" + ssoClient);
        // Removing the SSO client first makes the later full uninstall fail at its SSO step.
        assertEquals(HttpStatus.OK, delete("/deploy/uninstall/sso?app=" + id).getStatusCode());

        ResponseEntity<String> uninstalled = delete("/deploy/uninstall?app=" + id);
        // The uninstall answers 500 and names the client, yet the Marathon app is already gone:
        // the failed SSO step does not bring the app back.
        assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, uninstalled.getStatusCode());
        assertTrue(uninstalled.getBody(), uninstalled.getBody().contains("Error unregistering " + ssoClient));
        assertNull(app(id));
    }

    @Test
    public void uninstallTearsAFrameworkDown() throws Exception {
        deployFramework("postgres-db");
        // postgres joined with the group, slashes turned to dots; for example, group
        // /operations-test-42 gives userland/certificates/postgres.operations-test-42.
        String certificate = "userland/certificates/postgres" + group.replace('/', '.');
        assertNotNull(vaultTemplate.read(certificate));
        // Its uninstall section has no actions: the lifecycle uninstall runs none and leaves it there.
        assertEquals(HttpStatus.OK, put("/lifecycle/uninstall?marathonAppId=" + framework).getStatusCode());
        assertNotNull(app(framework));

        // A full uninstall removes the app, deactivates the Mesos framework, frees the role's
        // reservation and deletes /dbaas/postgres and the certificate.
        assertEquals(HttpStatus.OK, delete("/deploy/uninstall?app=" + framework).getStatusCode());
        assertNull(app(framework));
        assertFalse(frameworkOfRole().get("active").asBoolean());
        assertFalse(reserved());
        assertFalse(znodes().contains("postgres"));
        assertNull(vaultTemplate.read(certificate));
    }

    @Test
    public void onlyForceUninstallsAnAppWithoutDescriptor() {
        // Created directly in Marathon, so tais has no descriptor for it; it is added to deployed
        // so @After force-removes it if an assertion fails first.
        String id = group + "/foreign";
        Map<String, Object> spec = new HashMap<>();
        spec.put("id", id);
        spec.put("cmd", "sleep 3600");
        rest.postForEntity(marathonUrl + "/v2/apps", spec, String.class);
        deployed.add(id);

        assertEquals(HttpStatus.NOT_FOUND, delete("/deploy/uninstall?app=" + id).getStatusCode());
        assertNotNull(app(id));
        assertEquals(HttpStatus.OK, delete("/deploy/uninstall?app=" + id + "&force=true").getStatusCode());
        assertNull(app(id));
    }

    @Test
    public void aFrameworkWhosePrincipalHasNoSecretStaysUntilTheSecretIsThere() throws Exception {
        // The group without its slash; Vault holds no dcs/passwords/{principal}/mesos secret for
        // it until the test writes one.
        String principal = group.substring(1);
        deployFramework(principal);

        ResponseEntity<String> refused = delete("/deploy/uninstall?app=" + framework);
        // Without the Mesos secret, tais answers 500 and the app, the active framework and the
        // reservation all remain.
        assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, refused.getStatusCode());
        assertTrue(refused.getBody().contains("Unable to find mesos secret for principal " + principal));
        assertNotNull(app(framework));
        assertTrue(frameworkOfRole().get("active").asBoolean());
        assertTrue(reserved());

        String secret = "dcs/passwords/" + principal + "/mesos";
        // With the secret written, the same uninstall succeeds; the finally block deletes the
        // secret again so it does not outlive the test.
        vaultTemplate.write(secret, Collections.singletonMap("pass", "mesos-pass"));
        try {
            assertEquals(HttpStatus.OK, delete("/deploy/uninstall?app=" + framework).getStatusCode());
            assertFalse(frameworkOfRole().get("active").asBoolean());
            assertFalse(reserved());
            assertNull(app(framework));
        } finally {
            vaultTemplate.delete(secret);
        }
    }

    @Test
    public void janithorUninstallsAFrameworkAndLeavesItsSecrets() throws Exception {
        deployFramework("postgres-db");

        // Unlike the full uninstall, the janithor one clears the app, framework, reservation and
        // znode but keeps the certificate in Vault.
        assertEquals(HttpStatus.OK, delete("/deploy/uninstall/janithor?app=" + framework).getStatusCode());
        assertNull(app(framework));
        // The znode goes only after Marathon has stopped the app: no deployment of it is left.
        assertFalse(rest.getForObject(marathonUrl + "/v2/deployments", String.class).contains(framework + "\""));
        assertFalse(frameworkOfRole().get("active").asBoolean());
        assertFalse(reserved());
        assertFalse(znodes().contains("postgres"));
        assertNotNull(vaultTemplate.read("userland/certificates/postgres" + group.replace('/', '.')));

        assertEquals(HttpStatus.NOT_FOUND, delete("/deploy/uninstall/janithor?app=" + group + "/nope").getStatusCode());
    }

    @Test
    public void teardownUnreserveAndExhibitorCleanUpAfterAFramework() throws Exception {
        deployFramework("postgres-db");

        // Each call clears one thing. Teardown only deactivates the framework, the reservation
        // stays until unreserve, the znode stays until the exhibitor call, and the Marathon app
        // outlives all three.
        assertEquals(HttpStatus.OK, delete("/deploy/teardown?frameworkName=" + framework).getStatusCode());
        assertFalse(frameworkOfRole().get("active").asBoolean());
        assertTrue(reserved());
        assertEquals(HttpStatus.OK, delete("/deploy/unreserve?frameworkName=" + framework).getStatusCode());
        assertFalse(reserved());
        assertEquals(HttpStatus.OK,
                delete("/deploy/exhibitor?frameworkName=" + framework + "&exhibitorPath=/dbaas/postgres").getStatusCode());
        assertFalse(znodes().contains("postgres"));
        assertNotNull(app(framework));

        assertEquals(HttpStatus.NOT_FOUND, delete("/deploy/teardown?frameworkName=" + group + "/nope").getStatusCode());
    }

    @Test
    public void marathonDestroysOnlyTheApp() {
        String id = deploy("sso-web", group + "/" + ssoClient);

        // Only the Marathon app goes; the SSO client and the Vault secret stay for @After to
        // delete. A second call answers 404 because the app is gone.
        assertEquals(HttpStatus.OK, delete("/deploy/marathon?instanceName=" + id).getStatusCode());
        assertNull(app(id));
        assertTrue(ssoClients().contains(ssoClient));
        assertNotNull(vaultTemplate.read("userland/passwords/" + ssoClient + "/oauthinfo"));

        assertEquals(HttpStatus.NOT_FOUND, delete("/deploy/marathon?instanceName=" + id).getStatusCode());
    }

    @Test
    public void ssoUninstallRemovesOnlyTheSsoClient() {
        String id = deploy("sso-web", group + "/" + ssoClient);

        // Only the SSO client goes and the app keeps running; a second call answers 404 because no
        // client is left.
        assertEquals(HttpStatus.OK, delete("/deploy/uninstall/sso?app=" + id).getStatusCode());
        assertFalse(ssoClients().contains(ssoClient));
        assertNotNull(app(id));

        assertEquals(HttpStatus.NOT_FOUND, delete("/deploy/uninstall/sso?app=" + id).getStatusCode());
    }

    /** Deploys through tais; the Marathon stand-in holds the app at once. */
    private String deploy(String service, String id) {
        // Sends the minimal options {general:{serviceId}} for the basic model, version 1.0.0, of
        // the given service; the id is not escaped, so it must not contain quotes.
        ResponseEntity<String> answer = rest.postForEntity("/deploy/{s}/basic/1.0.0/schema",
                json("{\"general\":{\"serviceId\":\"" + id + "\"}}"), String.class, service);
        // Recorded before the status is asserted, so the id is cleaned up even when tais refuses
        // the deploy.
        deployed.add(id);
        assertEquals(answer.getBody(), HttpStatus.ACCEPTED, answer.getStatusCode());
        return id;
    }

    /**
     * Deploys postgres-db as {group}/postgres with a role of this test and waits until its scheduler
     * has registered in Mesos; its janithor znode is there from its post-install or from here.
     */
    private void deployFramework(String principal) throws Exception {
        // Uses the dbaas model. DB_NAME postgres makes the znode /dbaas/postgres, and
        // FRAMEWORK_ROLE is set to the role that the Mesos checks look up.
        ResponseEntity<String> answer = rest.postForEntity("/deploy/postgres-db/dbaas/1.0.0/schema",
                json("{\"general\":{\"serviceId\":\"" + framework + "\",\"mesosPrincipal\":\"" + principal + "\"},"
                        + "\"environment\":{\"DB_NAME\":\"postgres\",\"FRAMEWORK_ROLE\":\"" + role + "\"}}"),
                String.class);
        deployed.add(framework);
        assertEquals(answer.getBody(), HttpStatus.ACCEPTED, answer.getStatusCode());
        // Waits up to 30 half-second tries for the registration. frameworkOfRole is null until
        // Mesos lists a framework with the role, and the null test keeps the first tries from
        // failing on it.
        for (int i = 0; i < 30 && (frameworkOfRole() == null || !frameworkOfRole().get("active").asBoolean()); i++) {
            Thread.sleep(500);
        }
        assertTrue(frameworkOfRole().get("active").asBoolean());
        assertTrue(reserved());
        // The answer is not checked, so a znode that already exists does not break the setup; the
        // assertion below only needs it to be there.
        rest.exchange(exhibitorUrl + "/exhibitor/v1/explorer/znode/dbaas/postgres", HttpMethod.PUT, new HttpEntity<>(""),
                String.class);
        assertTrue(znodes().contains("postgres"));
    }

    private JsonNode app(String id) {
        // Marathon ids begin with a slash, so the URL becomes /v2/apps/operations-test-42/web. Any
        // status other than 200, such as 404 after removal, yields null.
        ResponseEntity<JsonNode> answer = rest.getForEntity(marathonUrl + "/v2/apps" + id, JsonNode.class);
        return answer.getStatusCode() == HttpStatus.OK ? answer.getBody().get("app") : null;
    }

    /** The framework registered with this test's role, active or completed (the latest one). */
    private JsonNode frameworkOfRole() {
        // Scans completed frameworks first and active ones last, and each match overwrites the
        // previous one. An active framework with the role therefore wins over completed ones; the
        // result is null when none has the role.
        JsonNode state = rest.getForObject(mesosUrl + "/frameworks", JsonNode.class);
        JsonNode found = null;
        for (String list : new String[]{"completed_frameworks", "frameworks"}) {
            for (JsonNode f : state.get(list)) {
                found = role.equals(f.get("role").asText()) ? f : found;
            }
        }
        return found;
    }

    private boolean reserved() {
        // Checks only the first agent in /slaves; true when its reserved_resources has a key equal
        // to the role.
        return rest.getForObject(mesosUrl + "/slaves", JsonNode.class).get("slaves").get(0)
                .get("reserved_resources").has(role);
    }

    private List<String> znodes() {
        List<String> names = new ArrayList<>();
        // Children of /dbaas by their title field; path() gives an empty text for an entry without
        // a title.
        JsonNode children = rest.getForObject(exhibitorUrl + "/exhibitor/v1/explorer/node?key=/dbaas", JsonNode.class);
        children.forEach(child -> names.add(child.path("title").asText()));
        return names;
    }

    private List<String> ssoClients() {
        List<String> names = new ArrayList<>();
        // Names of all services in the SSO registry, which the tests search for ssoClient.
        rest.getForObject(ssoRegistryUrl + "/registry/services", JsonNode.class)
                .forEach(client -> names.add(client.path("name").asText()));
        return names;
    }

    private ResponseEntity<String> post(String url) {
        // Sends no body or headers, so the query string carries every argument. Error statuses
        // come back as responses, which the tests assert.
        return rest.exchange(url, HttpMethod.POST, null, String.class);
    }

    private ResponseEntity<String> put(String url) {
        return rest.exchange(url, HttpMethod.PUT, null, String.class);
    }

    private ResponseEntity<String> delete(String url) {
        return rest.exchange(url, HttpMethod.DELETE, null, String.class);
    }

    /**
     * Wraps a hand-built JSON string with a Content-Type of application/json.
     */
    private static HttpEntity<String> json(String body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return new HttpEntity<>(body, headers);
    }
}
