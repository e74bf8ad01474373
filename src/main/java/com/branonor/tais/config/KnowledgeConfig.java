/*
 * Builds and maintains Drools knowledge bases from an ordered list of package units, each a set of
 * DRL rule texts under a release id. A shared universe session holds the working facts; on first
 * use it is built from units stored in the memory store plus the core unit read from the
 * classpath. Each add or remove recompiles all containers and then replaces universeSession,
 * baseContainers and packageUnits together. Deploy sessions are new sessions from a
 * version-matched container, seeded with the universe facts in which child service descriptors
 * appear only in merged form. When the store answers, the unit list is saved and long-term facts
 * are reloaded; otherwise facts of the previous session are carried over.
 */
package com.branonor.tais.config;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branonor.tais.cns.memory.DroolsPersistenceHandler;
import com.branonor.tais.cns.memory.MemoryAdapter;
import com.branonor.tais.concurrency.DeploySession;
import com.branonor.tais.config.exceptions.RuleCompilationException;
import com.branonor.tais.config.model.ArangoCredentials;
import com.branonor.tais.config.model.ClusterReadySchema;
import com.branonor.tais.persistence.ArangoMemoryAdapter;
import com.branonor.tais.persistence.model.Concept;
import com.branonor.tais.persistence.model.ErrorConcept;
import com.branonor.tais.persistence.model.Persistable;
import com.branonor.tais.persistence.model.ServiceConfigurationParameter;
import com.branonor.tais.persistence.model.secret.SecretInfo;
import com.branonor.tais.persistence.model.service.DescriptorIdentifier;
import com.branonor.tais.persistence.model.service.ServiceConfiguration;
import com.branonor.tais.repository.KnowledgeRepository;
import com.branonor.tais.schedulers.SessionScheduler;
import com.branonor.tais.service.InheritanceService;
import com.branonor.tais.service.model.KnowledgeContext;
import com.branonor.tais.service.model.PackageUnit;
import com.branonor.tais.service.model.RuleUnit;
import com.branonor.tais.service.util.VersionUtils;

import io.vavr.control.Try;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.drools.compiler.kproject.ReleaseIdImpl;
import org.drools.core.common.DefaultFactHandle;
import org.kie.api.KieServices;
import org.kie.api.builder.KieBuilder;
import org.kie.api.builder.KieFileSystem;
import org.kie.api.builder.Message;
import org.kie.api.builder.ReleaseId;
import org.kie.api.runtime.KieContainer;
import org.kie.api.runtime.KieSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;
import org.springframework.core.annotation.Order;
import org.springframework.dao.DuplicateKeyException;

/**
 * Excluded under the test profile, so none of these beans are created when that profile is active.
 */
@Profile("!test")
@Configuration
public class KnowledgeConfig {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Compiled containers keyed by release string in compile order: "base" holds only the core
     * rules, and each other key holds the base rules followed by that release's rules. The whole
     * map is replaced after every rebuild.
     */
    private Map<String, KieContainer> baseContainers = new LinkedHashMap<>();

    /**
     * Units in compile order, with the core unit (com.branonor.tais:core:base) last: at boot
     * because of its Integer.MAX_VALUE index, and in addPackageUnit by an explicit append.
     */
    private List<PackageUnit> packageUnits = new ArrayList<>();

    /**
     * Session on the base container holding the shared facts; null until coreSession first builds
     * it and again after destroySession.
     */
    private KieSession universeSession;

    @Autowired
    private ApplicationContext context;

    @Autowired
    private SessionScheduler deployScheduler;

    @Autowired
    private InheritanceService inheritanceService;
    
    /**
     * Whether the store answered when the universe session was last built from scratch, or true
     * after a completed synchPackageWithMemory; read and written only under
     * memoryAvailableOnBootLock.
     */
    private Boolean memoryAvailableOnBoot = Boolean.FALSE;

    private final Object memoryAvailableOnBootLock = new Object();

    /**
     * Each call gets a new adapter from the prototype loadAdapter bean and asks it whether the
     * store is reachable.
     */
    public boolean isMemoryAvailable() {
        MemoryAdapter memory = loadAdapter();
        return memory.isAlive();
    }

