/*
 * Keeps service descriptors as facts in the Drools universe KieSession, and lets callers create,
 * update, read, delete, list and zip them. A descriptor is stored as one ServiceConfiguration fact
 * plus ServiceConfigurationParameter facts whose parent is the configuration's uuid, and writes go
 * through KnowledgeRepository. At startup the class subscribes three callbacks to
 * UniverseServiceSense, so that created, updated and removed events feed incoming JSON descriptors
 * into createService, updateService or deleteServices. Listing methods group configurations into
 * packages sorted by version, and can mark as locked each version that a running Marathon app
 * carries in its labels. Each method fetches the session from KnowledgeConfig again rather than
 * holding it.
 */
package com.branonor.tais.service;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branonor.tais.cns.nerves.UniverseNerves;
import com.branonor.tais.config.KnowledgeConfig;
import com.branonor.tais.controller.exceptions.DescriptorNotFoundException;
import com.branonor.tais.controller.model.UniverseServiceModel;
import com.branonor.tais.persistence.model.Concept;
import com.branonor.tais.persistence.model.ConceptState;
import com.branonor.tais.persistence.model.ErrorConcept;
import com.branonor.tais.persistence.model.Parameter;
import com.branonor.tais.persistence.model.ServiceConfigurationParameter;
import com.branonor.tais.persistence.model.service.DescriptorIdentifier;
import com.branonor.tais.persistence.model.service.ServiceConfiguration;
import com.branonor.tais.repository.KnowledgeRepository;
import com.branonor.tais.senses.service.MarathonSense;
import com.branonor.tais.senses.service.UniverseServiceSense;
import com.branonor.tais.senses.service.model.UniverseSenseCallback;
import com.branonor.tais.service.exception.DescriptorConflictException;
import com.branonor.tais.service.exception.DescriptorLockedException;
import com.branonor.tais.service.exception.DescriptorModelNotFoundException;
import com.branonor.tais.service.model.UniversePackage;
import com.branonor.tais.service.model.UniversePackageModel;
import com.branonor.tais.service.util.ConceptUtils;
import com.branonor.tais.service.util.DescriptorInheritanceUtils;
import com.branonor.tais.service.util.UniverseUtils;
import com.branonor.tais.service.util.VersionComparator;
import com.branonor.tais.service.util.VersionUtils;

import io.vavr.control.Either;
import io.vavr.control.Try;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import mesosphere.marathon.client.model.v2.VersionedApp;

