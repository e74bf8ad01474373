/*
 * Polls a remote descriptor endpoint, keeps the latest list of descriptors, and turns the
 * difference from the previous poll into created, removed and updated events for registered
 * callbacks. afterPropertiesSet builds two Guava loading caches. One fetches the descriptor list
 * over HTTP. The other derives the three diff lists from that list and then replaces
 * lastUniverseSnapshot, which both caches share. The scheduled dispatch reads the diff cache and
 * hands each non-empty list to the callbacks registered for the matching nerve. afterPropertiesSet
 * must run before dispatch or findAllCachedDescriptors, since the caches and the RestTemplate are
 * created there.
 */
package com.branonor.tais.senses.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.branonor.tais.cns.EventLoopSense;
import com.branonor.tais.cns.interfaces.UniverseSenseInterface;
import com.branonor.tais.cns.nerves.UniverseNerves;
import com.branonor.tais.persistence.model.ErrorConcept;
import com.branonor.tais.persistence.model.service.DescriptorIdentifier;
import com.branonor.tais.security.exceptions.RestClientInitializationException;
import com.branonor.tais.senses.UniverseServiceSenseConfiguration;
import com.branonor.tais.senses.config.oauth.SingleSignOnTokenResolver;
import com.branonor.tais.senses.service.model.UniverseCachedItem;
import com.branonor.tais.senses.service.model.UniverseSenseCallback;

import io.vavr.CheckedFunction0;
import io.vavr.Tuple3;
import io.vavr.control.Try;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.DigestUtils;
import org.springframework.web.client.RestTemplate;

