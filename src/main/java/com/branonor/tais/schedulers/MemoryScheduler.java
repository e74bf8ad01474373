/*
 * On a cron schedule outside the test profile, merges long-term and then short-term memory from
 * the adapter loaded by the knowledge configuration into the KieSession bean, then flushes the
 * adapter's errors. If memory was not available on boot, each run also syncs the package with
 * memory and invalidates the universe cache. All exceptions are caught and logged, so the schedule
 * keeps running.
 */
package com.branonor.tais.schedulers;

import com.branonor.tais.cns.memory.MemoryAdapter;
import com.branonor.tais.config.KnowledgeConfig;
import com.branonor.tais.service.UniverseService;

import org.kie.api.runtime.KieSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * Retrieves and stores the current Memory status
 * <p>
 * Refresh the RETE memory with the ARANGO memory
 */
@Profile("!test")
@EnableScheduling
@Configuration
public class MemoryScheduler {

    private static final Logger log = LoggerFactory.getLogger(MemoryScheduler.class);

    @Autowired
    private KnowledgeConfig knowledgeConfig;

    @Autowired
    private UniverseService universeService;

    @Autowired
    private ApplicationContext ctx;


    @Scheduled(cron = "${spring.arango.refresh}")
    public void refreshLongAndShortMemory() {
        try {
            // When memory is unavailable the run exits before both the merge and the boot-sync
            // step below.
            if (!knowledgeConfig.isMemoryAvailable()) {
                return;
            }
            // With no current release ids the merge is skipped with a warning, but the boot-sync
            // check below still runs.
            if (knowledgeConfig.getCurrentReleaseIds().size()>0) {
                MemoryAdapter memoryAdapter = knowledgeConfig.loadAdapter();
                KieSession session = ctx.getBean(KieSession.class);
                log.debug("Refreshing TAIS's long term memory");
                knowledgeConfig.mergeLongTermMemory(memoryAdapter, session);
                log.debug("Refreshing TAIS's short term memory");
                knowledgeConfig.mergeShortTermMemory(memoryAdapter, session);
                // Errors are flushed only after both merges succeed; an exception in either merge
                // jumps to the catch and skips the flush.
                memoryAdapter.flushErrors();
            } else {
                log.warn("Knowledge base has not been initialized yet. TAIS memory won't be updated.");
            }

            boolean memoryAvailableOnBoot = knowledgeConfig.wasMemoryAvailableOnBoot();
            log.debug("Memory sync on boot: {}", memoryAvailableOnBoot);
            // While memory was unavailable at boot, every run repeats the package sync and
            // invalidates the universe cache so it is rebuilt from the synced state.
            if (!memoryAvailableOnBoot) {
                knowledgeConfig.synchPackageWithMemory();
                universeService.invalidateUniverseCache();
            }
        } catch (Exception e) {
            log.error("Unable merge memory due to {}", e.getMessage());
            log.debug("Unable merge memory", e);
        }

    }

}
