/*
 * Runs the deploy jobs end to end through the REST endpoints and a few beans. It works against
 * Marathon, Vault, ZooKeeper read through Exhibitor's HTTP API, and a local PostgreSQL reached
 * with psql. Each deploy answered 202 records its service id in deployed, and each descriptor a
 * test creates is recorded in created. @After then removes those apps and descriptors, the mark
 * and DBaaS znodes, and every database named deploy_test*. Tests that wait on asynchronous work
 * poll through waitFor, once a second for at most 60 s, then assert.
 */
package com.branonor.tais.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.branonor.sso.filter.UserProfile;
import com.branonor.tais.StandInsContextTest;
import com.branonor.tais.actions.PostgreSqlAction;
import com.branonor.tais.actions.ZookeeperAction;
import com.branonor.tais.cns.nerves.MarathonNerves;
import com.branonor.tais.concurrency.DeploySession;
import com.branonor.tais.helpers.ProfileHelper;
import com.branonor.tais.helpers.TenantResolver;
import com.branonor.tais.persistence.model.ErrorConcept;
import com.branonor.tais.persistence.model.service.DescriptorIdentifier;
import com.branonor.tais.persistence.model.service.action.Action;
import com.branonor.tais.persistence.model.service.action.SchedulerAction;
import com.branonor.tais.persistence.model.service.action.scheduler.MarathonSchedulerLocator;
import com.branonor.tais.schedulers.SessionScheduler;
import com.branonor.tais.senses.VaultSenseConfiguration;
import com.branonor.tais.senses.service.DiscoverySense;
import com.branonor.tais.senses.service.MarathonServicesSense;
import com.branonor.tais.senses.service.ShivaService;
import com.branonor.tais.senses.service.VaultSecretService;
import com.branonor.tais.service.DeployService;
import com.branonor.tais.service.UniverseService;
import com.branonor.tais.service.util.ConceptUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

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
import org.springframework.vault.VaultException;
import org.springframework.vault.authentication.TokenAuthentication;
import org.springframework.vault.client.VaultEndpoint;
import org.springframework.vault.core.VaultTemplate;
import org.springframework.vault.support.VaultResponse;

/**
 * The deploy jobs as a user runs them against the stand-ins: the deploy schema, the deploy with its
 * post-install health callback, the dry run, the lifecycle actions on demand, the deploy sessions and
 * the health-check callbacks. Descriptors of the Universe stand-in (stubs/hosts/descriptors):
 * hello-web/basic, postgres-db/dbaas, lifecycle-app/lifecycle (a child of base-service; each of its actions
 * marks a znode under /lifecycle-marks) and dbaas-framework/framework (its post-install creates a database
 * and a znode under /dbaas-framework through the DBaaS API of the framework). Services under /deploy-test;
 * descriptors a test derives from those under another model leave the universe after it.
 */
public class DeployJobsTest extends StandInsContextTest {

    /**
     * Every service id of these tests lies under this group; the application turns
     * /deploy-test/dep into names such as dep.deploy-test, as the assertions show.
     */
    private static final String GROUP = "/deploy-test";
    /**
     * Znode whose children show which lifecycle actions of lifecycle-app ran.
     */
    private static final String MARKS = "/lifecycle-marks";
    /**
     * Parent znode of the znodes the DBaaS post-install creates; it is cleared after each test.
     */
    private static final String DBAAS_ZNODES = "/dbaas-framework";
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * The first of the comma-separated Exhibitor addresses.
     */
    private final String exhibitorUrl = ShivaService.HTTP_EXHIBITOR_ZK.split(",")[0];

    /**
     * JUnit builds a new instance for each test, so this list and created start empty in every
     * test.
     */
    private final List<String> deployed = new ArrayList<>();

    private final List<DescriptorIdentifier> created = new ArrayList<>();

    @Value("${spring.marathon.url}")
    private String marathonUrl;

    /**
     * Falls back to 60000 ms when the property is not set.
     */
    @Value("${spring.deployment.timeout:60000}")
    private long sessionTimeout;

    @Autowired
    private DeployService deployService;

    @Autowired
    private UniverseService universeService;

    @Autowired
    private MarathonServicesSense marathonServicesSense;

    @Autowired
    private DiscoverySense discoverySense;

    @Autowired
    private VaultSecretService vaultSecretService;

    @Autowired
    private VaultSenseConfiguration vaultConfiguration;

    @Autowired
    private VaultTemplate vaultTemplate;

    @Autowired
    private SessionScheduler sessionScheduler;

    @Autowired
    private TenantResolver tenantResolver;

    @Autowired
    private ProfileHelper profileHelper;

    /**
     * Polls once a second for up to 60 s but does not fail when the descriptors are still missing;
     * later calls then fail on their own.
     */
    @Before
    public void waitForTheDescriptors() throws Exception {
        // The descriptors arrive with the first Universe poll, right after start.
        for (int i = 0; i < 60 && !(deployService.getServiceConfiguration("lifecycle-app", "lifecycle", "1.0.0").isPresent()
                && deployService.getServiceConfiguration("dbaas-framework", "framework", "1.0.0").isPresent()); i++) {
            Thread.sleep(1000);
        }
        // Otherwise marks left by an earlier test would show up in this test's assertions.
        removeZnode(MARKS);
    }

