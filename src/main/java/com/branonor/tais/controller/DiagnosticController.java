/*
 * Exposes diagnostic HTTP endpoints under "diagnostic": a permission probe, a list of deployed
 * instances with no tenant, runtime log level changes through Logback, a raw load of every
 * persisted object of a named class, a TCP reachability probe, JWT minting with a secret read from
 * Vault, and a manual health refresh. The endpoints share no state except ssoPassword, which
 * generateJwt fills from Vault when it is empty and then reuses. Most failures become 500
 * responses inside the method, while the database lookup and JWT minting let exceptions through to
 * the controller advice.
 */
package com.branonor.tais.controller;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.branonor.tais.cns.memory.MemoryAdapter;
import com.branonor.tais.config.KnowledgeConfig;
import com.branonor.tais.controller.model.deployments.DeployedApp;
import com.branonor.tais.helpers.CacheGosec;
import com.branonor.tais.persistence.model.Persistable;
import com.branonor.tais.schedulers.InstallerScheduler;
import com.branonor.tais.service.DeploymentsService;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.swagger.annotations.ApiOperation;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.Key;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.springframework.vault.core.VaultTemplate;
import org.springframework.vault.support.VaultResponse;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Rest controller for diagnostic purposes.
 */
@RestController
@RequestMapping(value = "diagnostic", produces = "application/json")
public class DiagnosticController {

    private static final Logger log = LoggerFactory.getLogger(DiagnosticController.class);

    @Autowired
    private KnowledgeConfig knowledgeConfig;

    @Autowired
    private VaultTemplate vault;

    @Autowired
    private DeploymentsService deploymentsService;

    @Autowired
    private CacheGosec cacheGosec;

    @Autowired
    private ApplicationContext ctx;

    /**
     * Vault path read by generateJwt; the returned data map holds the signing secret under the
     * DCOS_PASS key.
     */
    public static final String DCS_PASSWORDS_OAUTH_JWTSECRET = "/dcs/passwords/oauth/jwtsecret";
    public static final String DCOS_PASS = "pass";

    /**
     * Signing secret cached after a Vault read that returns text; generateJwt reads Vault again
     * only while this has no text, so a changed secret is seen only once the bean is recreated.
     */
    private String ssoPassword;

    /**
     * The body runs only if the PreAuthorize expression grants access; a refusal raises an access
     * exception that GenericControllerAdvice answers with 403, or 401 when no credentials are
     * present. The trailing ** mapping sends any sub-path of a service id to the same check.
     */
    @GetMapping(value = {"/gosec/checkpermission/{serviceId}", "/gosec/checkpermission/{serviceId}/**"})
    @PreAuthorize("hasPermission('','/checkpermission/')")
    public String getServices(HttpServletRequest request) {
        return "Permission OK";
    }

    /**
     * @return List of id instance names that have no tenant.
     */
    @GetMapping("/serviceswithouttenant")
    public List<String> listServicesWithoutTenant(@RequestParam(required = false) Boolean saas,
        @RequestParam(required = false) Boolean notInSaas, @RequestParam(required = false) Boolean orphans) {
        // Missing flags fall back to saas=true, notInSaas=false and orphans=false, so a bare GET
        // calls findDeployedApps(true, false, false).
        List<DeployedApp> list = deploymentsService.findDeployedApps(
            saas == null ? true : saas.booleanValue(), notInSaas == null ? false : notInSaas.booleanValue(),
            orphans == null ? false : orphans.booleanValue());

        // Keeps only apps whose tenant lookup comes back empty and returns their instance names in
        // the order the service gave them.
        return list.stream().filter(deployedApp -> isTenantEmpty(deployedApp))
            .map(DeployedApp::getInstanceName).collect(Collectors.toList());

    }

    private boolean isTenantEmpty(DeployedApp deployedApp) {

        // Null and "" both count as no tenant.
        return StringUtils.isEmpty(cacheGosec.getTenantOfService(deployedApp.getInstanceName()));
    }

    /**
     * Change the log level dynamically
     *
     * @param logLevel the new log level
     * @return OK or the error message
     */
    @PostMapping("/loglevel/{loglevel}")
    public ResponseEntity<String> loglevel(@PathVariable("loglevel") String logLevel,
        @RequestParam(value = "package", defaultValue = "com.branonor") String packageName) {
        log.info("Log level: {}, package: {}", logLevel, packageName);
        return setLogLevel(logLevel, packageName);
    }

    /**
     * Get any entity from the database by class name.
     *
     * @param myclass class name.
     * @return persisted object or exception .
     */
    @SuppressWarnings("unchecked")
    @GetMapping("/arango/{myclass:.+}")
    @ApiOperation(value = "Search class in ArangoDB", notes =
        "Common use: \n" +
            "com.branonor.tais.persistence.model.service.ServiceConfiguration,\n" +
            "com.branonor.tais.service.model.PackageUnit,\n" +
            "com.branonor.tais.persistence.model.secret.SecretInfo")
    public Object getCollectionFromDatabase(@PathVariable("myclass") String myclass) {
        try {
            // The cast is unchecked; an unknown class name makes Class.forName throw
            // ClassNotFoundException, which the catch below handles.
            Class<Persistable> persistableClass = (Class<Persistable>) Class.forName(myclass);
            // The adapter is loaded from KnowledgeConfig on each request.
            MemoryAdapter memoryAdapter = knowledgeConfig.loadAdapter();
            return memoryAdapter.loadOf(persistableClass);
        } catch (Exception e) {
            log.error("error message: {}", e.getMessage());
            log.debug("error", e);
            // Every failure is rethrown wrapped, so outside the test profile
            // GenericControllerAdvice answers 500 with the wrapper's message, which is the cause's
            // toString, e.g. "java.lang.ClassNotFoundException: x".
            throw new RuntimeException(e);
        }
    }


