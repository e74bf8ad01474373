/*
 * Builds a real CacheGosec over a stub GosecService that knows two tenants, t1 and t2, each with
 * one service. It then puts a pre-authenticated t1 caller into the thread-bound
 * SecurityContextHolder. PermissionService and TenantPermissionEvaluator are expected to admit
 * t1's service and refuse t2's. The evaluator is tried with the service given as target and with
 * it taken from the request URL after the operation segment. The context is cleared after each
 * test so the caller cannot reach other tests on the same thread.
 */
package com.branonor.tais.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branonor.tais.helpers.CacheGosec;
import com.branonor.tais.helpers.CoreServicesHelper;
import com.branonor.tais.helpers.ProductionProfileHelper;
import com.branonor.tais.helpers.TenantResolver;
import com.branonor.tais.senses.model.GoSecServiceModel;
import com.branonor.tais.senses.service.GosecService;
import com.branonor.tais.service.PermissionService;

import io.vavr.control.Option;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;

/**
 * A caller of tenant t1 (as WhitelistAuthenticationManager leaves it in the security context) may
 * act on t1's services only; Gosec knows /t1/app in t1 and /t2/app in t2.
 */
public class TenantCheckTest {

    /**
     * The stub below filters this list by getTid for getServices and by getSid for getService, so
     * each tenant sees exactly one service.
     */
    private static final List<GoSecServiceModel> GOSEC = Arrays.asList(
            new GoSecServiceModel("/t1/app", "t1", "app"), new GoSecServiceModel("/t2/app", "t2", "app"));

    private TenantResolver tenantResolver;
    private CacheGosec cacheGosec;
    private Authentication caller;

    @Before
    public void setUp() throws Exception {
        tenantResolver = new TenantResolver();
        tenantResolver.setProfileHelper(new ProductionProfileHelper());
        cacheGosec = new CacheGosec();
        cacheGosec.setGosecEnabled(true);
        // No caller in these tests carries this tenant, so nothing here is admitted as cluster
        // admin.
        cacheGosec.setClusterAdminTenant("NONE");
        cacheGosec.setTenantResolver(tenantResolver);
        cacheGosec.setCoreServicesHelper(new CoreServicesHelper("", ""));
        cacheGosec.setGoSecService(new GosecService() {
            @Override
            public List<String> getTenants() {
                return Arrays.asList("t1", "t2");
            }

            @Override
            public List<GoSecServiceModel> getServices(String tenant) {
                return GOSEC.stream().filter(s -> s.getTid().equals(tenant)).collect(Collectors.toList());
            }

            @Override
            public Option<GoSecServiceModel> getService(String serviceId) {
                return Option.ofOptional(GOSEC.stream().filter(s -> s.getSid().equals(serviceId)).findFirst());
            }
        });
        // Called by hand after every setter, because no Spring container runs the InitializingBean
        // callback here.
        cacheGosec.afterPropertiesSet();

        PreAuthenticatedAuthenticationToken token = new PreAuthenticatedAuthenticationToken("tais-client", "certificate",
                AuthorityUtils.createAuthorityList("ROLE_USER"));
        // The principal is the certificate CN, and the details carry the SSO user and the tenant
        // t1 that the checks compare against.
        token.setDetails(ExtendedWebAuthenticationDetails.builder().cn("admin").tenant("t1").build());
        caller = token;
        SecurityContextHolder.getContext().setAuthentication(caller);
    }

    @After
    public void clearContext() {
        SecurityContextHolder.clearContext();
    }

    @Test
    public void permissionServiceAdmitsOnlyServicesOfTheCallersTenant() {
        // No caller is passed in, so PermissionService has to read the t1 caller from the security
        // context set in setUp.
        PermissionService permissionService = new PermissionService(cacheGosec, tenantResolver);

        assertTrue(permissionService.checkPermissionOfService("/t1/app"));
        assertFalse(permissionService.checkPermissionOfService("/t2/app"));
    }

    @Test
    public void evaluatorAdmitsOnlyServicesOfTheCallersTenant() {
        TenantPermissionEvaluator evaluator = new TenantPermissionEvaluator();
        evaluator.setTenantResolver(tenantResolver);
        evaluator.setCacheGosec(cacheGosec);

        // The target has no leading slash while the Gosec ids do, so "t1/app" is expected to match
        // "/t1/app".
        assertTrue(evaluator.hasPermission(caller, "t1/app", "/update/"));
        assertFalse(evaluator.hasPermission(caller, "t2/app", "/update/"));
    }

    @Test
    public void evaluatorTakesTheServiceFromTheUrlAfterTheOperation() {
        TenantPermissionEvaluator evaluator = new TenantPermissionEvaluator();
        evaluator.setTenantResolver(tenantResolver);
        evaluator.setCacheGosec(cacheGosec);

        // With an empty target, the service comes from the URI after "/checkpermission/". For
        // example, ".../checkpermission/t1/app" yields t1/app, which is admitted, and t2/app is
        // refused.
        evaluator.setRequest(new MockHttpServletRequest("GET", "/diagnostic/gosec/checkpermission/t1/app"));
        assertTrue(evaluator.hasPermission(caller, "", "/checkpermission/"));
        evaluator.setRequest(new MockHttpServletRequest("GET", "/diagnostic/gosec/checkpermission/t2/app"));
        assertFalse(evaluator.hasPermission(caller, "", "/checkpermission/"));
    }
}