    @After
    public void removeWhatWasCreated() {
        // An id is skipped when Marathon no longer has the app, as after an uninstall inside the
        // test.
        for (String id : deployed) {
            if (app(id) != null) {
                // The framework goes with its Mesos registration and reservation; a plain app with its Marathon app.
                if ("true".equals(app(id).at("/labels/DCOS_PACKAGE_IS_FRAMEWORK").asText())) {
                    send(HttpMethod.DELETE, "/deploy/uninstall?app=" + id, null);
                } else {
                    rest.delete(marathonUrl + "/v2/apps" + id);
                }
            }
        }
        // Removes the descriptors that create recorded, including any whose creation failed.
        universeService.deleteServices(created);
        removeZnode(MARKS);
        removeZnode(DBAAS_ZNODES);
        // All databases of these tests start with deploy_test, so this catches each of them.
        databases().stream().filter(name -> name.startsWith("deploy_test")).forEach(DeployJobsTest::dropDatabase);
    }

    /**
     * A deployed hello-web makes dep.deploy-test an option for the WEB field of lifecycle-app. A
     * copy of hello-worker under model by-instance, with useInstanceName set, offers the instance
     * id /deploy-test/dep instead.
     */
    @Test
    public void theSchemaOffersTheDeployedInstancesOfADependency() {
        assertEquals(HttpStatus.ACCEPTED, deploy("hello-web/basic/1.0.0", "{\"general\":{\"serviceId\":\"" + GROUP + "/dep\"}}")
                .getStatusCode());

        JsonNode schema = rest.getForObject("/deploy/lifecycle-app/lifecycle/1.0.0/schema?level=1", JsonNode.class);

        assertEquals("SERVICE_ID", schema.at("/properties/general/properties/serviceId/internalName").asText());
        // The schema is the failure message, so a mismatch prints it.
        assertTrue(schema.toString(), schema.at("/properties/environment/properties/WEB/enum").toString()
                .contains("\"dep.deploy-test\""));
        // A discovery prerequisite with useInstanceName offers the instance names instead of the labels.
        ObjectNode byInstance = descriptor("hello-worker_worker_1.0.0.json", "by-instance");
        ((ObjectNode) byInstance.at("/data/prerequisites/0")).put("useInstanceName", true);
        create(byInstance);
        assertEquals("[\"" + GROUP + "/dep\"]", rest.getForObject("/deploy/hello-worker/by-instance/1.0.0/schema?level=1",
                JsonNode.class).at("/properties/environment/properties/WEB_URL/enum").toString());
        // An unknown version of the descriptor answers 404.
        assertEquals(HttpStatus.NOT_FOUND,
                rest.getForEntity("/deploy/lifecycle-app/lifecycle/9.9.9/schema?level=1", String.class).getStatusCode());
    }

    @Test
    public void discoveryGivesTheExposedPortOfTheTasksThePatternMatches() {
        // Two instances of one service put straight into Marathon: the pattern of the first matches
        // its task and exposes its second port, the pattern of the second matches none of its tasks.
        String exposed = GROUP + "/exposed";
        String unmatched = GROUP + "/unmatched";
        // Each row holds the app id, its discovery pattern and extra JSON. Only exposed declares
        // port definitions, and requirePorts asks Marathon for exactly those ports.
        for (String[] app : new String[][]{{exposed, ".*", ",\"portDefinitions\":[{\"port\":10101},{\"port\":10102}]"},
                {unmatched, "nothing-.*", ""}}) {
            rest.postForEntity(marathonUrl + "/v2/apps", read("{\"id\":\"" + app[0] + "\",\"cmd\":\"sleep 3600\","
                    + "\"instances\":1,\"requirePorts\":true" + app[2] + ",\"labels\":{\"BRANONOR_SERVICE\":\"discovery-test\","
                    + "\"BRANONOR_DISCOVERY_PATTERN\":\"" + app[1] + "\",\"BRANONOR_DISCOVERY_PORT\":\"10102\"}}"), String.class);
            // Recorded so @After deletes them; they carry no framework label, so they are deleted
            // in Marathon.
            deployed.add(app[0]);
        }
        waitFor(() -> app(exposed).path("tasksRunning").asInt() == 1 && app(unmatched).path("tasksRunning").asInt() == 1);

        Map<String, String> connections = new HashMap<>();
        // Only the service name is given; the other five arguments are null.
        discoverySense.findBy("discovery-test", null, null, null, null, null)
                .forEach(found -> connections.put(found.getServiceInstance(), found.getConnectionString()));
        assertEquals("exposed.deploy-test.marathon.mesos:10102", connections.get(exposed));
        // containsKey together with a null value shows the unmatched instance is found but gets no
        // connection string; get alone would also be null for a missing key.
        assertTrue(connections.containsKey(unmatched));
        assertNull(connections.get(unmatched));
    }

