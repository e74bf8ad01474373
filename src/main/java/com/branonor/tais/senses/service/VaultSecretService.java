/*
 * Reads, creates, lists and deletes generic Vault secrets through the injected VaultTemplate. Both
 * create methods write only when nothing is stored at the path and report whether they wrote.
 * deleteSecret removes a path with its listed children, or unmounts the engine for ca_pki entries.
 * Most reads turn a missing secret into false, an empty Optional or null; the mesos lookup throws
 * instead.
 */
package com.branonor.tais.senses.service;

import com.branonor.tais.cns.exceptions.MesosSecretException;
import com.branonor.tais.cns.exceptions.SecretCreationException;
import com.branonor.tais.persistence.model.secret.SecretInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.vault.core.VaultTemplate;
import org.springframework.vault.support.VaultResponse;

/**
 * Read failures are logged and treated as "not found" in every method here, except the two create
 * methods, which throw rather than overwrite a secret they could not read.
 */
@Service
public class VaultSecretService {
    private static final Logger log = LoggerFactory.getLogger(VaultSecretService.class);

    private VaultTemplate vaultTemplate;

    @Autowired
    public void setVaultTemplate(VaultTemplate vaultTemplate) {
        this.vaultTemplate = vaultTemplate;
    }


    /**
     * Returns true only when nothing was stored at the path and the write succeeded; an existing
     * secret is left as it is, even if it lacks keys in the given map.
     */
    public boolean createSecret(String path, Map<String, Object> secret) throws SecretCreationException {
        VaultResponse response = null;
        try {
            response = vaultTemplate.read(path);
        } catch (Exception e) {
            log.error("Unable to read secret {}, message: {}", path, e.getMessage());
            throw new SecretCreationException(e);
        }
        if (response == null) {  // not created yet -> create
            try {
                vaultTemplate.write(path, secret);
            } catch (Exception e) {
                log.error("Unable to create secret for {}, message: {}", path, e.getMessage());
                log.debug("Unable to create secret", e);
                throw new SecretCreationException(e);
            }
        }
        return response == null;
    }

    /**
     * Same create-if-absent rule as createSecret, storing one key whose value comes from
     * RandomStringGenerator.
     */
    public boolean createRandomSecret(String path, String key) throws SecretCreationException {
        VaultResponse response = null;
        try {
            response = vaultTemplate.read(path);
        } catch (Exception e) {
            log.error("Unable to read secret {}, message: {}", path, e.getMessage());
            throw new SecretCreationException(e);
        }
        if (response == null) {  // not created yet -> create
            Map<String, String> map = new HashMap<>();
            String randomString = RandomStringGenerator.randomString(10);
            map.put(key, randomString);
            try {
                vaultTemplate.write(path, map);
            } catch (Exception e) {
                log.error("Unable to create secret for {}, message: {}", path, e.getMessage());
                log.debug("Unable to create secret", e);
                throw new SecretCreationException(e);
            }
        }
        return response == null;
    }

    /**
     * Entries of type ca_pki are removed by unmounting their engine; for others only the names
     * listed directly under the path are deleted, then the path itself, e.g. /a/b listing x and y
     * deletes /a/b/x, /a/b/y, then /a/b.
     */
    public void deleteSecret(SecretInfo secretInfo) {
        log.info("delete secret: {}, type: {}", secretInfo.getPath(), secretInfo.getType());
        if ("ca_pki".equals(secretInfo.getType())) {
           removeSecretPki(secretInfo);
           return;
        }
        String path = secretInfo.getPath();
        List<String> subitems = fetchSecretDirectory(path);

        // fetchSecretDirectory returns null when listing fails, hence the null check.
        if (subitems != null && !subitems.isEmpty()) {
           subitems.forEach(item -> vaultTemplate.delete(path.concat("/").concat(item)));
        }

        vaultTemplate.delete(path);
    }

    private void removeSecretPki(SecretInfo secretInfo) {
        Assert.notNull(secretInfo, "Secret info most not be null");
        log.debug("remove pki: {}", secretInfo.getPath());
        String pkiPath = "/sys/mounts/" + extractPkiName(secretInfo.getPath());
        log.debug("pki path {} to remove", pkiPath);
        vaultTemplate.delete(pkiPath);
    }

    /**
     * Drops the first slash, then keeps the text up to the next one, e.g. "/pki-ca/issue/x" gives
     * "pki-ca"; a path with no second slash, such as "/pki", makes indexOf return -1 and substring
     * throw.
     */
    private String extractPkiName(String path) {
        String name = path.replaceFirst("/", "");
        return name.substring(0, name.indexOf("/"));
    }

    public boolean verifySecret(String path) {
        VaultResponse response = null;
        try {
            response = vaultTemplate.read(path);
        } catch (Exception e) {
            log.info("Secret {} not found. Creating a new one.", path);
        }
        return null != response;
    }

    /**
     * True only when the secret exists and holds a non-null value under secretName.
     */
    public boolean verifySecret(String path, String secretName) {
        VaultResponse response = null;
        try {
            response = vaultTemplate.read(path);
        } catch (Exception e) {
            log.info("Secret {} not found. Creating a new one.", path);
        }
        return response != null && response.getData() != null && response.getData().get(secretName) !=null;
    }

    public Optional<Map<String, Object>> fetchSecret(String path) {
        VaultResponse response = null;
        try {
            response = vaultTemplate.read(path);
        } catch (Exception e) {
            log.info("Secret {} not found. Creating a new one.", path);
        }
        // Empty when nothing was read or the response carries no data.
        return response != null ? Optional.ofNullable(response.getData()) : Optional.empty();
    }

    /**
     * Reads /dcs/passwords/<principal>/mesos; a failed read and missing data both end in
     * MesosSecretException, while a missing "pass" key returns the string "null" via
     * String.valueOf.
     */
    public String getMesosSecret(String principal) throws MesosSecretException {
        VaultResponse response = null;
        try {
            response = vaultTemplate.read("/dcs/passwords/".concat(principal).concat("/").concat("mesos"));
        } catch (Exception e) {
            log.error("Unable to find mesos secret for principal {} in vault due to {}", principal, e.getMessage());
            log.debug("Unable to find mesos secret for principal", e);
        }
        if (response == null || response.getData() == null) {
            throw new MesosSecretException("Unable to find mesos secret for principal " + principal);
        } else {
            return String.valueOf(response.getData().get("pass"));
        }
    }

    /**
     * Returns null rather than an empty list when listing fails.
     */
    public List<String> fetchSecretDirectory(String path) {
        List<String> response = null;
        try {
            response = vaultTemplate.list(path);
        } catch (Exception e) {
            log.info("Secret {} not found. Creating a new one.", path);
        }
        return response;
    }

    /**
     * The path is concatenated straight to secretName, so it must end with a slash. A missing
     * secret gives null after an error log; a missing property gives the string "null".
     */
    private String getPropertyFromPathSecret(String secretName, String property, String path) {
        Optional<Map<String, Object>> map = fetchSecret(path.concat(secretName));
        if (map.isPresent()) {
            return String.valueOf(map.get().get(property));
        } else {
            log.error(secretName + " secret was not found in Vault. Please, " +
                    "upload this secret to ".concat(path).concat(secretName));
            return null;
        }
    }

    /**
     * User and password come from different keys of the same "private" secret and are read again
     * on every call.
     */
    public String getSSHUser() {
        return getPropertyFromPathSecret("private", "user", "/userland/passwords/operation-api/");
    }

    public String getSSHPassword() {
        return getPropertyFromPathSecret("private", "password", "/userland/passwords/operation-api/");
    }
}
