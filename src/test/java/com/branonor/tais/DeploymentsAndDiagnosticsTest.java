/*
 * Checks the /deployments and /diagnostic endpoints of the running application against the
 * Marathon, Mesos, GOSEC and Vault hosts it is configured for. Before the class two apps are
 * posted to Marathon and the class waits for their tasks. Before each test the Mesos task cache is
 * refreshed, so every endpoint reads tasks as they stand, and after the class both apps are
 * deleted. Calls to those hosts go through the static STAND_INS template, and calls to the
 * application go through the inherited rest template. One test creates, tears down and removes a
 * framework app of its own.
 */
package com.branonor.tais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.branonor.tais.helpers.CacheGosec;
import com.branonor.tais.schedulers.MesosScheduler;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.embedded.LocalServerPort;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * The observing and diagnostic jobs on two apps put straight into the Marathon stand-in: a
 * service with its labels and two tasks (/deployments-test/web) and an app without them (/deployments-test/plain).
 */
public class DeploymentsAndDiagnosticsTest extends StandInsContextTest {

    /**
     * App ids start with a slash, so an id is appended straight after this, as MARATHON + WEB
     * gives the app resource of the web service.
     */
    private static final String MARATHON = "http://127.0.0.1:18080/v2/apps";
    /**
     * Services are posted to GOSEC here and deleted again with a ?sid= query.
     */
    private static final String GOSEC = "http://127.0.0.1:18086/services";
    private static final String WEB = "/deployments-test/web";
    private static final String PLAIN = "/deployments-test/plain";
    /**
     * A plain RestTemplate that can be used from the static class setup, where the autowired rest
     * is not there yet. Unlike TestRestTemplate it throws on 4xx and 5xx answers, so a failing
     * call to a host fails the test at once.
     */
    private static final RestTemplate STAND_INS = new RestTemplate();
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Called before each test, and again after the framework restart, to refill the task cache the
     * endpoints read.
     */
    @Autowired
    private MesosScheduler mesosScheduler;

    /**
     * Its GOSEC switch is turned on for one test only and turned off again in a finally block,
     * because every test shares the context.
     */
    @Autowired
    private CacheGosec cacheGosec;

    /**
     * The random port the application listens on; the TCP probe uses it as a port that is known to
     * be open.
     */
    @LocalServerPort
    private int port;

    /**
     * Token for the direct Vault read of the JWT signing secret.
     */
    @Value("${spring.vault.token}")
    private String vaultToken;

    /**
     * WEB carries the three service labels and asks for 2 instances, while PLAIN has no labels and
     * 1 instance; that is why only WEB appears in /deployments.
     */
    @BeforeClass
    public static void putApps() throws Exception {
        STAND_INS.postForObject(MARATHON, JSON.readTree("{\"id\":\"" + WEB + "\",\"cmd\":\"sleep 3600\",\"cpus\":0.1,"
                + "\"mem\":32,\"instances\":2,\"labels\":{\"BRANONOR_SERVICE\":\"hello-web\","
                + "\"BRANONOR_SERVICE_MODEL\":\"basic\",\"BRANONOR_SERVICE_VERSION\":\"1.0.0\"}}"), JsonNode.class);
        STAND_INS.postForObject(MARATHON, JSON.readTree("{\"id\":\"" + PLAIN + "\",\"cmd\":\"sleep 3600\",\"cpus\":0.1,"
                + "\"mem\":32,\"instances\":1}"), JsonNode.class);
        // Polls at most 50 times 200 ms apart, about 10 s, until WEB runs 2 tasks and PLAIN runs
        // 1. Running out of time does not fail here; the later assertions on task counts do.
        for (int i = 0; i < 50 && (running(WEB) < 2 || running(PLAIN) < 1); i++) {
            Thread.sleep(200);
        }
    }

    /**
     * path and asInt give 0 while Marathon reports no tasksRunning, so the wait loop simply keeps
     * polling.
     */
    private static int running(String id) {
        return STAND_INS.getForObject(MARATHON + id, JsonNode.class).path("app").path("tasksRunning").asInt();
    }

    /**
     * Deletes both apps without waiting for Marathon to finish removing them.
     */
    @AfterClass
    public static void removeApps() {
        STAND_INS.delete(MARATHON + WEB);
        STAND_INS.delete(MARATHON + PLAIN);
    }

    /**
     * Each test then reads tasks fetched after the apps of putApps started, not whatever an
     * earlier fetch saw.
     */
    @Before
    public void fillMesosCache() {
        mesosScheduler.fetchMesosTasks();
    }