    /**
     * Writes a client secret, then makes vaultSecretService read through a template that fails for
     * that path with a VaultException. The deploy of sso-web must be refused with 400, and the
     * secret must still hold in-use afterwards. The outer finally deletes the secret whatever
     * happens.
     */
    @Test
    public void aDeployDoesNotWriteOverAClientSecretThatVaultFailsToRead() {
        // The SSO client secret of an earlier instance is still in Vault, which fails to read it for a moment.
        String secret = "userland/passwords/sso-client/oauthinfo";
        vaultTemplate.write(secret, Collections.singletonMap("pass", "in-use"));
        VaultEndpoint endpoint = VaultEndpoint.create(vaultConfiguration.getHost(), vaultConfiguration.getPort());
        endpoint.setScheme(vaultConfiguration.getScheme());
        // The subclass is built from the same host, port, scheme and token as the configured one,
        // so every other path reads as before.
        vaultSecretService.setVaultTemplate(new VaultTemplate(endpoint, new TokenAuthentication(vaultConfiguration.getToken())) {
            @Override
            public VaultResponse read(String path) {
                if (secret.equals(path)) {
                    throw new VaultException("Status 503 Service Unavailable");
                }
                return super.read(path);
            }
        });
        try {
            try {
                assertEquals(HttpStatus.BAD_REQUEST,
                        deploy("sso-web/basic/1.0.0", "{\"general\":{\"serviceId\":\"" + GROUP + "/sso-client\"}}").getStatusCode());
            } finally {
                // Restored before the check below, and for the other tests of the shared context.
                vaultSecretService.setVaultTemplate(vaultTemplate);
            }
            VaultResponse kept = vaultTemplate.read(secret);
            // kept is null when the secret is gone, and that null then fails against the expected
            // map.
            assertEquals(Collections.singletonMap("pass", "in-use"), kept == null ? null : kept.getData());
        } finally {
            vaultTemplate.delete(secret);
        }
    }

    /**
     * Deploys hello-web with CPUs 0.3 and GREETING, then lifecycle-app pointed at it, and checks
     * the Marathon apps the rules built. A second identical deploy of lifecycle-app answers 409,
     * with the duplicated-deployment code in the first error.
     */
    @Test
    public void deployedServicesRunWithTheAppsTheRulesBuiltFromTheInput() throws Exception {
        String web = GROUP + "/web";
        String child = GROUP + "/app";
        assertEquals(HttpStatus.ACCEPTED, deploy("hello-web/basic/1.0.0", "{\"general\":{\"serviceId\":\"" + web
                + "\",\"CPUs\":0.3},\"environment\":{\"GREETING\":\"hi\"}}").getStatusCode());
        String childJson = "{\"general\":{\"serviceId\":\"" + child + "\"},\"environment\":{\"WEB\":\"web.deploy-test\"}}";
        assertEquals(HttpStatus.ACCEPTED, deploy("lifecycle-app/lifecycle/1.0.0", childJson).getStatusCode());

        JsonNode webApp = app(web);
        // A delta of 0 asks for the exact value.
        assertEquals(0.3, webApp.path("cpus").asDouble(), 0);
        assertEquals("hi", webApp.at("/env/GREETING").asText());
        assertEquals("nginx:1.25", webApp.at("/container/docker/image").asText());
        assertEquals("hello-web", webApp.at("/labels/BRANONOR_SERVICE").asText());
        // lifecycle-app inherits the container of base-service and the defaults of its parameters.
        JsonNode childApp = app(child);
        // The child's input does not set CPUs or memory, so its 0.2 CPUs and 128 MB come from
        // inherited parameter defaults.
        assertEquals(0.2, childApp.path("cpus").asDouble(), 0);
        assertEquals(128, childApp.path("mem").asInt());
        assertEquals("busybox:1.36", childApp.at("/container/docker/image").asText());
        // The WEB input of the child reaches the app as WEB_SERVICE.
        assertEquals("web.deploy-test", childApp.at("/env/WEB_SERVICE").asText());
        assertEquals("lifecycle-app", childApp.at("/labels/BRANONOR_SERVICE").asText());
        // Its prerequisites and pre-install actions ran before it went to Marathon.
        assertEquals(Arrays.asList("preinstall", "prerequisites"), znodes(MARKS + "/app"));

        ResponseEntity<String> again = deploy("lifecycle-app/lifecycle/1.0.0", childJson);
        assertEquals(HttpStatus.CONFLICT, again.getStatusCode());
        // The error body is a JSON array, and its first entry carries the code.
        assertEquals(ErrorConcept.DUPLICATED_DEPLOYMENT_ERROR, JSON.readTree(again.getBody()).get(0).path("code").asInt());
    }

