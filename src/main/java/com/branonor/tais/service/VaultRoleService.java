package com.branonor.tais.service;

import com.branonor.tais.config.KnowledgeConfig;
import com.branonor.tais.persistence.model.ConceptState;
import com.branonor.tais.persistence.model.GlobalParameter;
import com.branonor.tais.repository.KnowledgeRepository;
import com.branonor.tais.senses.service.VaultSense;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.kie.api.runtime.KieSession;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service used to manage Vault Roles as Knowledge global parameters.
 */
@Service
public class VaultRoleService {

    @Autowired
    private KnowledgeRepository knowledgeRepository;

    @Autowired
    private KnowledgeConfig knowledgeConfig;

    @Autowired
    private VaultSense vaultSense;

    /**
     * Fetches vault roles and saves as global parameter.
     *
     * @return list of vault roles.
     */
    public List<String> updateAllRoles() {
        // If Vault returns nothing, the list is empty and the stored parameter ends up with no
        // enum values.
        List<String> roles = vaultSense.fetchVaultRoles().orElseGet(Collections::emptyList);
        this.memorizeVaultRoles(roles);
        return roles;
    }

    /**
     * Fetches vault roles and saves as global parameter filtered by tenants name.
     *
     * @param tenant tenant to use when filter vault roles.
     * @return list of vault roles.
     */
    public List<String> updateRolesByTenant(String tenant) {
        // Filtering runs on the raw role names, before slashes are stripped for storage.
        List<String> roles = this.filterRolesByTenant(tenant, vaultSense.fetchVaultRoles().orElseGet(Collections::emptyList));
        this.memorizeVaultRoles(roles);
        return roles;
    }


    /**
     * Create/Update vault roles global parameter.
     *
     * @param roles list of vault roles.
     */
    private void memorizeVaultRoles(List<String> roles) {
        // get() throws NoSuchElementException when no universe session is available.
        Optional<KieSession> session = knowledgeConfig.universeSession();
        List<GlobalParameter> loadedParameters = knowledgeRepository.findAllGlobalParameters(session.get());
        GlobalParameter vaultRolesGp = this.toGlobalParameterVaultRolesList(roles);
        // Update if a parameter named globals.vault.roles is already loaded, otherwise memorize
        // it. A null list counts as not loaded.
        if (loadedParameters != null && loadedParameters.stream().filter(gp -> "globals.vault.roles".equals(gp.getName())).findFirst().isPresent()) {
            knowledgeRepository.update(session.get(), vaultRolesGp);
        } else {
            knowledgeRepository.memorize(session.get(), vaultRolesGp);
        }
    }

    /**
     * Keeps only the tenant role and its dg-agent role, unless tenant is NONE.
     *
     * @return List of roles.
     */
    private List<String> filterRolesByTenant(String tenant, List<String> vaultRoles) {
        if (!"NONE".equals(tenant)) {
            // Keeps exact matches only. For tenant "acme" that is "acme" and "acme-dg-agent". A
            // null tenant fails here once any role is present.
            return vaultRoles.stream().filter(role -> role.equals(tenant) || role.equals(tenant.concat("-dg-agent"))).collect(Collectors.toList());
        } else {
            return vaultRoles;
        }
    }

    /**
     * Creating global parameter from roles.
     *
     * @return vault roles global parameter.
     */
    private GlobalParameter toGlobalParameterVaultRolesList(List<String> vaultRoles) {
        List<String> prepared = new ArrayList<>();
        // Every slash is removed, not only leading or trailing ones. For example, "a/b" becomes
        // "ab".
        vaultRoles.stream().forEach(vr -> prepared.add(vr.replace("/", "")));
        GlobalParameter vaultRolesGlobalParam = new GlobalParameter();
        // Roles are stored as enum values of a learned string parameter named globals.vault.roles.
        vaultRolesGlobalParam.setState(ConceptState.LEARNED);
        vaultRolesGlobalParam.setType("string");
        vaultRolesGlobalParam.setEnumValues(prepared.toArray(new String[prepared.size()]));
        vaultRolesGlobalParam.setName("globals.vault.roles");
        return vaultRolesGlobalParam;
    }
}