    /**
     * A linear search by instanceName, which in /deployments keeps the leading slash (WEB, not
     * deployments-test/web). It returns null when no entry matches, and the PLAIN assertion relies
     * on that null.
     */
    private static JsonNode byInstanceName(JsonNode apps, String instanceName) {
        for (JsonNode app : apps) {
            if (instanceName.equals(app.path("instanceName").asText())) {
                return app;
            }
        }
        return null;
    }

    /**
     * The labels of WEB come back as serviceName, model and version.
     */
    @Test
    public void listsServicesWithTheirLabelsAndTasks() {
        JsonNode apps = rest.getForObject("/deployments", JsonNode.class);

        JsonNode web = byInstanceName(apps, WEB);
        assertEquals("hello-web", web.path("serviceName").asText());
        assertEquals("basic", web.path("model").asText());
        assertEquals("1.0.0", web.path("version").asText());
        // Only TASK_RUNNING tasks are counted, so tasks in other states in the list do not change
        // the expected 2.
        int running = 0;
        for (JsonNode task : web.path("tasks")) {
            running += "TASK_RUNNING".equals(task.path("state").asText()) ? 1 : 0;
        }
        assertEquals(2, running);
        // PLAIN has no service labels, so it is left out of the list.
        assertEquals(null, byInstanceName(apps, PLAIN));
    }

    /**
     * The instance name here has no leading slash. With page size s=1 and 2 healthy tasks there
     * are 2 pages. Page 1 therefore holds 1 task, and the Link header points at page 2 as both
     * next and last, repeating the other query parameters.
     */
    @Test
    public void pagesTheTasksOfOneDeployment() {
        // Tasks of earlier runs stay in Mesos as completed (unhealthy) tasks of the same name.
        ResponseEntity<JsonNode> page = rest.getForEntity("/deployments/service?instanceName=deployments-test/web&f=HEALTHY&p=1&s=1",
                JsonNode.class);

        assertEquals(1, page.getBody().path("tasks").size());
        assertEquals(2, page.getBody().path("totalTasks").asInt());
        assertEquals("</deployments/service?instanceName=deployments-test/web&f=HEALTHY&p=2&s=1>; rel=\"next\", "
                + "</deployments/service?instanceName=deployments-test/web&f=HEALTHY&p=2&s=1>; rel=\"last\"",
                page.getHeaders().getFirst("Link"));
        // p=0 is refused with 400, so page numbers count from 1.
        assertEquals(HttpStatus.BAD_REQUEST, rest.getForEntity("/deployments/service?instanceName=" + WEB + "&p=0", String.class).getStatusCode());
        // An instance Marathon does not know answers 404 rather than an empty page.
        assertEquals(HttpStatus.NOT_FOUND, rest.getForEntity("/deployments/service?instanceName=/deployments-test/none", String.class).getStatusCode());
    }

    /**
     * Creates an app with a framework name label, tears that framework down in the Mesos master
     * and force-restarts the app. The loop then waits until a framework of that name reports
     * another id. Two reads of the orphan page must be equal, and so must two reads of the
     * /deployments entry. The first task of the old framework must be listed exactly once. The
     * finally block deletes the app even when an assertion fails.
     */
    @Test
    public void listsTheOrphanedTasksOfARestartedFrameworkOnce() throws Exception {
        String id = "/deployments-test/fw";
        STAND_INS.postForObject(MARATHON, JSON.readTree("{\"id\":\"" + id + "\",\"cmd\":\"sleep 3600\",\"cpus\":0.1,"
                + "\"mem\":32,\"labels\":{\"DCOS_PACKAGE_FRAMEWORK_NAME\":\"restartedfw\",\"BRANONOR_SERVICE\":\"restarted-fw\"}}"), JsonNode.class);
        try {
            // Read before the teardown: its id is compared to spot the new framework, and its
            // first task id is used to find the orphan.
            JsonNode torn = framework("restartedfw");
            HttpHeaders form = new HttpHeaders();
            form.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
            // The teardown endpoint of the Mesos master takes a form-encoded frameworkId.
            STAND_INS.postForEntity("http://127.0.0.1:5050/master/teardown", new HttpEntity<>("frameworkId=" + torn.path("id").asText(), form), String.class);
            STAND_INS.postForObject(MARATHON + id + "/restart?force=true", null, JsonNode.class);
            // Up to 50 rounds of 200 ms; each call to framework may itself poll for about 10 s
            // while no framework of that name is listed.
            for (int i = 0; i < 50 && torn.path("id").equals(framework("restartedfw").path("id")); i++) {
                Thread.sleep(200);
            }
            // Refetches by hand so the cache holds the tasks seen after the restart.
            mesosScheduler.fetchMesosTasks();

            JsonNode first = rest.getForObject("/deployments/service?instanceName=" + id + "&orphans=true", JsonNode.class);
            // Equal answers on repeated reads show the orphans are not added again on each
            // request.
            assertEquals(first, rest.getForObject("/deployments/service?instanceName=" + id + "&orphans=true", JsonNode.class));
            assertEquals(byInstanceName(rest.getForObject("/deployments", JsonNode.class), id),
                    byInstanceName(rest.getForObject("/deployments", JsonNode.class), id));
            int orphans = 0;
            // Counting the matches catches both a lost orphan and one listed twice.
            for (JsonNode task : first.path("tasks")) {
                orphans += task.path("id").equals(torn.at("/tasks/0/id")) ? 1 : 0;
            }
            assertEquals(1, orphans);
        } finally {
            STAND_INS.delete(MARATHON + id);
        }
    }