    /**
     * hello-worker is a child descriptor: its schema already has CPUs in general and INTERVAL in
     * environment. Its deploy uses MEM 64, INSTANCES 2 and INTERVAL 5.
     */
    @Test
    public void aChildDeploysWithTheSectionsAndValuesItInherits() {
        String id = GROUP + "/worker";
        JsonNode schema = rest.getForObject("/deploy/hello-worker/worker/1.0.0/schema?level=1", JsonNode.class);
        assertEquals("CPUs", schema.at("/properties/general/properties/CPUs/internalName").asText());
        assertEquals("INTERVAL", schema.at("/properties/environment/properties/INTERVAL/internalName").asText());

        assertEquals(HttpStatus.ACCEPTED, deploy("hello-worker/worker/1.0.0", "{\"general\":{\"serviceId\":\"" + id
                + "\",\"MEM\":64,\"INSTANCES\":2},\"environment\":{\"INTERVAL\":5}}").getStatusCode());

        JsonNode app = app(id);
        assertEquals(0.2, app.path("cpus").asDouble(), 0);
        assertEquals(64, app.path("mem").asInt());
        // Marathon keeps environment values as strings, so 5 comes back as "5".
        assertEquals("5", app.at("/env/INTERVAL").asText());
        assertTrue(app.path("cmd").asText().contains("$WEB_URL"));

        // Read for update and uninstalled with what it inherits: the sections and the parent's "framework": false.
        JsonNode deployed = rest.getForObject("/update" + id, JsonNode.class);
        // The update read gives back the input as it was sent, so INTERVAL is the number 5 there,
        // not the string of the app env.
        assertEquals(id, deployed.at("/general/serviceId").asText());
        assertEquals(2, deployed.at("/general/INSTANCES").asInt());
        assertEquals(5, deployed.at("/environment/INTERVAL").asInt());
        // Uninstall answers 200 and the app is already gone, so @After skips it.
        assertEquals(HttpStatus.OK, send(HttpMethod.DELETE, "/deploy/uninstall?app=" + id, null).getStatusCode());
        assertNull(app(id));
    }

    /**
     * Deploys the DBaaS framework with DB_NAME deploy_test_a and waits for its database and znode.
     * It then runs the post-install again through /lifecycle/postinstall with deploy_test_b.
     * Finally it runs a database action and a znode action twice through deployActions.
     */
    @Test
    public void postInstallActionsCreateADatabaseAndAZnodeThroughTheDbaas() {
        String id = GROUP + "/dbaas";
        String query = "?serviceName=dbaas-framework&model=framework&version=1.0.0&tenant=NONE";
        assertEquals(HttpStatus.ACCEPTED, deploy("dbaas-framework/framework/1.0.0", "{\"general\":{\"serviceId\":\"" + id
                + "\"},\"environment\":{\"DB_NAME\":\"deploy_test_a\",\"FRAMEWORK_ROLE\":\"deploy-test-role\"}}").getStatusCode());

        // Once the framework is healthy, the callback of the deploy runs its post-install actions.
        waitFor(() -> databases().contains("deploy_test_a") && znodes(DBAAS_ZNODES).contains("deploy_test_a"));
        assertEquals(HttpStatus.OK, send(HttpMethod.PUT, "/lifecycle/postinstall" + query, "{\"general\":{\"serviceId\":\""
                + id + "\"},\"environment\":{\"DB_NAME\":\"deploy_test_b\"}}").getStatusCode());
        waitFor(() -> databases().contains("deploy_test_b") && znodes(DBAAS_ZNODES).contains("deploy_test_b"));

        // The same actions run twice, as a descriptor's restart actions do; an entry of no known shape is skipped.
        PostgreSqlAction database = new PostgreSqlAction();
        // The second entry misspells name, so it is skipped and deploy_test_d is never created.
        database.setDatabases(Arrays.asList("DB(name 'deploy_test_c')", "DB(nmae 'deploy_test_d')"));
        ZookeeperAction znode = new ZookeeperAction();
        // Here the first entry has the misspelling, so only deploy_test_c gets a znode.
        znode.setZnodes(Arrays.asList("ZNode(nmae '" + DBAAS_ZNODES + "/deploy_test_d')", "ZNode(name '" + DBAAS_ZNODES + "/deploy_test_c')"));
        List<Action> actions = Arrays.asList(database, znode);
        // Points both actions at the deployed framework; the cast is needed because the list is
        // typed as Action.
        actions.forEach(action -> ((SchedulerAction) action).setSchedulerLocator(new MarathonSchedulerLocator(id)));
        assertEquals(Collections.emptyList(), deployService.deployActions(id, actions));
        // An empty error list on the second run shows that a database or znode that already exists
        // is not an error.
        assertEquals(Collections.emptyList(), deployService.deployActions(id, actions));
        // Sorted because psql lists databases in its own order, while the znodes listing already
        // comes sorted.
        assertEquals(Arrays.asList("deploy_test_a", "deploy_test_b", "deploy_test_c"),
                databases().stream().filter(name -> name.startsWith("deploy_test")).sorted().collect(Collectors.toList()));
        assertEquals(Arrays.asList("deploy_test_a", "deploy_test_b", "deploy_test_c"), znodes(DBAAS_ZNODES));
        // deploy_test_c is created as a leaf, with no children of its own.
        assertEquals(Collections.emptyList(), znodes(DBAAS_ZNODES + "/deploy_test_c"));
    }

