/*
 * Resolves which tenant owns a service through two Guava caches that are built in
 * afterPropertiesSet, after the setters have injected their values. The all-services cache holds
 * one map of every service id to its tenant id, loaded tenant by tenant from GosecService. The
 * per-service cache first looks an id up in that map, then falls back to asking GosecService for
 * the single service, and records misses in a blacklist. isInTenant and getTenantOfService skip
 * the caches entirely when gosec is disabled. For core services they answer with the configured
 * cluster-admin tenant.
 */
package com.branonor.tais.helpers;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.branonor.tais.senses.model.GoSecServiceModel;
import com.branonor.tais.senses.service.GosecService;

import io.vavr.control.Option;
import io.vavr.control.Try;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * This class is responsible for the relation between gosec and tais.
 *
 * The main responsibility is to save in the cache the gosec information of services and gosec tenant relation
 * and give easy access with methods to check if 'this service belongs to this tenant'.
 */
@Service
public class CacheGosec implements InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(CacheGosec.class);

    /**
     * Seconds before the all-services map is refreshed. It is read only in afterPropertiesSet, so
     * setting it after startup has no effect.
     */
    private long ttl = 300;
    /**
     * Highest miss count stored per service. Any count at or below it marks the service as
     * blacklisted.
     */
    private int blackListThreshold = 1;

    /**
     * Only the key "default" is ever used; its value maps service id to tenant id.
     */
    private LoadingCache<String, Map<String, String>> allServicesCache;
    /**
     * Entries expire 60 seconds after loading. Guava does not cache loader exceptions, so each
     * lookup of an unknown service runs the loader again.
     */
    private LoadingCache<String, String> serviceTenantCache;
    /**
     * Miss counts per service id. Entries are never removed, so a blacklisted service stays
     * blacklisted for the bean's lifetime.
     */
    private HashMap<String,Integer> blackList;

    private boolean goSecServiceEnabled = false;

    private GosecService gosecService;
    private TenantResolver tenantResolver;
    private CoreServicesHelper coreServicesHelper;
    private String clusterAdminTenant;

    @Value("${spring.gosec.ttl-cache:300}")
    public void setTtl(long ttl) {
        this.ttl = ttl;
    }

    @Value("${spring.gosec.services.enabled:false}")
    public void setGosecEnabled(boolean enabled) {
        this.goSecServiceEnabled = enabled;
    }

    @Autowired
    public void setTenantResolver(TenantResolver tenantResolver) {
        this.tenantResolver = tenantResolver;
    }

    @Autowired
    public void setGoSecService(GosecService gosecService) {
        this.gosecService = gosecService;
    }

    @Autowired
    public void setCoreServicesHelper(
            CoreServicesHelper coreServicesHelper
    ) {
        this.coreServicesHelper = coreServicesHelper;
    }

    /**
     * The default "NONE" equals TenantResolver.TENANT_NONE.
     */
    @Value("${spring.service.cluster-admin-tenant:NONE}")
    public void setClusterAdminTenant(String clusterAdminTenant){this.clusterAdminTenant = clusterAdminTenant;}

    /**
     * Return True if a service is in a tenant
     */
    public boolean isInTenant(String serviceId, String tenant) {
        log.debug("Check isInTenant {}-{}", serviceId, tenant);
        if(!goSecServiceEnabled) {
            return true;
        }
        // A core service counts as inside only the cluster-admin tenant. For any other tenant the
        // check falls through to the gosec lookup.
        if(coreServicesHelper.isCoreService(serviceId) && tenant.equals(clusterAdminTenant)){
            return true;
        }
        // Every lookup failure, whether not found, blacklisted or a gosec error, reads as false;
        // Guava wraps loader exceptions and Try catches them.
        return Try.of(() -> tenant.equals(serviceTenantCache.get(serviceId))).getOrElse(() -> false);
    }

    public String getTenantOfService(String serviceId) {
        log.debug("get tenant of service: {}", serviceId);
        if(!goSecServiceEnabled) {
            // With gosec disabled, every service is reported as belonging to the caller's own
            // tenant.
            return tenantResolver.getTenant();
        }
        if(coreServicesHelper.isCoreService(serviceId)) {
            return clusterAdminTenant;
        }
        // Null means the service could not be resolved, for whatever reason.
        return Try.of(() -> serviceTenantCache.get(serviceId)).getOrElse(() -> null);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        blackList = new HashMap<String,Integer>();
        // Once ttl seconds have passed since a load, the next read reloads the map. If that reload
        // throws, Guava keeps serving the old map.
        allServicesCache = CacheBuilder.newBuilder()
                .refreshAfterWrite(ttl, TimeUnit.SECONDS)
                .build(new CacheLoader<String, Map<String, String>>() {
                    @Override
                    public Map<String, String> load(String key) throws Exception {
                        log.debug("Refreshing all-services cache");
                        return gosecService.getTenants().stream()
                                .flatMap(tenant -> gosecService.getServices(tenant).stream())
                                .collect(Collectors.toMap(GoSecServiceModel::getSid,GoSecServiceModel::getTid,(a, b) -> a));
                    }
                });

        serviceTenantCache = CacheBuilder.newBuilder()
                .expireAfterWrite(60, TimeUnit.SECONDS)
                .build(new CacheLoader<String, String>() {
                    @Override
                    public String load(String serviceId) throws Exception {
                        log.debug("Refreshing services-tenants cache");
                        // A hit in the all-services map returns at once; only a miss reaches the
                        // single-service lookup and the blacklist.
                        return Option.of(allServicesCache.get("default").get(serviceId))
                                .filter(Objects::nonNull)
                                .getOrElse(() -> {
                                    // With a threshold of 1, a first miss queries gosec, records a
                                    // count of 1 and throws "not found". Because 1 <= 1, every
                                    // later lookup throws "blacklisted" without querying gosec, so
                                    // only the all-services map can still resolve that id.
                                    if(!isBlacklisted(serviceId)) {
                                        return gosecService.getService(serviceId)
                                                .map(GoSecServiceModel::getTid)
                                                .getOrElse(() ->  {
                                                    increaseBlacklistThresholdFor(serviceId);
                                                    throw new RuntimeException(serviceId + " not found");
                                                });
                                    } else {
                                        log.debug("Service {} is blacklisted and will be ignored", serviceId);
                                        throw new RuntimeException(serviceId + " is blacklisted");
                                    }
                                });
                    }
                });

        cacheWarmUp(allServicesCache, "default");

    }

    /**
     * Method to pre populate a cache
     */
    private Runnable cacheWarmUp(LoadingCache<String, ?> cache, String key) {
        // Loading happens only when the returned Runnable runs, and getUnchecked rethrows loader
        // failures unchecked.
        return () -> {
            log.info("Execution of '{}' cache...", key);
            cache.getUnchecked(key);
            log.info("Execution of '{}' cache finished", key);
        };
    }

    /**
     * If not found, increase threshold id for that service
     * @param serviceId the service id
     */
    private void increaseBlacklistThresholdFor(String serviceId) {
        log.debug("Increasing blacklist threshold for {}", serviceId);
        // The count starts at 1 and grows by one per miss, but never past blackListThreshold. With
        // the default of 1 it stays at 1.
        if (!blackList.containsKey(serviceId)) {
            blackList.put(serviceId, 1);
        } else if (blackList.get(serviceId) < blackListThreshold) {
            blackList.put(serviceId, blackList.get(serviceId) + 1);
        }
    }

    private boolean isBlacklisted(String serviceId) {
        // Counts are capped at the threshold, so any recorded miss makes this true.
        return blackList.containsKey(serviceId) && blackList.get(serviceId) <= blackListThreshold;
    }

}