    /**
     * universeSession() catches build failures, so a failed build here is only logged and the next
     * coreSession call tries again.
     */
    @PostConstruct
    public void initialize() throws IOException, RuleCompilationException {
        universeSession();
    }

    @Bean
    public KnowledgeRepository knowledgeRepository() {
        return new KnowledgeRepository();
    }

    /**
     * Prototype scope makes Spring run this on each lookup, but the body builds only while
     * universeSession is null; otherwise every caller gets the same shared session.
     */
    @Bean
    @Scope( ConfigurableBeanFactory.SCOPE_PROTOTYPE )
    public KieSession coreSession() throws IOException, RuleCompilationException {
        if (universeSession == null) {
            logger.warn("No rules package has been loaded yet. Loading TAIS default knowledge base.");
            if (packageUnits == null) {
                packageUnits = new ArrayList();
            }
            MemoryAdapter memory = loadAdapter();
            boolean isMemoryAlive = memory.isAlive();
            setWasMemoryAvailableOnBoot(isMemoryAlive);

            List<PackageUnit> toInitialize = new ArrayList<>();
            if (isMemoryAlive) {
                // Stored units are taken except the core unit, because the core unit is rebuilt
                // from the classpath files just below.
                toInitialize.addAll(memory.loadOf(PackageUnit.class).stream()
                        .filter(unit -> !"com.branonor.tais:core:base".equals(unit.getReleaseId().toExternalForm()))
                        .distinct()
                        .collect(Collectors.toList()));
            }
            
            Optional<PackageUnit> corePackageUnit = buildCorePackageUnit();
            if (corePackageUnit.isPresent()) {
                toInitialize.add(corePackageUnit.get());
            } else {
                logger.warn("No core drl files where found in classpath");
            }

            // Sorting by index restores the saved order (0, 1, 2 as written by savePackageUnits)
            // and puts the core unit, index Integer.MAX_VALUE, last; distinct then drops equal
            // units.
            packageUnits =  toInitialize.stream()
                    .sorted(Comparator.comparing(PackageUnit::getIndex))
                    .distinct()
                    .collect(Collectors.toList());    
            
            // No previous session is passed, so nothing is stashed; the liveness probe taken above
            // decides whether long-term memory is loaded.
            KnowledgeContext knowledgeContext = updateKnowledgeRepository(packageUnits, null, isMemoryAlive);

            universeSession = knowledgeContext.getSession();
            baseContainers = knowledgeContext.getContainers();
        }
        return universeSession;
    }

    /**
     * Picks, in compile order, the first non-base container whose key is a valid release that the
     * given version belongs to, and returns a new session from it seeded with the universe facts.
     * The result is empty when no release matches.
     */
    public Optional<KieSession> deploySession(String version, Class<? extends Persistable> ... typesToPersist) {
        return baseContainers.entrySet().stream()
                .filter(e -> !"base".equals(e.getKey()))
                .filter(e -> VersionUtils.isValidRelease(e.getKey()))
                .filter(e -> VersionUtils.versionInRelease(e.getKey(), version))
                .map(Map.Entry::getValue)
                .findFirst()
                .map(c -> {
                    KieSession deploy = c.newKieSession();
                    cloneUniverseSession(deploy, typesToPersist);
                    return deploy;
                });
    }

    /**
     * Same seeding as deploySession but on the base container, which every knowledge update
     * compiles.
     */
    public Optional<KieSession> getDefaultSession(Class<? extends Persistable> ... typesToPersist) {
        KieSession session = baseContainers.get("base").newKieSession();
        cloneUniverseSession(session, typesToPersist);
        return Optional.of(session);
    }

    /**
     * The descriptor as the deploy sessions hold it: a child merged with its ancestors. A
     * descriptor without a parent is returned as it is.
     */
    public ServiceConfiguration withInheritance(ServiceConfiguration service) {
        // The merge is recomputed from a snapshot of all universe facts on each call; if the
        // child's chain is incomplete or its merge fails, nothing matches and the input is
        // returned as it is.
        return service.getParentConfiguration() == null ? service : extractServicesWithInheritance(new ArrayList<>(universeSession.getObjects()))
                .stream().filter(merged -> merged.getUuid().equals(service.getUuid())).findFirst().orElse(service);
    }

