package com.branonor.tais.config;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * The "dev" profile's persistence config: the memory store credentials are read from Vault as in
 * every other profile.
 */
@Component
@Profile("dev")
public class DevelopPersistenceConfig extends ProductionPersistenceConfig {
}