    /**
     * The first deploy subscribes a health-check callback. Nine seconds later the second deploy
     * subscribes its own, while the first callback still waits out its delay. Once both databases
     * and znodes exist, 10 more seconds give a repeated post-install time to show. The databases
     * must then be exactly deploy_test_a and deploy_test_b.
     */
    @Test
    public void twoDeploysCloseTogetherRunEachPostInstallOnce() throws Exception {
        String first = GROUP + "/pga";
        assertEquals(HttpStatus.ACCEPTED, deploy("postgres-db/dbaas/1.0.0", "{\"general\":{\"serviceId\":\"" + first
                + "\"},\"environment\":{\"DB_NAME\":\"deploy_test_a\",\"FRAMEWORK_ROLE\":\"deploy-test-a\"}}").getStatusCode());
        // The second deploy subscribes its callback while the dispatch sleeps the delay of the first one's.
        waitFor(() -> marathonServicesSense.inspect(MarathonNerves.HEALTHCHECK_NERVE).stream()
                .anyMatch(callback -> first.equals(callback.getInstanceName())));
        // 9 s of the 10000 ms callback delay that healthCheckCallbacksAreListedAndRemoved reads,
        // so the second deploy lands inside it.
        Thread.sleep(9000);
        assertEquals(HttpStatus.ACCEPTED, deploy("postgres-db/dbaas/1.0.0", "{\"general\":{\"serviceId\":\"" + GROUP
                + "/pgb\"},\"environment\":{\"DB_NAME\":\"deploy_test_b\",\"FRAMEWORK_ROLE\":\"deploy-test-b\"}}").getStatusCode());

        waitFor(() -> databases().contains("deploy_test_b") && znodes("/dbaas").containsAll(Arrays.asList("pga", "pgb")));
        Thread.sleep(10000);
        assertEquals(Arrays.asList("deploy_test_a", "deploy_test_b"),
                databases().stream().filter(name -> name.startsWith("deploy_test")).sorted().collect(Collectors.toList()));
        // Uninstalling the first deploy removes its znode under /dbaas.
        assertEquals(HttpStatus.OK, send(HttpMethod.DELETE, "/deploy/uninstall?app=" + first, null).getStatusCode());
        assertFalse(znodes("/dbaas").contains("pga"));
    }

    /**
     * The marathon endpoint answers 200 with the app it would create: the id, 0.5 cpus, DB_NAME
     * from the input and the framework label. Nothing reaches Marathon or Vault, and deploy
     * records only 202 answers, so there is nothing to clean up.
     */
    @Test
    public void aDryRunAnswersTheAppAndCreatesNothing() {
        String id = GROUP + "/dry";

        ResponseEntity<String> answer = deploy("postgres-db/dbaas/1.0.0", id, "marathon",
                "{\"general\":{\"serviceId\":\"" + id + "\"},\"environment\":{\"DB_NAME\":\"deploy_test_dry\"}}");

        assertEquals(answer.getBody(), HttpStatus.OK, answer.getStatusCode());
        JsonNode app = read(answer.getBody());
        assertEquals(id, app.path("id").asText());
        assertEquals(0.5, app.path("cpus").asDouble(), 0);
        assertEquals("deploy_test_dry", app.at("/env/DB_NAME").asText());
        assertEquals("true", app.at("/labels/DCOS_PACKAGE_IS_FRAMEWORK").asText());
        assertNull(app(id));
        // Certificates and Kerberos secrets would be stored under the name dry.deploy-test.
        assertNull(vaultTemplate.read("userland/certificates/dry.deploy-test"));
        assertNull(vaultTemplate.read("userland/kerberos/dry.deploy-test"));
    }

    /**
     * The expected string shows FRAMEWORK_ROLE and mesosPrincipal in the expression replaced by
     * their values, while the same words inside those values stay as they are.
     */
    @Test
    public void aFunctionPlaceholderReadsTheParametersAsValues() {
        String id = GROUP + "/fn";

        ResponseEntity<String> answer = deploy("postgres-db/dbaas/1.0.0", id, "marathon", "{\"general\":{\"serviceId\":\"" + id
                + "\",\"mesosPrincipal\":\"FRAMEWORK_ROLE-user\"},\"environment\":{\"FRAMEWORK_ROLE\":\"role-of-mesosPrincipal\","
                + "\"DB_NAME\":\"${__glamour() + '_' + FRAMEWORK_ROLE + '_' + mesosPrincipal}\"}}");

        assertEquals(answer.getBody(), HttpStatus.OK, answer.getStatusCode());
        assertEquals("glamour_role-of-mesosPrincipal_FRAMEWORK_ROLE-user", read(answer.getBody()).at("/env/DB_NAME").asText());
    }

    /**
     * The parent copy sets ui layout grid on general. The child copy under the same model replaces
     * its general section with a ui of two columns and no properties. The child's ui wins, and
     * serviceId still comes from the parent.
     */
    @Test
    public void aChildSectionUiOverridesWhatItsParentSetsAsAValue() {
        ObjectNode parent = descriptor("base-service_template_1.0.0.json", "ui-test");
        ((ObjectNode) parent.at("/parameters/properties/general")).set("ui", read("{\"layout\":\"grid\"}"));
        // The child's parent reference is moved to model ui-test, so it inherits from the copy and
        // not from the original template.
        ObjectNode child = descriptor("hello-worker_worker_1.0.0.json", "ui-test");
        ((ObjectNode) child.get("parent")).put("model", "ui-test");
        ((ObjectNode) child.at("/parameters/properties")).set("general", read("{\"title\":\"General\",\"description\":\"Service id\","
                + "\"ui\":{\"layout\":{\"columns\":2}},\"properties\":{}}"));
        create(parent);
        create(child);

        JsonNode schema = rest.getForObject("/deploy/hello-worker/ui-test/1.0.0/schema?level=1", JsonNode.class);
        assertEquals(schema.toString(), 2, schema.at("/properties/general/ui/layout/columns").asInt());
        assertEquals("SERVICE_ID", schema.at("/properties/general/properties/serviceId/internalName").asText());
    }

