/*
 * Spring service that implements VaultSenseInterface as a front for the Vault helpers. Most create
 * operations first call vaultAdminSecretEngine.verifyPath on the target path, then delegate to the
 * certificate, keytab or secret service. Checks, deletes and most reads go to VaultSecretService
 * without that call, while the LDAP password, role list and raw read use the template directly.
 * The template and configuration live in static fields written by instance setters, which also
 * hand them to the keytab helper built here. SSO credentials and the LDAP password are cached per
 * instance once a lookup returns non-null.
 */
package com.branonor.tais.senses.service;

import com.branonor.tais.cns.exceptions.MesosSecretException;
import com.branonor.tais.cns.exceptions.SecretCreationException;
import com.branonor.tais.cns.exceptions.SecretVerifyException;
import com.branonor.tais.cns.interfaces.VaultSenseInterface;
import com.branonor.tais.persistence.model.secret.SecretInfo;
import com.branonor.tais.senses.VaultSenseConfiguration;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.vault.VaultException;
import org.springframework.vault.core.VaultTemplate;
import org.springframework.vault.support.VaultResponse;

@Service
public class VaultSense extends VaultSenseInterface {

    private static final Logger logger = LoggerFactory.getLogger(VaultSense.class);

    public static String ROOT_CA_BUNDLE_PATH = "/userland/passwords/command-center";

    public static String ROOT_CA_BUNDLE_NAME = "ca_bundle";

    /**
     * Static but assigned from an instance setter, so getLDAPPassword and fetchVaultRoles use
     * whichever template was injected last.
     */
    private static VaultTemplate vaultTemplate;

    private static VaultSenseConfiguration vaultSenseConfiguration;

    /**
     * Cached lookups; null means not loaded yet or the last lookup failed, and either case
     * triggers a new read.
     */
    private String ssoUsername;

    private String ssoPassword;

    private String ldapPassword;

    /**
     * Created here instead of injected; setVaultTemplate and setVaultSenseConfiguration forward
     * their values to it, and without them its template and configuration stay null.
     */
    private VaultKeytabService vaultKeytabService = new VaultKeytabService();

    private VaultSecretService vaultSecretService;

    private VaultCertificateService vaultCertificateService;

    private VaultAdminSecretEngine vaultAdminSecretEngine;

    @Autowired
    public void setVaultTemplate(VaultTemplate vaultTemplate) {
        VaultSense.vaultTemplate = vaultTemplate;
        vaultKeytabService.setVaultTemplate(vaultTemplate);
    }

    @Autowired
    public void setSecretService(VaultSecretService vaultSecretService) {
        this.vaultSecretService = vaultSecretService;
    }

    @Autowired
    public void setVaultCertificateService(VaultCertificateService vaultCert) {
        this.vaultCertificateService = vaultCert;
    }

    @Autowired
    public void setVaultAdminSecretEngine(VaultAdminSecretEngine vaultAdminSecretEngine) {
        this.vaultAdminSecretEngine = vaultAdminSecretEngine;
    }

    @Autowired
    public void setVaultSenseConfiguration(VaultSenseConfiguration vaultSenseConfiguration) {
        VaultSense.vaultSenseConfiguration = vaultSenseConfiguration;
        this.vaultKeytabService.setVaultSenseConfiguration(vaultSenseConfiguration);
    }

    @Override
    public String createCaIntermediateCertificate(String serviceId, String path, String secretName, String commonName, String uuidDeploy) throws SecretCreationException {
        vaultAdminSecretEngine.verifyPath(path);
        SecretInfo secretInfo = vaultCertificateService.createCaIntermediateCertificate(serviceId, path, secretName, commonName, uuidDeploy);
        // Spring's Assert throws IllegalArgumentException when the certificate service returns
        // null.
        Assert.notNull(secretInfo, "Secret Info can not be null");
        return secretInfo.getPath();
    }

    @Override
    public boolean createCertificateWithCa(String pathCa, String path, String secretName, String commonName, String altName, String ipSans, String organizationName, String defaultSufixCrt) throws SecretCreationException {
        // Only the target path is checked; pathCa is passed through unchecked.
        vaultAdminSecretEngine.verifyPath(path);
        return vaultCertificateService.createCertificateWithCa(pathCa, path, secretName, commonName, altName, ipSans, organizationName, defaultSufixCrt);
    }

