/*
 * Runs secretManagement.drl through SecretsService and checks, by reading Vault back, that a
 * password request stores the user and password. The secret path carries a timestamp so that runs
 * do not collide, and the test removes the secret at the end.
 */
package com.branonor.tais.rules;

import static org.junit.Assert.assertEquals;

import com.branonor.tais.StandInsContextTest;
import com.branonor.tais.persistence.model.secret.PasswordSecretRequest;
import com.branonor.tais.persistence.model.secret.SecretInfo;
import com.branonor.tais.senses.service.VaultSense;
import com.branonor.tais.service.SecretsService;

import java.util.Map;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * secretManagement.drl in the session SecretsService compiles from it alone, against the Vault stand-in.
 */
public class SecretManagementRulesTest extends StandInsContextTest {

    @Autowired
    private SecretsService secretsService;

    @Autowired
    private VaultSense vaultSense;

    @Test
    public void aPasswordRequestWritesUserAndPasswordToVault() {
        String path = "/userland/passwords/rules-test-" + System.currentTimeMillis();

        // The call returns 1 for this single request.
        assertEquals(1, secretsService.createSecretRequest(new PasswordSecretRequest(path, "app", "alice", "s3cret")));

        // The secret is stored under the request path plus "/app", with the keys "user" and
        // "pass".
        Map<String, Object> secret = vaultSense.fetchSecret(path + "/app").get();
        assertEquals("alice", secret.get("user"));
        assertEquals("s3cret", secret.get("pass"));
        // Deletes by the base path, with no deployment uuid.
        vaultSense.deleteSecret(new SecretInfo(null, path, SecretInfo.PASSWORD_TYPE));
    }
}
