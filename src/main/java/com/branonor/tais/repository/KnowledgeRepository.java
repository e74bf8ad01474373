/*
 * Reads and changes knowledge objects held in a Drools KieSession's working memory, which every
 * method receives as a parameter instead of keeping one itself. The lookups run named rule-base
 * queries and cast each row's bound value to the expected concept or parameter type. Writes go
 * through insert, update or delete followed by a single fireAllRules pass, so rules react to a
 * whole batch at once. Query and write methods catch exceptions, log them and return whatever
 * result they hold, so callers see empty or partial lists rather than exceptions.
 * findAllParameters combines InheritanceService's ancestor chain with the per-parent parameter
 * query.
 */
package com.branonor.tais.repository;

import com.branonor.tais.persistence.model.Concept;
import com.branonor.tais.persistence.model.ErrorConcept;
import com.branonor.tais.persistence.model.GlobalParameter;
import com.branonor.tais.persistence.model.Parameter;
import com.branonor.tais.persistence.model.ServiceDeploymentParameter;
import com.branonor.tais.persistence.model.service.ServiceConfiguration;
import com.branonor.tais.service.InheritanceService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.drools.core.common.DefaultFactHandle;
import org.kie.api.runtime.KieSession;
import org.kie.api.runtime.rule.AgendaFilter;
import org.kie.api.runtime.rule.EntryPoint;
import org.kie.api.runtime.rule.FactHandle;
import org.kie.api.runtime.rule.QueryResults;
import org.kie.api.runtime.rule.QueryResultsRow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Component used to execute rules queries in order to obtain persisted knowledge objects stored in
 * the rule engine memory.
 */
@Service
public class KnowledgeRepository {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Names of queries declared in the rule base; they must match those declarations exactly. Most
     * methods here read each row's value under the query name itself, but the service
     * configuration lookups read the "serviceConfiguration" variable instead.
     */
    public static final String Q_FIND_CONCEPT_BY_ID = "findConceptById";
    public static final String Q_FIND_CONCEPTS = "findConcepts";
    public static final String Q_FIND_SERVICE_CONFIGURATIONS = "findServiceConfigurations";
    public static final String Q_FIND_ALL_PARAMETERS = "findAllParameters";
    public static final String Q_FIND_SERVICE_CONFIGURATIONS_BY_SERVICE_MODEL_VERSION =
            "service_configurations_by_service_model_version";
    public static final String Q_FIND_SERVICE_CONFIGURATIONS_BY_SERVICE_MODEL =
            "service_configurations_by_service_model";
    public static final String Q_FIND_PARAMETERS_BY_PARENT = "findServiceConfigurationParameters";
    public static final String Q_FIND_CONCEPT_BY_UUID = "conceptByUuid";
    public static final String Q_FIND_ERRORS_BY_CODE = "findErrorsByCode";
    public static final String Q_FIND_ERRORS = "findErrors";
    public static final String Q_FIND_DEPLOYMENT_PARAMETERS = "deploymentParametersByParentUuid";
    public static final String Q_FIND_GLOBAL_PARAMETERS = "globalParameters";
    public static final String Q_FIND_SECRET_INFO = "findSecretInfo";

    /**
     * Used only by findAllParameters to obtain the chain of ancestor concepts whose parameters are
     * merged.
     */
    @Autowired private InheritanceService inheritanceService;

    /**
     * Find a service configuration by name, model and version.
     *
     * @param drools Kie session
     * @param serviceName Name of the service configuration
     * @param model model of the service
     * @param version version of the service
     * @return Optional object for a service configuration object
     */
    public Optional<ServiceConfiguration> findServiceConfigurationByNameAndModel(
            KieSession drools, String serviceName, String model, String version) {
        // Stays empty when no row matches or the query throws; the return in finally hands back
        // this value in both cases.
        Optional<ServiceConfiguration> serviceConfigurationConcept = Optional.empty();
        try {
            // Create the parameters for the query
            String[] parameters = new String[3];
            parameters[0] = serviceName;
            parameters[1] = model;
            parameters[2] = version;
            // Execute the query
            Iterator<QueryResultsRow> results =
                    drools.getQueryResults(
                            Q_FIND_SERVICE_CONFIGURATIONS_BY_SERVICE_MODEL_VERSION, parameters)
                            .iterator();
            // Only the first row is used, so when several configurations match, the one the engine
            // yields first wins.
            if (results.hasNext()) {
                serviceConfigurationConcept =
                        Optional.of(
                                (ServiceConfiguration) results.next().get("serviceConfiguration"));
            }
        } catch (Exception e) {
            logger.error("Query error", e);
        } finally {
            return serviceConfigurationConcept;
        }
    }