    /** The active framework of that name in Mesos, a missing node while there is none. */
    private static JsonNode framework(String name) throws InterruptedException {
        // Polls /master/frameworks up to 50 times, 200 ms apart, and returns the first framework
        // whose name matches. Returning a missing node instead of null lets callers use path and
        // equals on the result without a null check.
        for (int i = 0; i < 50; i++) {
            for (JsonNode framework : STAND_INS.getForObject("http://127.0.0.1:5050/master/frameworks", JsonNode.class)
                    .path("frameworks")) {
                if (name.equals(framework.path("name").asText())) {
                    return framework;
                }
            }
            Thread.sleep(200);
        }
        return MissingNode.getInstance();
    }

    /**
     * The first healthy task of WEB is the task whose sandbox is browsed.
     */
    @Test
    public void browsesTheSandboxOfATask() {
        String taskId = rest.getForObject("/deployments/service?instanceName=" + WEB + "&f=HEALTHY", JsonNode.class)
                .path("tasks").get(0).path("id").asText();

        JsonNode task = rest.getForObject("/deployments/task/" + taskId, JsonNode.class);
        List<String> logs = new ArrayList<>();
        task.path("logs").forEach(item -> logs.add(item.path("name").asText() + ":" + item.path("action").asText()));
        // The expected order lists stderr before stdout and, for each file, download before read.
        assertEquals("[stderr:download, stderr:read, stdout:download, stdout:read]", logs.toString());

        // The logs resource answers the read entry first and the download entry second, and the
        // indexes below depend on that order.
        JsonNode paths = rest.getForObject("/deployments/logs/" + taskId, JsonNode.class);
        assertEquals("read", paths.get(0).path("action").asText());
        assertEquals("download", paths.get(1).path("action").asText());
        // The read link, with a file name appended, reads that file on the Mesos agent.
        JsonNode stdout = STAND_INS.getForObject("http://127.0.0.1:5050" + paths.get(0).path("path").asText() + "stdout", JsonNode.class);
        assertTrue(stdout.has("data"));

        // An unknown task id answers 400 on both resources, not 404.
        assertEquals(HttpStatus.BAD_REQUEST, rest.getForEntity("/deployments/task/deployments-test.none.1", String.class).getStatusCode());
        assertEquals(HttpStatus.BAD_REQUEST, rest.getForEntity("/deployments/logs/deployments-test.none.1", String.class).getStatusCode());
    }

    /**
     * Registers PLAIN in GOSEC with tid NONE and turns GOSEC on in the cache. The finally block
     * turns it off and removes the record, because every test shares this context.
     */
    @Test
    public void findsServicesWithoutATenant() throws Exception {
        STAND_INS.postForObject(GOSEC, JSON.readTree("{\"sid\":\"" + PLAIN + "\",\"serviceType\":\"plain\",\"tid\":\"NONE\"}"), JsonNode.class);
        cacheGosec.setGosecEnabled(true);
        try {
            // With the default query parameters, WEB is listed among the services without a
            // tenant.
            assertTrue(rest.getForObject("/diagnostic/serviceswithouttenant", List.class).contains(WEB));
            // With saas=false and notInSaas=true, PLAIN is not in the answer.
            assertFalse(rest.getForObject("/diagnostic/serviceswithouttenant?saas=false&notInSaas=true", List.class).contains(PLAIN));
        } finally {
            cacheGosec.setGosecEnabled(false);
            STAND_INS.delete(GOSEC + "?sid=" + PLAIN);
        }
    }

