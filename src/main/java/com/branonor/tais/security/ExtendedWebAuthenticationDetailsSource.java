/*
 * Builds authentication details for each request: it always records the remote address and session
 * id, and adds cn, groups, mail, tenant and uid when the SSO service can read a user profile from
 * the request's cookie.
 */
package com.branonor.tais.security;

import com.branonor.sso.service.SsoValidationService;

import io.vavr.API;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.security.authentication.AuthenticationDetailsSource;
import org.springframework.security.web.authentication.WebAuthenticationDetails;

/**
 * AuthenticationDetailsSource Factory to obtain user info from Branonor cookie for a given request and from the remote
 * IP address and session Id.
 */
@RequiredArgsConstructor
@Slf4j
public class ExtendedWebAuthenticationDetailsSource implements
        AuthenticationDetailsSource<HttpServletRequest, ExtendedWebAuthenticationDetails> {

    /**
     * SSO validation service to manage Branonor cookies.
     */
    @NonNull
    private SsoValidationService ssoValidationService;

    @Override
    public ExtendedWebAuthenticationDetails buildDetails(HttpServletRequest request) {

        // Spring's standard details object supplies the remote address and session id used by both
        // branches below.
        WebAuthenticationDetails webAuthenticationDetails = new WebAuthenticationDetails(request);
        // Any exception from the cookie lookup, or a null profile, becomes an empty Optional, so a
        // missing or unreadable cookie yields details with only address and session id, leaving
        // cn, groups, mail, tenant and uid null instead of failing the request.
        ExtendedWebAuthenticationDetails details = API.Try(() -> this.ssoValidationService.getUserProfileFromCookie(request))
                .map(Optional::ofNullable)
                .getOrElse(Optional::empty)
                .map(up -> ExtendedWebAuthenticationDetails.builder()
                        .cn(up.getCn())
                        .groups(up.getGroups())
                        .mail(up.getMail())
                        .remoteAddress(webAuthenticationDetails.getRemoteAddress())
                        .sessionId(webAuthenticationDetails.getSessionId())
                        .tenant(up.getTenant())
                        .uid(up.getUid())
                        .build())
                .orElseGet(() -> ExtendedWebAuthenticationDetails.builder()
                        .remoteAddress(webAuthenticationDetails.getRemoteAddress())
                        .sessionId(webAuthenticationDetails.getSessionId())
                        .build());
        log.debug("Authentication details: {}", details);

        return details;
    }

}