@Component
public class UniverseServiceSense extends UniverseSenseInterface<UniverseNerves, UniverseSenseCallback<List<ErrorConcept>>>
                                  implements EventLoopSense, InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(UniverseServiceSense.class);

    /**
     * The only key passed to either cache; both loaders ignore the key, so each cache holds a
     * single entry.
     */
    public static final String DESCRIPTORS_CACHE_KEY = "DESCRIPTORS_CACHE_KEY";

    private UniverseServiceSenseConfiguration config;

    private SingleSignOnTokenResolver resolver;

    /**
     * Descriptor list from the endpoint, reloaded on the first get once cacheRefresh milliseconds
     * have passed since it was written.
     */
    private LoadingCache<String, List<JsonNode>> universeCache;

    /**
     * Descriptors with their content hashes as of the last diff; the events loader replaces it and
     * the universe loader falls back to it, so it starts as an empty list rather than null.
     */
    private List<UniverseCachedItem> lastUniverseSnapshot;

    /**
     * Diff since the previous snapshot as (new, updated, removed), computed from the universe
     * cache.
     */
    private LoadingCache<String, Tuple3<List<JsonNode>, List<JsonNode>, List<DescriptorIdentifier>>>  events;

    private ObjectMapper mapper;

    private RestTemplate rest;

    // -----------------------------------------------------------------------------------------------------------------
    // --- Config -----------------------------------------------------------------------------------------------------
    // -----------------------------------------------------------------------------------------------------------------

    @Override
    public void afterPropertiesSet() throws RestClientInitializationException {

        rest = config.buildRestTemplate();
        lastUniverseSnapshot = new ArrayList<>();
        mapper = new ObjectMapper();

        // A get after expiry blocks the caller while a new HTTP fetch runs.
        universeCache =
                CacheBuilder.newBuilder()
                        .expireAfterWrite(config.getCacheRefresh(), TimeUnit.MILLISECONDS)
                        .build(new CacheLoader<String, List<JsonNode>>() {
                            @Override
                            public List<JsonNode> load(String key) throws Exception {
                                long now = System.currentTimeMillis();
                                // Without an admin token the cookie is still sent, carrying no
                                // value.
                                String dcosAuthCookie = resolver.getAdminToken().isPresent() ?
                                        resolver.getAdminToken().get() : "";
                                HttpHeaders headers = new HttpHeaders();
                                headers.add("Cookie", "dcos-acs-auth-cookie=".concat(dcosAuthCookie));
                                headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
                                // Only headers are sent, since the GET has no body.
                                HttpEntity http = new HttpEntity(headers);
                                // On failure, fall back to the descriptors of the last snapshot
                                List<JsonNode> serviceResponse =
                                        Try.of((CheckedFunction0<ResponseEntity<JsonNode>> & Serializable) () ->
                                                        rest.exchange("/v1/descriptors",
                                                                HttpMethod.GET,
                                                                http,
                                                                JsonNode.class))
                                                .map(response -> validateResponse(response))
                                                .map(response -> (ArrayNode) response.getBody().get("content"))
                                                .map(content -> StreamSupport
                                                        .stream(content.spliterator(), false).collect(Collectors.toList()))
                                                .onFailure(e -> log.error("Unable to fetch universe of applications due to {}",
                                                        e.getMessage()))
                                                .getOrElse(() ->
                                                lastUniverseSnapshot.stream()
                                                        .map(UniverseCachedItem::getDescriptor)
                                                        .collect(Collectors.toList()));

                                // When the fetch fails, the fallback equals the previous snapshot,
                                // so the next diff finds nothing new, removed or changed instead
                                // of reporting every descriptor as removed.
                                log.debug("Renewed universe cache in {} ms. Fetched {} descriptors.",
                                        (System.currentTimeMillis()-now),
                                        serviceResponse.size());
                                return serviceResponse;
                            }
                        });


        // This entry expires after half the refresh period. dispatch runs with a fixed delay of
        // the full period, counted from the end of the previous run, so the entry written in one
        // run has expired by the next and the diff is recomputed each time.
        events = CacheBuilder.newBuilder()
                .expireAfterWrite(config.getCacheRefresh()/2, TimeUnit.MILLISECONDS)
                .build(new CacheLoader<String, Tuple3<List<JsonNode>, List<JsonNode>, List<DescriptorIdentifier>>>() {
                    @Override
                    public Tuple3<List<JsonNode>, List<JsonNode>, List<DescriptorIdentifier>> load(String key) throws Exception {
                        long now = System.currentTimeMillis();
                        // If the universe entry has not been reloaded since the last diff, this is
                        // the same list the snapshot was built from, giving three empty lists.
                        List<JsonNode> allDescriptors = universeCache.get(DESCRIPTORS_CACHE_KEY);
                        // All three diffs must be computed before the snapshot is replaced below,
                        // because each compares against the previous snapshot.
                        List<JsonNode> toAdd = findNewDescriptors(allDescriptors);
                        List<JsonNode> toUpdate = findUpdatedDescriptors(allDescriptors);
                        List<DescriptorIdentifier> toRemove = findRemovedDescriptors(allDescriptors);
                        // The stored hashes are what the next update check compares against.
                        lastUniverseSnapshot =
                                allDescriptors.stream()
                                        .map(d -> new UniverseCachedItem(d, calculateHash(d)))
                                        .collect(Collectors.toList());
                        log.debug("Renewed universe events in {} ms", (System.currentTimeMillis()-now));
                        return new Tuple3<>(toAdd, toUpdate, toRemove);
                    }
                });


    }

    // -----------------------------------------------------------------------------------------------------------------
    // --- Schedulers -------------------------------------------------------------------------------------------------
    // -----------------------------------------------------------------------------------------------------------------

    @Override
    @Scheduled(fixedDelayString = "${spring.cct-universe.cache-refresh}")
    public void dispatch() {

        log.debug("Dispatching universe events");

        // If loading the events fails, this run dispatches nothing and logs the failure.
        Try.of((CheckedFunction0<Tuple3<List<JsonNode>, List<JsonNode>, List<DescriptorIdentifier>>>&Serializable) () -> events.get(DESCRIPTORS_CACHE_KEY))
                .onSuccess(descriptors -> {
                    List<JsonNode> toSave = descriptors._1;
                    List<JsonNode> toUpdate = descriptors._2;
                    List<DescriptorIdentifier> toRemove = descriptors._3;
                    // Delivery order is created, removed, updated; an empty list triggers no
                    // callbacks for that event.
                    if (!toSave.isEmpty()) {
                        this.inspect(UniverseNerves.CREATED_EVENT)
                                .forEach(c -> {
                                    c.setDescriptors(toSave);
                                    // Try.run swallows a callback's exception, so the remaining
                                    // callbacks and events still run.
                                    Try.run(() -> c.call());
                                });
                    }
                    if (!toRemove.isEmpty()) {
                        this.inspect(UniverseNerves.REMOVED_EVENT)
                                .forEach(c -> {
                                    c.setIds(toRemove);
                                    Try.run(() -> c.call());
                                });
                    }
                    if (!toUpdate.isEmpty()) {
                        this.inspect(UniverseNerves.UPDATED_EVENT)
                                .forEach(c -> {
                                    c.setDescriptors(toUpdate);
                                    Try.run(() -> c.call());
                                });
                    }

                })
                .onFailure(e -> log.error("Unable to load the universe events, message: {}", e.getMessage()));

    }

    // -----------------------------------------------------------------------------------------------------------------
    // --- Helpers ----------------------------------------------------------------------------------------------------
    // -----------------------------------------------------------------------------------------------------------------

    public List<JsonNode> findAllCachedDescriptors() {
        // Reads through the universe cache, which may trigger a fetch, and returns an empty list
        // if loading throws; it neither updates the snapshot nor raises events.
        return Try.of((CheckedFunction0<List<JsonNode>>&Serializable) () -> universeCache.get(DESCRIPTORS_CACHE_KEY))
                .getOrElse(Collections::emptyList);
    }

    /**
     * Ids in the previous snapshot that are absent now; the current id list is rebuilt for every
     * old item, so cost grows with the product of both sizes. Example: snapshot ids {a, b} and
     * current ids {a} give [b].
     */
    private List<DescriptorIdentifier> findRemovedDescriptors(List<JsonNode> allDescriptors) {
        return lastUniverseSnapshot.stream()
                .map(UniverseCachedItem::getDescriptor)
                .map(this::toDescriptorIdentifier)
                .filter(id -> !allDescriptors
                        .stream()
                        .map(this::toDescriptorIdentifier)
                        .collect(Collectors.toList()).contains(id))
                .collect(Collectors.toList());
    }

    /**
     * Descriptors whose id matches no id in the previous snapshot; on the first run the snapshot
     * is empty, so every fetched descriptor counts as new.
     */
    private List<JsonNode> findNewDescriptors(List<JsonNode> allDescriptors) {
        return allDescriptors.stream()
                .filter(descr ->
                        lastUniverseSnapshot.stream()
                                   .map(UniverseCachedItem::getDescriptor)
                                   .noneMatch(d -> toDescriptorIdentifier(d).equals(toDescriptorIdentifier(descr))))
                .collect(Collectors.toList());
    }

    // Only SNAPSHOT versions already known whose content hash changed count as updated
    private List<JsonNode> findUpdatedDescriptors(List<JsonNode> allDescriptors) {
        // The hash is checked against every hash in the snapshot, not only the one with the same
        // id, so a descriptor counts as changed only if its serialized content matches no earlier
        // descriptor. Example: a known 1.0-SNAPSHOT whose content was edited is updated, while an
        // edited release 1.0 is neither new nor updated. The SNAPSHOT match is case-sensitive.
        return allDescriptors.stream()
                .filter(descr -> toDescriptorIdentifier(descr).getVersion().contains("SNAPSHOT"))
                .filter(descr ->
                        lastUniverseSnapshot.stream()
                                .map(UniverseCachedItem::getDescriptor)
                                .map(this::toDescriptorIdentifier)
                                .anyMatch(id -> id.equals(toDescriptorIdentifier(descr))))
                .filter(descr ->
                        lastUniverseSnapshot.stream()
                                .map(UniverseCachedItem::getHash)
                                .noneMatch(hash -> hash.equals(calculateHash(descr))))
                .collect(Collectors.toList());
    }

    /**
     * Builds an id from data.serviceName, data.model and data.version. Any failure, such as a
     * missing data object, yields a default DescriptorIdentifier, so the diff methods still get a
     * value to compare with equals.
     */
    private DescriptorIdentifier toDescriptorIdentifier(JsonNode descriptor) {
        return (DescriptorIdentifier) Try.of((CheckedFunction0&Serializable) () -> new DescriptorIdentifier(
                    descriptor.get("data").get("serviceName").asText(),
                    descriptor.get("data").get("model").asText(),
                    descriptor.get("data").get("version").asText()))
                        .getOrElse(new DescriptorIdentifier());
    }

    /**
     * Any status other than 200, including other 2xx codes, throws, which sends the fetch into its
     * failure branch and the snapshot fallback.
     */
    private ResponseEntity<JsonNode> validateResponse(ResponseEntity<JsonNode> response) {
        if (response.getStatusCode() != HttpStatus.OK)
            throw new RuntimeException("Descriptors could not be fetched. Error code " + response.getStatusCode().value());
        return response;
    }

    /**
     * MD5 hex of the descriptor's JSON text, encoded with the platform default charset; returns
     * null if serialization fails.
     */
    private String calculateHash(JsonNode descriptor) {
        return (String) Try.of((CheckedFunction0&Serializable) () ->
                                    DigestUtils.md5DigestAsHex(mapper.writeValueAsString(descriptor).getBytes()))
                           .getOrNull();
    }

    // -----------------------------------------------------------------------------------------------------------------
    // --- Setters ----------------------------------------------------------------------------------------------------
    // -----------------------------------------------------------------------------------------------------------------

    @Autowired
    public void setSenseConfiguration(UniverseServiceSenseConfiguration config) {
        // Setter injection runs before afterPropertiesSet, which needs this configuration for the
        // RestTemplate and the expiry times.
        this.config = config;
    }

    @Autowired
    public void setTokenResolver(SingleSignOnTokenResolver resolver) {
        // Used on each universe fetch to obtain the admin token.
        this.resolver = resolver;
    }

}
