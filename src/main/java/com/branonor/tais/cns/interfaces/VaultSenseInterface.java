/*
 * Abstract sense over Vault for creating certificates, keytabs and secrets, and for reading
 * cluster identity, single sign-on, LDAP and SSH credentials. It reuses the Void-keyed
 * subscription registry of SensesInterface, and read hands back Spring Vault's VaultResponse
 * directly. Every creation method except the role-based keytab overload declares
 * SecretCreationException. The verify and fetch methods declare no checked exception and return
 * booleans, Optionals or lists.
 */
package com.branonor.tais.cns.interfaces;

import com.branonor.tais.cns.Callback;
import com.branonor.tais.cns.exceptions.MesosSecretException;
import com.branonor.tais.cns.exceptions.SecretCreationException;
import com.branonor.tais.cns.exceptions.SecretVerifyException;
import com.branonor.tais.persistence.model.secret.SecretInfo;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.vault.support.VaultResponse;

public abstract class VaultSenseInterface extends SensesInterface<Void, Callback<Void>> {

    public abstract boolean createCertificate(String path, String secretName, String commonName, String altName) throws SecretCreationException;

    /**
     * Extends the four-argument form with organizationName and defaultSufixCrt.
     * createCertificateWithCa also adds pathCa and ipSans.
     */
    public abstract boolean createCertificate(String path, String secretName, String commonName, String altName, String organizationName, String defaultSufixCrt) throws SecretCreationException;

    /**
     * Returns a String instead of the success flag that the other certificate creators return.
     */
    public abstract String createCaIntermediateCertificate(String serviceId, String path, String secretName, String commonName, String uuidDeploy) throws SecretCreationException;

    public abstract boolean createKeytab(String path, String secretName, String principal, String realm) throws SecretCreationException;

    /**
     * This role-based keytab overload returns the raw VaultResponse, takes an optional TTL and
     * declares a broad Exception.
     */
    public abstract VaultResponse createKeytab(String role, String database, String principal, Optional<Long> ttl) throws Exception;

    public abstract boolean createSecret(String path, Map<String,Object> data) throws SecretCreationException;

    /**
     * The only method here that declares MesosSecretException.
     */
    public abstract String getMesosSecret(String principal) throws MesosSecretException;

    public abstract boolean createRandomSecret(String path, String key) throws SecretCreationException;

    public abstract void deleteSecret(SecretInfo secretInfo);

    public abstract boolean verifySecret(String path);

    public abstract boolean verifySecret(String path, String secretName);
    public abstract boolean verifyKerberosPlugin();

    public abstract Optional<Map<String, Object>> fetchSecret(String path);

    public abstract List<String> fetchSecretDirectory(String path);

    public abstract String getClusterId();

    public abstract String getClusterPrefix();

    public abstract String getSingleSignOnUser();

    /**
     * Overloads that take a boolean refresh flag sit beside the no-argument forms for the same
     * user and password values.
     */
    public abstract String getSingleSignOnUser(boolean refresh);

    public abstract String getSingleSignOnPassword();

    public abstract String getSingleSignOnPassword(boolean refresh);

    /**
     * The three generation flags return a boxed Boolean, so callers that unbox them must allow for
     * null.
     */
    public abstract Boolean isGenerationCertificatesEnabled();

    public abstract Boolean isGenerationPasswordsEnabled();

    public abstract Boolean isGenerationKeyTabsEnabled();

    public abstract String getLDAPPassword();

    public abstract Optional<List<String>> fetchVaultRoles();

    /**
     * Takes the CA path first and ipSans after altName; the other parameters follow the
     * six-argument createCertificate.
     */
    public abstract boolean createCertificateWithCa(String pathCa, String path, String secretName, String commonName, String altName, String ipSans, String organizationName, String defaultSufixCrt) throws SecretCreationException;

    /**
     * The only method here that declares SecretVerifyException.
     */
    public abstract String getCertificationAuthorityChain() throws SecretVerifyException;


    public abstract String getSSHPassword();

    public abstract String getSSHUser();

    public abstract VaultResponse read(String path);
}
