/*
 * Keeps an in-memory snapshot of Mesos state: running frameworks, completed frameworks, agents
 * (slaves) and a per-agent status array. The update methods deserialize fresh lists from Mesos
 * JSON and reassign the fields. The find methods stream over whatever list the field holds at that
 * moment. getSandbox walks the stored agent status to find an executor's working directory. The
 * constructor runs initReader, so the readers and empty collections exist before the first update
 * or lookup.
 */
package com.branonor.tais.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.branonor.tais.senses.service.MarathonUtils;
import com.branonor.tais.service.model.mesos.MesosApp;
import com.branonor.tais.service.model.mesos.MesosSlave;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

// This class stores the data obtained from Mesos
@Service
public class MesosService {

    /**
     * Built in initReader for List<MesosApp>; it is shared by the running and completed framework
     * updates.
     */
    private com.fasterxml.jackson.databind.ObjectReader frameworksReader;

    private com.fasterxml.jackson.databind.ObjectReader slavesReader;

    private List<MesosApp> completedFrameworks;
    private List<MesosApp> mesosFrameworks;
    private List<MesosSlave> mesosSlaves;

    /**
     * Agent id to that agent's frameworks array; getSandbox expects each element to carry "id" and
     * "executors", and each executor to carry "id" and "directory".
     */
    private Map<String, ArrayNode> agentsStatus;

    public MesosService() {
        initReader();
    }

    /**
     * Besides building the readers, this resets every cached list and the status map to empty, so
     * calling it again discards all stored Mesos data. Unknown JSON properties are ignored, so
     * Mesos fields absent from the model classes do not fail deserialization.
     */
    public void initReader() {
        ObjectMapper mapper = new ObjectMapper().configure(
            DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
            false
        );
        frameworksReader = mapper.readerFor(new TypeReference<List<MesosApp>>() {});
        slavesReader = mapper.readerFor(new TypeReference<List<MesosSlave>>() {});
        completedFrameworks = new ArrayList<>();
        mesosFrameworks = new ArrayList<>();
        mesosSlaves = new ArrayList<>();
        agentsStatus = new ConcurrentHashMap<>();
    }

    /**
     * Returns the cached list itself; a caller holding it keeps the old list after the next
     * updateMesosJson reassigns the field.
     */
    public List<MesosApp> findFrameworks() {
        return mesosFrameworks;
    }

    public Optional<MesosApp> findFrameworkByName(String name) {
        return mesosFrameworks.stream()
            .filter(app -> app.getName().equals(name))
            .findFirst();
    }

    /**
     * Collects every completed framework with an exact name match, or an empty list when none
     * match.
     */
    public List<MesosApp> findCompletedFrameworkByName(String name) {
        return completedFrameworks.stream()
            .filter(app -> app.getName().equals(name))
            .collect(Collectors.toList());
    }

    public Optional<MesosApp> findFrameworkByMarathonAppId(String instanceName) {
        return findFrameworkByMarathonAppId(instanceName, false);
    }

    /**
     * With includeOrphans, the tasks, completed tasks and unreachable tasks of completed
     * frameworks with the same name are the orphaned list of a copy of the cached running
     * framework, so the cached one is left as it is. Nothing is added when no running framework
     * matches.
     */
    public Optional<MesosApp> findFrameworkByMarathonAppId(String instanceName,
                                                           boolean includeOrphans) {
        // The Marathon instance name is turned into the framework name form by MarathonUtils
        // before the exact-name lookup.
        String name = MarathonUtils.buildReversedInstanceName(instanceName);
        Optional<MesosApp> framework = findFrameworkByName(name);
        if (includeOrphans && framework.isPresent()) {
            MesosApp copy = new MesosApp();
            // Excluding "orphaned" keeps the cached framework's orphaned list from being appended
            // to. The other properties are copied by reference, so task lists stay shared with the
            // cached entry.
            BeanUtils.copyProperties(framework.get(), copy, "orphaned");
            framework = Optional.of(copy);
            List<MesosApp> completed = findCompletedFrameworkByName(name);
            // Frameworks whose list is null are skipped. Entries are appended in the order tasks,
            // completed, unreachable. For example, completed frameworks holding 2 and 1 tasks,
            // plus one with 3 completed tasks, give 3 tasks followed by 3 completed ones.
            framework.get().getOrphaned().addAll(
                completed.stream()
                    .filter(fwk -> fwk.getTasks() != null)
                    .flatMap(fwk -> fwk.getTasks().stream())
                    .collect(Collectors.toList()));
            framework.get().getOrphaned().addAll(
                completed.stream()
                    .filter(fwk -> fwk.getCompleted() != null)
                    .flatMap(fwk -> fwk.getCompleted().stream())
                    .collect(Collectors.toList()));
            framework.get().getOrphaned().addAll(
                completed.stream()
                    .filter(fwk -> fwk.getUnreachable() != null)
                    .flatMap(fwk -> fwk.getUnreachable().stream())
                    .collect(Collectors.toList()));
        }
        return framework;
    }

    public List<MesosSlave> findSlaves() {
        return mesosSlaves;
    }

    /**
     * First agent whose id equals slaveId exactly; empty when none does.
     */
    public Optional<MesosSlave> findSlaveById(String slaveId) {
        return mesosSlaves.stream()
            .filter(slave -> slave.getId().equals(slaveId))
            .findFirst();
    }

    /**
     * updateAgentStatus must already have stored a status for slaveId. Otherwise the map lookup
     * yields null and the elements() call throws.
     */
    public Optional<String> getSandbox(String slaveId, String frameworkId, String executorId) {

        Spliterator<JsonNode> elements = Spliterators.spliteratorUnknownSize(
            agentsStatus.get(slaveId).elements(), 0);
        // Framework id, then executor id, narrow the search; the first matching executor's
        // "directory" text is returned, or an empty Optional when either id matches nothing.
        return StreamSupport.stream(elements, false)
            // Filter framework id
            .filter(framework -> frameworkId.equals(framework.get("id").asText()))
            .map(framework -> framework.get("executors").elements())
            .flatMap(
                executors -> StreamSupport.stream(
                    Spliterators.spliteratorUnknownSize(executors, 0),
                    false
                )
            )
            // Filter executor id
            .filter(executor -> executorId.equals(executor.get("id").asText()))
            .map(executor -> executor.get("directory").asText())
            .findFirst();

    }

    /**
     * Running and completed frameworks are swapped in two separate locked blocks, so a reader
     * between them can see new running frameworks next to old completed ones.
     */
    public void updateMesosJson(final JsonNode mesos) throws IOException {
        synchronized (this) {
            mesosFrameworks = frameworksReader.readValue(mesos.at("/frameworks"));
        }

        synchronized (this) {
            completedFrameworks = frameworksReader.readValue(mesos.at("/completed_frameworks"));
        }
    }

    /**
     * The returned list is the same reference now cached in the field.
     */
    public List<MesosSlave> updateSlavesJson(final JsonNode mesosSlaves) throws IOException {
        synchronized (this) {
            this.mesosSlaves = slavesReader.readValue(mesosSlaves.at("/slaves"));
            return this.mesosSlaves;
        }
    }

    /**
     * A later status for the same agent id replaces the earlier one.
     */
    public void updateAgentStatus(final String slaveId, final ArrayNode status) {
        synchronized (agentsStatus) {
            agentsStatus.put(slaveId, status);
        }
    }
}
