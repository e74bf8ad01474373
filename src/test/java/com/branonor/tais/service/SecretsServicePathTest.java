/*
 * Builds SecretsService from BrainProperties holding the include and exclude patterns of
 * spring.secrets.paths. Its Senses hands out a VaultSense stub that records each path it would
 * write. A path outside the includes or inside the excludes is expected to raise
 * ForbiddenPathException naming that path before Vault is reached, on creation and on removal.
 * Without includes, only the excludes apply. The character test calls hasInvalidChar on an unwired
 * instance.
 */
package com.branonor.tais.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.branonor.tais.cns.Senses;
import com.branonor.tais.cns.interfaces.SensesInterface;
import com.branonor.tais.config.BrainProperties;
import com.branonor.tais.persistence.model.secret.PasswordSecretRequest;
import com.branonor.tais.persistence.model.secret.SecretInfo;
import com.branonor.tais.senses.service.VaultSense;
import com.branonor.tais.service.exception.ForbiddenPathException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The path rules of /secrets: spring.secrets.paths includes/excludes (ForbiddenPathException) and the
 * characters a path may hold.
 */
public class SecretsServicePathTest {

    /** Paths that reached Vault. */
    private final List<String> written = new ArrayList<>();

    private SecretsService service(String includes, String excludes) {
        BrainProperties properties = new BrainProperties();
        // The includes are one comma-separated string. The test below pads it with blanks and an
        // empty entry and still expects both patterns to work.
        properties.getSecrets().getPaths().setIncludes(includes);
        properties.getSecrets().getPaths().setExcludes(excludes);
        VaultSense vault = new VaultSense() {
            @Override
            public boolean createSecret(String path, Map<String, Object> secret) {
                written.add(path);
                return true;
            }
        };
        Senses senses = new Senses() {
            @Override
            public <T extends SensesInterface> T get(Class<T> sense) {
                // Every sense request receives the Vault stub, cast to the class that was asked
                // for.
                return sense.cast(vault);
            }
        };
        SecretsService service = new SecretsService();
        ReflectionTestUtils.setField(service, "brainProperties", properties);
        ReflectionTestUtils.setField(service, "senses", senses);
        return service;
    }

    /**
     * Passes only when the call throws ForbiddenPathException naming exactly this path. Returning
     * normally fails the test, and any other exception propagates.
     */
    private void assertForbidden(Runnable call, String path) {
        try {
            call.run();
            fail("forbidden path accepted: " + path);
        } catch (ForbiddenPathException e) {
            assertEquals(path, e.getPath());
        }
    }

    @Test
    public void aPathOutsideTheIncludesOrInsideTheExcludesIsForbiddenBeforeVaultIsTouched() {
        SecretsService secrets = service(" /userland/** , ,/dcs/passwords/*/mesos", "/userland/passwords/command-center/**");
        Map<String, Object> data = Collections.singletonMap("k", "v");

        assertTrue(secrets.createSecretRequest("/userland/passwords/app/db", data));
        assertTrue(secrets.createSecretRequest("/dcs/passwords/fw/mesos", data));

        assertForbidden(() -> secrets.createSecretRequest("/gosec/passwords/app", data), "/gosec/passwords/app");
        assertForbidden(() -> secrets.createSecretRequest("userland/passwords/app", data), "userland/passwords/app");
        // The path is inside the includes, but the exclude wins.
        assertForbidden(() -> secrets.createSecretRequest("/userland/passwords/command-center/sso", data),
                "/userland/passwords/command-center/sso");
        // The check uses the request's first argument, /dcs/passwords/fw, which does not match the
        // pattern ending in /mesos, even though the second argument is mesos.
        assertForbidden(() -> secrets.createSecretRequest(new PasswordSecretRequest("/dcs/passwords/fw", "mesos", "u", "p")),
                "/dcs/passwords/fw");
        // A forbidden removal throws instead of answering "not found".
        SecretInfo secret = new SecretInfo(null, "/gosec/passwords/app", SecretInfo.PASSWORD_TYPE);
        assertForbidden(() -> secrets.removeSecret(secret), "/gosec/passwords/app");

        // Only the two allowed paths reached Vault, in call order, so no forbidden call got as far
        // as createSecret.
        assertEquals(Arrays.asList("/userland/passwords/app/db", "/dcs/passwords/fw/mesos"), written);
    }

    @Test
    public void withoutIncludesEveryPathOutsideTheExcludesIsAllowed() {
        // With null includes, every path is admitted unless an exclude matches it.
        SecretsService secrets = service(null, "/dcs/**");
        Map<String, Object> data = Collections.singletonMap("k", "v");

        assertTrue(secrets.createSecretRequest("/gosec/passwords/app", data));
        assertForbidden(() -> secrets.createSecretRequest("/dcs/passwords/app", data), "/dcs/passwords/app");
        assertEquals(Collections.singletonList("/gosec/passwords/app"), written);
    }

    @Test
    public void aPathMayHoldOnlyLettersDigitsAndHyphenDotSlashUnderscore() {
        SecretsService secrets = new SecretsService();
        // Letters, digits, hyphen, underscore, dot and slash pass. A space, "?", the non-ASCII "ñ"
        // and ":" each fail.
        assertFalse(secrets.hasInvalidChar("/userland/passwords/my-app_1.0/DB"));
        assertTrue(secrets.hasInvalidChar("/userland/my app"));
        assertTrue(secrets.hasInvalidChar("/userland/a?b"));
        assertTrue(secrets.hasInvalidChar("/userland/niño"));
        assertTrue(secrets.hasInvalidChar("/userland/a:b"));
    }
}
