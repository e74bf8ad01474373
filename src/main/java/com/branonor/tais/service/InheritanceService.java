/*
 * Deep-merges JSON descriptors along an inheritance chain and lists the chain of service
 * configurations from root to a given service. The JSON merge turns each node into nested
 * LinkedHashMaps, applies the child over the parent key by key, recursing into nested objects, and
 * turns the result back into a tree; the varargs form folds a sequence left to right so later
 * nodes override earlier ones. The two buildInheritanceTree methods follow parentConfiguration
 * links upward and return the chain root first and the given service last.
 */
package com.branonor.tais.service;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branonor.tais.persistence.model.ErrorConcept;
import com.branonor.tais.persistence.model.service.DescriptorIdentifier;
import com.branonor.tais.persistence.model.service.ServiceConfiguration;

import io.vavr.control.Either;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class InheritanceService {
    private static final Logger log = LoggerFactory.getLogger(InheritanceService.class);

    /**
     * Conversion failures from Jackson come back as a Left with GENERAL_ERROR instead of being
     * thrown. Keys keep the parent's order, with keys only the child has appended after them.
     */
    public Either<ErrorConcept, JsonNode> merge(JsonNode parent, JsonNode child) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        try {
            LinkedHashMap<String, Object> parentHash = (LinkedHashMap<String, Object>) mapper.treeToValue(parent, LinkedHashMap.class);
            LinkedHashMap<String, Object> childHash = (LinkedHashMap<String, Object>) mapper.treeToValue(child, LinkedHashMap.class);

            LinkedHashMap<String, Object> merged = merge(parentHash, childHash);
            return Either.right(mapper.valueToTree(merged));
        } catch (IOException e) {
            return Either.left(new ErrorConcept(ErrorConcept.GENERAL_ERROR, "Unable to merge schemas due to " + e.getMessage()));
        }
    }

    /**
     * Needs at least two nodes, or a Left is returned. merge(a, b, c) computes merge(merge(a, b),
     * c), so c's values win; the first Left stops the fold, and a null element ends it early,
     * leaving the nodes after it unmerged.
     */
    public Either<ErrorConcept, JsonNode> merge(JsonNode... family) {
        Queue<JsonNode> familyQueue = new LinkedList<JsonNode>(Arrays.asList(family));

        if (familyQueue.size() > 1) {
            JsonNode parent = familyQueue.poll();

            while (familyQueue.peek() != null) {
                Either<ErrorConcept, JsonNode> merged = merge(parent, familyQueue.poll());
                if (!merged.isRight()) return merged;
                else parent = merged.get();
            }
            return Either.right(parent);
        }
        return Either.left(new ErrorConcept(ErrorConcept.GENERAL_ERROR, "Not enough descriptors found for inheritance"));
    }

    /**
     * A null parent counts as empty. clone copies only the top level of the parent map before
     * child entries are applied.
     */
    private LinkedHashMap<String, Object> merge(LinkedHashMap<String, Object> parent, LinkedHashMap<String, Object> child) {
        Set<Map.Entry<String, Object>> entries = child.entrySet();

        LinkedHashMap<String, Object> merged = parent != null ? (LinkedHashMap<String, Object>) parent.clone() : new LinkedHashMap<>();

        for (Map.Entry<String, Object> entry : entries) {
            // Jackson reads nested objects as LinkedHashMap, which this HashMap check catches.
            // Arrays and scalars take the else branch, so a child list replaces the parent list
            // whole. A child object replaces a parent array or scalar whole as well.
            if (entry.getValue() instanceof HashMap) {
                // A child object replaces the parent value whole when the parent lacks the key or
                // holds a non-null non-object there; e.g. parent {"a":1} and child {"a":{"b":2}}
                // give {"a":{"b":2}}.
                if (parent == null || !parent.containsKey(entry.getKey())
                        || parent.get(entry.getKey()) != null && !(parent.get(entry.getKey()) instanceof HashMap)) {
                    log.debug("Copying new structure '{}' to inherited map '{}'", entry.getKey(), merged);

                    merged.put(entry.getKey(), entry.getValue());
                    continue;
                }
                LinkedHashMap<String, Object> parentToProcess = (LinkedHashMap<String, Object>) parent.get(entry.getKey());
                LinkedHashMap<String, Object> childToProcess = (LinkedHashMap<String, Object>) entry.getValue();

                log.debug("Starting recursion on '{}' for parent '{}' and child '{}'", entry.getKey(), parentToProcess, childToProcess);
                // Both sides are objects here; e.g. parent {"x":{"p":1,"q":2}} and child
                // {"x":{"q":3}} give {"x":{"p":1,"q":3}}.
                LinkedHashMap<String, Object> toMerge = merge(parentToProcess, childToProcess);
                log.debug("Merging contents on key '{}' with values '{}'", entry.getKey(), toMerge);
                // A null parent value also reaches this branch, so an empty map is created to
                // receive the merged contents.
                if (merged.get(entry.getKey()) == null) {
                    merged.put(entry.getKey(), new LinkedHashMap<String, Object>());
                }
                ((LinkedHashMap<String, Object>) merged.get(entry.getKey())).putAll(toMerge);
            } else {
                log.debug("Key substitution '{}' to '{}'", entry.getKey(), entry.getValue());
                merged.put(entry.getKey(), entry.getValue());
            }

        }
        return merged;
    }

    /**
     * Indexes the universe by service name, model and version; Collectors.toMap throws
     * IllegalStateException if two configurations share that key. A parent missing from the index
     * is added as null at the front and ends the walk. E.g. C with parent B and B with parent A
     * gives [A, B, C].
     */
    public List<ServiceConfiguration> buildInheritanceTree(ServiceConfiguration service, List<ServiceConfiguration> universe) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        Map<DescriptorIdentifier, ServiceConfiguration> indexedDescriptors = universe.stream().collect(
                Collectors.toMap(d -> new DescriptorIdentifier(d.getServiceName(), d.getModel(), d.getVersion()), Function.identity()));
        List<ServiceConfiguration> familyTree = new ArrayList<>();
        ServiceConfiguration root = service;
        familyTree.add(root);

        while (root != null && root.getParentConfiguration() != null) {
            root = indexedDescriptors.get(root.getParentConfiguration());
            familyTree.add(0, root);
        }
        return familyTree;
    }

    /**
     * Each parent is a new configuration built only from the identifier's name, model and version;
     * the walk goes on only while that new object reports a parent of its own.
     */
    public List<ServiceConfiguration> buildInheritanceTree(ServiceConfiguration service) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        List<ServiceConfiguration> familyTree = new ArrayList<>();
        ServiceConfiguration root = service;
        familyTree.add(root);

        while (root != null && root.getParentConfiguration() != null) {
            DescriptorIdentifier parent = root.getParentConfiguration();
            root = new ServiceConfiguration(parent.getServiceName(), parent.getModel(), parent.getVersion());
            familyTree.add(0, root);
        }
        return familyTree;
    }

}