    /**
     * The collection is named in the path by a fully qualified class name.
     */
    @Test
    public void dumpsAMemoryCollection() {
        JsonNode schemas = rest.getForObject("/diagnostic/arango/com.branonor.tais.config.model.ClusterReadySchema", JsonNode.class);

        assertTrue(schemas.size() > 0);
        assertTrue(schemas.get(0).has("schema"));
        // A class name that does not resolve answers 500.
        assertEquals(HttpStatus.INTERNAL_SERVER_ERROR,
                rest.getForEntity("/diagnostic/arango/com.branonor.tais.NoSuchClass", String.class).getStatusCode());
    }

    /**
     * WEB starts with a slash, so it completes the path as
     * /diagnostic/gosec/checkpermission/deployments-test/web.
     */
    @Test
    public void checksPermissionOverAService() {
        assertEquals("Permission OK", rest.getForObject("/diagnostic/gosec/checkpermission" + WEB, String.class));
    }

    /**
     * Sets the level of the logger named in the package query, then reads it back from the Logback
     * context.
     */
    @Test
    public void changesALoggerLevel() {
        ch.qos.logback.classic.Logger logger = ((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger("diagnostics.test");
        try {
            assertEquals("OK", rest.postForObject("/diagnostic/loglevel/warn?package=diagnostics.test", null, String.class));
            assertEquals(Level.WARN, logger.getLevel());
            // Logback reads a level it does not know as DEBUG.
            assertEquals("OK", rest.postForObject("/diagnostic/loglevel/loud?package=diagnostics.test", null, String.class));
            assertEquals(Level.DEBUG, logger.getLevel());
        } finally {
            // Setting null makes the logger inherit its parent's level again, so the changed level
            // does not reach other tests in the shared context.
            logger.setLevel(null);
        }
    }

    /**
     * Binding to port 0 takes a free port from the system, and the socket is closed at once, so
     * nothing should be listening on that port when it is probed.
     */
    @Test
    public void probesATcpPort() throws Exception {
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }

        // The application's own port is open, so the probe answers Alive.
        assertEquals("Alive", rest.postForObject("/diagnostic/url/ping?hostName=127.0.0.1&port={p}", null, String.class, port));
        // The closed port answers 500, with the connection error in the body containing refused.
        ResponseEntity<String> refused = rest.postForEntity("/diagnostic/url/ping?hostName=127.0.0.1&port={p}", null, String.class, closed);
        assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, refused.getStatusCode());
        assertTrue(refused.getBody().contains("refused"));
    }

    /**
     * The application mints the token. The secret is then read straight from Vault and the token
     * is parsed with it, so parsing fails unless the signature matches that secret.
     */
    @Test
    public void mintsAJwtSignedWithTheVaultSecret() {
        String jwt = rest.postForObject("/diagnostic/jwt?uid=diagnostics-user&tenant=t1", null, String.class);

        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Vault-Token", vaultToken);
        String secret = STAND_INS.exchange("http://127.0.0.1:8200/v1/dcs/passwords/oauth/jwtsecret", HttpMethod.GET,
                new HttpEntity<>(headers), JsonNode.class).getBody().path("data").path("pass").asText();
        // getBytes uses the platform default charset for the key bytes.
        Claims claims = Jwts.parser().setSigningKey(secret.getBytes()).parseClaimsJws(jwt).getBody();
        assertEquals("diagnostics-user", claims.get("uid"));
        // cn carries the uid as well.
        assertEquals("diagnostics-user", claims.get("cn"));
        assertEquals("t1", claims.get("tenant"));
        // The expiry lies in the future.
        assertTrue(claims.getExpiration().getTime() > System.currentTimeMillis());
    }

    /**
     * The health call runs first, so its path is already counted when the Prometheus output is
     * read.
     */
    @Test
    public void answersHealthAndMetrics() {
        assertEquals(HttpStatus.OK, rest.getForEntity("/diagnostic/health", String.class).getStatusCode());
        assertTrue(rest.getForObject("/prometheus", String.class).contains("path=\"/diagnostic/health\""));
    }

    /**
     * The dev profile gives no caller the user role, so the profile resource answers 403.
     */
    @Test
    public void profileNeedsTheUserRoleThatTheDevRunGivesNobody() {
        assertEquals(HttpStatus.FORBIDDEN, rest.getForEntity("/user/profile", String.class).getStatusCode());
    }
}
