/*
 * Decides which tenant a request acts for by comparing the requested tenant with the caller's own
 * tenant from the profile helper. The caller's tenant is assumed non-null here.
 */
package com.branonor.tais.helpers;

import com.branonor.tais.exceptions.NotTenantPermissionException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class TenantResolver {

    public static final String TENANT_NONE = "NONE";
    public static final String TENANT_USER_SUFFIX = "-user";
    public static final String TENANT_CORE_SUFFIX = "-core";
    public static final String TENANT_ID_SUFFIX = "-dg-agent";

    private ProfileHelper profileHelper;

    @Autowired
    public void setProfileHelper(ProfileHelper profileHelper) {
        this.profileHelper = profileHelper;
    }

    public String getTenant() {
        return profileHelper.getTenant();
    }

    /**
     * Traced cases: an empty request returns the caller's tenant. A caller tenant of "NONE" may
     * request any tenant, "t2" included. A caller in "t1" asking for "t1" gets "t1", but asking
     * for "t2" throws NotTenantPermissionException.
     */
    public String getTenant(String requestedTenant) throws NotTenantPermissionException {
        String tenantOfJwt = profileHelper.getTenant();
        // Spring's StringUtils.isEmpty treats both null and "" as empty.
        if (StringUtils.isEmpty(requestedTenant)) {
            return tenantOfJwt;
        } else {
            if (TENANT_NONE.equals(tenantOfJwt)) {
                return requestedTenant;
            } else if (!tenantOfJwt.equals(requestedTenant)) {
                throw new NotTenantPermissionException(tenantOfJwt, requestedTenant);
            } else {
                return requestedTenant;
            }
        }
    }

}
