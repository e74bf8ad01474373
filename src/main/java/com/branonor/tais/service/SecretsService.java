/*
 * Guards Vault secret operations with configured include and exclude Ant path patterns, then
 * either runs a Drools rule session over a SecretRequest or calls the VaultSense directly. Bulk
 * removal merges long-term memory into the universe knowledge session, queries the SecretInfo
 * concepts tied to the deployment's uuid, filters them by type, deletes each from Vault and
 * forgets it in the repository. The rule session is built lazily on the first request and kept in
 * a field for later requests.
 */
package com.branonor.tais.service;

import com.branonor.tais.cns.Senses;
import com.branonor.tais.cns.exceptions.SecretCreationException;
import com.branonor.tais.config.BrainProperties;
import com.branonor.tais.config.KnowledgeConfig;
import com.branonor.tais.persistence.model.Concept;
import com.branonor.tais.persistence.model.ServiceDeployment;
import com.branonor.tais.persistence.model.secret.SecretInfo;
import com.branonor.tais.persistence.model.secret.SecretRequest;
import com.branonor.tais.repository.KnowledgeRepository;
import com.branonor.tais.senses.service.VaultSense;
import com.branonor.tais.service.exception.ForbiddenPathException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.kie.api.KieServices;
import org.kie.api.builder.KieBuilder;
import org.kie.api.builder.KieFileSystem;
import org.kie.api.builder.KieRepository;
import org.kie.api.builder.Message;
import org.kie.api.runtime.KieContainer;
import org.kie.api.runtime.KieSession;
import org.kie.api.runtime.rule.FactHandle;
import org.kie.internal.io.ResourceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.AntPathMatcher;