    @Deprecated
    @Override
    public boolean createCertificate(String path, String secretName, String commonName, String altName) throws SecretCreationException {
        vaultAdminSecretEngine.verifyPath(path);
        // Calls the six-argument form with an empty organization name and the suffix "crt".
        return vaultCertificateService.createCertificate(path, secretName, commonName, altName, "", "crt");
    }

    @Override
    public boolean createCertificate(String path, String secretName, String commonName, String altName, String organizationName, String defaultSufixCrt) throws SecretCreationException {
        vaultAdminSecretEngine.verifyPath(path);
        return vaultCertificateService.createCertificate(path, secretName, commonName, altName, organizationName, defaultSufixCrt);
    }

    @Override
    public boolean createKeytab(String path, String secretName, String principal, String realm) throws SecretCreationException {
        vaultAdminSecretEngine.verifyPath(path);
        // Same as the five-argument overload with an empty TTL, so the role gets no default_ttl.
        return vaultKeytabService.createKeytab(path, secretName, principal, realm, Optional.empty());
    }

    public boolean createKeytab(String path, String secretName, String principal, String realm, Optional<Long> ttl)
            throws SecretCreationException {
        vaultAdminSecretEngine.verifyPath(path);
        return vaultKeytabService.createKeytab(path, secretName, principal, realm, ttl);
    }

    /**
     * Skips verifyPath and goes straight to the plugin calls; verifyKerberosPlugin relies on this
     * overload.
     */
    public VaultResponse createKeytab(String role, String database, String principal, Optional<Long> ttl) throws Exception {
        return vaultKeytabService.createKeytab(role, database, principal, ttl);
    }

    @Override
    public boolean createSecret(String path, Map<String,Object> secret) throws SecretCreationException {
        vaultAdminSecretEngine.verifyPath(path);
        return vaultSecretService.createSecret(path, secret);
    }

    @Override
    public boolean createRandomSecret(String path, String key) throws SecretCreationException {
        vaultAdminSecretEngine.verifyPath(path);
        return vaultSecretService.createRandomSecret(path, key);
    }

    /**
     * Health check: a fresh principal "health_" plus a random string serves as both role and
     * principal against database config "healthchecks". It reports true whenever the three Vault
     * calls throw nothing, even if the creds read returns null, and false on any exception.
     */
    @Override
    public boolean verifyKerberosPlugin() {
        try {
            String principal = "health_".concat(RandomStringGenerator.randomString(5));
            createKeytab(principal, "healthchecks", principal, Optional.empty());
            return true;
        } catch (Exception e) {
            logger.error("Unable to verifyPath kerberos plugin due to {}", e.getMessage());
            logger.debug("Unable to verifyPath kerberos", e);
            return false;
        }
    }

    public void deleteSecret(SecretInfo secretInfo) {
        vaultSecretService.deleteSecret(secretInfo);
    }

    @Override
    public boolean verifySecret(String path) {
        return vaultSecretService.verifySecret(path);
    }

    @Override
    public boolean verifySecret(String path, String secretName) {
        return vaultSecretService.verifySecret(path, secretName);
    }

    @Override
     public Optional<Map<String, Object>> fetchSecret(String path) {
        return vaultSecretService.fetchSecret(path);
    }

    @Override
    public List<String> fetchSecretDirectory(String path) {
        return vaultSecretService.fetchSecretDirectory(path);
    }

    @Override
    public String getMesosSecret(String principal) throws MesosSecretException {
        return vaultSecretService.getMesosSecret(principal);
    }

    @Override
    public String getSingleSignOnUser() {
        return getSingleSignOnUser(false);
    }

    /**
     * refresh forces a new read; otherwise the cached value is reused. Because a missing secret
     * yields null, a failed lookup is retried on the next call.
     */
    @Override
    public String getSingleSignOnUser(boolean refresh) {
        if (refresh || ssoUsername == null) {
            ssoUsername = getPropertyFromSecret("sso", "user");
        }
        return ssoUsername;
    }

