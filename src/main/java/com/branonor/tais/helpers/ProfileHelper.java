/*
 * Reads the current user, tenant and authentication state; a Spring profile selects which
 * implementation is active.
 */
package com.branonor.tais.helpers;

import com.branonor.sso.filter.UserProfile;

public interface ProfileHelper {

    UserProfile getUserProfile();

    String getTenant();

    boolean isAuthenticated();
}