    /**
     * Descriptors without a parent go in as they are, children only in merged form, so a child
     * with a broken chain or failed merge is absent from the deploy session.
     */
    private void cloneUniverseSession(KieSession deploy, Class<? extends Persistable>[] typesToPersist) {
        // One snapshot feeds both the merge and the plain fact copy, so both see the same set of
        // objects.
        Collection<?> sessionObjects = new ArrayList<>(universeSession.getObjects());
        List<ServiceConfiguration> withInheritance = extractServicesWithInheritance(sessionObjects);
        List<?> standardObjects = sessionObjects.stream().filter(object -> {
            if(object instanceof ServiceConfiguration) {
                return ((ServiceConfiguration) object).getParentConfiguration() == null;
            }
            return true;
        }).collect(Collectors.toList());

        for(Object object : standardObjects) {
            deploy.insert(object);
        }
        for(ServiceConfiguration service : withInheritance) {
            deploy.insert(service);
        }

        // Only with types given does the session get a DroolsPersistenceHandler; with none, no
        // listener is attached.
        if (typesToPersist != null && typesToPersist.length > 0) {
            List<Class<? extends Persistable>> typesToList = Arrays.stream(typesToPersist).collect(Collectors.toList());
            deploy.addEventListener(new DroolsPersistenceHandler(loadAdapter(), typesToList));
        }
    }

    /**
     * Each non-abstract descriptor with a parent has its chain resolved through the index, each
     * member turned into JSON, the array merged root-first by InheritanceService and read back
     * into a ServiceConfiguration. Trees that fail to merge or to deserialize are dropped without
     * error.
     */
    private List<ServiceConfiguration> extractServicesWithInheritance(Collection<?> sessionObjects) {
        ObjectMapper mapper = new ObjectMapper();
        // NON_NULL leaves unset fields out of the JSON, so a child's missing values are absent
        // keys rather than explicit nulls in the merge input.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Two descriptors with equal DescriptorIdentifier keys make Collectors.toMap throw
        // IllegalStateException, which fails the whole extraction.
        Map<DescriptorIdentifier, ServiceConfiguration> indexedDescriptors = sessionObjects.stream()
                .filter(object -> object instanceof ServiceConfiguration)
                .map(ServiceConfiguration.class::cast)
                .map(config -> Pair.of(new DescriptorIdentifier(config.getServiceName(), config.getModel(), config.getVersion()), config))
                .collect(Collectors.toMap(Pair::getLeft, Pair::getRight));
        return sessionObjects.stream()
                .filter(object -> object instanceof ServiceConfiguration)
                .map(ServiceConfiguration.class::cast)
                .filter(service -> ! service.getIsAbstract())
                .filter(service -> service.getParentConfiguration() != null)
                .map(deployable -> {
                    // The parent chain is walked up to the root and each ancestor is put in front,
                    // so for C -> B -> A the merge receives [A, B, C]. A parent missing from the
                    // session adds null at the front and ends the walk, and that tree is left out.
                    List<ServiceConfiguration> familyTree = new ArrayList<>();
                    ServiceConfiguration root = deployable;
                    familyTree.add(deployable);
                    while(root != null && root.getParentConfiguration() != null) {
                        root = indexedDescriptors.get(root.getParentConfiguration());
                        familyTree.add(0, root);
                    }
                    return familyTree;
                }).filter(familyTree -> !familyTree.contains(null)).map(sc ->  {
                    return sc.stream().map(sconfig -> mapper.valueToTree(sconfig)).toArray(JsonNode[]::new);
                })
                .map(jsonNodes -> inheritanceService.merge(jsonNodes))
                .filter(merged -> merged.isRight())
                .map(merged -> Try.of(() -> {
                    return mapper.treeToValue(merged.get(), ServiceConfiguration.class);
                })).filter(Try::isSuccess)
                .map(Try::get)
                .collect(Collectors.toList());
    }

    /**
     * Runs the deploy on its own single-thread executor and hands both the task and its future to
     * deployScheduler. shutdown lets the submitted task finish and then ends the thread, so each
     * call uses one thread for one task.
     */
    public Future<List<ErrorConcept>> execute(DeploySession execution){
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<List<ErrorConcept>> future = executor.submit(execution);
        deployScheduler.submit(execution, future);
        executor.shutdown();
        return future;
    }