    @Override
    public String getSingleSignOnPassword() {
        return getSingleSignOnPassword(false);
    }

    /**
     * Returns a nullable Boolean: null when no configuration was injected, otherwise whatever the
     * configuration holds.
     */
    @Override
    public Boolean isGenerationCertificatesEnabled() {
        return vaultSenseConfiguration == null ? null : vaultSenseConfiguration.getGenerateCertificates();
    }

    @Override
    public Boolean isGenerationPasswordsEnabled() {
        return vaultSenseConfiguration == null ? null : vaultSenseConfiguration.getGeneratePasswords();
    }

    @Override
    public Boolean isGenerationKeyTabsEnabled() {
        return vaultSenseConfiguration == null ? null : vaultSenseConfiguration.getGenerateKeyTabs();
    }

    /**
     * Same caching rule as getSingleSignOnUser, reading key "pass" of the sso secret.
     */
    @Override
    public String getSingleSignOnPassword(boolean refresh) {
        if (refresh || ssoPassword == null) {
            ssoPassword = getPropertyFromSecret("sso", "pass");
        }
        return ssoPassword;
    }

    /**
     * Reads /gosec/passwords/sso/ldap once and caches key "pass". A failed read or empty response
     * leaves the cache null so the next call retries, but a missing key caches the string "null",
     * which is never read again.
     */
    @Override
    public String getLDAPPassword() {
        if (ldapPassword == null) {
            try {
                VaultResponse response = vaultTemplate.read("/gosec/passwords/sso/ldap");
                if (response != null && response.getData() != null) {
                    ldapPassword = String.valueOf(response.getData().get("pass"));
                }
            } catch (Exception e) {
                logger.error("Unable to find LDAP password in vault due to {}", e.getMessage());
                logger.debug("Unable to find LDAP password in vault", e);
            }
        }
        return ldapPassword;
    }

    /**
     * Lists /auth/approle/role; a null list becomes an empty Optional, and unlike the other reads
     * any failure is rethrown as an unchecked VaultException.
     */
    @Override
    public Optional<List<String>> fetchVaultRoles() {
        try {
        return Optional.ofNullable(vaultTemplate.list("/auth/approle/role"));
        } catch(Exception e) {
            throw new VaultException("Exception fetching vault roles", e);
        }
    }

    /**
     * Raw pass-through: exceptions and a null response reach the caller unchanged.
     */
    @Override
    public VaultResponse read(String path) {
        return vaultTemplate.read(path);
    }


    @Override
    public String getCertificationAuthorityChain() throws SecretVerifyException {
        return vaultCertificateService.getCertificationAuthorityChain();
    }

    /**
     * Reads /userland/passwords/command-center/<secretName>, which is ROOT_CA_BUNDLE_PATH plus a
     * slash and the name. A missing secret returns null, so the SSO caches retry; a missing
     * property returns the string "null", which they then keep.
     */
    private String getPropertyFromSecret(String secretName, String property) {
        Optional<Map<String, Object>> sso = fetchSecret("/userland/passwords/command-center/".concat(secretName));
        if (sso.isPresent()) {
            return String.valueOf(sso.get().get(property));
        } else {
            logger.error(secretName + " secret was not found in Vault. Please, " +
                    "upload this secret to /userland/passwords/command-center/".concat(secretName));
            return null;
        }
    }

    /**
     * With no configuration the cluster id is null, but the prefix below falls back to an empty
     * string.
     */
    @Override
    public String getClusterId() {
        return vaultSenseConfiguration != null ? vaultSenseConfiguration.getClusterId() : null;
    }

    @Override
    public String getClusterPrefix() {
        return vaultSenseConfiguration != null ? vaultSenseConfiguration.getClusterPrefix() : "";
    }

    /**
     * SSH credentials are not cached; each call reads Vault through the secret service.
     */
    @Override
    public String getSSHUser() {
        return vaultSecretService.getSSHUser();
    }

    @Override
    public String getSSHPassword() {
        return vaultSecretService.getSSHPassword();
    }

}
