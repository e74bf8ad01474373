/*
 * Checks that network names from the central configuration service and Vault AppRole roles end up
 * as enum choices in the level-1 deploy schema. The network test clears the learned
 * globals.network parameters from the knowledge session, runs the central scheduler's refresh, and
 * then compares three lists with the service's own list: the relearned parameter, the
 * /central/globals answer and the schema enum. The role test adds a role in Vault and checks that
 * it appears, deletes it, and runs the Vault scheduler's refresh before checking that it is gone.
 * Both tests read the schema through schemaEnum.
 */
package com.branonor.tais.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branonor.tais.StandInsContextTest;
import com.branonor.tais.config.KnowledgeConfig;
import com.branonor.tais.persistence.model.Concept;
import com.branonor.tais.persistence.model.GlobalParameter;
import com.branonor.tais.repository.KnowledgeRepository;
import com.branonor.tais.schedulers.CentralScheduler;
import com.branonor.tais.schedulers.VaultScheduler;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.kie.api.runtime.KieSession;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.vault.core.VaultTemplate;
import org.springframework.web.client.RestTemplate;

/**
 * Central configuration networks and Vault AppRole roles learned into the knowledge base, seen in
 * the deploy schema of the sample descriptor calico-web/user/1.0.0 (stubs/hosts/descriptors).
 */
public class GlobalConfigurationJobsTest extends StandInsContextTest {

    private static final String SCHEMA = "/deploy/calico-web/user/1.0.0/schema?level=1";

    @Value("${spring.central-config.url}")
    private String centralUrl;

    @Autowired
    private KnowledgeConfig knowledgeConfig;

    @Autowired
    private KnowledgeRepository knowledgeRepository;

    @Autowired
    private CentralScheduler centralScheduler;

    @Autowired
    private VaultScheduler vaultScheduler;

    @Autowired
    private VaultTemplate vaultTemplate;

    @Test
    public void centralGlobalsAndTheCentralSchedulerBringTheNetworksIntoTheDeploySchema() {
        List<String> networks = new ArrayList<>();
        // A fresh RestTemplate with the absolute URL asks the central service directly, so the
        // expected list does not pass through the application. Every comparison below is list
        // equality, so the order of networks matters too.
        new RestTemplate().getForObject(centralUrl + "/network/all", JsonNode.class)
                .forEach(network -> networks.add(network.get("networkName").asText()));
        KieSession session = knowledgeConfig.universeSession().get();

        // Forgetting first makes the refresh the only source of the values read back. Without it,
        // the assertion could pass on whatever was learned earlier.
        knowledgeRepository.forget(session, networkGlobals(session).stream().map(Concept::getUuid).collect(Collectors.toList()));
        centralScheduler.refreshGlobalConfiguration();
        // Only the first globals.network parameter is compared. get(0) throws if the refresh
        // learned none.
        assertEquals(networks, Arrays.asList(networkGlobals(session).get(0).getEnumValues()));

        ResponseEntity<JsonNode> processed = rest.getForEntity("/central/globals", JsonNode.class);
        assertEquals(HttpStatus.OK, processed.getStatusCode());
        List<String> offered = new ArrayList<>();
        processed.getBody().forEach(concept -> {
            // path() gives a missing node rather than null, so a concept without a name yields
            // empty text and is skipped.
            if ("globals.network".equals(concept.path("name").asText())) {
                concept.get("enumValues").forEach(name -> offered.add(name.asText()));
            }
        });
        assertEquals(networks, offered);
        assertEquals(networks, schemaEnum("networking", "networkName"));
    }

    @Test
    public void vaultRolesAndTheVaultSchedulerBringTheAppRolesIntoTheDeploySchema() {
        // The timestamp suffix keeps the role name unique across runs, so a leftover role from an
        // earlier run cannot satisfy the checks.
        String role = "global-test-role-" + System.currentTimeMillis();
        vaultTemplate.write("auth/approle/role/" + role, Collections.singletonMap("token_policies", "default"));
        try {
            ResponseEntity<String> roles = rest.getForEntity("/vault/roles", String.class);
            assertEquals(HttpStatus.OK, roles.getStatusCode());
            // Passing the body as the message makes a failure print the roles that were returned.
            assertTrue(roles.getBody(), roles.getBody().contains(role));
            assertTrue(schemaEnum("security", "vaultRole").contains(role));
        } finally {
            // The role is deleted even when an assertion fails, so a failed run leaves nothing
            // behind in Vault.
            vaultTemplate.delete("auth/approle/role/" + role);
        }
        // The final assertion depends on this refresh running after the deletion.
        vaultScheduler.refreshGlobalConfiguration();
        assertFalse(schemaEnum("security", "vaultRole").contains(role));
    }

    /**
     * Can return several parameters or none; callers pick by position.
     */
    private List<GlobalParameter> networkGlobals(KieSession session) {
        return knowledgeRepository.findAllGlobalParameters(session).stream()
                .filter(global -> "globals.network".equals(global.getName()))
                .collect(Collectors.toList());
    }

    private List<String> schemaEnum(String section, String parameter) {
        JsonNode schema = rest.getForObject(SCHEMA, JsonNode.class);
        List<String> values = new ArrayList<>();
        // Any absent level gives a missing node whose forEach does nothing, so an unknown section
        // or parameter yields an empty list rather than an exception.
        schema.path("properties").path(section).path("properties").path(parameter).path("enum")
                .forEach(value -> values.add(value.asText()));
        return values;
    }
}