@Service
public class SecretsService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private Senses senses;

    @Autowired
    private KnowledgeRepository knowledgeRepository;

    @Autowired
    private KnowledgeConfig knowledgeConfig;

    @Autowired
    private BrainProperties brainProperties;

    /**
     * Built by createLocalSession on the first SecretRequest and reused afterwards; no request
     * fact stays in it between calls.
     */
    private KieSession session;

    @Deprecated
    private final String[] modules = new String[0];

    /**
     * Interacts with secrets sense to fulfill a SecretRequest by creating a secret in vault.
     * @param request request to be fulfilled
     * @return count of rules executed
     */
    public int createSecretRequest(SecretRequest request) {
        // Runs before the session is built, so a forbidden path throws ForbiddenPathException
        // without compiling rules or firing anything.
        checkPath(request.getPath());
        if(session == null){
            session = createLocalSession();
        }
        FactHandle requestHandle = session.insert(request);
        int count = session.fireAllRules();
        // Deleting the fact after firing stops this request from matching rules again in a later
        // call; the returned count is the number of rule firings.
        session.delete(requestHandle);
        return count;
    }

    /**
     * Entry point for the REST API to add custom secrets
     * @param path     path in Vault to save the secret
     * @param secret   key-value data to be saved
     * @return         boolean, true if the secret was added, false otherwise
     */
    public boolean createSecretRequest(String path, Map<String, Object> secret) {
        // This check sits outside the try block, so ForbiddenPathException reaches the caller
        // instead of becoming false.
        checkPath(path);
        try {
            return senses.get(VaultSense.class).createSecret(path, secret);
        } catch (SecretCreationException e) {
            // Only SecretCreationException is turned into false; any other exception from the
            // sense propagates.
            logger.error("Unable to create custom secret {} due to {}", path, e.getMessage());
            logger.debug("Unable to create custom secret", e);
            return false;
        }
    }

    /**
     * Unlike the create and remove paths, reads are not checked against the include and exclude
     * patterns.
     */
    public Optional<Map<String, Object>> fetchSecret(String path) {
        return senses.get(VaultSense.class).fetchSecret(path);
    }

    public List<String> fetchSecretDirectory(String path) {
        return senses.get(VaultSense.class).fetchSecretDirectory(path);
    }

    /**
     * Deletes every certificate, password and keytab created for the application instance.
     *
     * @param instanceName name of the application's marathon application.
     * @return boolean object stating if the operation has been done successfully.
     */
    public boolean removeSecrets(String instanceName) {
        return removeSecrets(instanceName, true, true, true);
    }

    /**
     * Filters certificates, passwords, and keytabs and deletes them.
     *
     * @param instanceName name of the application's marathon application.
     * @param certificates toggle to delete certificates.
     * @param passwords    toggle to delete passwords.
     * @param keytabs      toggle to delete keytabs.
     * @return boolean object stating if the operation has been done successfully.
     */
    public boolean removeSecrets(String instanceName,
                                 boolean certificates,
                                 boolean passwords,
                                 boolean keytabs) {

        VaultSense vaultSense = senses.get(VaultSense.class);

        try {
            // Normalises the name to a leading slash before deriving the uuid, so "app" and "/app"
            // give the same deployment.
            String uuid = new ServiceDeployment(instanceName.startsWith("/") ? instanceName : "/".concat(instanceName)).getUuid();
            logger.debug("refreshing universe session before removing secrets");
            // Merging first lets the query below see secrets stored since the universe session was
            // last loaded.
            knowledgeConfig.mergeLongTermMemory(knowledgeConfig.universeSession().get());

            logger.debug("removing secrets for uuid: {}", uuid);
            List<? extends Concept> concepts = knowledgeRepository.query(knowledgeConfig.universeSession().get(), "findSecretInfo", uuid);

            logger.info("removed {} secrets for deployment {}", concepts == null ? 0 : concepts.size(), instanceName);

            // Each matching secret is deleted in Vault and then forgotten under its own uuid; if
            // either call throws, later secrets are left in place and the method returns false.
            concepts.stream()
                    .filter(concept -> concept instanceof SecretInfo)
                    .map(SecretInfo.class::cast)
                    .filter(secret -> filterBySecretType(secret, certificates, passwords, keytabs))
                    .forEach(secret -> {
                        vaultSense.deleteSecret(secret);
                        knowledgeRepository.forget(knowledgeConfig.universeSession().get(), secret.getUuid());
                    });

        } catch (Exception e) {
            logger.error("Errors encountered during secret removal", e.getMessage());
            logger.debug("Errors encountered during secret removal", e);
            return false;
        }

        return true;
    }

    public boolean removeSecret(SecretInfo secretInfo) {
        // Called outside the try, so a forbidden path throws rather than returning false.
        checkPath(secretInfo.getPath());

        try {
            // Returns false when nothing exists at the path or when the fetch or delete throws.
            if(senses.get(VaultSense.class).fetchSecret(secretInfo.getPath()).isPresent()){
                senses.get(VaultSense.class).deleteSecret(secretInfo);
            } else {
                return false;
            }
        } catch(Exception e) {
            return false;
        }
        return true;
    }

    /**
     * A secret passes when its type matches any enabled toggle; with only certificates enabled,
     * "ca_pki" passes and "password" does not. Comparing from the constant means a null type never
     * passes and never throws.
     */
    private boolean filterBySecretType(SecretInfo secret,
                                       boolean certificates, boolean passwords, boolean keytabs) {
        boolean filterCertificates = false;
        boolean filterPasswords = false;
        boolean filterKeytabs = false;

        logger.debug("filter SecretInfo for: {}, type: {}", secret.getPath(), secret.getType());

        if (certificates) {
            filterCertificates = "certificate".equals(secret.getType()) || "ca_pki".equals(secret.getType());
        }

        if (passwords) {
            filterPasswords = "password".equals(secret.getType());
        }

        if (keytabs) {
            filterKeytabs = "keytab".equals(secret.getType());
        }

        return filterCertificates || filterPasswords || filterKeytabs;
    }

    /**
     * Writes the rule files into an in-memory file system, compiles them, and fails with the full
     * build results if any error-level message appears.
     */
    private KieSession createLocalSession() {
        KieServices ks = KieServices.Factory.get();
        KieRepository kr = ks.getRepository();
        KieFileSystem kfs = ks.newKieFileSystem();

        for(String module : modules) {
            kfs.write(ResourceFactory.newClassPathResource("rules/".concat(module),getClass()));
        }
        // The secret management rules are always loaded, after any entries from the modules array.
        kfs.write(ResourceFactory.newClassPathResource("rules/secretManagement.drl", getClass()));
        KieBuilder kb = ks.newKieBuilder(kfs);

        kb.buildAll();
        if (kb.getResults().hasMessages(Message.Level.ERROR)) {
            throw new RuntimeException("Build Errors:\n" + kb.getResults().toString());
        }

        // The compiled module is looked up in the repository under its default release id.
        KieContainer kContainer = ks.newKieContainer(kr.getDefaultReleaseId());

        return kContainer.newKieSession();
    }

    /**
     * True when at least one character falls outside the ranges in the character class; the
     * leading and trailing wildcards let that character sit anywhere, since matches() must cover
     * the whole string. An empty string gives false.
     */
    public boolean hasInvalidChar(String str) {
        return str.matches(".*[^\\x2D-\\x39\\x41-\\x5A\\x5F\\x61-\\x7A].*");
    }

    private void checkPath(String path) {
        // Patterns are reread from properties on every call, so configuration changes apply to the
        // next check.
        BrainProperties.SecretsProperties.SecretsPathsProperties paths = brainProperties.getSecrets().getPaths();
        if (!checkPath(commaSeparatedToList(paths.getIncludes()), commaSeparatedToList(paths.getExcludes()), path)) {
            throw new ForbiddenPathException(path);
        }
    }

    private boolean checkPath(List<String> includes, List<String> excludes, String path) {
        AntPathMatcher matcher = new AntPathMatcher();
        boolean toInclude = includes.isEmpty()
                || includes.stream().anyMatch(p -> matcher.match(p, path));
        boolean toExclude = excludes.stream().anyMatch(p -> matcher.match(p, path));
        return toInclude && !toExclude;
    }

    private List<String> commaSeparatedToList(String input) {
        String[] array = StringUtils.split(input, ',');
        return array == null ? Collections.emptyList() :
                Arrays.stream(array)
                        .map(StringUtils::trimToNull)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());
    }

}
