/*
 * Checks which roles WhitelistAuthenticationManager grants to a certificate token. The whitelist
 * holds a wildcard pattern and an exact CN, one CN has full access, and "NONE" is the cluster
 * admin tenant. A CN outside the whitelist is rejected. A whitelisted CN with a tenant gets
 * ROLE_USER, plus ROLE_CLUSTER_ADMIN when that tenant is the admin one. A full-access CN without a
 * tenant gets only ROLE_CLUSTER_ADMIN, and a whitelisted CN with neither a tenant nor full access
 * is rejected.
 */
package com.branonor.tais.security;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;

public class WhitelistAuthenticationManagerTest {

    /**
     * "tais-*" covers both tais-client and tais-admin. The second list names the CN that may go
     * without a tenant, as the last two tests bear out.
     */
    private final WhitelistAuthenticationManager manager = new WhitelistAuthenticationManager(
            Arrays.asList("tais-*", "ops.example.com"), Collections.singletonList("tais-admin"), "NONE");

    @Test(expected = BadCredentialsException.class)
    public void certificateOutsideTheWhitelistIsRejected() {
        manager.authenticate(certificate("intruder", "t1"));
    }

    @Test
    public void tenantGivesUser() {
        assertEquals(Collections.singletonList("ROLE_USER"), roles(manager.authenticate(certificate("tais-client", "t1"))));
    }

    @Test
    public void clusterAdminTenantGivesUserAndClusterAdmin() {
        assertEquals(Arrays.asList("ROLE_USER", "ROLE_CLUSTER_ADMIN"),
                roles(manager.authenticate(certificate("ops.example.com", "NONE"))));
    }

    @Test
    public void fullAuthorizedWithoutTenantGivesOnlyClusterAdmin() {
        assertEquals(Collections.singletonList("ROLE_CLUSTER_ADMIN"),
                roles(manager.authenticate(certificate("tais-admin", null))));
    }

    @Test(expected = BadCredentialsException.class)
    public void whitelistedWithoutTenantNorFullAccessIsRejected() {
        manager.authenticate(certificate("tais-client", null));
    }

    /** What X509AuthenticationFilter hands on: the CN as principal, the SSO cookie's user as details. */
    private static Authentication certificate(String cn, String tenant) {
        // The two-argument constructor leaves the token without authorities, so every role in a
        // result comes from the manager.
        PreAuthenticatedAuthenticationToken token = new PreAuthenticatedAuthenticationToken(cn, "certificate");
        // The SSO user is "admin" in every case, so only the principal CN and the tenant decide
        // the outcome.
        token.setDetails(ExtendedWebAuthenticationDetails.builder().cn("admin").tenant(tenant).build());
        return token;
    }

    private static List<String> roles(Authentication authentication) {
        return authentication.getAuthorities().stream().map(GrantedAuthority::getAuthority).collect(Collectors.toList());
    }
}
