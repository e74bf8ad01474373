/*
 * Tracks running deployment sessions and their futures in one map, guarded by synchronizing on
 * that map. Callers register sessions through submit, and an already-registered session keeps its
 * first future. Stop finds a session by uuid, marks it force-stopped, interrupts it and cancels
 * its future. Every ten seconds by default, the refresh job interrupts and removes sessions that
 * have timed out or whose future is done or cancelled, so a stopped session leaves the map on the
 * next refresh.
 */
package com.branonor.tais.schedulers;

import com.branonor.tais.concurrency.DeploySession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

@EnableScheduling
@Configuration
public class SessionScheduler {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Timeout in milliseconds, measured from the session's startup time; defaults to 60000.
     */
    @Value("${spring.deployment.timeout: 60000}")
    private Long DEPLOYMENT_TIMEOUT;

    private HashMap<DeploySession, Future> runningSessions = new HashMap<>();

    @Scheduled(cron = "${spring.deployment.refresh:*/10 * * ? * *}")
    public void refreshDeploymentStatuses() {
        synchronized (runningSessions) {
            // Removal is deferred to a second pass, because removing entries inside the forEach
            // over entrySet would throw ConcurrentModificationException.
            List<DeploySession> toRemove = new ArrayList<>();
            runningSessions.entrySet()
                    .forEach((entry) -> {
                        DeploySession session = entry.getKey();
                        Future future = entry.getValue();
                        if (expired(session) || future.isCancelled() || future.isDone()) {
                            session.interrupt();
                            logger.info(
                                    "Deployment (" + session.getStatus().toString() + ") [" + session.getUuid()
                                            + "] interrupted");
                            toRemove.add(session);
                        }
                    });
            toRemove.forEach((session) -> {
                runningSessions.remove(session);
            });
            if (runningSessions.entrySet().size()>0) {
                logger.info("Running deployments [" + runningSessions.entrySet().size() + "]");
            }
        }
    }

    public boolean expired(DeploySession session) {
        // Example: a session with startup 1000 and the default timeout of 60000 counts as expired
        // once the clock reaches 61000, since the comparison is inclusive.
        return System.currentTimeMillis() - session.getStartup() >= DEPLOYMENT_TIMEOUT;
    }

    public List<DeploySession> getRunningSessions() {
        List<DeploySession> out;
        synchronized (runningSessions) {
            // The keys are copied into a new list while the lock is held, so the caller gets a
            // read-only snapshot that later map changes do not affect.
            out = Collections.unmodifiableList(runningSessions.keySet().stream()
                    .collect(Collectors.toList()));
        }
        return out;
    }

    public boolean stop(String uuid) {
        synchronized (runningSessions) {
            Optional<Map.Entry<DeploySession, Future>> found = runningSessions.entrySet().stream()
                    .filter(running -> uuid.equals(running.getKey().getUuid())).findFirst();
            if (found.isPresent()) {
                logger.info("Stopping deployment [" + uuid + "]");
                found.get().getKey().notifyStatus(DeploySession.Status.FORCED_STOP);
                found.get().getKey().interrupt();
                // cancel(true) also interrupts the thread running the future if it has started;
                // the entry stays in the map until the next refresh sees it cancelled.
                found.get().getValue().cancel(true);
                return true;
            }
            return false;
        }
    }

    public void submit(DeploySession session, Future future) {
        synchronized (runningSessions) {
            if (!runningSessions.containsKey(session)) {
                runningSessions.put(session, future);
            }
        }
    }

    public void submit(Pair<DeploySession, Future>... sessions) {
        synchronized (runningSessions) {
            for (Pair<DeploySession, Future> tuple : sessions) {
                if (!runningSessions.containsKey(tuple.getKey())) {
                    runningSessions.put(tuple.getKey(), tuple.getValue());
                }
            }
        }
    }
}
