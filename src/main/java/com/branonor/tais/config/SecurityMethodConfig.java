/*
 * Turns on pre- and post-invocation method security and routes hasPermission checks in those
 * expressions to a TenantPermissionEvaluator. The evaluator is fetched through an ObjectFactory
 * when the expression handler is built, not at injection time.
 */
package com.branonor.tais.config;

import com.branonor.tais.security.TenantPermissionEvaluator;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.access.expression.method.DefaultMethodSecurityExpressionHandler;
import org.springframework.security.access.expression.method.MethodSecurityExpressionHandler;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.method.configuration.GlobalMethodSecurityConfiguration;

@Configuration
@EnableGlobalMethodSecurity(prePostEnabled = true)
public class SecurityMethodConfig extends GlobalMethodSecurityConfiguration {

    /**
     * Holding a factory instead of the evaluator lets this configuration be created before the
     * evaluator bean exists. The lookup happens only when getObject is called.
     */
    private ObjectFactory<TenantPermissionEvaluator> tenantPermissionEvaluatorFactory;

    @Override
    protected MethodSecurityExpressionHandler createExpressionHandler() {
        DefaultMethodSecurityExpressionHandler expressionHandler = new DefaultMethodSecurityExpressionHandler();
        // Without this evaluator, hasPermission expressions would fall back to the default
        // evaluator.
        expressionHandler.setPermissionEvaluator(tenantPermissionEvaluatorFactory.getObject());
        return expressionHandler;
    }

    @Autowired
    public void setTenantPermissionEvaluatorFactory(ObjectFactory<TenantPermissionEvaluator> tenantPermissionEvaluatorFactory) {
        this.tenantPermissionEvaluatorFactory = tenantPermissionEvaluatorFactory;
    }
}
