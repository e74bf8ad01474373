/*
 * Creates Kerberos keytab secrets in Vault through a kerberos plugin and stores them beside the
 * principal at a caller-given path. The five-argument createKeytab reads that path and, if the
 * principal key is missing, calls the four-argument overload, which writes a plugin config and a
 * role and then reads credentials. The returned password and principal@realm are merged into the
 * data already stored and written back. Both setters must run before any create call.
 */
package com.branonor.tais.senses.service;

import com.branonor.tais.cns.exceptions.SecretCreationException;
import com.branonor.tais.senses.VaultSenseConfiguration;
import com.branonor.tais.senses.model.VaultKeytabRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;
import org.springframework.vault.core.VaultTemplate;
import org.springframework.vault.support.VaultResponse;

class VaultKeytabService {

    private static final Logger log = LoggerFactory.getLogger(VaultKeytabService.class);

    private VaultTemplate vaultTemplate;

    private VaultSenseConfiguration vaultSenseConfiguration;

    public void setVaultTemplate(VaultTemplate vaultTemplate) {
        this.vaultTemplate = vaultTemplate;
    }

    public void setVaultSenseConfiguration(VaultSenseConfiguration vaultSenseConfiguration) {
        this.vaultSenseConfiguration = vaultSenseConfiguration;
    }


    /**
     * Passes an empty TTL, so the Vault role is written without a default_ttl.
     */
    public boolean createKeytab(String path, String secretName, String principal, String realm) throws SecretCreationException {
        return createKeytab(path, secretName, principal, realm, Optional.empty());
    }

    public boolean createKeytab(String path, String secretName, String principal, String realm, Optional<Long> ttl)
            throws SecretCreationException {
        long init = System.currentTimeMillis();
        // Both keys derive from secretName, e.g. "kafka" gives "kafka_keytab" and
        // "kafka_principal"; only the principal key decides whether the keytab already exists.
        String keyTabPropertyName = secretName + "_keytab";
        String principalPropertyName = secretName + "_principal";
        VaultResponse response = null;
        // A failed read throws, so the secrets already at the path are not written over.
        try {
            response = vaultTemplate.read(path);
        } catch (Exception e) {
            log.error("Unable to read keytab {}, message: {}", path, e.getMessage());
            throw new SecretCreationException(e);
        }
        // Reusing the stored data keeps its other keys when the merged map is written back.
        Map<String, Object> keytabMap = response == null ? new HashMap<>() : response.getData();
        if (response != null && response.getData().containsKey(principalPropertyName)) { // already created
            return false;
        } else {  // not created yet -> create
            try {
                // Credentials always come from role "test" and database config "connection",
                // whatever path or secretName the caller gave; only principal and ttl are passed
                // through.
                VaultResponse credsResponse = createKeytab("test", "connection", principal, ttl);
                keytabMap.put(principalPropertyName, principal.concat("@").concat(realm));
                keytabMap.put(keyTabPropertyName, credsResponse.getData().get("password"));
                vaultTemplate.write(path, keytabMap);
                log.info("Keytab {} generation took " + (System.currentTimeMillis() - init) + " ms", secretName);
                return true;
            } catch (Exception e) {
                log.error("Unable to create keytab for {}, message: {}", principal, e.getMessage());
                log.debug("Unable to create keytab", e);
                throw new SecretCreationException(e);
            }
        }
    }

    /**
     * Three Vault calls in order: plugin config under /kerberos/config/<database>, a role under
     * /kerberos/roles/<role> whose db_name names that config, then a read of
     * /kerberos/creds/<role>, returned as is.
     */
    public VaultResponse createKeytab(String role, String database, String principal, Optional<Long> ttl) throws Exception {
        VaultKeytabRequest keytabRequest = new VaultKeytabRequest();
        keytabRequest.setPlugin_name("kerberos-database-plugin");
        keytabRequest.setAllowed_roles(role);
        keytabRequest.setKerberos_host(vaultSenseConfiguration.getKerberosHost());
        keytabRequest.setKerberos_port(String.valueOf(vaultSenseConfiguration.getKerberosPort()));
        keytabRequest.setPrincipal(principal);
        keytabRequest.setUser_admin(vaultSenseConfiguration.getAdminUser());
        keytabRequest.setKey_tab_user_admin(vaultSenseConfiguration.getAdminKeytab());
        // fetch dynamic token
        keytabRequest.setVault_token(StringUtils.hasText(vaultSenseConfiguration.getToken()) ? vaultSenseConfiguration.getToken()
                : fetchDynamicVaultToken());
        keytabRequest.setDir_tmp("/opt/branonor/vault/");
        keytabRequest.setVault_address("https://".concat(vaultSenseConfiguration.getHost()).concat(":")
                .concat(String.valueOf(vaultSenseConfiguration.getPort())));
        vaultTemplate.write("/kerberos/config/".concat(database), keytabRequest);
        // role keytab
        if (ttl.isPresent()) {
            vaultTemplate.write("/kerberos/roles/".concat(role),
                    "{\"db_name\":\"" + database + "\", \"default_ttl\":" + ttl.get() + "}");
        } else {
            vaultTemplate.write("/kerberos/roles/".concat(role), "{\"db_name\":\"" + database + "\"}");

        }
        return vaultTemplate.read("/kerberos/creds/".concat(role));
    }

    /**
     * Creates a token only when the configuration holds none and stores it there for reuse; on any
     * failure it logs and returns null, so the request carries no vault_token.
     */
    private String fetchDynamicVaultToken() {
        try {
            if (!StringUtils.hasText(vaultSenseConfiguration.getDynamicAuthVaultToken())) {
                log.info("Fetching dynamic token for PKI support");
                vaultSenseConfiguration
                        .setDynamicAuthVaultToken(vaultTemplate.opsForToken().create().getToken().getToken());
                log.info("Dynamic token for PKI support fetched OK");
            }
            return vaultSenseConfiguration.getDynamicAuthVaultToken();
        } catch (Exception e) {
            log.error("Unable to obtain dynamic vault token due to {}", e.getMessage());
            log.debug("Unable to obtain dynamic vault token", e);
            return null;
        }
    }
}
