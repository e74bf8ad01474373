/*
 * Every thirty seconds by default, outside the test profile, clears unused schemas from storage
 * and then asks the installer service to check cluster status for each available release.
 */
package com.branonor.tais.schedulers;

import com.branonor.tais.config.InstallerConfig;
import com.branonor.tais.service.InstallerService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * Periodically clears unused schemas from storage and checks the cluster
 * health status of every available release.
 */
@EnableScheduling
@Configuration
@Profile("!test")
public class InstallerScheduler {

    @Autowired
    private InstallerService installerService;

    @Autowired
    private InstallerConfig installerConfig;

    @Scheduled(cron = "${spring.health.refresh: */30 * * ? * *}")
    public void refreshHealthStatus() {

        // Schemas are cleared before the release checks run; nothing is caught here, so an
        // exception in either step ends that run and leaves the remaining releases unchecked until
        // the next one.
        installerConfig.clearUnusedSchemasFromStorage();
        installerConfig.getAvailableReleases()
                .forEach(version -> installerService.checkClusterStatus(version));
    }
}
