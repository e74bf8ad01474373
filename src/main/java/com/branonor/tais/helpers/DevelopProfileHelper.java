/*
 * Active only under the dev profile: every caller counts as authenticated, with a fixed profile
 * and the "NONE" tenant, which TenantResolver lets request any tenant.
 */
package com.branonor.tais.helpers;

import com.branonor.sso.filter.UserProfile;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Profile("dev")
@Component
public class DevelopProfileHelper implements ProfileHelper {

    @Override
    public UserProfile getUserProfile() {
        return new UserProfile("cn", "NONE");
    }

    @Override
    public String getTenant() {
        return TenantResolver.TENANT_NONE;
    }

    @Override
    public boolean isAuthenticated() {
        return true;
    }

}
