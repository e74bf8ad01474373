/*
 * Runs a cron-driven job, outside the test profile, that asks the central configuration service to
 * refresh global configuration and logs the uuid of each returned concept at debug level. Any
 * exception from the refresh is caught and logged, so one failed run does not stop later scheduled
 * runs.
 */
package com.branonor.tais.schedulers;

import com.branonor.tais.persistence.model.Concept;
import com.branonor.tais.service.CentralConfService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * Scheduler for install global configuration from central
 */

@Profile("!test")
@EnableScheduling
@Configuration
public class CentralScheduler {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private CentralConfService central;


    /**
     * Unlike the other schedulers here, this cron placeholder has no default value.
     */
    @Scheduled(cron = "${spring.central-config.refresh}")
    public void refreshGlobalConfiguration() {
        logger.debug("Refreshing global configuration");
        try{
            List<Concept> concepts = central.refreshCentralConfiguration();
            logger.debug("Global configuration successfully refreshed");
            // The null check guards the per-concept loop, and the level check avoids walking the
            // list when debug output would be discarded anyway.
            if(logger.isDebugEnabled() && concepts != null)
                concepts.forEach((concept) -> logger.debug("Global parameters proceced: {}", concept.getUuid()));
        }catch(Exception e){
            // Only the message reaches the error log; the full stack trace is written at debug
            // level on the next line.
            logger.error("Unable to fetch configuration due to {}", e.getMessage());
            logger.debug("Unable to fetch configuration", e);
        }
    }

}
