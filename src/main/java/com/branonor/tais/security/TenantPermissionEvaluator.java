package com.branonor.tais.security;

import com.branonor.tais.helpers.CacheGosec;
import com.branonor.tais.helpers.TenantResolver;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.security.access.PermissionEvaluator;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.springframework.web.context.WebApplicationContext;

/**
 * Permission evaluator to determine if the current request belongs to the same tenant as the service to be deployed.
 */
@Component
@Scope(value = WebApplicationContext.SCOPE_REQUEST, proxyMode = ScopedProxyMode.TARGET_CLASS)
public class TenantPermissionEvaluator implements PermissionEvaluator {

    /**
     * The constant log.
     */
    private static final Logger log = LoggerFactory.getLogger(TenantPermissionEvaluator.class);

    /**
     * tenant resolver.
     */
    private TenantResolver tenantResolver;

    /**
     * cache tenant to service dependency to GoSec system.
     */
    private CacheGosec cacheGosec;

    /**
     * HttpServletRequest.
     */
    private HttpServletRequest request;

    /**
     * Setter to be able inject HttpServletRequest object.
     *
     * @param request the request
     */
    @Autowired
    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    /**
     * Setter to be able inject {@link TenantResolver} object.
     *
     * @param tenantResolver the tenant resolver
     */
    @Autowired
    public void setTenantResolver(TenantResolver tenantResolver) {
        this.tenantResolver = tenantResolver;
    }

    /**
     * Setter to be able inject {@link CacheGosec} object.
     *
     * @param cacheGosec {@link CacheGosec}
     */
    @Autowired
    public void setCacheGosec(CacheGosec cacheGosec) {
        this.cacheGosec = cacheGosec;
    }

    /**
     * Extracts service id from operation and check the permission.
     *
     * @param auth        has no sense
     * @param serviceId   the serviceId could be no defined.
     * @param operation the operation to do in the service, this string is used to extract the service id if not exists.
     * @return True if serviceId and operation is allowed
     */
    @Override
    public boolean hasPermission(Authentication auth, Object serviceId, Object operation) {
        try {
            Assert.notNull(operation, "'operation' must not be null");

            if (StringUtils.isEmpty(serviceId)) {
                String myServiceId = extractServiceIdFromUrl(operation.toString());
                return checkPermissionOfService(myServiceId, operation.toString());
            } else {
                String path = String.valueOf(serviceId).startsWith("/") ? String.valueOf(serviceId)
                        : "/".concat(String.valueOf(serviceId));
                return checkPermissionOfService(path, operation.toString());
            }
        } catch (Exception e) {
            log.warn("Error on hasPermission, message:{}", e.getMessage());
            log.debug("Error on hasPermission", e);
            return false;
        }
    }

    /**
     * Always returns false.
     *
     * @param auth       Authentication
     * @param targetId   the target Id
     * @param targetType the target type
     * @param permission the Object permission
     * @return false
     */
    @Override
    public boolean hasPermission(Authentication auth, Serializable targetId, String targetType, Object permission) {
        return false;
    }

    /**
     * Checks if some service is allowed for the Operation performed.
     *
     * @param serviceId serviceId to check.
     * @param operation operation name to check.
     * @return True if allowed.
     */
    private boolean checkPermissionOfService(String serviceId, String operation) {
        log.debug("Checking permissions of service {} and operation {}", serviceId, operation);
        if ("NONE".equals(tenantResolver.getTenant())) {
            return true;
        } else {
            String tenantOfService = cacheGosec.getTenantOfService(serviceId);
            if (StringUtils.isEmpty(tenantOfService)) {
                log.debug("tenant of service:{} , not found", serviceId);
                return false;
            }
            String tenant = tenantOfService;
            try {
                tenant = tenantResolver.getTenant(tenantOfService);
                if (!tenantOfService.equals(tenant)) {
                    log.warn("Security issue, tenant not equals:{} and {}", tenant, tenantOfService);
                    return false;
                }
            } catch (Exception e) {
                log.debug("Exception on hasPermission: {}", e.getMessage());
                return false;
            }

            log.debug("Check hasPermission serviceId:{}, permission:{}, currentTenant:{}", serviceId, operation, tenant);
            return cacheGosec.isInTenant(serviceId, tenant);
        }
    }

    /**
     * Extracts the serviceid from the url if not exists like in case of use a user to serviceID dependency.
     *
     * @param operation operation to be performed on service.
     * @return serviceid string.
     */
    private String extractServiceIdFromUrl(String operation) {
        //localhost:9002/api/deployments/upgrade/barrio/service
        String formatOperation = formatOperationName(operation);
        String url = request.getRequestURL().toString();
        int index = url.indexOf(formatOperation) + formatOperation.length();
        String path = url.substring(index, url.length());
        return path.startsWith("/") ? path : "/".concat(path);
    }

    /**
     * Extract the serviceid name of the operation.
     *
     * @param operation operation name.
     * @return the name with the format.
     */
    private String formatOperationName(String operation) {
        String formatOperation = operation;
        formatOperation = formatForUpgrade(formatOperation);
        if (!formatOperation.endsWith("/"))
            formatOperation = formatOperation.concat("/");
        if (!formatOperation.startsWith("/"))
            formatOperation = "/".concat(formatOperation);
        return formatOperation;
    }

    /**
     * Extracts the name of the serviceid in an upgrade operation.
     *
     * @param formatOperation operation to be performed.
     * @return the serviceid of upgrade operation.
     *
     */
    private String formatForUpgrade(String formatOperation) {
        if (!formatOperation.contains("upgrade"))
            return formatOperation;

        String url = request.getRequestURL().toString();
        int indexInit = url.indexOf(formatOperation);
        int index = indexInit + formatOperation.length();
        for (int count = 0; count < 3; count++) {
            index = url.indexOf('/', index + 1);
        }
        return url.substring(indexInit, index);
    }

}
