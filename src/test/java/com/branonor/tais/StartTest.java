/*
 * Checks that the application starts against the configured hosts with /health UP. It also checks
 * that two profile-dependent setups work with an Environment that has no active profile: the
 * initialize method of SSORegistryService, and the cookie-mode Marathon clients of
 * MarathonSenseConfiguration.
 */
package com.branonor.tais;

import com.branonor.tais.senses.config.oauth.SingleSignOnTokenResolver;
import com.branonor.tais.senses.config.oauth.cookie.EosAuthentication;
import com.branonor.tais.senses.config.oauth.cookie.MarathonSenseConfiguration;
import com.branonor.tais.senses.service.SSORegistryService;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class StartTest extends StandInsContextTest {

    @Autowired
    private Environment environment;

    @Autowired
    private SSORegistryService ssoRegistryService;

    @Autowired
    private EosAuthentication eosAuthentication;

    @Autowired
    private SingleSignOnTokenResolver tokenResolver;

    @Test
    public void contextStartsAgainstTheStandInsAndHealthIsUp() {
        JsonNode health = rest.getForObject("/health", JsonNode.class);
        assertEquals("UP", health.get("status").asText());
    }

    @Test
    public void theBeansThatLookAtTheProfileAlsoStartWithNoActiveProfile() throws Exception {
        // A MockEnvironment has no active profile; only spring.sso.url is copied from the real
        // environment.
        MockEnvironment noProfile = new MockEnvironment().withProperty("spring.sso.url", environment.getProperty("spring.sso.url"));
        // Unwraps any proxy, so the field set below belongs to the bean itself.
        SSORegistryService registry = AopTestUtils.getTargetObject(ssoRegistryService);
        ReflectionTestUtils.setField(registry, "env", noProfile);
        try {
            ReflectionTestUtils.invokeMethod(registry, "initialize");
        } finally {
            // Puts the real environment back for the other tests of the shared context.
            ReflectionTestUtils.setField(registry, "env", environment);
        }

        // The Marathon clients of the cookie mode (spring.marathon.security.auth.basic=false).
        MarathonSenseConfiguration cookieMode = new MarathonSenseConfiguration();
        // A fresh instance outside the context, so nothing injects its fields and they are set by
        // reflection.
        ReflectionTestUtils.setField(cookieMode, "env", noProfile);
        ReflectionTestUtils.setField(cookieMode, "eosAuthentication", eosAuthentication);
        ReflectionTestUtils.setField(cookieMode, "singleSignOnTokenResolver", tokenResolver);
        assertNotNull(cookieMode.marathonRestClient());
        assertNotNull(cookieMode.marathonClient());
    }
}