    /**
     * Turns any build failure into an empty Optional, logging the message at error level and the
     * stack trace only at debug level.
     */
    public Optional<KieSession> universeSession() {
        try {
            return Optional.ofNullable(coreSession());
        } catch (Exception e) {
            logger.error("Unable to obtain universe session, message: {}", e.getMessage());
            logger.debug("Unable to obtain universe session", e);
            return Optional.empty();
        }
    }

    /**
     * Prototype scope gives each caller a new ArangoMemoryAdapter built from the credentials bean
     * as it is at call time.
     */
    @Bean
    @Scope( ConfigurableBeanFactory.SCOPE_PROTOTYPE )
    @Order(2)
    public MemoryAdapter loadAdapter() {
        ArangoCredentials credentials = context.getBean(ArangoCredentials.class);
        return new ArangoMemoryAdapter(
                credentials.getUrl(), credentials.getUsername(), credentials.getPassword());
    }

    /**
     * Rejects a unit already in the list, compiles its rules alone, then rebuilds every container
     * from the non-core units with this one inserted at priority and the core unit appended. The
     * fields change only after the rebuild returns, so a compile failure leaves the previous
     * session and containers in place.
     */
    public KieSession addPackageUnit(PackageUnit packageUnit, int priority) throws DuplicateKeyException,
            RuleCompilationException {
        try {
            if (packageUnits.contains(packageUnit)) {
                throw new DuplicateKeyException("Package unit [" + packageUnit.getReleaseId().toExternalForm()
                        + "] already exists");
            }

            List<String> rules = new ArrayList<String>();
            for(RuleUnit ruleUnit : packageUnit.getRules()) {
                rules.add(ruleUnit.getContent());
            }
            // The new rules are compiled on their own under a timestamp version, so their errors
            // raise RuleCompilationException before the full set is rebuilt.
            compileReleaseId(new ReleaseIdImpl("branonor", "compiler", String.valueOf(System.currentTimeMillis())), rules);

            //Base package unit always goes the last one.
            List<PackageUnit> nonBasePackages = packageUnits.stream()
                    .filter(pkg -> !"com.branonor.tais:core:base".equals(pkg.getReleaseId().toExternalForm()))
                    .collect(Collectors.toList());
            PackageUnit basePackage = packageUnits.stream()
                    .filter(pkg -> "com.branonor.tais:core:base".equals(pkg.getReleaseId().toExternalForm()))
                    .findFirst().get();

            List<PackageUnit> buildingPackageUnits = new ArrayList<>();
            buildingPackageUnits.addAll(nonBasePackages);
            // priority is a position among the non-core units: with three of them, 5 appends at
            // the end, 0 or -2 inserts at the front, 3 appends, and 2 inserts before the third;
            // the core unit still follows all of them.
            if (priority > buildingPackageUnits.size()) {
                buildingPackageUnits.add(packageUnit);
            } else if (priority < 1) {
                buildingPackageUnits.add(0, packageUnit);
            } else {
                buildingPackageUnits.add(priority, packageUnit);
            }
            buildingPackageUnits.add(basePackage);

            // The current session is passed so its facts can be carried into the new one when the
            // store does not answer.
            KnowledgeContext knowledgeContext = updateKnowledgeRepository(buildingPackageUnits, universeSession);

            universeSession = knowledgeContext.getSession();
            baseContainers = knowledgeContext.getContainers();
            packageUnits = buildingPackageUnits;

            return universeSession;

        } catch(DuplicateKeyException e) {
            throw e;
        } catch(RuleCompilationException e) {
            logger.error("Errors found during rule evaluation on {}, message: {}", e.releaseId, e.getMessage());
            logger.debug("Errors found during rule evaluation", e);
            throw e;
        } catch(Exception e) {
            logger.error("Fatal error loading rules, message: {}", e.getMessage());
            logger.debug("Fatal error loading rules", e);
            throw e;
        }
    }

