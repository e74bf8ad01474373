/*
 * Every minute by default, outside the test profile, asks the vault role service to update all
 * roles, catching and logging any exception so later runs still happen.
 */
package com.branonor.tais.schedulers;

import com.branonor.tais.service.VaultRoleService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * Scheduler that refreshes the vault roles data in the knowledge base
 */

@Profile("!test")
@EnableScheduling
@Configuration
public class VaultScheduler {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private VaultRoleService roles;

    /**
     * The default expression fires at second zero of every minute.
     */
    @Scheduled(cron = "${spring.vault.refresh: 0 */1 * ? * *}")
    public void refreshGlobalConfiguration() {
        logger.debug("Refreshing vault data in knowledge base");
        try {
            roles.updateAllRoles();
            logger.debug("Vault data successfully refreshed");
        } catch (Exception e) {
            // Only the message is logged at error level; the stack trace appears only when debug
            // logging is enabled.
            logger.error("Unable to fetch vault data due to {}", e.getMessage());
            logger.debug("Unable to fetch vault data", e);
        }
    }

}
