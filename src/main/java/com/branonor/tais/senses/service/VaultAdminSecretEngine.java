package com.branonor.tais.senses.service;

import com.branonor.tais.cns.exceptions.SecretCreationException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.vault.core.VaultTemplate;
import org.springframework.vault.support.VaultMount;

/**
 * Makes sure the secret engine a secret path lives in is mounted before a secret is written
 * there: the first path segment ("userland" for "/userland/passwords/x") names the engine, and a
 * missing one is mounted as a kv engine.
 */
@Service
public class VaultAdminSecretEngine {

    private static final Logger log = LoggerFactory.getLogger(VaultAdminSecretEngine.class);

    private static final String KV_ENGINE = "kv";

    private VaultTemplate vaultTemplate;

    @Autowired
    public void setVaultTemplate(VaultTemplate vaultTemplate) {
        this.vaultTemplate = vaultTemplate;
    }

    public void verifyPath(String path) throws SecretCreationException {
        String engine = extractEngine(path);
        try {
            Map<String, VaultMount> mounts = vaultTemplate.opsForSys().getMounts();
            if (!mounts.containsKey(engine.concat("/"))) {
                log.info("Secret engine {} not mounted. Mounting it as {}", engine, KV_ENGINE);
                vaultTemplate.opsForSys().mount(engine, VaultMount.create(KV_ENGINE));
            }
        } catch (Exception e) {
            log.error("Unable to verify secret engine {} for path {}, message: {}", engine, path, e.getMessage());
            log.debug("Unable to verify secret engine", e);
            throw new SecretCreationException("Unable to verify secret engine " + engine, e);
        }
    }

    private String extractEngine(String path) {
        String trimmed = path == null ? "" : path.replaceFirst("^/+", "");
        int end = trimmed.indexOf('/');
        return end < 0 ? trimmed : trimmed.substring(0, end);
    }
}