    /**
     * Make a socket ping to an specific host/ip.
     *
     * @param hostName host or IP
     * @param port     port number
     * @return status
     */
    @PostMapping(value = "url/ping", produces = "text/plain")
    public ResponseEntity<String> checkUrl(@RequestParam("hostName") String hostName,
        @RequestParam("port") int port) {

        try {
            // A port outside 0 to 65535 throws IllegalArgumentException here; an unresolvable host
            // fails in connect; both end in the catch.
            SocketAddress socketAddress = new InetSocketAddress(hostName, port);
            Socket socket = new Socket();
            // Connect timeout in milliseconds, so the probe waits at most 10 seconds.
            int timeout = 10000;
            socket.connect(socketAddress, timeout);
            socket.close();
            // Only a completed TCP connect counts as alive; no data is sent.
            return new ResponseEntity<>("Alive", HttpStatus.OK);
        } catch (Exception e) {
            log.error("exception on excecuting a ping, message: {}", e.getMessage());
            log.debug("exception on excecuting a ping", e);
            // The exception's message becomes the 500 body, e.g. a connect timeout message.
            return new ResponseEntity<>(e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Generate Strong JWT with claims.
     *
     * @param uid    user uid.
     * @param tenant tenant claim
     * @return jwt generated.
     */
    @PostMapping(value = "jwt", produces = "text/plain")
    public ResponseEntity<String> postGenerateJwt(@RequestParam("uid") String uid, @RequestParam("tenant") String tenant) {
        // Vault or signing failures in generateJwt are not caught here and reach the controller
        // advice.
        return new ResponseEntity<>(generateJwt(uid, tenant), HttpStatus.OK);
    }

    /**
     * Update EOS health.
     *
     * @return proceed
     */
    @GetMapping("health")
    public ResponseEntity<String> forceEosHealthRefresh() {
        // InstallerScheduler is fetched from the context on each call; the empty 200 is sent only
        // after refreshHealthStatus returns.
        ctx.getBean(InstallerScheduler.class).refreshHealthStatus();
        return new ResponseEntity<>(HttpStatus.OK);
    }


    private ResponseEntity<String> setLogLevel(String level, String packageName) {
        try {
            Assert.notNull(level, "log level must not be null");
            // This cast works only when Logback backs SLF4J; otherwise the ClassCastException
            // becomes a 500 below.
            LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();

            // Upper-casing makes the name case-insensitive, so "warn" and "WARN" set the same
            // level.
            Level logLevel = Level.valueOf(level.toUpperCase());
            // Loggers under this package that have no level of their own inherit the new one.
            loggerContext.getLogger(packageName).setLevel(logLevel);
        } catch (Exception e) {
            // Any failure, including the null check above, returns its message with 500.
            return new ResponseEntity<>(e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
        }

        return new ResponseEntity<>("OK", HttpStatus.OK);
    }


    private String generateJwt(String uid, String tenant) {
        if (!StringUtils.hasText(ssoPassword)) {
            VaultResponse read = vault.read(DCS_PASSWORDS_OAUTH_JWTSECRET);
            ssoPassword = String.valueOf(((Map<String, Object>) read.getData()).get(DCOS_PASS));
        }

        SignatureAlgorithm signatureAlgorithm = SignatureAlgorithm.HS256;
        // The secret's bytes form the HMAC key; getJcaName gives the JCA algorithm name matching
        // HS256.
        byte[] apiKeySecretBytes = this.ssoPassword.getBytes();
        Key signingKey = new SecretKeySpec(apiKeySecretBytes, signatureAlgorithm.getJcaName());
        // Expiry is one hour ahead in epoch seconds: at 1,000,000,000,000 ms, (1,000,000,000,000 +
        // 3,600,000) / 1000 = 1,000,003,600.
        long expTime = (System.currentTimeMillis() + 3600000) / 1000L;
        Map<String, Object> claims = new HashMap<>();
        claims.put("uid", uid);
        // The uid is stored under both the uid and cn claims.
        claims.put("cn", uid);
        claims.put("tenant", tenant);
        claims.put("exp", expTime);

        // setClaims replaces the whole claim map, so exp comes from the map rather than a separate
        // expiration call.
        JwtBuilder builder = Jwts
            .builder()
            .setHeaderParam("typ", "JWT")
            .setClaims(claims)
            .signWith(signatureAlgorithm, signingKey);

        // compact signs the token and returns it in the dot-separated compact form.
        String jws = builder.compact();
        log.debug("Jwt generated for uid: {}", uid);

        return jws;
    }

}
