package com.branonor.tais.service;

import com.branonor.tais.helpers.CacheGosec;
import com.branonor.tais.helpers.TenantResolver;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
@Slf4j
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class PermissionService {

    @NonNull
    private CacheGosec cacheGosec;

    @NonNull
    protected TenantResolver tenantResolver;

    /**
     * Check the permission of the specified service against the current tenant
     *
     * @param serviceId     ID of the Mesos's Marathon service.
     * @return whether the service belongs to the current tenant (always true for tenant "NONE").
     */
    public boolean checkPermissionOfService(String serviceId) {

        // A null or blank id fails with IllegalArgumentException before the tenant is resolved.
        Assert.hasText(serviceId, "'serviceID' must not be empty");
        log.debug("Checking permissions of service {}", serviceId);

        String tenant = tenantResolver.getTenant();
        log.debug("Checking permissions of service {} against tenant {}",
            serviceId, tenant);

        if ("NONE".equals(tenant)) return true;

        // Any tenant other than "NONE", including a null one, is decided by the cached tenant
        // membership.
        return cacheGosec.isInTenant(serviceId, tenant);
    }

}
