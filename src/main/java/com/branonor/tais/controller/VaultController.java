/*
 * Answers GET /vault/roles by updating the vault roles for the current tenant through
 * VaultRoleService and returning the result as a string. Before that, it checks that the knowledge
 * base has a session and at least one current release id.
 */
package com.branonor.tais.controller;

import com.branonor.tais.config.KnowledgeConfig;
import com.branonor.tais.helpers.TenantResolver;
import com.branonor.tais.persistence.model.ErrorConcept;
import com.branonor.tais.service.KnowledgeService;
import com.branonor.tais.service.VaultRoleService;

import io.vavr.control.Try;

import java.io.IOException;
import java.util.Arrays;
import java.util.Optional;

import org.kie.api.runtime.KieSession;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * This rest controller manages operations regarding to vault roles
 */
@RestController
@RequestMapping("/vault")
public class VaultController {

    @Autowired
    private KnowledgeService knowledgeService;

    @Autowired
    private KnowledgeConfig knowledgeConfig;

    @Autowired
    private TenantResolver tenantResolver;

    @Autowired
    private VaultRoleService vaultRoleService;


    /**
     * Service to load vaults roles
     * @return list of vault role identifiers
     */
    @GetMapping(value="/roles")
    public ResponseEntity<String> loadVaultRoles() throws IOException {

        // Only whether the session is present matters here; the session itself is not used
        // further.
        Optional<KieSession> session = knowledgeConfig.universeSession();

        // Either missing condition stops the request before any role update. The status is still
        // 200, and the body is a one-element list holding the ErrorConcept's string form.
        if (!session.isPresent() || knowledgeService.getCurrentReleaseIds().size()<= 0) return new ResponseEntity(Arrays.asList(new ErrorConcept(
                ErrorConcept.GENERAL_ERROR,
                "Knowledge base has not been initialized"
        ).toString()), HttpStatus.OK);


        // Try captures any exception from resolving the tenant or updating the roles and turns it
        // into a 500 whose body is the exception message. On success the roles are written with
        // String.valueOf, so a null result gives the text "null".
        return Try.of(() -> vaultRoleService.updateRolesByTenant(tenantResolver.getTenant()))
                .map(roles -> new ResponseEntity(String.valueOf(roles), HttpStatus.OK))
                .getOrElseGet(e -> new ResponseEntity(e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR));
    }


}
