/*
 * Keeps the cluster-ready installer schemas in an in-memory map keyed by version string, mirrored
 * in the store that knowledgeConfig.loadAdapter() returns, and tracks which release is the
 * default. At startup initialize fills the map from the store. If no stored schema is valid, it
 * reads classpath JSON files under installer/ and persists them, and it fails when both sources
 * are empty. Schemas pass validateAppRequiredParameters before they enter the map. Later writes go
 * through updateSchemaInstallerModel, which persists, caches and clears the default flag on other
 * schemas when a flagged one arrives. A release is served only if it appears among the classpath
 * schemas or the universe session's service configurations, and a release with no schema is built
 * by cloning the default release's schema.
 */
package com.branonor.tais.config;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.zafarkhaja.semver.Version;
import com.branonor.tais.config.model.ClusterReadySchema;
import com.branonor.tais.persistence.model.service.ServiceConfiguration;
import com.branonor.tais.repository.KnowledgeRepository;
import com.branonor.tais.service.exception.SchemaValidationException;
import com.branonor.tais.service.model.ClusterReadyActionEnum;
import com.branonor.tais.service.model.ClusterReadyModel;
import com.branonor.tais.service.model.ClusterReadyParameterModel;
import com.branonor.tais.service.model.ClusterReadyTypeEnum;
import com.branonor.tais.service.util.VersionUtils;

import io.vavr.API;
import io.vavr.Tuple2;
import io.vavr.control.Try;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import org.kie.api.runtime.KieSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.util.Assert;

@Configuration
public class InstallerConfig {

    private static final Logger log = LoggerFactory.getLogger(InstallerConfig.class);

    private static final ObjectMapper mapper = new ObjectMapper();

