/*
 * Stand-in for the maker's SSO library class com.branonor.sso.service.SsoValidationService (no
 * registry serves that library). It reads the SSO cookie of a request, a JWT signed (HS256) with
 * the secret that the program's JwtSecretVaultService bean reads from Vault, and returns the user
 * its claims (cn, tenant, groups, mail, uid) describe.
 */
package com.branonor.sso.service;

import com.branonor.sso.filter.UserProfile;
import com.branonor.tais.security.JwtSecretVaultService;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Optional;
import java.util.stream.Stream;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SsoValidationService {

    public static final String SSO_COOKIE = "dcos-acs-auth-cookie";

    /**
     * SecurityConfig defines the JwtSecretVaultService bean and injects this service, so the secret
     * service is looked up only when a cookie is checked.
     */
    @Autowired
    private ObjectProvider<JwtSecretVaultService> jwtSecretVaultService;

    /**
     * Null when the request has no SSO cookie. A token that is not signed with the secret, or has
     * expired, throws the parser's JwtException.
     */
    public UserProfile getUserProfileFromCookie(HttpServletRequest request) {
        Optional<Cookie> cookie = Optional.ofNullable(request.getCookies())
                .flatMap(cookies -> Stream.of(cookies).filter(c -> SSO_COOKIE.equals(c.getName())).findFirst());
        if (!cookie.isPresent()) {
            return null;
        }
        String secret = jwtSecretVaultService.getObject().getJwtSecret()
                .orElseThrow(() -> new IllegalStateException("JWT secret not found in Vault"));
        Claims claims = Jwts.parser()
                .setSigningKey(secret.getBytes(StandardCharsets.UTF_8))
                .parseClaimsJws(cookie.get().getValue())
                .getBody();
        return new UserProfile(claims.get("cn", String.class), claims.get("tenant", String.class),
                toGroups(claims.get("groups")), claims.get("mail", String.class), claims.get("uid", String.class));
    }

    private String[] toGroups(Object groups) {
        if (groups instanceof Collection) {
            return ((Collection<?>) groups).stream().map(String::valueOf).toArray(String[]::new);
        }
        return groups == null ? null : String.valueOf(groups).split(",");
    }
}