    /**
     * Version-less lookup that returns every matching configuration rather than the first; on no
     * match the list is empty, and an exception partway through iteration leaves the rows gathered
     * so far.
     */
    public List<ServiceConfiguration> findServiceConfigurationByNameAndModel(
            KieSession drools, String serviceName, String model) {
        List<ServiceConfiguration> serviceConfigurationConcept = new ArrayList<>();
        try {
            // Create the parameters for the query
            String[] parameters = new String[2];
            parameters[0] = serviceName;
            parameters[1] = model;
            // Execute the query
            QueryResults results =
                    drools.getQueryResults(Q_FIND_SERVICE_CONFIGURATIONS_BY_SERVICE_MODEL, parameters);
            for (QueryResultsRow queryResultsRow : results) {
                serviceConfigurationConcept.add((ServiceConfiguration) queryResultsRow.get("serviceConfiguration"));

            }
        } catch (Exception e) {
            logger.error("Query error", e);
        } finally {
            return serviceConfigurationConcept;
        }
    }

    /**
     * Find parameters by parent concept uuid.
     *
     * @param drools Kie session
     * @param parent Uuid of the parent concept
     * @param <T> Parameter class
     * @return Parameter list object for this query.
     */
    public <T extends Parameter> List<T> findParametersByParentConcept(
            KieSession drools, String parent) {
        // The query takes the parent uuid as its single argument, and each row's parameter is read
        // under the query's own name.
        List<T> parameters = new ArrayList<>();
        try {

            @SuppressWarnings("unchecked")
            QueryResults results = drools.getQueryResults(
                    Q_FIND_PARAMETERS_BY_PARENT, new Object[] {parent});
            for (QueryResultsRow queryResultsRow : results) {
                // The cast to T is unchecked, so a row of another Parameter subtype only fails
                // where the caller uses the element as T.
                parameters.add((T)queryResultsRow.get(Q_FIND_PARAMETERS_BY_PARENT));
            }
        } catch (Exception e) {
            logger.error("Query error", e);
        } finally {
            return parameters;
        }
    }

