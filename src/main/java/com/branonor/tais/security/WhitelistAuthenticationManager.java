/*
 * Decides whether an incoming authentication may pass by matching its name against wildcard
 * whitelists and turning its tenant details into roles. A name that matches no pattern in the
 * access whitelist is rejected first. A tenant found in ExtendedWebAuthenticationDetails gives
 * ROLE_USER, and also ROLE_CLUSTER_ADMIN when it equals the configured cluster admin tenant. Only
 * when no tenant role was granted is the full-access whitelist checked, which can grant
 * ROLE_CLUSTER_ADMIN. With no roles at all the call fails; otherwise it returns a
 * pre-authenticated token carrying the same principal, credentials and details.
 */
package com.branonor.tais.security;

import com.branonor.tais.service.util.WildcardMatcher;

import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;

public class WhitelistAuthenticationManager implements AuthenticationManager {

    private static final Logger log = LoggerFactory.getLogger
            (WhitelistAuthenticationManager.class);

    @Override
    public Authentication authenticate(Authentication authentication) {
        // The field named credentials is excluded from the reflective dump, so its value stays out
        // of the debug log.
        log.debug("Attemp to authenticate with: {}", ReflectionToStringBuilder.toStringExclude
                (authentication, "credentials"));
        if (authentication == null) {
            throw new BadCredentialsException("Null credentials");
        }

        // Every pattern is wrapped in a new WildcardMatcher on each call, and one match is enough,
        // so an empty whitelist rejects every principal.
        boolean hasAccess = accessWhitelist.stream().map(WildcardMatcher::new).anyMatch(wm -> wm
                .matches(authentication.getName()));

        if (!hasAccess) {
            throw new BadCredentialsException("No access for principal: " + authentication
                    .getName());
        }

        List<String> authorities = new ArrayList<>();

        // Details of any other type grant no tenant role, which leaves the full-access whitelist
        // as the only way to get a role.
        if (authentication.getDetails() instanceof ExtendedWebAuthenticationDetails) {
            ExtendedWebAuthenticationDetails details = ((ExtendedWebAuthenticationDetails)
                    authentication.getDetails());
            if (details.getTenant() != null) {
                authorities.add("ROLE_USER");
            }
            // The configured value is the receiver of equals, so a null tenant never matches here.
            // A tenant equal to it ends up with both ROLE_USER and ROLE_CLUSTER_ADMIN.
            if (clusterAdminTenant.equals(details.getTenant())) {
                authorities.add("ROLE_CLUSTER_ADMIN");
            }
        }

        // The full-access list is consulted only when no tenant role was found, so a principal
        // with a tenant gets its roles from the tenant alone.
        if (authorities.isEmpty()) {
            boolean hasFullAccess = fullAccessWhitelist.stream().map(WildcardMatcher::new).anyMatch
                    (wm -> wm.matches(authentication.getName()));

            if (hasFullAccess) {
                authorities.add("ROLE_CLUSTER_ADMIN");
            }
        }

        if (authorities.isEmpty()) {
            throw new BadCredentialsException("No access for principal: " + authentication
                    .getName() + ". It does not have full access and not tenant authentication " +
                    "found");
        }

        // Roles are listed in the order they were added, e.g. ROLE_USER then ROLE_CLUSTER_ADMIN
        // for the cluster admin tenant.
        PreAuthenticatedAuthenticationToken authToken = new PreAuthenticatedAuthenticationToken
                (authentication.getPrincipal(), authentication.getCredentials(),
                        AuthorityUtils.createAuthorityList(authorities.toArray(new String[0])));
        authToken.setDetails(authentication.getDetails());
        log.debug("Authentication token: {}", ReflectionToStringBuilder.toStringExclude(authToken,
                "credentials"));
        return authToken;
    }

    @NonNull
    private List<String> accessWhitelist;
    @NonNull
    private List<String> fullAccessWhitelist;
    @NonNull
    private String clusterAdminTenant;

    /**
     * Null for any argument throws NullPointerException naming it. The lists are kept by
     * reference, so changes made to them later by the caller affect later checks.
     */
    public WhitelistAuthenticationManager(@NonNull List<String> accessWhitelist, @NonNull List<String> fullAccessWhitelist, @NonNull String clusterAdminTenant) {
        super();
        if (accessWhitelist == null) throw new NullPointerException("accessWhitelist");
        if (fullAccessWhitelist == null) throw new NullPointerException("fullAccessWhitelist");
        if (clusterAdminTenant == null) throw new NullPointerException("clusterAdminTenant");
        this.accessWhitelist = accessWhitelist;
        this.fullAccessWhitelist = fullAccessWhitelist;
        this.clusterAdminTenant = clusterAdminTenant;
    }
}