    /**
     * Removes by list position, refusing the core unit with RuleCompilationException and positions
     * outside 0 to size-1 with ArrayIndexOutOfBoundsException. Unlike addPackageUnit, the list is
     * edited in place before the rebuild runs.
     */
    public List<PackageUnit> removePackageUnit(int index) throws ArrayIndexOutOfBoundsException,
            RuleCompilationException {
        if (index < packageUnits.size() && index >= 0) {
            if(!"com.branonor.tais:core:base".equals(packageUnits.get(index).getReleaseId().toExternalForm())) {
                packageUnits.remove(index);

                KnowledgeContext knowledgeContext = updateKnowledgeRepository(packageUnits, universeSession);

                universeSession = knowledgeContext.getSession();
                baseContainers = knowledgeContext.getContainers();

                return packageUnits;
            } else {
                throw new RuleCompilationException("Core unit can not be removed");
            }
        } else {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    /**
     * Removal uses PackageUnit equality; a unit that is not in the list leaves it unchanged but
     * still causes a full rebuild.
     */
    public List<PackageUnit> removePackageUnit(PackageUnit unit) throws RuleCompilationException {
        if(!"com.branonor.tais:core:base".equals(unit.getReleaseId().toExternalForm())) {
            packageUnits.remove(unit);

            KnowledgeContext knowledgeContext = updateKnowledgeRepository(packageUnits, universeSession);

            universeSession = knowledgeContext.getSession();
            baseContainers = knowledgeContext.getContainers();

            return packageUnits;

        } else {
            throw new RuleCompilationException("Core unit can not be removed");
        }
    }

    /**
     * The store is probed at call time to choose between reloading long-term memory and carrying
     * the old facts over.
     */
    public KnowledgeContext updateKnowledgeRepository(List<PackageUnit> packages,
                                                      KieSession currentSession) throws RuleCompilationException {
        return updateKnowledgeRepository(packages, currentSession, isMemoryAvailable());
    }

    /**
     * Compiles one container per release group: "base" alone, and each valid release as base rules
     * plus its own; other groups are skipped with a warning. The new session comes from the base
     * container; with the store up, units are saved, long-term facts loaded and a listener added
     * for SecretInfo and ClusterReadySchema, otherwise the stashed facts are inserted.
     */
    private KnowledgeContext updateKnowledgeRepository(List<PackageUnit> packages,
                                                      KieSession currentSession, boolean isMemoryAdapterAlive) throws RuleCompilationException {
        // This local map, not the field, is filled; callers assign the returned containers to the
        // field.
        HashMap<String, KieContainer> baseContainers = new LinkedHashMap<>();
        Map<String, List<String>> rulesByVersion = sortRulesByRelease(packages);

        long nRules = rulesByVersion.values().stream().flatMap(values -> values.stream()).count();

        logger.info("Compiling a total of {} drl files from {} package units", nRules, packages.size());

        Collection<Object> currentSessionObjects = stashCurrentSessionObjects(isMemoryAdapterAlive, currentSession);

        for(Map.Entry<String, List<String>> entry : rulesByVersion.entrySet()) {
            if ("base".equals(entry.getKey())
                    || VersionUtils.isValidRelease(entry.getKey())) {

                List<String> basePlusPackage = new ArrayList<>();
                if (!"base".equals(entry.getKey())) {
                    // Needs a "base" group in rulesByVersion, which the core unit provides.
                    basePlusPackage.addAll(rulesByVersion.get("base"));
                }
                basePlusPackage.addAll(entry.getValue());
                logger.info("Compiling {} rules for release {}",
                        basePlusPackage.size(), entry.getKey());

                // A fresh timestamp version per container makes each rebuild register a new
                // release id rather than the one from the previous build.
                ReleaseIdImpl releaseId = new ReleaseIdImpl("com.branonor.tais", "core",
                        String.valueOf(System.currentTimeMillis()));

                baseContainers.put(entry.getKey(), compileReleaseId(releaseId, basePlusPackage)
                        .newKieContainer(releaseId));

            } else {
                logger.warn("Package unit with version [{}] will not be compiled. Versions should be semver compliant.",
                        entry.getKey());
            }
        }

        KieSession kieSession = baseContainers.get("base").newKieSession();
        MemoryAdapter memory = loadAdapter();

        logger.debug("isMemoryAdapterAlive: {}", isMemoryAdapterAlive);
        if (isMemoryAdapterAlive) {
            // The stored unit list is truncated and rewritten before long-term facts are loaded
            // into the new session.
            savePackageUnits(memory, packages);
            loadLongTermMemory(memory, kieSession);
            kieSession.addEventListener(
                    new DroolsPersistenceHandler(memory, Arrays.asList(SecretInfo.class, ClusterReadySchema.class))
            );
        } else {
            // Without the store, only the facts stashed from the previous session reach the new
            // one.
            popCurrentSessionObjects(currentSessionObjects, kieSession);
        }

        return new KnowledgeContext(kieSession, baseContainers);
    }

    /**
     * Nothing is stashed when there is no previous session or the store is up, since facts then
     * come from the store. Otherwise every fact except ServiceConfiguration and
     * ServiceConfigurationParameter is kept, and a failure while reading the session yields an
     * empty list.
     */
    private Collection<Object> stashCurrentSessionObjects(boolean isMemoryAdapterAlive, KieSession currentSession) {
        if (currentSession != null) {
            return isMemoryAdapterAlive ? Collections.emptyList()
                    : Try.of(() -> currentSession.getObjects().stream()
                    .filter(concept -> !(concept instanceof ServiceConfiguration))
                    .filter(concept -> !(concept instanceof ServiceConfigurationParameter))
                    .collect(Collectors.<Object>toList()))
                    .onFailure(e -> logger.error("Error while stashing session objects", e))
                    .getOrElse(Collections.emptyList());
        }
        return Collections.emptyList();
    }

    private void popCurrentSessionObjects(Collection<Object> currentSessionObjects, KieSession currentSession) {
        // Restore the stashed objects into the new session
        if(currentSessionObjects != null) {
            currentSessionObjects.stream().forEach(f -> currentSession.insert(f));
        }
    }

    /**
     * Groups rule texts by release: a valid version is reduced with VersionUtils.toRelease, and
     * any other string, such as "base", is its own key. Within one release the first rule of a
     * given name wins, so if two units in the same release each carry a rule named a.drl, only the
     * earlier unit's text is kept. Keys follow the order in which releases first appear.
     */
    public Map<String, List<String>> sortRulesByRelease(List<PackageUnit> packages) {
        Map<String, List<String>> versionedRules = new LinkedHashMap<>();
        Map<String, Map<String, String>> orderedRules = new LinkedHashMap<>();

        packages.forEach(unit -> {
            List<RuleUnit> rules = unit.getRules();
            String version = unit.getReleaseId().getVersion();
            String release = VersionUtils.isValid(version) ? VersionUtils.toRelease(version) : version;
            if(! orderedRules.containsKey(release)) {
                orderedRules.put(release, new HashMap<>());
            }
            rules.forEach(rule -> {
                if (!orderedRules.get(release).containsKey(rule.getName())){
                    orderedRules.get(release).put(rule.getName(), rule.getContent());
                }
            });
        });

        orderedRules.entrySet().stream().forEach( versioned -> {
            // HashMap values come out in hash order, so the rule order inside a release does not
            // follow unit order.
            versionedRules.put(versioned.getKey(), new ArrayList<>(versioned.getValue().values()));
        });

        return versionedRules;
    }

    /**
     * Reads the six core DRL files from the classpath as UTF-8 into one unit with version "base"
     * and index Integer.MAX_VALUE, so sorting by index puts it last.
     */
    public Optional<PackageUnit> buildCorePackageUnit() throws IOException {
        String[] coreRules = {
                "rules/cluster.drl",
                "rules/deployment.drl",
                "rules/globalParameters.drl",
                "rules/queries.drl",
                "rules/resources.drl",
                "rules/secretManagement.drl"
        };

        List<RuleUnit> rules = new ArrayList<>();
        for(String file : coreRules) {
            try (InputStream stream = getClass().getClassLoader().getResourceAsStream(file)) {
                rules.add(new RuleUnit(file, IOUtils.toString(stream, Charset.forName("UTF-8"))));
            }
        }
        return Optional.of(new PackageUnit(new ReleaseIdImpl("com.branonor.tais", "core", "base"),
                rules, Integer.MAX_VALUE));
    }

    /**
     * Empty before any build. If the base container has no release id, a single fixed id is
     * returned; otherwise the release ids of the units whose version is "base" or valid.
     */
    public List<ReleaseId> getCurrentReleaseIds() {
        Optional<KieContainer> kieContainer = Optional.ofNullable(baseContainers.get("base"));

        if (kieContainer.isPresent()) {
            if (kieContainer.get().getReleaseId() == null) {
                return Arrays.asList(new ReleaseIdImpl("com.branonor.tais", "tais-brain", "default"));
            }

            return packageUnits.stream()
                    .map(PackageUnit::getReleaseId)
                    .filter(pkg -> "base".equals(pkg.getVersion()) || VersionUtils.isValid(pkg.getVersion()))
                    .collect(Collectors.toList());
        }

        return Collections.emptyList();
    }

    /**
     * Writes a generated pom and every DRL into an in-memory file system, builds once, and throws
     * RuleCompilationException with the full results text if any error message appears. Each file
     * name comes from the text's hashCode with the minus sign removed, so hashes -1234 and 1234
     * both give rule1234.drl and identical texts land in one file. The returned KieServices is the
     * singleton whose repository now holds the built module, which lets callers create a container
     * for releaseId from it.
     */
    private KieServices compileReleaseId(ReleaseId releaseId, List<String> drls) throws RuleCompilationException {
        logger.info("Building releaseId {}",releaseId.toString());
        KieServices ks = KieServices.Factory.get();
        KieFileSystem kfs = ks.newKieFileSystem();
        kfs.generateAndWritePomXML(releaseId);
        drls.forEach( drl -> kfs.write("src/main/resources/rule"
                        + String.valueOf(drl.hashCode()).replaceAll("-", "") +".drl",
                drl));
        KieBuilder kb = ks.newKieBuilder(kfs);
        kb.buildAll();

        if (kb.getResults().hasMessages(Message.Level.ERROR)) {
            throw new RuleCompilationException(releaseId,"Build Errors:\n" + kb.getResults().toString());
        }

        return ks;
    }

    public void setPackageUnits(List<PackageUnit> packageUnits) {
        this.packageUnits = packageUnits;
    }

    public List<PackageUnit> getPackageUnits() {
        return packageUnits;
    }

    /**
     * Inserts whatever memory.load returns for the given classes, with a null result inserting
     * nothing, then fires all rules once so the loaded facts are evaluated.
     */
    public void loadLongTermMemory(MemoryAdapter memory, KieSession session) {
        logger.info("Loading long term memory...");
        List<Persistable> knowledge = memory.load(PackageUnit.class, ClusterReadySchema.class);
        if (knowledge != null) {
            knowledge.forEach(p -> {session.insert(p);});
        }

        session.fireAllRules();
        logger.info("Long term memory successfully loaded...");
    }

    /**
     * Inserts stored facts whose persistence id matches no uuid of a Concept that is also
     * Persistable in the session, so facts present in both are not inserted twice. No rules are
     * fired here.
     */
    public void mergeLongTermMemory(MemoryAdapter memory, KieSession session) {
        Set<String> shortTermMemory = new HashSet<>();
        List<Persistable> longTimeMemory = memory.load(PackageUnit.class, ClusterReadySchema.class);

        session.getFactHandles().stream()
                .map(fact -> ((DefaultFactHandle)fact).getObject())
                .filter(fact -> fact instanceof Concept)
                .filter(fact -> fact instanceof Persistable)
                .forEach(concept -> {
                    shortTermMemory.add(((Concept)concept).getUuid());
                });

        longTimeMemory.stream()
                .filter(concept -> !shortTermMemory.contains(concept.getPersistenceId()))
                .forEach(session::insert);
    }


    public void mergeLongTermMemory(KieSession session) {
        mergeLongTermMemory(loadAdapter(), session);
    }

    /**
     * Saves each Persistable session fact whose persistence id is not in the stored set. Stored
     * ServiceConfigurations with an invalid version are left out of that set, so session facts
     * with those ids are saved again.
     */
    public void mergeShortTermMemory(MemoryAdapter memory, KieSession session) {
        Set<String> longTermMemory = new HashSet<>();
        memory.load(PackageUnit.class, ClusterReadySchema.class).stream()
                .filter(persistable -> !(persistable instanceof ServiceConfiguration)
                        || VersionUtils.isValid(((ServiceConfiguration) persistable).getVersion()))
                .map(Persistable::getPersistenceId)
                .forEach(longTermMemory::add);

        Collection<DefaultFactHandle> factHandles = session.getFactHandles();
        factHandles.forEach(fact -> {
            if (fact.getObject() instanceof Persistable) {
                Persistable concept = (Persistable)fact.getObject();
                if (!longTermMemory.contains(concept.getPersistenceId())) {
                    memory.save(concept);
                }
            }
        });
    }

    /**
     * Replaces the stored list: truncates it, then saves each non-core unit with its index
     * rewritten to its position among them (0, 1, 2, and so on), which coreSession later sorts by.
     * The new index is set on the caller's unit objects as well.
     */
    public void savePackageUnits(MemoryAdapter memory, List<PackageUnit> units) {
        logger.debug("Truncate PackageUnit.class");
        memory.truncate(PackageUnit.class);
        AtomicInteger counter = new AtomicInteger(0);
        logger.debug("Saving PackageUnit: {}", units.size());
        units.stream()
                .filter(unit -> !"com.branonor.tais:core:base".equals(unit.getReleaseId().toExternalForm()))
                .forEach(unit -> {
                    unit.setIndex(counter.getAndIncrement());
                    logger.debug("trying to save packageunit:{}", unit.getReleaseId());
                    Optional<String> id = memory.save(unit);
                    logger.debug("Package save on db with id: {}", (id != null  && id.isPresent()) ? id.get() : "error on save..");
                });

    }
    
    /**
     * universeSession is cleared even when destroy throws, so the next coreSession call builds a
     * new one.
     */
    public void destroySession() {
        if (universeSession != null) {
            try {
                logger.debug("Destroying universe session...");
                universeSession.destroy();
            } catch (Exception e) {
                logger.warn("Got this trying to destroy session: {}", e.getMessage()); 
            } finally {
                universeSession = null;
            } 
        }
    }

    public boolean wasMemoryAvailableOnBoot() {
        synchronized (memoryAvailableOnBootLock) {
            return memoryAvailableOnBoot;
        }
    }
    
    private void setWasMemoryAvailableOnBoot(boolean isMemoryAlive) {
        logger.debug("set WasMemoryAvailableOnBoot to: {}", isMemoryAlive);
        synchronized(memoryAvailableOnBootLock) {
            this.memoryAvailableOnBoot = isMemoryAlive;
        }            
    }

    /**
     * Rebuilds from scratch and then re-adds the units held before the rebuild: the old list is
     * kept, the session destroyed, coreSession reloads the stored units, and each old unit goes
     * through addPackageUnit at its saved index. Units already reloaded raise
     * DuplicateKeyException and are skipped, so only units missing from the reload are added. Any
     * other failure is rethrown wrapped in RuntimeException.
     */
    public void synchPackageWithMemory() {
        try {
            logger.debug("executing synchPackageWithMemory");
            // The old list reference is kept because coreSession assigns a new list to the field.
            List<PackageUnit> packageUnitsOnSession = packageUnits;
            logger.debug("packages on memory: {}", packageUnitsOnSession != null? packageUnits.size() : 0);

            destroySession();
            coreSession();

            if (packageUnitsOnSession == null)
                return;

            packageUnitsOnSession.forEach(pk -> synchPackageUnit(pk));

            // Reached only after every unit was re-added or skipped as a duplicate.
            setWasMemoryAvailableOnBoot(true);
        } catch (Exception e) {
            logger.debug("Error on synchPackageWithMemory", e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * The core unit is skipped because coreSession has already rebuilt it from the classpath.
     */
    private void synchPackageUnit(PackageUnit pk) {

        logger.debug("trying to synch pk: {}", pk.getReleaseId());
        if ("com.branonor.tais:core:base".equals(pk.getReleaseId().toExternalForm())) {
            return;
        }

        try {
            logger.debug("add pk: {} on index:{}", pk.getReleaseId(), pk.getIndex());
            // The saved index becomes the priority, so a unit at index 1 goes in after the first
            // non-core unit already present.
            addPackageUnit(pk, pk.getIndex());
        } catch (DuplicateKeyException duplicate) {
            logger.debug("Duplicate packageUnit {} ", pk.getReleaseId());
        } catch (Exception e) {
            logger.debug("error on synch, message: {}", e.getMessage());
            throw new RuntimeException(e);
        }
    }
}
