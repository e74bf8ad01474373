/*
 * Immutable, serializable holder for a request's remote address and session id plus the SSO user
 * profile fields; Lombok generates the getters, equals, toString and a builder, and the
 * package-private all-args constructor backs that builder.
 */
package com.branonor.tais.security;

import java.io.Serializable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Value;

/**
 * Web authentication details extended to deal with Branonor SSO.
 */
@Value
@NoArgsConstructor(force = true, access = AccessLevel.PRIVATE)
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
public class ExtendedWebAuthenticationDetails implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String remoteAddress;
        private final String sessionId;
        private final String cn;
        private final String tenant;
        private final String[] groups;
        private final String mail;
        private final String uid;

}