    /**
     * Deploys lifecycle-app, then runs its actions one at a time through the /lifecycle endpoints
     * and checks the marks each one leaves.
     */
    @Test
    public void lifecycleActionsRunOnDemand() {
        String id = GROUP + "/lc";
        String general = "{\"general\":{\"serviceId\":\"" + id + "\"}}";
        String query = "?serviceName=lifecycle-app&model=lifecycle&version=1.0.0&tenant=NONE";
        assertEquals(HttpStatus.ACCEPTED, deploy("lifecycle-app/lifecycle/1.0.0", general).getStatusCode());
        // Clears the marks the deploy itself left, so the next check sees only the runs on demand.
        removeZnode(MARKS + "/lc");

        assertEquals(HttpStatus.OK, send(HttpMethod.PUT, "/lifecycle/preinstall" + query, general).getStatusCode());
        assertEquals(HttpStatus.OK, send(HttpMethod.PUT, "/lifecycle/prerequisites" + query, general).getStatusCode());
        assertEquals(Arrays.asList("preinstall", "prerequisites"), znodes(MARKS + "/lc"));
        assertEquals(HttpStatus.OK, send(HttpMethod.PUT, "/lifecycle/restart?marathonAppId=" + id, null).getStatusCode());
        assertEquals(HttpStatus.OK, send(HttpMethod.PUT, "/lifecycle/uninstall?marathonAppId=" + id, null).getStatusCode());
        // Restart and uninstall leave their marks directly under MARKS.
        assertTrue(znodes(MARKS).containsAll(Arrays.asList("restart", "uninstall")));
        // The uninstall actions ran, but the app stays in Marathon.
        assertNotNull(app(id));
        // The update actions run once the app is healthy, after the delay of the callback.
        assertEquals(HttpStatus.ACCEPTED, send(HttpMethod.PUT, "/lifecycle/update", general).getStatusCode());
        waitFor(() -> znodes(MARKS).contains("update"));
    }

    @Test
    public void deploySessionsAreListedAndStopped() throws Exception {
        // SessionScheduler drops finished sessions every 10 s (at :00, :10, ..., later when its thread is
        // busy): each try deploys half a second after a drop, until one session is caught before the next.
        JsonNode stopped = null;
        for (int attempt = 0; attempt < 3 && stopped == null; attempt++) {
            String id = GROUP + "/session-" + attempt;
            // Sleeps until 500 ms past the next 10 s boundary. At 3200 ms past a boundary it
            // sleeps 7300 ms; at 300 ms past it sleeps 10200 ms, so the wait is never negative.
            Thread.sleep(10500 - System.currentTimeMillis() % 10000);
            assertEquals(HttpStatus.ACCEPTED, deploy("hello-web/basic/1.0.0", "{\"general\":{\"serviceId\":\"" + id + "\"}}")
                    .getStatusCode());
            JsonNode session = session(id);
            if (session != null) {
                // A plain GET of the session (a prefetch, a retry) stops nothing; DELETE stops it.
                rest.getForEntity("/session/" + session.path("uuid").asText(), String.class);
                session = session(id);
            }
            if (session != null) {
                // The session has finished before it is stopped, and stopping it still turns it to
                // FORCED_STOP. If the session is gone or the DELETE is not accepted, the next
                // attempt deploys a new id.
                assertEquals("FINISHED_OK", session.at("/status/label").asText());
                if (send(HttpMethod.DELETE, "/session/" + session.path("uuid").asText(), null).getStatusCode() == HttpStatus.ACCEPTED) {
                    stopped = session(id);
                }
            }
        }

        assertEquals("FORCED_STOP", stopped.at("/status/label").asText());
        // An unknown uuid answers 404.
        assertEquals(HttpStatus.NOT_FOUND, send(HttpMethod.DELETE, "/session/" + UUID.randomUUID(), null).getStatusCode());
    }

    /**
     * old starts a full sessionTimeout ago and has a future that never completes, so one refresh
     * drops it, while young, a few milliseconds old, stays.
     */
    @Test
    public void theSchedulerDropsTheSessionsOlderThanTheTimeout() {
        DeploySession old = session(System.currentTimeMillis() - sessionTimeout);
        DeploySession young = session(System.currentTimeMillis());
        CompletableFuture<List<ErrorConcept>> youngRun = new CompletableFuture<>();
        sessionScheduler.submit(old, new CompletableFuture<List<ErrorConcept>>());
        sessionScheduler.submit(young, youngRun);

        sessionScheduler.refreshDeploymentStatuses();

        assertFalse(sessionScheduler.getRunningSessions().contains(old));
        assertTrue(sessionScheduler.getRunningSessions().contains(young));
        // Completing young's run and refreshing again lets the scheduler of the shared context
        // drop it as finished.
        youngRun.complete(Collections.emptyList());
        sessionScheduler.refreshDeploymentStatuses();
    }

