/*
 * Removes a framework from a Mesos cluster in up to four steps (Mesos teardown, unreserving its
 * reserved resources on each agent, destroying its Marathon app and deleting its Exhibitor znode)
 * and records each outcome in a TeardownStatus. Callers first locate the framework with
 * findFramework, usually through buildFrameworkToolkit, which also fetches the Marathon and Mesos
 * credentials from the VaultSense and builds one client per endpoint into a FrameworkToolkit.
 * uninstallFramework then drives the steps through that toolkit. The injected sense, marathonUrl
 * and retries are the instance state shared by these methods, and the smaller public helpers each
 * log and wrap a single client call.
 */
package com.branonor.tais.senses.service;

import com.branonor.mesos.api.ApiBuilder;
import com.branonor.mesos.api.ExhibitorApi;
import com.branonor.mesos.api.MarathonApi;
import com.branonor.mesos.api.MesosApi;
import com.branonor.mesos.api.framework.MesosFramework;
import com.branonor.tais.cns.Senses;
import com.branonor.tais.cns.exceptions.MarathonSecretException;
import com.branonor.tais.cns.exceptions.MesosSecretException;
import com.branonor.tais.cns.exceptions.TeardownErrorException;
import com.branonor.tais.persistence.model.service.uninstall.JanithorConfiguration;
import com.branonor.tais.senses.service.model.FrameworkToolkit;
import com.branonor.tais.senses.service.model.TeardownStatus;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class ShivaService {

    private static final Logger log = LoggerFactory.getLogger(ShivaService.class);

    public static final String HTTP_MESOS_LEADER = "http://leader.mesos:5050";
    /**
     * Split on commas in buildFrameworkToolkit, so each of the three entries gets its own
     * ExhibitorApi and cleanup is attempted against every one.
     */
    public static final String HTTP_EXHIBITOR_ZK =
            "http://zk-1.zk:8181,http://zk-2.zk:8181,http://zk-3.zk:8181";

    /**
     * Only set by Spring injection; an instance created with either constructor outside the
     * container leaves it null, and that null then reaches ApiBuilder as the Marathon endpoint.
     */
    @Value("${spring.marathon.url:http://marathon.mesos:8080}")
    public String marathonUrl;

    /**
     * Number of 500 ms polls made before Exhibitor cleanup; the default 60 allows up to 60 × 500
     * ms = 30 s. Only Spring fills it, so on an instance created with new it stays 0 and no
     * polling happens.
     */
    @Value("${spring.exhibitor.retries:60}")
    public int retries;

    @Autowired
    private Senses sense;

    public ShivaService() {
    }

    /**
     * Needed when the class is built outside Spring: getMarathonCredentials and
     * buildFrameworkToolkit dereference sense, and the no-argument constructor leaves it null for
     * them.
     */
    public ShivaService(Senses senses) {
        this.sense = senses;
    }

    /**
     * Builds a fresh client from the vault credentials instead of using a toolkit, so any Marathon
     * app can be removed by id without locating a Mesos framework first; the destroy result is
     * returned unchanged.
     */
    public boolean uninstallMarathonApp(String name) throws MarathonSecretException {
        Optional<String[]> marathonCredentials = getMarathonCredentials();
        if (!marathonCredentials.isPresent()) {
            throw new MarathonSecretException("Credentials for marathon not found under /dcs/passwords/marathon/rest");
        }

        MarathonApi marathon = ApiBuilder.build(marathonCredentials.get()[0], marathonCredentials.get()[1], marathonUrl, MarathonApi.class);
        return marathonDestroy(marathon, name);
    }

    /**
     * Runs the enabled steps in a fixed order (teardown, unreserve, Marathon destroy, then
     * Exhibitor cleanup), and each step stores its result in the matching status flag; skipped
     * steps keep false. Any exception from a step aborts the remaining ones, is logged, and
     * surfaces as TeardownErrorException, so after a failure the caller gets no partially filled
     * status.
     */
    public TeardownStatus uninstallFramework(FrameworkToolkit toolkit, JanithorConfiguration janithor,
                                             boolean doTeardown, boolean doResources, boolean doExhibitor,
                                             boolean doMarathon)
            throws TeardownErrorException {

        TeardownStatus status = new TeardownStatus();
        String role = toolkit.getRole();
        String frameworkId = toolkit.getFrameworkId();
        String frameworkName = toolkit.getFrameworkName();

        String exhibitorServiceName = "";
        // Looked up before the try block, so an exception thrown here propagates as it is rather
        // than being wrapped in TeardownErrorException.
        MarathonSense marathonSense = Senses.access(MarathonSense.class);
        try {

            if (doTeardown) status.teardown = teardown(toolkit.getMesosApi(), frameworkId);
            if (doResources) status.resources = unreserve(toolkit.getMesosApi(), frameworkId, role);
            if (doMarathon) status.marathon = marathonDestroy(toolkit.getMarathonApi(), toolkit.getMarathonAppId());

            // The Exhibitor name is only built, and cleanup only attempted, when a
            // JanithorConfiguration is given; with null, status.exhibitor stays false even when
            // doExhibitor is true.
            if (janithor != null) {

                // Strips the single leading slash of a Marathon-style id, e.g. "/kafka" becomes
                // "kafka"; inner slashes are kept.
                if (frameworkName.startsWith("/")) {
                    frameworkName = frameworkName.replaceFirst("/", "");
                }

                // The name is assembled as path + prefix + framework name: with path "svc", prefix
                // "p-" and name "kafka", the prefix step gives "p-", the path step adds the
                // missing slash and gives "svc/p-", and the final concat gives "svc/p-kafka".
                if (janithor.getExhibitorPrefix() != null)
                    exhibitorServiceName = janithor.getExhibitorPrefix().concat(exhibitorServiceName);

                if (janithor.getExhibitorPath() != null) {
                    String path = (janithor.getExhibitorPath().endsWith("/") ? janithor.getExhibitorPath() : janithor.getExhibitorPath().concat("/"));
                    exhibitorServiceName = path.concat(exhibitorServiceName);
                }
                exhibitorServiceName = exhibitorServiceName.concat(frameworkName);

                if (doExhibitor) {
                    boolean cleanup = false;
                    // Polls every 500 ms for at most retries rounds and continues only while
                    // isAppDeleted returns true. The sleep can throw InterruptedException, which
                    // the catch below turns into TeardownErrorException.
                    for (int i = 0; i < retries && marathonSense.isAppDeleted(toolkit.getMarathonAppId()); i++) {
                        Thread.sleep(500);
                    }

                    // The compound |= always evaluates cleanup, so every Exhibitor endpoint is
                    // attempted, and the flag ends true if at least one delete succeeded.
                    for (ExhibitorApi exhibitor : toolkit.getExhibitorApis()) {
                        cleanup |= cleanup(exhibitor, exhibitorServiceName);
                    }
                    status.exhibitor = cleanup;
                }
            }
            return status;
        } catch (Exception e) {
            log.error("Unable to perform full uninstall of framework {} due to {}", frameworkName, e.getMessage());
            log.debug("Unable to perform full uninstall of framework", e);
        }
        // Reached only after the catch above; the original cause appears only in the log and is
        // not attached to this exception.
        throw new TeardownErrorException("Unable to find framework " + frameworkName);
    }

    /**
     * Enables all four steps, so the returned status passes validate only if every step succeeded,
     * which for Exhibitor also requires a non-null janithor.
     */
    public TeardownStatus uninstallFramework(FrameworkToolkit toolkit, JanithorConfiguration janithor)
            throws TeardownErrorException {
        return uninstallFramework(toolkit, janithor, true, true, true, true);
    }

    public boolean marathonDestroy(MarathonApi marathon, String name) {
        log.info("marathon destroy service = " + name);
        boolean result = marathon.destroy(name);
        log.info("marathon destroy service result = " + result);
        return result;
    }

    public boolean teardown(MesosApi mesos, String frameworkId) {
        log.info("teardown frameworkId: " + frameworkId);
        boolean result = mesos.teardown(frameworkId);
        log.info("teardown result = " + result);
        return result;
    }

    /**
     * Falls back to an empty array when the Mesos client yields no agents, so unreserve then makes
     * no calls and still reports success.
     */
    public String[] findSlavesForFramework(MesosApi mesos, String frameworkId) {
        log.info("findSlavesForFramework frameworkId:" + frameworkId);
        String[] result = mesos.findSlavesForFramework(frameworkId).orElse(new String[0]);
        log.info("slavesIds: " + Arrays.toString(result));
        return result;
    }

    public String[]  findResourcesInSlaveForRole(MesosApi mesos, String role, String slaveId) {
        log.info("findResourcesFor role:" + role + ", slaveId:" + slaveId);
        String[] result = mesos.findResourcesFor(role, slaveId);
        log.info("resources: " + Arrays.toString(result));
        return result;
    }

    /**
     * Returns the client's status code unchanged; unreserve only logs it, so a failing code does
     * not change the overall result.
     */
    public int unreserveResourceInSlave(MesosApi mesos, String slaveId, String resource) {
        log.info("unreserveResourceInSlave slaveId:" + slaveId + ", resource:" + resource);
        int result = mesos.unreserveResourceFor(slaveId, resource);
        log.info("unreserveResourceInSlave result: " + result);
        return result;
    }

    /**
     * Deletes the znode named serviceName on one Exhibitor endpoint. A null or empty name skips
     * the call, and any exception is logged and swallowed; in both cases the result is false.
     */
    public boolean cleanup(ExhibitorApi exhibitor, String serviceName) {
        boolean result = false;
        try {
            if (!StringUtils.isEmpty(serviceName)) {
                log.info("exhibitor delete service-name:" + serviceName);
                result = exhibitor.delete(serviceName);
            } else {
                log.error("exhibitor service-name {} should not be empty", serviceName);
            }
        } catch (Exception e) {
            log.error("Unable to cleanup exhibitor znode {}, message: {}", serviceName, e.getMessage());
            log.debug("Unable to cleanup exhibitor znode", e);
        }
        log.info("exhibitor delete result: " + result + ", service-name:" + serviceName);
        return result;
    }

    /**
     * Walks every agent running the framework and makes one unreserve call for each resource the
     * role holds there. The result is false only when a lookup or unreserve call throws, and that
     * first exception also stops the remaining agents; codes from the individual calls are logged
     * but not checked.
     */
    public boolean unreserve(MesosApi mesos, String frameworkId, String role) {
        boolean result = true;
        try {
            Arrays.stream(findSlavesForFramework(mesos, frameworkId)).forEach(slaveId -> {
                log.info("Looking for resources on slave "+slaveId);
                String[] resources = findResourcesInSlaveForRole(mesos, role, slaveId);

                for (String resource : resources) {
                    int code = unreserveResourceInSlave(mesos, slaveId, resource);
                    log.info("Cleaner " + resource + ": " + code);
                }
            });
            result = true;

        } catch (Exception e) {
            log.error("Unable to unreserve resources for {}, message: {}", frameworkId, e.getMessage());
            log.debug("Unable to unreserve resources", e);
            result = false;
        }
        return result;
    }

    /**
     * Combines findFramework with the two-argument overload. It returns empty when no lookup name
     * matches, while missing credentials still surface as exceptions.
     */
    public Optional<FrameworkToolkit> buildFrameworkToolkit(String instanceName) throws MesosSecretException, MarathonSecretException {
        Optional<MesosFramework> framework = findFramework(instanceName);
        if (framework.isPresent()) {
            return Optional.ofNullable(buildFrameworkToolkit(framework.get(), instanceName));
        } else {
            return Optional.empty();
        }
    }

    /**
     * Fetches the Marathon credentials first, so if they are absent MarathonSecretException is
     * thrown before the Mesos secret for the framework's principal is requested. The instance name
     * is stored as the toolkit's Marathon app id, which uninstallFramework later destroys and
     * polls.
     */
    public FrameworkToolkit buildFrameworkToolkit(MesosFramework framework, String instanceName) throws MesosSecretException,
            MarathonSecretException {
        String principal = framework.getPrincipal();

        Optional<String[]> marathonCredentials = getMarathonCredentials();
        if (!marathonCredentials.isPresent()) {
            throw new MarathonSecretException("Credentials for marathon not found under /dcs/passwords/marathon/rest");
        }

        try {
            // Mesos authenticates as the framework's own principal, using the secret the vault
            // holds for it.
            String mesosSecret = sense.get(VaultSense.class).getMesosSecret(principal);
            MesosApi mesos = ApiBuilder.build(principal, mesosSecret, HTTP_MESOS_LEADER, MesosApi.class);
            String marathonEndpoint = marathonUrl;
            MarathonApi marathon = ApiBuilder.build(marathonCredentials.get()[0], marathonCredentials.get()[1], marathonEndpoint, MarathonApi.class);
            List<ExhibitorApi> exhibitorApis = Arrays.stream(HTTP_EXHIBITOR_ZK.split(",")).map(zk -> ApiBuilder.build(zk, ExhibitorApi.class)).collect(Collectors.toList());

            return new FrameworkToolkit(framework.getRole(), principal, framework.getId(), framework.getName(),
                    marathonEndpoint, instanceName, mesos, marathon, exhibitorApis);
        } catch (MesosSecretException e) {
            log.error("Unable to obtain secret for principal {} due to {}", principal, e.getMessage());
            log.debug("Unable to obtain secret for principal", e);
            throw e;
        }
    }

    /**
     * Reads the Marathon secret map from the vault and returns its "user" and "pass" entries as a
     * two-element array: index 0 is the user and index 1 the password, the order every caller
     * passes to ApiBuilder.
     */
    private Optional<String[]> getMarathonCredentials() {
        VaultSense vault = sense.get(VaultSense.class);

        Optional<Map<String, Object>> marathonAuth = vault.fetchSecret("/dcs/passwords/marathon/rest");

        if (marathonAuth.isPresent()) {
            return Optional.of(new String[]{marathonAuth.get().get("user").toString(), marathonAuth.get().get("pass").toString()});
        } else {
            log.error("Unable to find marathon authentication credentials under /dcs/passwords/marathon/rest");
            return Optional.empty();
        }
    }

    /**
     * Tries up to six lookups and stops at the first match. The names are the last path segment,
     * then the reversed instance name from MarathonUtils, then the full instance name, first with
     * the lookup flag false and then again with it true. For "/a/b/kafka" the first name tried is
     * "kafka". The finder client is built without credentials.
     */
    public Optional<MesosFramework> findFramework(String instanceName) {
        MesosApi frameworkFinder = ApiBuilder.build(HTTP_MESOS_LEADER, MesosApi.class);

        String frameworkWithPath = MarathonUtils.buildReversedInstanceName(instanceName);

        // split drops trailing empty strings, so "a/b/" yields ["a","b"] and the last segment is
        // "b"; a name made only of slashes yields an empty array, and indexing it throws.
        String[] tokenizedPath = instanceName.split("/");
        String frameworkWithoutPath = tokenizedPath[tokenizedPath.length - 1];

        log.info("Searching for framework {} in mesos active tasks", frameworkWithoutPath);
        Optional<MesosFramework> frameworkByName =
                frameworkFinder.findFrameworkByName(frameworkWithoutPath, false);

        if (!frameworkByName.isPresent()) {

            log.info("Searching for framework {} in mesos active tasks", frameworkWithPath);
            frameworkByName = frameworkFinder.findFrameworkByName(frameworkWithPath, false);

        }


        if (!frameworkByName.isPresent()) {
            log.info("Searching for framework {} in mesos active tasks", instanceName);
            frameworkByName = frameworkFinder
                    .findFrameworkByName(instanceName, false);
        }

        if (!frameworkByName.isPresent()) {
            log.info("Searching for framework {} in mesos completed tasks", frameworkWithoutPath);
            frameworkByName = frameworkFinder
                    .findFrameworkByName(frameworkWithoutPath, true);
        }

        if (!frameworkByName.isPresent()) {

            log.info("Searching for framework {} in mesos completed tasks", frameworkWithPath);
            frameworkByName = frameworkFinder
                    .findFrameworkByName(frameworkWithPath, true);
        }

        if (!frameworkByName.isPresent()) {
            log.info("Searching for framework {} in mesos completed tasks", instanceName);
            frameworkByName = frameworkFinder
                    .findFrameworkByName(instanceName, true);
        }

        return frameworkByName;

    }
}
