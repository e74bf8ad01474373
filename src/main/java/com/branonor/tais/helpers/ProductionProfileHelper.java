/*
 * Active under every profile except dev. It reads the current user from the Spring Security
 * context of the calling thread and builds a UserProfile from the request's extended
 * authentication details.
 */
package com.branonor.tais.helpers;

import com.branonor.sso.filter.NotAuthenticatedException;
import com.branonor.sso.filter.UserProfile;
import com.branonor.tais.security.ExtendedWebAuthenticationDetails;

import org.springframework.context.annotation.Profile;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Profile("!dev")
@Component
public class ProductionProfileHelper implements ProfileHelper {

    @Override
    public UserProfile getUserProfile() {
        // Unauthenticated callers get null here, while getTenant turns that null into
        // NotAuthenticatedException.
        if (!isAuthenticated()) {
            return null;
        }
        // Authentication details of any other type fail this cast with ClassCastException.
        ExtendedWebAuthenticationDetails details = (ExtendedWebAuthenticationDetails) SecurityContextHolder.getContext()
                .getAuthentication().getDetails();
        return new UserProfile(details.getCn(), details.getTenant(), details.getGroups(), details.getMail(), details.getUid());
    }

    @Override
    public String getTenant() {
        UserProfile userProfile = getUserProfile();
        if (userProfile == null) {
            throw new NotAuthenticatedException();
        }
        return userProfile.getTenant();
    }

    @Override
    public boolean isAuthenticated() {
        // All three checks must hold, including an authority exactly equal to "ROLE_USER". A
        // caller holding only "ROLE_ADMIN" counts as unauthenticated.
        return SecurityContextHolder.getContext().getAuthentication() != null
                && SecurityContextHolder.getContext().getAuthentication().isAuthenticated()
                && SecurityContextHolder.getContext().getAuthentication().getAuthorities().stream()
                .map(GrantedAuthority::getAuthority)
                .anyMatch(authority -> "ROLE_USER".equals(authority));
    }

}