import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.drools.core.common.DefaultFactHandle;
import org.kie.api.runtime.KieSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class UniverseService implements InitializingBean {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    private static ObjectMapper mapper = new ObjectMapper();
    static {
        // Configure mapper to ignore unknown properties
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Autowired
    private KnowledgeRepository knowledgeRepository;

    @Autowired
    private KnowledgeConfig knowledgeConfig;

    @Autowired
    private KnowledgeService knowledgeService;

    @Autowired
    private MarathonSense marathonSense;

    @Autowired
    private DescriptorInheritanceUtils descriptorInheritanceUtils;

    @Autowired
    private UniverseServiceSense universeServiceSense;

    /**
     * Spring calls this once every field is injected, so universeServiceSense is available when
     * the callbacks are registered; the callbacks run later, whenever the sense raises the
     * matching event.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        universeServiceSense.subscribe(UniverseNerves.CREATED_EVENT, new UniverseSenseCallback<List<ErrorConcept>>() {

            @Override
            public List<ErrorConcept> call() throws Exception {
                log.info("Received CREATED_EVENT from universe sense...");
                long start = System.currentTimeMillis();
                // Every descriptor that converts is passed to createService; successful Right
                // results are dropped, and the error lists of Left results are flattened into one
                // list. Any exception from createService, whether a DescriptorConflictException or
                // an IllegalStateException, is reported as the same "already exists" error,
                // whatever its real cause.
                List<ErrorConcept> errors = getUniverseServiceModelStream(getDescriptors())
                        .map(service -> Try.of(() -> createService(service))
                                .onSuccess(
                                        e -> log.info("Descriptor <{}, {}, {}> created", service.getServiceName(),
                                                service.getModel(), service.getVersion()))
                                .getOrElse(() ->
                                        Either.left(buildError("Descriptor <%s, %s, %s> already exists", service.getServiceName(),
                                                service.getModel(), service.getVersion()))))
                        .filter(Either::isLeft)
                        .flatMap(withErrors -> withErrors.getLeft().stream())
                        .collect(Collectors.toList());

                // Errors are only logged and returned to the sense; nothing is rolled back for
                // descriptors that were created before the failure.
                if (!errors.isEmpty()) {
                    log.error("Universe created with {} errors", errors.size());
                    errors.forEach(error -> log.error(error.getMessage()));
                }

                log.info("Universe created in {} ms", (System.currentTimeMillis() - start));
                return errors;
            }

        });

        universeServiceSense.subscribe(UniverseNerves.UPDATED_EVENT, new UniverseSenseCallback<List<ErrorConcept>>() {

            @Override
            public List<ErrorConcept> call() throws Exception {
                log.info("Received UPDATED_EVENT from universe sense...");
                long start = System.currentTimeMillis();
                // Each descriptor is first updated with force set to true, so the lock check is
                // skipped. If the update throws, for example DescriptorNotFoundException for a new
                // descriptor, createService is tried instead. getOrElseTry does not catch an
                // exception from that fallback, so the exception leaves call().
                List<ErrorConcept> errors =  getUniverseServiceModelStream(getDescriptors())
                        .map(service -> Try.of(() -> updateService(service, true))
                                .getOrElseTry(() -> createService(service)))
                        .filter(Either::isLeft)
                        .flatMap(withErrors -> withErrors.getLeft().stream())
                        .collect(Collectors.toList());


                if (!errors.isEmpty()) {
                    log.error("Universe updated with {} errors", errors.size());
                    errors.forEach(error -> log.error(error.getMessage()));
                }

                log.info("Universe updated in {} ms", (System.currentTimeMillis() - start));
                return errors;
            }

        });

        universeServiceSense.subscribe(UniverseNerves.REMOVED_EVENT, new UniverseSenseCallback<List<ErrorConcept>>() {

            @Override
            public List<ErrorConcept> call() throws Exception {
                log.info("Received REMOVED_EVENT from universe sense...");
                long start = System.currentTimeMillis();
                // The identifiers come from the callback's getIds(); this event always returns an
                // empty error list.
                deleteServices(getIds());
                log.info("Universe descriptors removed in {} ms", (System.currentTimeMillis() - start));
                return Collections.emptyList();
            }

        });
    }

    /**
     * Wraps one formatted message in a fixed-size, single-element list of GENERAL_ERROR. For
     * example, the format "Descriptor <%s, %s, %s> already exists" with "cassandra", "inmemory"
     * and "1.0.0" gives "Descriptor <cassandra, inmemory, 1.0.0> already exists".
     */
    private List<ErrorConcept> buildError(String message, String...args) {
        return Arrays.asList(new ErrorConcept(ErrorConcept.GENERAL_ERROR, String.format(message, args)));
    }

    /**
     * A descriptor whose conversion throws is logged and replaced by an empty Optional, and empty
     * results are filtered out. A malformed JSON descriptor is therefore skipped and never reaches
     * the callers' error lists.
     */
    private Stream<UniverseServiceModel> getUniverseServiceModelStream(List<JsonNode> descriptors) {
        return descriptors.stream()
                .map(json -> Try.of(() -> ConceptUtils.toUniverseServiceModel(json))
                        .onFailure(e -> log.error("There was an error processing the descriptor due to {}", e.getMessage()))
                        .getOrElse(Optional::empty))
                .filter(Optional::isPresent)
                .map(Optional::get);
    }

    /**
     * Returns true only when every cached descriptor is recreated without a validation error or an
     * exception. Identifiers are gathered from every ServiceConfiguration fact in the session; if
     * the session is absent, Try turns the failed get() into an empty list.
     */
    public boolean invalidateUniverseCache() {
        log.info("Wiping out previous existing descriptors");
        // Delete everything from memory
        List<DescriptorIdentifier> toRemove = Try.of(() -> knowledgeConfig.universeSession().get())
                .map(session -> session.getObjects().stream()
                        .filter(fact -> fact instanceof ServiceConfiguration)
                        .map(ServiceConfiguration.class::cast)
                        .map(sc -> new DescriptorIdentifier(sc.getServiceName(), sc.getModel(), sc.getVersion()))
                        .collect(Collectors.toList()))
                .getOrElse(Collections.emptyList());

        // Existing descriptors and their parameters must go first, otherwise createService below
        // would throw a conflict for each descriptor that is still present.
        deleteServices(toRemove);

        log.info("Universe cache invalidated. Refreshing may take some time...");
        // Repopulates from the sense's cache with the same create-and-collect pipeline as the
        // CREATED_EVENT callback, so any exception is likewise counted as an "already exists"
        // error.
        List<ErrorConcept> errors = getUniverseServiceModelStream(universeServiceSense.findAllCachedDescriptors())
                .map(service -> Try.of(() -> createService(service))
                        .onSuccess(
                                e -> log.info("Descriptor <{}, {}, {}> created", service.getServiceName(),
                                        service.getModel(), service.getVersion()))
                        .getOrElse(() ->
                                Either.left(buildError("Descriptor <%s, %s, %s> already exists", service.getServiceName(),
                                        service.getModel(), service.getVersion()))))
                .filter(Either::isLeft)
                .flatMap(withErrors -> withErrors.getLeft().stream())
                .collect(Collectors.toList());

        // Errors are only counted here; their messages are not logged or returned.
        return errors.size() == 0;
    }

    /**
     * Create a service both in memory / persisted storage
     *
     * @param service model service
     * @return an either monad with errors (left branch) or the service model created (right branch)
     */
    public Either<List<ErrorConcept>, UniverseServiceModel> createService(UniverseServiceModel service) {
        // A null argument makes Assert throw IllegalArgumentException before the session is
        // touched.
        Assert.notNull(service, "'service' must not be null");

        //
        // Step 0 - Basic validations
        //
        Optional<KieSession> session = knowledgeConfig.universeSession();
        // A missing session is thrown, not returned as a Left, so callers see an exception rather
        // than validation errors.
        if (!session.isPresent()) {
            throw new IllegalStateException("No universe session found");
        }

        // Copied into a mutable ArrayList because the inheritance check may add one more error to
        // the model's own functional errors.
        List<ErrorConcept> errors = new ArrayList<>(service.getFunctionalValidationErrors());
        descriptorInheritanceUtils.check(session.get(), service).ifPresent(errors::add);

        // Returns when validation fails, before the existence lookup and before anything is
        // written, so a Left result means nothing was stored.
        if (!errors.isEmpty()) {
            return Either.left(errors);
        }

        Optional<ServiceConfiguration> serviceConfigurationOp = knowledgeRepository
                .findServiceConfigurationByNameAndModel(
                        session.get(),
                        service.getServiceName(),
                        service.getModel(),
                        service.getVersion());

        // An existing name, model and version triple is an exception, not a Left. The
        // CREATED_EVENT callback and invalidateUniverseCache turn this exception into their
        // "already exists" error.
        if (serviceConfigurationOp.isPresent()) {
            throw new DescriptorConflictException("Descriptor currently exists", service.getServiceName(), service.getModel(), service.getVersion());
        }

        //
        // Transform UniverseServiceModel into ServiceConfiguration / ServiceConfigurationParmeter fact model
        //
        List<ServiceConfigurationParameter> parametersConcepts = UniverseUtils.toServiceConfigurationParameters(service);
        // Parameters are built first and passed in so the configuration concept is derived from
        // the same parameter list that is memorized below.
        ServiceConfiguration serviceConcept = UniverseUtils.toServiceConfigurationData(service, parametersConcepts);
        // New descriptors start as LEARNED; updateService instead copies the state of the stored
        // configuration.
        serviceConcept.setState(ConceptState.LEARNED);

        // Insert service first
        Optional<Concept> persistedServiceConcept = knowledgeRepository.memorize(session.get(), serviceConcept);

        // On success, insert parameters
        return persistedServiceConcept.map(c -> {
                    // insert params using parent service uuid
                    List<ServiceConfigurationParameter> params = knowledgeRepository.bulkMemorize(session.get(), parametersConcepts);
                    // Partial storage is rolled back: the configuration and whichever parameters
                    // were stored are forgotten, and the call throws. For example, with 5
                    // parameters requested and 4 returned, the service and those 4 are removed.
                    if (params.size() != parametersConcepts.size()) {
                        // rollback
                        knowledgeRepository.forget(session.get(), persistedServiceConcept.get().getUuid());
                        knowledgeRepository.forget(session.get(), params.stream().map(Concept::getUuid)
                                .collect(Collectors.toList()));
                        throw new IllegalStateException("Illegal model params memorization");
                    } else {
                        // The returned model is rebuilt from the memorized concept and the
                        // parameters that bulkMemorize returned, not from the input.
                        return ConceptUtils.toUniverseServiceModel((ServiceConfiguration) c, params);
                    }
                })
                .map(Either::<List<ErrorConcept>, UniverseServiceModel>right)
                .orElseThrow(() -> new IllegalStateException("Illegal model memorization"));


    }

    /**
     * Retrieve a service. Should be read-only. Being in charge of transforming the serviceConfiguration chain into
     * the external service model. Params are retrieved from session and associated to the serviceConfiguration
     * concept.
     *
     * @param serviceName service name
     * @param model service model
     * @param version service version
     * @return a service model (optional)
     */
    public Optional<UniverseServiceModel> getService(String serviceName, String model, String version) {
        // Returns empty both when there is no session and when no configuration matches. Every
        // child fact of the configuration is cast to ServiceConfigurationParameter, so a child of
        // another type would throw ClassCastException.
        Optional<KieSession> session = knowledgeConfig.universeSession();
        if (session.isPresent()) {
            // Get service configuration data
            return knowledgeRepository.findServiceConfigurationByNameAndModel(session.get(), serviceName, model, version)
                    .map(service -> {
                        // Get parameters
                        List<ServiceConfigurationParameter> serviceParameters = knowledgeRepository.findParametersByParentConcept(session.get(), service.getUuid())
                                .stream()
                                .map(e -> (ServiceConfigurationParameter) e)
                                .collect(Collectors.toList());
                        return ConceptUtils.toUniverseServiceModel(service, serviceParameters);
                    });
        } else {
            return Optional.empty();
        }

    }

    /**
     * Determine if a service with a given name, model and version exists on the engine.
     * If version is null version will be skipped as a filter.
     *
     * @param serviceName service name
     * @param model service model
     * @return if {{@code serviceName}, {@code model}, [{@code version}] } exists
     */
    public boolean existsService(final String serviceName, final String model, final String version) {
        // Scans every object in the session, so the cost grows with the total number of facts.
        // serviceName and model must be non-null because equals is called on them, and a null
        // version matches any version.
        return knowledgeConfig.universeSession().map(session ->
                session.getObjects().stream()
                        .filter(obj -> obj instanceof ServiceConfiguration)
                        .map(ServiceConfiguration.class::cast)
                        .filter(srv -> serviceName.equals(srv.getServiceName()) && model.equals(srv.getModel()))
                        .filter(srv -> version != null ? version.equals(srv.getVersion()) : true)
                        .findAny().isPresent())
                .orElse(false);
    }

    /**
     * Update a service both in memory / persisted storage
     *
     * @param updatedService service model
     * @param force if true, locks are not checked
     * @return an either monad with errors (left branch) or the service model created (right branch)
     */
    public Either<List<ErrorConcept>, UniverseServiceModel> updateService(UniverseServiceModel updatedService, boolean force) throws DescriptorNotFoundException {
        // The name reported by the assertion is 'service', not 'updatedService'.
        Assert.notNull(updatedService, "'service' must not be null");

        // check locks first
        if (!force) {
            // Without force, a running Marathon app labelled with this exact name, model and
            // version makes checkLocks throw DescriptorLockedException before any validation or
            // write.
            checkLocks(updatedService.getServiceName(), updatedService.getModel(), updatedService.getVersion());
        }

        //
        // Step 0 - Basic validations
        //
        Optional<KieSession> session = knowledgeConfig.universeSession();
        if (!session.isPresent()) {
            throw new IllegalStateException("No universe session found");
        }

        List<ErrorConcept> errors = new ArrayList<>(updatedService.getFunctionalValidationErrors());
        descriptorInheritanceUtils.check(session.get(), updatedService).ifPresent(errors::add);

        if (!errors.isEmpty()) {
            return Either.left(errors);
        }

        Optional<ServiceConfiguration> serviceConfigurationOp = knowledgeRepository
                .findServiceConfigurationByNameAndModel(
                        session.get(),
                        updatedService.getServiceName(),
                        updatedService.getModel(),
                        updatedService.getVersion());

        // A missing descriptor is thrown, not returned as a Left. The UPDATED_EVENT callback
        // relies on this to fall back to createService.
        if (! serviceConfigurationOp.isPresent()) {
            throw new DescriptorNotFoundException(String.format("Descriptor with name '%s', model '%s' and version '%s' not exists",
                    updatedService.getServiceName(), updatedService.getModel(), updatedService.getVersion()));
        }

        //
        // Transform UniverseServiceModel into ServiceConfiguration / ServiceConfigurationParmeter fact model
        //
        List<ServiceConfigurationParameter> paramsModel = UniverseUtils.toServiceConfigurationParameters(updatedService);
        // The new configuration is built from the incoming model; its state is then copied from
        // the stored one, so an update never resets it to LEARNED.
        ServiceConfiguration srvModel = UniverseUtils.toServiceConfigurationData(updatedService, paramsModel);

        // Keep previous state
        srvModel.setState(serviceConfigurationOp.get().getState());

        // Find parameters identified by context parent
        List<Parameter> paramsFromStorage = knowledgeRepository
                .findParametersByParentConcept(session.get(), srvModel.getUuid());

        // Mark for deletion all non-application parameters that have not been included
        HashSet<String> index = new HashSet<String>();
        // Names of the parameters in the incoming model; the name is the only key used to decide
        // which parameters to delete and which to create.
        paramsModel.forEach(param -> index.add(param.getName()));

        // Stored parameters that are not application parameters and whose names are missing from
        // the model get deleted; application parameters are kept even when the model omits them.
        // For example, stored {a, b(application), c} and model {a, d} delete only c.
        List<String> toDelete = paramsFromStorage.stream()
                    .filter(param -> ! ((ServiceConfigurationParameter) param).isApplication())
                    .filter(param -> ! index.contains(param.getName()))
                    .map(Concept::getUuid)
                    .collect(Collectors.toList());
        if (! toDelete.isEmpty()) {
            knowledgeRepository.forget(session.get(), toDelete);
            // Deleted parameters are also removed from the local list, so the name index rebuilt
            // below does not count them as existing.
            paramsFromStorage = paramsFromStorage.stream()
                    .filter(param -> ! toDelete.contains(param.getUuid()))
                    .collect(Collectors.toList());
        }


        // Mark for insertion all non existing params
        index.clear();
        // The index now holds only the surviving stored names. Continuing the example, it holds
        // {a, b}, so toCreate becomes {d}.
        paramsFromStorage.forEach(param -> index.add(param.getName()));
        List<ServiceConfigurationParameter> toCreate = paramsModel
                    .stream()
                    .filter(param -> ! index.contains(param.getName()))
                    .collect(Collectors.toList());
        if (! toCreate.isEmpty()) {
            knowledgeRepository.bulkMemorize(session.get(), toCreate);
            // The created objects are the same instances as in paramsModel, so adding them here
            // makes the contains check below skip them instead of updating them again.
            paramsFromStorage.addAll(toCreate);
        }

        // Mark for update all existing params
        List<Parameter> finalStoredParameters = paramsFromStorage;
        // A model parameter is sent for update when no stored parameter is equal to it under
        // ServiceConfigurationParameter's equals. Whatever that equals compares decides which
        // parameters count as changed.
        List<ServiceConfigurationParameter> toUpdate = paramsModel
                .stream()
                .filter(param -> ! finalStoredParameters.contains(param))
                .collect(Collectors.toList());
        // Each changed parameter is updated one at a time; the configuration itself is updated
        // after all parameter changes.
        if (! toUpdate.isEmpty()) {
            toUpdate.forEach(item -> knowledgeRepository.update(session.get(), item));
        }


        // Update data
        knowledgeRepository.update(session.get(), srvModel);

        // build response
        return getService(updatedService.getServiceName(), updatedService.getModel(), updatedService.getVersion())
                .map(Either::<List<ErrorConcept>, UniverseServiceModel>right)
                .orElseThrow(() -> new IllegalStateException("Illegal model memorization"));
    }

    /**
     * Remove on-demand a descriptor.
     *
     * @param ids list of descriptor identifiers (name, model, version)
     */
    public void deleteServices(List<DescriptorIdentifier> ids) {
        // ids must be non-null. The session is read with get() and no presence check, so an absent
        // session throws NoSuchElementException here.
        log.info("Removing {} universe descriptors from the system", ids.size());
        KieSession drools = knowledgeConfig.universeSession().get();

        long now = System.currentTimeMillis();
        // First pass: every fact handle is cast to DefaultFactHandle, and those holding a
        // ServiceConfiguration whose name, model and version match an identifier are kept.
        List<DefaultFactHandle> descriptorHandlers = drools.getFactHandles().stream()
                .map(DefaultFactHandle.class::cast)
                .filter(obj -> obj.getObject() instanceof ServiceConfiguration)
                .filter(service -> containsServiceConfiguration(ids, (ServiceConfiguration)service.getObject()))
                .collect(Collectors.toList());
        log.debug("Looking for descriptors took {} ms", System.currentTimeMillis() - now);

        now = System.currentTimeMillis();
        // Second pass: parameters are kept when their parent uuid equals the uuid of a
        // configuration matched in the first pass, so the parameters of unmatched descriptors
        // survive.
        List<DefaultFactHandle> parametersHandlers = drools.getFactHandles().stream()
                .map(DefaultFactHandle.class::cast)
                .filter(obj -> obj.getObject() instanceof ServiceConfigurationParameter)
                .filter(param -> containsServiceParameter(descriptorHandlers, ((ServiceConfigurationParameter) param.getObject()).getParent()))
                .collect(Collectors.toList());
        log.debug("Looking for parameters took {} ms", System.currentTimeMillis() - now);

        // merge handlers
        descriptorHandlers.addAll(parametersHandlers);

        now = System.currentTimeMillis();
        // Handles are collected into lists before any delete, so the session is not changed while
        // its handle collection is streamed.
        descriptorHandlers.forEach(fact -> drools.delete(fact));
        log.debug("Removing took {} ms", System.currentTimeMillis() - now);
    }

    /**
     * Builds a DescriptorIdentifier from the configuration and compares it with each requested
     * identifier through DescriptorIdentifier's equals; the cost is linear in the size of ids for
     * every configuration fact.
     */
    private boolean containsServiceConfiguration(List<DescriptorIdentifier> ids, ServiceConfiguration service) {
        return ids.stream()
                .anyMatch(id -> id.equals(new DescriptorIdentifier(service.getServiceName(), service.getModel(), service.getVersion())));
    }

    /**
     * The parameter's parent uuid must be non-null, because equals is called on it against each
     * matched configuration's uuid.
     */
    private boolean containsServiceParameter(List<DefaultFactHandle> services, String uuid) {
        return services.stream()
                .anyMatch(fact -> uuid.equals(((ServiceConfiguration) fact.getObject()).getUuid()));
    }

    /**
     * No release filter, no lock marking, and abstract descriptors included.
     */
    public List<UniversePackage> getUniversePackages() {
        return getUniversePackages(null, false, false);
    }

    /**
     * Get described universe services packages
     *
     * @param release                           is optional. If defined only packages
     *                                          with a version compatible with the
     *                                          given release are returned.
     *                                          (e.g.: 1.10 for 1.10.x)
     * @param checkLocks                        whether packages of deployed services are marked as locked
     * @param onlyDeployable                    if true, abstract descriptors are skipped
     * @return list of universe packages
     */
    public List<UniversePackage> getUniversePackages(String release, boolean checkLocks, boolean onlyDeployable) {

        // A release such as "1.10" limits the result to versions in that release, such as
        // "1.10.x"; any other release format fails the assertion.
        Assert.isTrue(release == null || VersionUtils.isValidRelease(release), "'release' must have the x.y format");

        Optional<KieSession> session = knowledgeConfig.universeSession();
        if (session.isPresent()) {
            // With a release, configurations with invalid versions are dropped before the release
            // filter. In both branches the list is ordered newest version first; toUniverse then
            // sorts each service's models again after grouping.
            List<ServiceConfiguration> services =
                release == null?
                knowledgeRepository.findAllServiceConfigurations(session.get()).stream()
                        .sorted(Comparator.comparing(ServiceConfiguration::getVersion, new VersionComparator(true).reversed()))
                        .collect(Collectors.toList()) :
                knowledgeRepository.findAllServiceConfigurations(session.get()).stream()
                        .filter(sc -> VersionUtils.isValid(sc.getVersion()))
                        .filter(sc -> VersionUtils.versionInRelease(release, sc.getVersion()))
                        .sorted(Comparator.comparing(ServiceConfiguration::getVersion, new VersionComparator(true).reversed()))
                        .collect(Collectors.toList());

            if (services != null && !services.isEmpty()) {
                // A null isAbstract counts as deployable; only an explicit true is removed.
                if (onlyDeployable) {
                    services = services.stream().filter(
                        service -> service.getIsAbstract() == null || !service.getIsAbstract())
                      .collect(Collectors.toList());
                }
                return toUniverse(services, checkLocks);
            }
        }

        // Reached when there is no session or no configuration matches.
        return Collections.emptyList();
    }


    // Build universe package model from the service configurations
    private List<UniversePackage> toUniverse(List<ServiceConfiguration> services, boolean checkLocks) {
        // Groups configurations by service name, and each package model falls back to the service
        // name as its description. The order of packages follows HashMap iteration and is not
        // sorted.
        Map<String, List<UniversePackageModel>> indexed = new HashMap<>();
        services.forEach(service -> {
            if (! indexed.containsKey(service.getServiceName())) {
                indexed.put(service.getServiceName(), new ArrayList<>());
            }
            indexed.get(service.getServiceName())
                    .add(new UniversePackageModel(service.getModel(), service.getVersion(),
                            service.getDescription() == null ? service.getServiceName() : service.getDescription()));
        });

        // Within each service the models are ordered newest version first with the same comparator
        // as getUniversePackages.
        indexed.values().stream().forEach(l -> l.sort(Comparator.comparing(UniversePackageModel::getVersion,
                new VersionComparator(true).reversed())));

        // Lock marking happens after grouping, so the running apps are fetched only when
        // checkLocks is set.
        List<UniversePackage> universe = indexed.entrySet().stream().map(entry -> new UniversePackage(entry.getKey(), entry.getValue())).collect(Collectors.toList());

        if (checkLocks) {
            applyLocks(universe);
        }

        return universe;
    }

    /**
     * Label discovered applications to set up lock
     * @param universe universe packages
     */
    private void applyLocks(List<UniversePackage> universe) {
        // Only locks for deployed services are applied here.
        lockOnServiceDeployed(universe);
    }

    // Locking on deployed applications
    private void lockOnServiceDeployed(List<UniversePackage> universe) {
        // Running apps are fetched once and the set is shared by every package, rather than
        // queried per model.
        Set<Triple<String, String, String>> runningSet = getRunningAppsSet();
        universe.stream().forEach(p -> lockOnServiceDeployed(p, runningSet));
    }

    /**
     * Apps missing any of the three labels, or with no labels at all, are ignored. Identical
     * triples from several apps collapse into one set entry.
     */
    private Set<Triple<String, String, String>> getRunningAppsSet() {
        return marathonSense
           .getRunningApps()
           .stream()
           .map(a -> Triple.of(getLabel("BRANONOR_SERVICE", a), getLabel("BRANONOR_SERVICE_MODEL", a), getLabel("BRANONOR_SERVICE_VERSION", a)))
           .filter(t -> t.getLeft().isPresent() && t.getMiddle().isPresent() && t.getRight().isPresent())
           .map(t -> Triple.of(t.getLeft().get(), t.getMiddle().get(), t.getRight().get()))
           .collect(Collectors.toSet());
    }

    private void lockOnServiceDeployed(UniversePackage universePackage,
            Set<Triple<String, String, String>> runningServices) {
        universePackage.getModels().stream()
           .forEach(m -> lockOnServiceDeployed(universePackage.getService(), m, runningServices));
    }

    private void lockOnServiceDeployed(String serviceName, UniversePackageModel model,
            Set<Triple<String, String, String>> runningServices) {
        // A lock that is already set stays set; otherwise the model is locked only when its exact
        // service, model and version triple is running. For example, with ("cassandra",
        // "inmemory", "1.0.0") running, version 1.0.0 of inmemory is locked and 1.1.0 keeps its
        // previous value.
        model.setLocked(
                (model.getLocked() != null && model.getLocked()) || runningServices.contains(
                        Triple.of(serviceName, model.getModel(), model.getVersion())));
    }

    /**
     * A null labels map, or a missing label, gives an empty Optional.
     */
    private Optional<String> getLabel(String label, VersionedApp app) {
        return app.getLabels() != null ? Optional.ofNullable(app.getLabels().get(label)) : Optional.empty();
    }

    // Throwing exceptions if any lock detected
    private void checkLocks(String serviceName, String model, String version) {
        checkLockOnServiceDeployed(serviceName, model, version);
    }

    /**
     * Uses the same label extraction as getRunningAppsSet but stops at the first match. All three
     * values must match exactly, so a null model or version never matches a labelled app.
     */
    private void checkLockOnServiceDeployed(String serviceName, String model, String version) {
        boolean lock = marathonSense.getRunningApps()
                .stream()
                .map(a -> Triple.of(getLabel("BRANONOR_SERVICE", a), getLabel("BRANONOR_SERVICE_MODEL", a), getLabel("BRANONOR_SERVICE_VERSION", a)))
                .filter(t -> t.getLeft().isPresent() && t.getMiddle().isPresent() && t.getRight().isPresent())
                .map(t -> Triple.of(t.getLeft().get(), t.getMiddle().get(), t.getRight().get()))
                .anyMatch(t -> t.getLeft().equals(serviceName) && t.getMiddle().equals(model) && t.getRight().equals(version));

        if (lock) {
            throw new DescriptorLockedException("Descriptor locked because exists related deployed services",
                    serviceName, model, version);
        }
    }

    /**
     * One entry is returned per matching configuration, so a model that has several versions
     * appears once for each version. serviceName must be non-null.
     */
    public List<String> getModels(final String serviceName) {
        return knowledgeConfig.universeSession().map(session -> session.getObjects().stream()
                .filter(obj -> obj instanceof ServiceConfiguration)
                .map(ServiceConfiguration.class::cast)
                .filter(srv -> serviceName.equals(srv.getServiceName()))
                .map(ServiceConfiguration::getModel)
                .collect(Collectors.toList())).orElse(Collections.emptyList());
    }

    /**
     * Get a package versions from a given service and model.
     *
     * @param serviceName is mandatory. Identifies the service packages are
     *                          linked with (e.g: cassandra )
     * @param model is mandatory. Identifies the model packages are linked with (e.g: inmemory)
     * @param release is optional. If defined only packages
     *                          with a version compatible with the
     *                          given release are returned.
     *                          (e.g.: 1.10 for 1.10.x)
     * @param checkLocks whether versions of deployed services are marked as locked
     *
     * @return a list of universe service packages.
     */
    public List<UniversePackageModel> getUniversePackageVersions(String serviceName, String model, String release, boolean checkLocks) {
        // serviceName and model are required; release is optional but must be MAJOR.MINOR when
        // given.
        Assert.notNull(serviceName, "'serviceName' must not be null");
        Assert.notNull(model, "'model' must not be null");
        Assert.isTrue(release == null || VersionUtils.isValidRelease(release),
                "'release' must have the MAJOR.MINOR format");

        Optional<KieSession> session = knowledgeConfig.universeSession();
        if (!session.isPresent()) {
            return Collections.emptyList();
        }

        // An absent session returns an empty list, but a session with no configuration for this
        // name and model throws DescriptorModelNotFoundException.
        List<ServiceConfiguration> serviceConfigurations =
            knowledgeRepository.findServiceConfigurationByNameAndModel(session.get(), serviceName, model);
        if (serviceConfigurations == null || serviceConfigurations.isEmpty()) {
            throw new DescriptorModelNotFoundException(serviceName, model);
        }
        // A blank release is turned into null by trimToNull and then treated as no filter.
        // Descriptions are passed through unchanged here, so unlike toUniverse they may be null.
        Stream<UniversePackageModel> stream = serviceConfigurations
          .stream()
          .filter(service ->
            Optional.ofNullable(StringUtils.trimToNull(release)).map(r ->
                             VersionUtils.isValid(service.getVersion()) &&
                             VersionUtils.versionInRelease(r, service.getVersion())).orElse(true))
          .sorted(Comparator.comparing(ServiceConfiguration::getVersion, new VersionComparator(true).reversed()))
          .map(service -> new UniversePackageModel(service.getModel(), service.getVersion(), service.getDescription()));

        // Running apps are fetched right away, but the lazy map only marks locks while the stream
        // is collected below.
        if (checkLocks) {
            Set<Triple<String, String, String>> runningSet = getRunningAppsSet();
            stream = stream
               .map(s -> {
                    lockOnServiceDeployed(serviceName, s, runningSet);
                    return s;
                });
        }

        return stream.collect(Collectors.toList());
    }

    /**
     * Get service configuration for a given service, model and version if available.
     *
     * @param serviceName service name
     * @param model       service model
     * @param version     service version
     * @return the service configuration (optional)
     */
    public Optional<ServiceConfiguration> getServiceData(String serviceName, String model, String version) {
        // serviceName and model must contain text; version must be non-null because equals is
        // called on it. The first configuration that matches wins.
        Optional<KieSession> session = knowledgeConfig.universeSession();
        if (session.isPresent() && org.springframework.util.StringUtils.hasText(serviceName)
                && org.springframework.util.StringUtils.hasText(model)) {
            return knowledgeRepository.findAllServiceConfigurations(session.get()).stream()
                    .filter(config -> config.getServiceName().equals(serviceName) && model.equals(config.getModel()) && version.equals(config.getVersion()))
                    .findFirst()
                    .map(Optional::of)
                    .orElse(Optional.empty());
        } else {
            log.error("Service name and model must not be null in order to get description info");
            return Optional.empty();
        }
    }

    /**
     * Get a list of releases of the described packages
     * @return a list of releases of the described packages
     */
    public List<String> getReleases()
    {
        // Each valid version is turned into its release, the releases are sorted newest first, and
        // duplicates are then removed. distinct keeps the first copy, so the sorted order
        // survives; for example releases 1.10, 1.9 and 1.10 become 1.10 then 1.9.
        Optional<KieSession> session = knowledgeConfig.universeSession();
        if (session.isPresent()) {
            return knowledgeRepository.findAllServiceConfigurations(session.get())
                    .stream()
                    .map(ServiceConfiguration::getVersion)
                    .filter(VersionUtils::isValid)
                    .map(VersionUtils::toRelease)
                    .sorted(Comparator.comparing(VersionUtils::releaseToVersion, Comparator.reverseOrder()))
                    .distinct()
                    .collect(Collectors.toList());
        } else {
            log.error("Unable to find releases. Universe session has been disposed.");
            return Collections.emptyList();
        }
    }

    /**
     * Every listed package model is loaded with getService(...).get() before the try, so a package
     * that cannot be loaded throws out of this method instead of producing an empty stream.
     * Entries go to the archive root.
     */
    public ByteArrayOutputStream zipUniverseDescriptors() {
        List<UniverseServiceModel> descriptors = new ArrayList<>();
        this.getUniversePackages().forEach(
                srv -> srv.getModels().forEach(model ->
                        descriptors.add(this.getService(srv.getService(), model.getModel(), model.getVersion()).get())
                )
        );
        // Closing a ByteArrayOutputStream has no effect, so the returned stream still holds the
        // bytes after the try-with-resources block closes it.
        try (ByteArrayOutputStream zipOutput = new ByteArrayOutputStream();
             final ArchiveOutputStream logicalZip = new ArchiveStreamFactory().createArchiveOutputStream("zip", zipOutput)) {

            updateZipWithDescriptors(logicalZip, Optional.empty(),  descriptors);

            // This closes the entry left open by the last putArchiveEntry in
            // updateZipWithDescriptors, if any, before finishing the archive.
            if (!descriptors.isEmpty()) {
                logicalZip.closeArchiveEntry();
            }
            logicalZip.finish();
            return zipOutput;
        } catch (Exception e) {
            log.error("Unable to create zip package due to {}", e.getMessage());
            log.debug("zipUniverseDescriptors", e);
            // return empty content
            return new ByteArrayOutputStream();
        }
    }

    /**
     * Puts rule package units under "rules/" and descriptors under "descriptors/" in one archive;
     * any failure while writing returns an empty stream.
     */
    public ByteArrayOutputStream zipCompleteUniverse() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        List<UniverseServiceModel> descriptors = new ArrayList<>();
        this.getUniversePackages().forEach(
                srv -> srv.getModels().forEach(model ->
                        descriptors.add(this.getService(srv.getService(), model.getModel(), model.getVersion()).get())
                )
        );
        try (ByteArrayOutputStream zipOutput = new ByteArrayOutputStream();
             final ArchiveOutputStream logicalZip = new ArchiveStreamFactory().createArchiveOutputStream("zip", zipOutput)) {

            knowledgeService.updateZipWithPackageUnits(logicalZip, Optional.of("rules/"),  knowledgeConfig.getPackageUnits());
            updateZipWithDescriptors(logicalZip, Optional.of("descriptors/"), descriptors);


            // This closes the entry left open by the last putArchiveEntry before the archive is
            // finished.
            logicalZip.closeArchiveEntry();
            logicalZip.finish();
            return zipOutput;
        } catch (Exception e) {
            log.error("Unable to create zip package due to {}", e.getMessage());
            log.debug("zipCompleteUniverse", e);
            // return empty content
            return new ByteArrayOutputStream();
        }
    }

    /**
     * Writes one entry per descriptor, named folder + service_model_version.json, with "unknown"
     * standing in for a null model or version. For example, folder "descriptors/", service
     * "cassandra", a null model and version "1.0.0" give
     * "descriptors/cassandra_unknown_1.0.0.json". The last entry is left open, so the caller must
     * close it.
     */
    public void updateZipWithDescriptors(ArchiveOutputStream logicalZip, Optional<String> folder, List<UniverseServiceModel> descriptors) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        String folderName = "";
        if(folder.isPresent()){
            folderName = folder.get();
        }

        for (UniverseServiceModel descriptor : descriptors) {
            logicalZip.putArchiveEntry(
                    new ZipArchiveEntry(
                            folderName +
                                    descriptor.getServiceName() + "_" +
                                    (descriptor.getModel() == null ? "unknown" : descriptor.getModel()) + "_" +
                                    (descriptor.getVersion() == null ? "unknown" : descriptor.getVersion()) + ".json"
                    )
            );

            // Each descriptor's JSON from getAsJsonNode(true) is pretty-printed with null fields
            // omitted, and its bytes use the platform default charset.
            IOUtils.copy(new ByteArrayInputStream(
                        mapper.writerWithDefaultPrettyPrinter().writeValueAsString(descriptor.getAsJsonNode(true)).getBytes()
            ), logicalZip);
        }
    }

}
