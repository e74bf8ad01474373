/*
 * Obtains SSO login tokens and caches them per tenant key, so repeated calls reuse one login until
 * the entry expires. afterPropertiesSet builds the cache after Spring has injected the settings,
 * and the cache loader performs the login on a miss. getAdminToken reads the "NONE" key, and
 * clearAdminToken evicts it to force a new login on the next read.
 */
package com.branonor.tais.senses.config.oauth;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.branonor.mesos.auth.SSOTokenResolver;
import com.branonor.tais.senses.service.VaultSense;

import io.vavr.control.Try;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 *
 * Class that takes care of managing the authentication of the calls to the ACS.
 * Tokens are cached per tenant; an "admin" token is provided to talk with the ACS.
 *
 */
@Component
public class SingleSignOnTokenResolver implements InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(SingleSignOnTokenResolver.class);

    private LoadingCache<String, String> tokenByTenant;

    @Value("${spring.sso.url}")
    private String ssoUrl;

    @Value("${spring.sso.httpClient.readtimeout:30000}")
    private long readtimeout;

    @Value("${spring.sso.httpClient.connectiontimeout:30000}")
    private long connTimeout;

    @Value("${spring.sso.token.renewal-ttl:60000}")
    private long renewalTtl;

    @Autowired
    private VaultSense vault;

    @Override
    public void afterPropertiesSet() throws Exception {
        // Entries expire renewalTtl ms after they were loaded, so with the default of 60000 a
        // token is reused for at most one minute before the next lookup logs in again.
        this.tokenByTenant = CacheBuilder.newBuilder()
                .expireAfterWrite(renewalTtl, TimeUnit.MILLISECONDS)
                .build(new CacheLoader<String, String>() {
                    @Override
                    public String load(String tenant) throws Exception {
                        log.debug("Regenerating token for tenant {}", tenant);
                        // Each load builds a fresh resolver with the Vault credentials as read at
                        // that moment, and the token is taken only after authenticate returns.
                        SSOTokenResolver tokenResolver = getTokenResolver(tenant);
                        tokenResolver.authenticate();
                        return tokenResolver.getToken();
                    }
                });
    }

    private SSOTokenResolver getTokenResolver(String tenant) {
        return new SSOTokenResolver(tenant, ssoUrl.concat("/login?firstUser=false"),
                vault.getSingleSignOnUser(), vault.getSingleSignOnPassword(), connTimeout, readtimeout);
    }

    public Optional<String> getAdminToken() {
        // Any failure of the lookup, such as a login error raised inside the loader, is turned
        // into an empty Optional rather than thrown.
        return Try.of(() -> tokenByTenant.get("NONE"))
                .map(Optional::of)
                .getOrElse(Optional.empty());
    }

    /**
     * Drops the cached admin token, so the next getAdminToken logs in again.
     */
    public void clearAdminToken() {
        tokenByTenant.invalidate("NONE");
    }
}
