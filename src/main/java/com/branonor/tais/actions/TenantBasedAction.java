/*
 * Lets callers read and set the tenant an action works for.
 */
package com.branonor.tais.actions;

public interface TenantBasedAction {

    String getTenant();

    void setTenant(String tenant);

}
