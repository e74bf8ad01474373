/*
 * Supplies ArangoDB credentials whenever the dev profile is not active, by reading a secret from
 * Vault at the configured credential path and pairing it with the configured URL. The first
 * successful lookup is kept in a field, and every later call returns that same object. A missing
 * secret returns an empty credentials object without caching it, so the next call asks Vault
 * again.
 */
package com.branonor.tais.config;

import com.branonor.tais.config.model.ArangoCredentials;
import com.branonor.tais.senses.service.VaultSense;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Profile("!dev")
public class ProductionPersistenceConfig implements PersistenceConfig {

    private final static Logger log = LoggerFactory.getLogger(ProductionPersistenceConfig.class);

    @Autowired
    private VaultSense vaultSense;

    @Autowired
    private BrainProperties brainProperties;

    private ArangoCredentials credentials;

    @Override
    @Bean
    @Scope("prototype")
    @Order(1)
    public ArangoCredentials arangoCredentials() {

        // Only a successful Vault read fills this field, so a cached value always carries a
        // username, password, URL and path.
        if (credentials == null) {

            final String url = brainProperties.getArango().getUrl();
            final String path = brainProperties.getArango().getCredentialPath();

            log.debug("fetch arango credentials: {}", path);
            Optional<Map<String, Object>> arango = vaultSense.fetchSecret(path);

            // This result is deliberately not stored in the field, so a secret added to Vault
            // later is picked up on the next call.
            if (!arango.isPresent()) {
                log.info("arango credentials not found in vault, path: {}", path);
                return new ArangoCredentials();
            }

            log.info("ArangoDB credentials loaded from Vault");

            final ArangoCredentials newCredentials = new ArangoCredentials();
            // A secret without a "user" key falls back to the username root.
            newCredentials.setUsername(String.valueOf(arango.get().getOrDefault("user", "root")));
            // Without a "pass" key, get returns null and String.valueOf turns it into the
            // four-character text "null", not a null password.
            newCredentials.setPassword(String.valueOf(arango.get().get("pass")));
            newCredentials.setUrl(url);
            newCredentials.setCredentialPath(path);

            credentials = newCredentials;
        }

        return credentials;
    }
}