    static {
        // Ignoring unknown properties lets schema files carry fields the model lacks, and NON_NULL
        // keeps null fields out of serialized output.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    @Autowired
    private KnowledgeConfig knowledgeConfig;

    @Autowired
    private KnowledgeRepository knowledgeRepository;

    public static final String INSTALLER_SCHEMAS_DIR = "installer";

    public static final String INSTALLER_SCHEMA_FILENAME_PATTERN = "cluster-ready-schema*.json";

    /**
     * Cache of validated schemas keyed by version; getSchemaInstallerModel, existsSchema and the
     * default logic read it, while updateSchemaInstallerModel and clearUnusedSchemasFromStorage
     * change it.
     */
    private Map<String, ClusterReadySchema> schemas = new HashMap<>();

    /**
     * Set by initDefaultRelease and replaced whenever updateSchemaInstallerModel receives a schema
     * flagged as default; it is the template for releases that have no schema yet.
     */
    private String defaultRelease;

    /**
     * Stored schemas take precedence, so classpath files are read only when no stored schema
     * passed validation. initDefaultRelease needs a non-empty map, hence the check before it.
     */
    @PostConstruct
    public void initialize() throws IOException {
        initSchemasFromPersisted();
        if (schemas.isEmpty()) {
            initSchemasFromLocal();
        }
        if (schemas.isEmpty()) {
            throw new IllegalStateException("At least a schema is required");
        }
        initDefaultRelease();
    }

    /**
     * Resolves in three steps: the cache, then a valid classpath file with exactly that version,
     * then a clone of the default release, and the last two persist and cache the result through
     * updateSchemaInstallerModel. An unavailable release fails the Assert with
     * IllegalArgumentException listing the available ones.
     */
    public ClusterReadySchema getSchemaInstallerModel(String release) throws IOException,
            SchemaValidationException {

        // check the release is available
        List<String> availableReleasesToReturn = getAvailableReleases();
        Assert.isTrue(availableReleasesToReturn.stream().anyMatch(v -> v.equals(release)),
                "Unavailable release: " + release + ". Only availables: " +
                        availableReleasesToReturn.stream().collect(Collectors.joining(", ")));

        // search on the loaded schemas
        if (schemas.containsKey(release)) {
            return schemas.get(release);
        }

        // check if exists a schema installer json for this version
        Optional<ClusterReadySchema> schemaOp = searchSchemaInLocal(release)
                .map(s -> Try.of(() -> {
                    // Wrapped in Try so the checked SchemaValidationException can leave the
                    // lambda; Try.get rethrows it to the caller. searchSchemaInLocal already
                    // dropped invalid files, so validation here passes.
                    updateSchemaInstallerModel(s);
                    log.info("Installer schema loaded from classpath for release {}", release);
                    return s;
                }).get());
        if (schemaOp.isPresent()) {
            return schemaOp.get();
        }

        // return clone of the default existing schema with the new release
        return createSchemaFromExistingRelease(defaultRelease, release);
    }

    /**
     * Example: existing release 1.0 and new release 1.1 give a copy with version 1.1 whose DEPLOY
     * parameters now name 1.1, which is then validated, stored and cached under 1.1.
     */
    private ClusterReadySchema createSchemaFromExistingRelease(String existingRelease,
                                                                     String newRelease)
            throws SchemaValidationException, IOException {

        ClusterReadySchema schema = getSchemaInstallerModel(existingRelease);
        ClusterReadySchema newSchema = new ClusterReadySchema();
        // copyProperties is a shallow copy, so the schema array is still the source's; it is
        // replaced below so the default release's cached schema is never changed.
        BeanUtils.copyProperties(schema, newSchema);
        newSchema.setVersion(newRelease);
        List<ClusterReadyModel> updated = generateNewSchemaForRelease(
                Arrays.asList(newSchema.getSchema()), newRelease);
        newSchema.setSchema(updated.toArray(new ClusterReadyModel[updated.size()]));
        updateSchemaInstallerModel(newSchema);
        log.info("Installer schema created for release {}", newRelease);
        return newSchema;

    }

    private List<ClusterReadyModel> generateNewSchemaForRelease(List<ClusterReadyModel> models,
                                                                      String release) {
        return models.stream()
                .map(m -> generateNewModelForRelease(m, release))
                .collect(Collectors.toList());
    }

    /**
     * Copies the model tree for the target release, recursing through every level of children.
     * Only DEPLOY models whose parameters name a different release get a new parameters object, so
     * the source's parameter objects are not edited. For example, parameters with release 0.9
     * copied for 1.0 become a new object with release 1.0. Other fields stay shared through the
     * shallow copyProperties.
     */
    private ClusterReadyModel generateNewModelForRelease(ClusterReadyModel model, String release) {
        ClusterReadyModel newModel = new ClusterReadyModel();
        BeanUtils.copyProperties(model, newModel);
        if (ClusterReadyActionEnum.DEPLOY == newModel.getAction() &&
                newModel.getParameters() != null &&
                !release.equals(newModel.getParameters().getRelease())) {
            ClusterReadyParameterModel modifiedParameter = new ClusterReadyParameterModel();
            BeanUtils.copyProperties(newModel.getParameters(), modifiedParameter);
            modifiedParameter.setRelease(release);
            newModel.setParameters(modifiedParameter);
        }
        // Children are rebuilt because copyProperties left newModel pointing at the source's child
        // array.
        if (newModel.getChildren() != null) {
            newModel.setChildren(Arrays.stream(newModel.getChildren())
                    .map(m -> generateNewModelForRelease(m, release))
                    .toArray(ClusterReadyModel[]::new));
        }
        return newModel;
    }

    /**
     * Returns its argument, or null untouched when given null. Validation runs before anything is
     * stored, so an invalid schema throws SchemaValidationException naming the incomplete APP
     * entries and leaves both store and cache unchanged.
     */
    public ClusterReadySchema updateSchemaInstallerModel(ClusterReadySchema clusterReadySchema)
            throws SchemaValidationException {
        if (clusterReadySchema != null) {
            // validate
            List<String> incomplete = validateAppRequiredParameters(clusterReadySchema.getSchema());
            if (!incomplete.isEmpty()) {
                throw new SchemaValidationException(incomplete);
            }

            // store new version
            boolean previouslySaved = knowledgeConfig.loadAdapter()
                    .loadOf(ClusterReadySchema.class)
                    .stream()
                    .anyMatch(schema -> schema.getVersion().equals(clusterReadySchema.getVersion()));
            // Update versus save is decided by scanning every stored schema for one with the same
            // version string.
            if (previouslySaved) {
                knowledgeConfig.loadAdapter().update(clusterReadySchema.getVersion(), clusterReadySchema);
                log.info("Updated cluster ready schema for version {}", clusterReadySchema.getVersion());
            } else {
                knowledgeConfig.loadAdapter().save(clusterReadySchema.getVersion(), clusterReadySchema);
                log.info("Added cluster ready schema for version {}", clusterReadySchema.getVersion());
            }
            // Caching comes after persisting, so a failing store call leaves the cache as it was.
            schemas.put(clusterReadySchema.getVersion(), clusterReadySchema);
            if (Boolean.TRUE.equals(clusterReadySchema.isDefaultSchema())) {
                defaultRelease = clusterReadySchema.getVersion();
                // Clears the flag on every other cached schema; those calls pass schemas flagged
                // false, so they do not come back to this branch.
                unsetDefaultSchema(clusterReadySchema.getVersion());
            }
        }
        return clusterReadySchema;
    }

    public boolean existsSchema(String version) {
        // Checks only the cache, so an available release may still report false here until its
        // schema is created.
        return schemas.keySet().contains(version);
    }

    /**
     * Returns the names of APP-type entries, both at top level and among the direct children of
     * any top-level entry, whose parameters are missing or lack serviceName, model or release;
     * deeper descendants are not checked. A null array yields an empty list. Example: a top-level
     * APP entry with a null release and a child APP entry with no parameters give both names.
     */
    private List<String> validateAppRequiredParameters(ClusterReadyModel[] validations) {
        if (validations != null) {

            // at first level
            List<String> incomplete = Arrays.stream(validations)
                    .filter(validation -> ClusterReadyTypeEnum.APP.equals(
                            validation.getType()))
                    .filter(validation -> validation.getParameters() == null ||
                            validation.getParameters().getServiceName() == null ||
                            validation.getParameters().getModel() == null ||
                            validation.getParameters().getRelease() == null)
                    .map(ClusterReadyModel::getName)
                    .collect(Collectors.toList());

            // at second level
            incomplete.addAll(Arrays.stream(validations)
                    .filter(validation -> validation.getChildren() != null)
                    .flatMap(validation -> Arrays.stream(validation.getChildren()))
                    .filter(validation -> ClusterReadyTypeEnum.APP.equals(
                            validation.getType()))
                    .filter(validation -> validation.getParameters() == null ||
                            validation.getParameters().getServiceName() == null ||
                            validation.getParameters().getModel() == null ||
                            validation.getParameters().getRelease() == null)
                    .map(ClusterReadyModel::getName)
                    .collect(Collectors.toList())
            );
            return incomplete;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Merges classpath and universe releases, drops invalid ones, sorts descending on the value
     * releaseToVersion gives and removes duplicates after converting back, so the first element is
     * the highest release. Example: local 1.0 plus universe 1.2 and 1.0 give 1.2 then 1.0.
     */
    public List<String> getAvailableReleases() {
        Stream<String> localVersions = availableLocalReleases();
        Stream<String> universeVersions = availableUniverseReleases();
        return Stream.concat(localVersions, universeVersions)
                .filter(VersionUtils::isValidRelease)
                .map(VersionUtils::releaseToVersion)
                .sorted(Comparator.reverseOrder())
                .map(VersionUtils::toRelease)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Unlike searchSchemaInLocal, failures are swallowed here: an unreadable resource lookup gives
     * no releases, and files that fail to parse or validate are skipped.
     */
    private Stream<String> availableLocalReleases() {
        return Try.of(this::loadSchemasResources).getOrElse(Collections::emptyList).stream()
                .map(r -> Try.of(() -> mapper.readValue(r.getInputStream(), ClusterReadySchema.class)))
                .filter(Try::isSuccess)
                .map(Try::get)
                .filter(s -> validateAppRequiredParameters(s.getSchema()).isEmpty())
                .map(ClusterReadySchema::getVersion)
                .filter(VersionUtils::isValidRelease);
    }

    private Stream<String> availableUniverseReleases() {
        Optional<KieSession> session = knowledgeConfig.universeSession();
        if (session.isPresent()) {
            try {
                // Service versions are reduced to major.minor, so 1.2.3 and 1.2.7 yield 1.2 once.
                return knowledgeRepository.findAllServiceConfigurations(session.get()).stream()
                        .map(ServiceConfiguration::getVersion)
                        .filter(VersionUtils::isValid)
                        .map(Version::valueOf)
                        .map(v -> v.getMajorVersion() + "." + v.getMinorVersion())
                        .distinct();
            } catch (Exception e) {
                // A failure while fetching the configurations leaves only classpath releases
                // available.
                log.error("Unable load schema", e);
                return Stream.empty();
            }
        } else {
            // Without a session only classpath releases count as available.
            log.warn("Unable to find releases. Universe session has been disposed.");
            return Stream.empty();
        }
    }

    /**
     * Goes through getSchemaInstallerModel, so an available release with no schema is created
     * first. The update call already sets defaultRelease and clears the other flags.
     */
    public ClusterReadySchema setDefaultSchema(String version) throws IOException,
            SchemaValidationException {

        // get cluster ready schema for the version
        ClusterReadySchema clusterReadySchema = getSchemaInstallerModel(version);

        // update as default schema
        clusterReadySchema.setDefaultSchema(true);

        // update
        clusterReadySchema = updateSchemaInstallerModel(clusterReadySchema);
        unsetDefaultSchema(version);
        return clusterReadySchema;
    }

    /**
     * Each cleared schema is persisted through updateSchemaInstallerModel, whose put reuses an
     * existing key, so the HashMap's structure does not change while this stream walks it. A
     * validation failure is only logged.
     */
    private void unsetDefaultSchema(String nonUnsetVersion) {
        schemas.entrySet().stream()
                .filter(entry -> !entry.getKey().equals(nonUnsetVersion) &&
                        Boolean.TRUE.equals(entry.getValue().isDefaultSchema()))
                .forEach(entry -> {
                    ClusterReadySchema schema = entry.getValue();
                    schema.setDefaultSchema(false);
                    try {
                        updateSchemaInstallerModel(schema);
                    } catch (SchemaValidationException e) {
                        log.error("Exception on unsetDefaultSchema {}", nonUnsetVersion, e);
                    }
                });
    }

    public String getDefaultRelease() {
        return defaultRelease;
    }

    /**
     * Stored schemas that fail validation are logged and left out. toMap has no merge function, so
     * two stored schemas with the same version throw IllegalStateException.
     */
    private void initSchemasFromPersisted() {
        List<ClusterReadySchema> loadedSchemas = knowledgeConfig.loadAdapter()
                .loadOf(ClusterReadySchema.class)
                .stream()
                .map(s -> API.Tuple(s, validateAppRequiredParameters(s.getSchema())))
                .map(t -> {
                    if (!t._2.isEmpty()) {
                        log.error("Saved schema with version {} is incompatible. " +
                                        "Missing required properties for {}",
                                t._1.getVersion(), String.join(", ", t._2));
                    }
                    return t;
                })
                .filter(t -> t._2.isEmpty())
                .map(Tuple2::_1)
                .collect(Collectors.toList());
        schemas.putAll(
                loadedSchemas.stream().collect(Collectors.toMap(ClusterReadySchema::getVersion, s -> s))
        );
    }

    /**
     * classpath*: collects matches from every classpath root, e.g.
     * installer/cluster-ready-schema-1.0.json inside any jar.
     */
    private List<Resource> loadSchemasResources() throws IOException {
        ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        Resource[] resources = resolver.getResources("classpath*:/" +
                INSTALLER_SCHEMAS_DIR + "/" + INSTALLER_SCHEMA_FILENAME_PATTERN);
        return Arrays.asList(resources);
    }

    /**
     * A file that fails to parse makes Try.get rethrow, ending the search with an exception
     * instead of skipping the file. Files with another version or failing validation are skipped,
     * and the first match in resource order wins.
     */
    private Optional<ClusterReadySchema> searchSchemaInLocal(String release) throws IOException {
        return loadSchemasResources().stream()
                .map(r -> Try.of(() -> mapper.readValue(r.getInputStream(), ClusterReadySchema.class)))
                .map(Try::get)
                .filter(s -> Objects.equals(release, s.getVersion()))
                .filter(s -> validateAppRequiredParameters(s.getSchema()).isEmpty())
                .findFirst();
    }

    /**
     * Runs only when the store gave no valid schema, hence save rather than update. Parse failures
     * rethrow as in searchSchemaInLocal. Each valid file is saved, and if two share a version the
     * later one in resource order stays in the map.
     */
    private void initSchemasFromLocal() throws IOException {
        schemas.putAll(loadSchemasResources().stream()
                .map(r -> Try.of(() -> mapper.readValue(r.getInputStream(), ClusterReadySchema.class)))
                .map(Try::get)
                .map(s -> API.Tuple(s, validateAppRequiredParameters(s.getSchema())))
                .map(t -> {
                    if (!t._2.isEmpty()) {
                        log.error("Local schema with version {} is incompatible. " +
                                        "Missing required properties for {}",
                                t._1.getVersion(), String.join(", ", t._2));
                    }
                    return t;
                })
                .filter(t -> t._2.isEmpty())
                .map(Tuple2::_1)
                .map(s -> {
                    knowledgeConfig.loadAdapter().save(s.getVersion(), s);
                    log.info("Persisted cluster ready schema for version {}", s.getVersion());
                    return s;
                })
                .collect(Collectors.toMap(ClusterReadySchema::getVersion, s -> s, (u1, u2) -> u2))
        );
    }

    /**
     * Prefers the highest valid release among schemas flagged default, otherwise the highest valid
     * release in the cache, and throws IllegalArgumentException if no cached version is a valid
     * release. Example: flagged 1.0 and 1.2 pick 1.2, and the trailing unsetDefaultSchema clears
     * and persists the flag on 1.0.
     */
    private void initDefaultRelease() {
        Optional<String> defaultOp = schemas.values().stream()
                .filter(s -> s.isDefaultSchema() != null && s.isDefaultSchema())
                .map(ClusterReadySchema::getVersion)
                .filter(VersionUtils::isValidRelease)
                .map(VersionUtils::releaseToVersion)
                .sorted(Comparator.reverseOrder())
                .map(VersionUtils::toRelease)
                .findFirst();
        defaultRelease = defaultOp.orElseGet(() -> schemas.keySet().stream()
                .filter(VersionUtils::isValidRelease)
                .map(VersionUtils::releaseToVersion)
                .sorted(Comparator.reverseOrder())
                .map(VersionUtils::toRelease)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(
                        "Unable to set the default version"))
        );
        log.info("Default EOS schema release: {}", defaultRelease);
        unsetDefaultSchema(defaultRelease);
    }

    public void clearUnusedSchemasFromStorage() {
        // clean non existent releases
        List<String> availableReleases = getAvailableReleases();
        // Entries are copied to a list first so schemas can be removed while iterating.
        List<Map.Entry<String, ClusterReadySchema>> cachedReleases = schemas.entrySet().stream()
                .collect(Collectors.toList());
        cachedReleases.forEach(entry -> {
            // Cached releases no longer offered by the classpath or the universe are removed from
            // both cache and store.
            if (!availableReleases.contains(entry.getKey())) {
                log.debug("Removing cached release {}", entry.getKey());
                schemas.remove(entry.getKey());
                knowledgeConfig.loadAdapter().delete(entry.getValue());
            }
        });
        // ensure a default schema exists
        boolean defaultSchemaExists = schemas.entrySet().stream()
                .filter(entry -> entry.getValue().isDefaultSchema() != null &&
                        entry.getValue().isDefaultSchema())
                .findAny()
                .isPresent();
        // The highest available release becomes the default. With no available releases get(0)
        // throws, which is caught and logged like any other failure here.
        if (!defaultSchemaExists) {
            try {
                unsetDefaultSchema(availableReleases.get(0));
                setDefaultSchema(availableReleases.get(0));
            } catch (Exception e) {
                log.error("Unable to set default schema after clearing unused from storage. " +
                        "Please, set the schema manually");
            }

        }
    }
}
