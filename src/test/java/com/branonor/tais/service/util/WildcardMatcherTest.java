package com.branonor.tais.service.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WildcardMatcherTest {

    @Test
    public void starAndQuestionMarkMatchTheWholeName() {
        WildcardMatcher matcher = new WildcardMatcher("*.marathon.mesos");
        assertTrue(matcher.matches("tais.marathon.mesos"));
        assertTrue(new WildcardMatcher("node-?").matches("node-1"));
    }

    @Test
    public void othersDoNotMatch() {
        WildcardMatcher matcher = new WildcardMatcher("*.marathon.mesos");
        // '.' is no regex wildcard, and the whole name must match.
        assertFalse(matcher.matches("tais-marathon-mesos"));
        assertFalse(matcher.matches("tais.marathon.mesos.evil"));
        assertFalse(new WildcardMatcher("node-?").matches("node-12"));
    }
}
