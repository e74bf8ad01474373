/*
 * Sets up web security for the service, switched on by the security flag in BrainProperties. With
 * the flag on, sessions are stateless, CSRF is off, health and metrics paths are open, and the
 * admin paths need ROLE_CLUSTER_ADMIN. Every other request needs authentication, which comes from
 * an X.509 client-certificate filter. That filter gets its request details from an SSO-aware
 * details source and its decision from a whitelist manager built from comma-separated property
 * lists. With the flag off, only stateless sessions and disabled CSRF are applied.
 */
package com.branonor.tais.config;

import com.branonor.sso.service.SsoValidationService;
import com.branonor.tais.security.ExtendedWebAuthenticationDetailsSource;
import com.branonor.tais.security.JwtSecretVaultService;
import com.branonor.tais.security.WhitelistAuthenticationManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationDetailsSource;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.ObjectPostProcessor;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.authentication.preauth.x509.X509AuthenticationFilter;
import org.springframework.vault.core.VaultTemplate;

@Configuration
@EnableWebSecurity
public class SecurityConfig extends WebSecurityConfigurerAdapter {

    @Value("${spring.sso.active: false}")
    private Boolean ssoActive;
    @Autowired
    private SsoValidationService ssoValidationService;

    @Autowired
    protected BrainProperties appProperties;
    @Autowired
    protected ObjectPostProcessor<Object> objectPostProcessor;

    @Override
    protected void configure(HttpSecurity http) throws Exception {

        // Ant matchers are checked in declaration order and the first match wins, so anyRequest
        // has to stay last.
        if (appProperties.getService().isSecurity()) {
            http.
                    csrf().disable()
                    .sessionManagement()
                    .sessionCreationPolicy(SessionCreationPolicy.STATELESS)
                    .and()
                    .authorizeRequests()
                    .antMatchers("/prometheus").permitAll()
                    .antMatchers("/health").permitAll()
                    .antMatchers("/secrets").hasAuthority("ROLE_CLUSTER_ADMIN")
                    .antMatchers("/secrets/**").hasAuthority("ROLE_CLUSTER_ADMIN")
                    .antMatchers("/installer").hasAuthority("ROLE_CLUSTER_ADMIN")
                    .antMatchers("/installer/**").hasAuthority("ROLE_CLUSTER_ADMIN")
                    .antMatchers("/diagnostic").hasAuthority("ROLE_CLUSTER_ADMIN")
                    .antMatchers("/diagnostic/**").hasAuthority("ROLE_CLUSTER_ADMIN")
                    .antMatchers("/deployments").hasAuthority("ROLE_CLUSTER_ADMIN")
                    .antMatchers("/deployments/**").hasAuthority("ROLE_CLUSTER_ADMIN")
                    .anyRequest().authenticated()
                    .and()
                    .x509()
                    .x509AuthenticationFilter(x509AuthenticationFilter());
        } else {
            // No authorization rules or certificate filter are added in this branch.
            http
                    .csrf().disable()
                    .sessionManagement()
                    .sessionCreationPolicy(SessionCreationPolicy.STATELESS);
        }
    }

    @Bean
    public JwtSecretVaultService jwtSecretVaultService(VaultTemplate vaultTemplate) {
        // The JWT secret comes from Vault through the injected VaultTemplate, at the path set in
        // the service properties.
        return new JwtSecretVaultService(vaultTemplate, appProperties.getService().getJwtSecretPath());
    }

    /**
     * A new filter instance is built each time this is called, wired to the details source and the
     * whitelist manager below.
     */
    private X509AuthenticationFilter x509AuthenticationFilter() throws Exception {
        X509AuthenticationFilter x509AuthenticationFilter = new X509AuthenticationFilter();
        x509AuthenticationFilter.setAuthenticationDetailsSource(authenticationDetailsSource());
        // This resolves to the override below, so certificates are judged by the whitelist manager
        // rather than the adapter's default manager.
        x509AuthenticationFilter.setAuthenticationManager(authenticationManager());
        return x509AuthenticationFilter;
    }

    private AuthenticationDetailsSource<HttpServletRequest, ?> authenticationDetailsSource() {
        return new ExtendedWebAuthenticationDetailsSource(ssoValidationService);
    }

    /**
     * Overrides the adapter's manager with one built from the authorized list, the full-authorized
     * list and the cluster admin tenant.
     */
    protected AuthenticationManager authenticationManager() throws Exception {
        return new WhitelistAuthenticationManager(commaSeparatedListToList(appProperties.getService().getAuthorized()),
                commaSeparatedListToList(appProperties.getService().getFullAuthorized()),
                appProperties.getService().getClusterAdminTenant());
    }

    /**
     * Splits on commas, trims each entry and drops blank ones, so " a, ,b " becomes [a, b]. A null
     * input gives an empty list.
     */
    private List<String> commaSeparatedListToList(String commaSeparatedList) {
        return Optional.ofNullable(commaSeparatedList)
                        .map(wl -> wl.split(","))
                        .map(Arrays::asList)
                        .map(l -> l.stream().map(StringUtils::trimToNull).filter(Objects::nonNull).collect(Collectors.toList()))
                        .orElse(Collections.emptyList());
    }
}
