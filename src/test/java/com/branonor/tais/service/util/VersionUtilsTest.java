/*
 * Checks VersionUtils and VersionComparator on semver ordering, release strings and version format
 * checks.
 */
package com.branonor.tais.service.util;

import com.branonor.tais.service.exception.SemVerCompliantException;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class VersionUtilsTest {

    @Test
    public void semverOrderPutsNonSemverFirstOrLast() {
        List<String> versions = Arrays.asList("1.10.0", "base", "1.2.0", "1.2.0-SNAPSHOT");
        // Both orders are ascending and numeric, so 1.10.0 follows 1.2.0 and the SNAPSHOT
        // pre-release comes before 1.2.0; the flag puts the non-semver base first when true and
        // last when false.
        assertEquals(Arrays.asList("base", "1.2.0-SNAPSHOT", "1.2.0", "1.10.0"),
                versions.stream().sorted(new VersionComparator(true)).collect(Collectors.toList()));
        assertEquals(Arrays.asList("1.2.0-SNAPSHOT", "1.2.0", "1.10.0", "base"),
                versions.stream().sorted(new VersionComparator(false)).collect(Collectors.toList()));
    }

    @Test
    public void releaseRules() {
        assertTrue(VersionUtils.versionInRelease("1.4", "1.4.12"));
        assertFalse(VersionUtils.versionInRelease("1.4", "1.5.0"));
        // A leading zero makes the release invalid.
        assertFalse(VersionUtils.isValidRelease("01.2"));
        assertEquals("2.3", VersionUtils.toRelease("2.3.7-beta"));
    }

    @Test(expected = SemVerCompliantException.class)
    public void nonSemverIsRejected() throws SemVerCompliantException {
        // A version with only two parts is not semver, so this throws.
        VersionUtils.checkVersionFormat("1.0");
    }
}