    /**
     * Each /lifecycle/update of the app subscribes a HEALTHCHECK_NERVE callback with a 10000 ms
     * delay. One callback is removed by uuid, then all are removed at once, and a uuid that does
     * not parse answers 400.
     */
    @Test
    public void healthCheckCallbacksAreListedAndRemoved() {
        String id = GROUP + "/cb";
        String general = "{\"general\":{\"serviceId\":\"" + id + "\"}}";
        assertEquals(HttpStatus.ACCEPTED, deploy("lifecycle-app/lifecycle/1.0.0", general).getStatusCode());
        assertEquals(HttpStatus.ACCEPTED, send(HttpMethod.PUT, "/lifecycle/update", general).getStatusCode());

        JsonNode callback = callbackOf(id, rest.getForObject("/senses/callbacks?nerve=HEALTHCHECK_NERVE", JsonNode.class));
        assertEquals(10000, callback.path("delay").asLong());
        // Removal by uuid answers the text true.
        assertEquals("true", send(HttpMethod.DELETE, "/senses/callback/" + callback.path("uuid").asText(), null).getBody());
        assertNull(callbackOf(id, rest.getForObject("/senses/callbacks", JsonNode.class)));
        assertEquals(HttpStatus.ACCEPTED, send(HttpMethod.PUT, "/lifecycle/update", general).getStatusCode());
        assertEquals(HttpStatus.OK, send(HttpMethod.DELETE, "/senses/callbacks", null).getStatusCode());
        // After removing all, the list without a nerve filter is empty.
        assertEquals(0, rest.getForObject("/senses/callbacks", JsonNode.class).size());
        assertEquals(HttpStatus.BAD_REQUEST, send(HttpMethod.DELETE, "/senses/callback/not-a-uuid", null).getStatusCode());
    }

    /**
     * Validation errors name the JSON pointer of the fault: a string for the number CPUs gives
     * /general/CPUs, and a body without general gives /general.
     */
    @Test
    public void aDeployJsonThatBreaksTheSchemaGetsThePathOfTheFault() throws Exception {
        String id = GROUP + "/bad";

        ResponseEntity<String> wrongType = deploy("hello-web/basic/1.0.0", "{\"general\":{\"serviceId\":\"" + id
                + "\",\"CPUs\":\"lots\"}}");
        // Without general the serviceId is null, so deploy records nothing.
        ResponseEntity<String> noGeneral = deploy("hello-web/basic/1.0.0", "{}");

        assertEquals(HttpStatus.BAD_REQUEST, wrongType.getStatusCode());
        assertEquals("/general/CPUs", JSON.readTree(wrongType.getBody()).get(0).path("path").asText());
        assertEquals(HttpStatus.BAD_REQUEST, noGeneral.getStatusCode());
        assertEquals("/general", JSON.readTree(noGeneral.getBody()).get(0).path("path").asText());
        assertNull(app(id));
    }

    /**
     * An abstract template answers 400 and an unknown version answers 404. For the tenant check,
     * the resolver gets a caller of tenant t1 while the request names t2, which answers 403. The
     * real helper is put back in finally because the context is shared.
     */
    @Test
    public void abstractUnknownAndOtherTenantsDeploysAreRefused() {
        String general = "{\"general\":{\"serviceId\":\"" + GROUP + "/refused\"}}";

        assertEquals(HttpStatus.BAD_REQUEST, deploy("base-service/template/1.0.0", general).getStatusCode());
        assertEquals(HttpStatus.NOT_FOUND, deploy("hello-web/basic/9.9.9", general).getStatusCode());
        tenantResolver.setProfileHelper(callerOfTenant("t1"));
        try {
            assertEquals(HttpStatus.FORBIDDEN, send(HttpMethod.POST, "/deploy/hello-web/basic/1.0.0/schema?tenantId=t2",
                    general).getStatusCode());
        } finally {
            tenantResolver.setProfileHelper(profileHelper);
        }
        assertNull(app(GROUP + "/refused"));
    }

    /**
     * serviceId is read with asText(null), so a missing id gives null and nothing is recorded.
     */
    private ResponseEntity<String> deploy(String descriptor, String json) {
        JsonNode general = read(json).path("general");
        return deploy(descriptor, general.path("serviceId").asText(null), "schema", json);
    }

    /** Deploys (endpoint "schema") or dry-runs (endpoint "marathon"); a deployed id is removed after the test. */
    private ResponseEntity<String> deploy(String descriptor, String serviceId, String endpoint, String json) {
        ResponseEntity<String> answer = send(HttpMethod.POST, "/deploy/" + descriptor + "/" + endpoint, json);
        // Only a 202 means a deploy started. A dry run answers 200 and refusals answer 4xx, so
        // neither is recorded for removal.
        if (serviceId != null && answer.getStatusCode() == HttpStatus.ACCEPTED) {
            deployed.add(serviceId);
        }
        return answer;
    }