    /**
     * Find all parameters from all ascendant concepts through the inheritance model.
     *
     * @param drools Kie session
     * @param service ServiceConfiguration object
     * @param <T> any kind of parameter
     * @return List of parameters without duplicates
     */
    public <T extends Parameter> List<T> findAllParameters(
            KieSession drools, ServiceConfiguration service) {

        // Each descriptor in the inheritance tree contributes the parameters whose parent is its
        // uuid, in tree order. distinct relies on Parameter.equals and keeps the first occurrence,
        // so if the service and its parent both hold an equal parameter P, P appears once, at the
        // service's position.
        return inheritanceService
                .buildInheritanceTree(service)
                .stream()
                .<T>flatMap(descriptor -> this.<T>findParametersByParentConcept(drools, descriptor.getUuid()).stream())
                // Property overloading is not handled; only duplicated parameters are removed
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Find parameters by service configuration name, model and version.
     *
     * @param drools Kie session
     * @param serviceName Name of the service configuration
     * @param model model of the service
     * @param version version of the service
     * @return A list of the parameters of the service configuration found in the knowledge
     */
    public <T extends Parameter> List<T> findParametersByServiceAndModel(
            KieSession drools, String serviceName, String model, String version) {
        // The version-specific lookup already logs its own errors and yields an empty Optional,
        // which leads to an empty result here.
        List<T> parameters = new ArrayList<>();
        try {
            Optional<ServiceConfiguration> service =
                    findServiceConfigurationByNameAndModel(drools, serviceName, model, version);
            if (service.isPresent()) {
                // Execute the query with the uuid of the service configuration
                QueryResults results = drools.getQueryResults(
                        Q_FIND_PARAMETERS_BY_PARENT, new Object[] {service.get().getUuid()});
                for (QueryResultsRow queryResultsRow : results) {
                    parameters.add((T)queryResultsRow.get(Q_FIND_PARAMETERS_BY_PARENT));
                }
            } else {
                // The finally block's return replaces this one, so the caller receives the
                // parameters list, which is still empty at this point.
                return Collections.EMPTY_LIST;
            }
        } catch (Exception e) {
            logger.error("Query error", e);
        } finally {
            return parameters;
        }
    }

    /**
     * Find all services in the knowledge.
     *
     * @param drools Kie session
     * @return a list of service configurations
     */
    public <T extends ServiceConfiguration> List<T> findAllServiceConfigurations(KieSession drools) {
        // Runs the query without arguments and collects every configuration row; an exception
        // leaves the rows added before it.
        List<T> services = new ArrayList<>();
        try {
            @SuppressWarnings("unchecked")
            QueryResults results = drools.getQueryResults(Q_FIND_SERVICE_CONFIGURATIONS);
            for (QueryResultsRow queryResultsRow : results) {
                services.add((T) queryResultsRow.get(Q_FIND_SERVICE_CONFIGURATIONS));
            }
        } catch (Exception e) {
            logger.error("Query error", e);
        } finally {
            return services;
        }
    }

    public List<ErrorConcept> findErrors(
            KieSession drools) {
        // Lists every error concept in memory; any failure is logged and the rows read so far are
        // returned.
        List<ErrorConcept> errors = new ArrayList<>();
        try {
            QueryResults results = drools.getQueryResults(Q_FIND_ERRORS);
            for (QueryResultsRow queryResultsRow : results) {
                errors.add((ErrorConcept) queryResultsRow.get(Q_FIND_ERRORS));
            }
        } catch (Exception e) {
            logger.error("Query error", e);
        } finally {
            return errors;
        }
    }

    public List<ServiceDeploymentParameter> findServiceDeploymentParameters(
            KieSession drools, String parentUuid) {
        // Deployment parameters are looked up by the uuid of their parent concept, passed as the
        // query's only argument.
        List<ServiceDeploymentParameter> parameters = new ArrayList<>();
        try {
            QueryResults results = drools.getQueryResults(Q_FIND_DEPLOYMENT_PARAMETERS, new Object[] { parentUuid });
            for (QueryResultsRow queryResultsRow : results) {
                parameters.add((ServiceDeploymentParameter) queryResultsRow.get(Q_FIND_DEPLOYMENT_PARAMETERS));
            }
        } catch (Exception e) {
            logger.error("Query error", e);
        } finally {
            return parameters;
        }
    }

    public <T extends GlobalParameter> List<T> findAllGlobalParameters(KieSession drools) {
        // Same pattern as findAllServiceConfigurations, with the same unchecked cast of each row
        // to T.
        List<T> parameters = new ArrayList<>();
        try {
            @SuppressWarnings("unchecked")
            QueryResults results = drools.getQueryResults(Q_FIND_GLOBAL_PARAMETERS);
            for (QueryResultsRow queryResultsRow : results) {
                parameters.add((T) queryResultsRow.get(Q_FIND_GLOBAL_PARAMETERS));
            }
        } catch (Exception e) {
            logger.error("Query error", e);
        } finally {
            return parameters;
        }
    }

    public List<? extends Concept> query(
            KieSession drools, String query, Object... parameters) {
        // Generic entry point for any named query; each row's value is read under the query
        // string, so the query must bind a variable with that same name.
        List output = new ArrayList<>();
        // Non-null arguments are replaced in place by their trimmed string form, so " svc "
        // becomes "svc" and an Integer 5 becomes "5"; when the caller passes an array directly,
        // that array is changed too. Null arguments are kept as null.
        for (int index = 0; index < parameters.length; index++) {
            if (parameters[index] != null) {
                parameters[index] = parameters[index].toString().trim();
            }
        }

        try {
            // Execute the query with the trimmed parameters
            QueryResults results = drools.getQueryResults(query, parameters);
            for (QueryResultsRow queryResultsRow : results) {
                output.add(queryResultsRow.get(query));
            }
        } catch (Exception e) {
            logger.error("Unable to fetch query results for {}", query, e);
        } finally {
            return output;
        }
    }

    public <T extends Concept> List<T> bulkMemorize(KieSession drools, List<T> concepts) {
        List<T> result = new ArrayList<>();
        try {
            // Each concept is inserted, and the object the session now holds for the returned
            // handle is collected. If an insert throws, result is never reassigned, yet the
            // concepts inserted before the failure stay in the session.
            result = concepts
                    .stream()
                    .map(drools::insert)
                    .map(fact -> (T)drools.getObject(fact))
                    .collect(Collectors.toList());

            // Rules fire once after all inserts, so they see the whole batch rather than one
            // concept at a time.
            drools.fireAllRules();
        } catch (Exception e) {
            // The error is logged, and the caller sees the empty result.
            logger.error("Bulk memorize error", e);
        } finally {
            return result;
        }
    }

    /**
     * Same steps as bulkMemorize, but the result is typed as plain Concept and accepts a list of
     * any Concept subtype.
     */
    public List<Concept> memorize(KieSession drools, List<? extends Concept> concepts) {
        List<Concept> result = new ArrayList<>();
        try {
            result = concepts
                    .stream()
                    .map(drools::insert)
                    .map(fact -> (Concept) drools.getObject(fact))
                    .collect(Collectors.toList());

            drools.fireAllRules();
        } catch (Exception e) {
            logger.error("Memorize error", e);
        } finally {
            return result;
        }
    }

    /**
     * Same as memorize, except that only activations accepted by the filter fire; inserted facts
     * stay in memory either way.
     */
    public List<Concept> memorize(KieSession drools, List<? extends Concept> concepts, AgendaFilter filter) {
        List<Concept> result = new ArrayList<>();
        try {
            result = concepts
                    .stream()
                    .map(drools::insert)
                    .map(fact -> (Concept) drools.getObject(fact))
                    .collect(Collectors.toList());

            drools.fireAllRules(filter);
        } catch (Exception e) {
            logger.error("Memorize error", e);
        } finally {
            return result;
        }
    }

    public Optional<Concept> memorize(KieSession drools, Concept concept) {
        try {
            // An empty list from a failed memorize makes subList(0, 1) throw, which becomes an
            // empty Optional.
            Concept c = memorize(drools, Collections.singletonList(concept)).subList(0, 1).get(0);
            return Optional.of(c);
        } catch (IndexOutOfBoundsException i) {
            return Optional.empty();
        }
    }

    public List<Concept> update(KieSession drools, List<? extends Concept> concepts) {
        List<Concept> updated = new ArrayList<>();
        try {
            // Each concept is located in memory by its uuid. Concepts with no match are dropped,
            // so the result can be shorter than the input; for two concepts where only the second
            // is in memory, one updated concept is returned.
            updated =
                    concepts
                            .stream()
                            .map(concept -> Pair.of(drools.getQueryResults(Q_FIND_CONCEPT_BY_UUID, concept.getUuid()).iterator(), concept))
                            .filter(tuple -> tuple.getLeft().hasNext())
                            .map(tuple -> Pair.of(tuple.getLeft().next().getFactHandle(Q_FIND_CONCEPT_BY_UUID), tuple.getRight()))
                            .map(
                                    tuple -> {
                                        // The fact behind the first matching handle is replaced
                                        // with the caller's concept instance, and its uuid is
                                        // passed on so the stored object can be read back.
                                        drools.update(tuple.getLeft(), tuple.getRight());
                                        return tuple.getRight().getUuid();
                                    })
                            .map(
                                    uuid ->
                                            (Concept)
                                                    drools
                                                            .getQueryResults(Q_FIND_CONCEPT_BY_UUID, uuid)
                                                            .iterator()
                                                            .next()
                                                            .get(Q_FIND_CONCEPT_BY_UUID))
                            .collect(Collectors.toList());

            // Rules fire once after every matched concept is updated, and the returned objects are
            // those read back before this pass.
            drools.fireAllRules();
        } catch (Exception e) {
            logger.error("Update memory error", e);
        } finally {
            return updated;
        }
    }

    /**
     * Empty when the concept's uuid is not in memory or the batch update failed, since either
     * leaves the list empty.
     */
    public Optional<Concept> update(KieSession drools, Concept concept) {
        try {
            Concept c = update(drools, Collections.singletonList(concept)).subList(0, 1).get(0);
            return Optional.of(c);
        } catch (IndexOutOfBoundsException i) {
            return Optional.empty();
        }
    }

    /**
     * Single-key form of the uuid-list forget.
     */
    public void forget(KieSession drools, String key) {
        forget(drools, Collections.singletonList(key));
    }

    /**
     * Scans every fact handle in the session and deletes those holding a Concept whose uuid is in
     * the list; non-Concept facts are never touched. Matches are collected into a list first, so
     * deletion begins only after the scan over the handles is done. No rules are fired afterwards,
     * and any exception is logged without being rethrown.
     */
    public void forget(KieSession drools, List<String> uuids) {
        try {
            drools
                    .getFactHandles()
                    .stream()
                    .map(DefaultFactHandle.class::cast)
                    .filter(fact -> fact.getObject() instanceof Concept)
                    .filter(
                            fact ->
                                    uuids
                                            .stream()
                                            .anyMatch(
                                                    uuid -> uuid.equals(((Concept) fact.getObject()).getUuid())))
                    .collect(Collectors.toList()).forEach(drools::delete);
        } catch (Exception e) {
            logger.error("Forgetting error", e);
        }
    }
}
