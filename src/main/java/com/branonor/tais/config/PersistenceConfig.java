package com.branonor.tais.config;

import com.branonor.tais.config.model.ArangoCredentials;

/**
 * Gives the credentials of the memory store (ArangoDB); each profile has its own implementation.
 */
public interface PersistenceConfig {

    ArangoCredentials arangoCredentials();
}