    /** A stand-in descriptor under another model, created in the universe until the test ends. */
    private static ObjectNode descriptor(String file, String model) {
        try {
            // The path is relative to the working directory of the test run, and any read failure
            // becomes an IllegalArgumentException naming the file.
            ObjectNode descriptor = (ObjectNode) JSON.readTree(new File("stubs/hosts/descriptors", file));
            ((ObjectNode) descriptor.get("data")).put("model", model);
            return descriptor;
        } catch (Exception e) {
            throw new IllegalArgumentException(file, e);
        }
    }

    private void create(JsonNode descriptor) {
        // Recorded before creating, so @After removes the descriptor even when the creation below
        // fails.
        created.add(new DescriptorIdentifier(descriptor.at("/data/serviceName").asText(), descriptor.at("/data/model").asText(),
                descriptor.at("/data/version").asText()));
        try {
            // toUniverseServiceModel gives an Optional and createService an Either; the test needs
            // the right side.
            assertTrue(universeService.createService(ConceptUtils.toUniverseServiceModel(descriptor).get()).isRight());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets a JSON content type for every method, even with a null body. TestRestTemplate returns
     * error statuses as answers instead of throwing, which lets the tests assert them.
     */
    private ResponseEntity<String> send(HttpMethod method, String url, String json) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return rest.exchange(url, method, new HttpEntity<>(json, headers), String.class);
    }

    private JsonNode app(String id) {
        // Any status other than 200, such as 404 for an unknown id, gives null, which the tests
        // use to check that an app is gone.
        ResponseEntity<JsonNode> answer = rest.getForEntity(marathonUrl + "/v2/apps" + id, JsonNode.class);
        return answer.getStatusCode() == HttpStatus.OK ? answer.getBody().get("app") : null;
    }

    private JsonNode session(String instanceName) {
        // Returns the first session listed for that instance name, or null once the scheduler has
        // dropped it.
        for (JsonNode session : rest.getForObject("/session/all", JsonNode.class)) {
            if (instanceName.equals(session.path("instanceName").asText())) {
                return session;
            }
        }
        return null;
    }

    private static DeploySession session(long startup) {
        // Its call only returns its own errors, so submitting it to the scheduler runs no deploy.
        DeploySession session = new DeploySession() {
            @Override
            public List<ErrorConcept> call() {
                return getErrors();
            }
        };
        session.setUuid(UUID.randomUUID().toString());
        // startup is in epoch milliseconds, as the timeout test computes it.
        session.setStartup(startup);
        return session;
    }

    private static JsonNode callbackOf(String instanceName, JsonNode callbacks) {
        for (JsonNode callback : callbacks) {
            if (instanceName.equals(callback.path("instanceName").asText())) {
                return callback;
            }
        }
        return null;
    }

    private static ProfileHelper callerOfTenant(String tenant) {
        // Always authenticated and with a fixed tenant, so every request appears to come from a
        // user of that tenant.
        return new ProfileHelper() {
            @Override
            public UserProfile getUserProfile() {
                return new UserProfile("cn", tenant);
            }

            @Override
            public String getTenant() {
                return tenant;
            }

            @Override
            public boolean isAuthenticated() {
                return true;
            }
        };
    }

    /** The children of a znode, sorted, as Exhibitor lists them (none when it is not there). */
    private List<String> znodes(String path) {
        ResponseEntity<JsonNode> answer = rest.getForEntity(exhibitorUrl + "/exhibitor/v1/explorer/node?key=" + path,
                JsonNode.class);
        List<String> names = new ArrayList<>();
        // A non-200 answer, as for a missing znode, gives an empty list; each child is named by
        // its title field.
        if (answer.getStatusCode() == HttpStatus.OK) {
            answer.getBody().forEach(child -> names.add(child.path("title").asText()));
        }
        return names;
    }

    private void removeZnode(String path) {
        // TestRestTemplate does not throw on an error answer, so removing a missing znode does not
        // fail.
        rest.delete(exhibitorUrl + "/exhibitor/v1/explorer/znode" + path);
    }

    /** The databases of the PostgreSQL the DBaaS stand-in creates them in. */
    private static List<String> databases() {
        List<String> names = new ArrayList<>();
        try {
            // -l lists the databases, and -q, -t and -A leave one unaligned row per database with
            // | between fields, so the name is the first field.
            Process psql = new ProcessBuilder("psql", "-h", "localhost", "-U", "postgres", "-lqtA").start();
            // The output is read to the end before waitFor, so psql cannot block on a full pipe.
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(psql.getInputStream()))) {
                lines.lines().forEach(line -> names.add(line.split("\\|")[0]));
            }
            psql.waitFor();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return names;
    }

    private static void dropDatabase(String name) {
        try {
            // --if-exists keeps a name that is already gone from failing; the exit code is not
            // checked.
            new ProcessBuilder("dropdb", "-h", "localhost", "-U", "postgres", "--if-exists", name).start().waitFor();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void waitFor(BooleanSupplier condition) {
        // At most 60 checks 1 s apart, then one last check that must hold.
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Once the flag is set again, each further sleep throws at once, so the remaining
                // rounds pass without waiting.
                Thread.currentThread().interrupt();
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    private static JsonNode read(String json) {
        try {
            // Parse failures become an IllegalArgumentException carrying the text.
            return JSON.readTree(json);
        } catch (Exception e) {
            throw new IllegalArgumentException(json, e);
        }
    }
}
