package com.branonor.tais.service.util;

import com.github.zafarkhaja.semver.Version;
import com.branonor.tais.service.exception.SemVerCompliantException;

import java.util.Optional;
import java.util.regex.Pattern;

import org.springframework.util.Assert;

public class VersionUtils {

    /**
     * Matches MAJOR.MINOR with no leading zeros, and matches() requires the whole string. "0.5"
     * and "10.2" pass, while "01.2" and "1.2.3" fail.
     */
    private static final Pattern RELEASE_PATTERN = Pattern.compile("([0-9]|[1-9]\\d+)\\.([0-9]|[1-9]\\d+)");

    /**
     * Any parse failure is rethrown as SemVerCompliantException. The message includes the rejected
     * string and the original exception is kept as the cause.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static void checkVersionFormat(final String version)
                                                                    throws SemVerCompliantException {
        try {
            //check if version is semver compliant
            Version.valueOf(version);
        } catch (Exception e) {
            throw new SemVerCompliantException("Version [" + version + "] is not semver compliant. Go to https://semver"
                + ".org/ for further information", e);
        }
    }

    /** Check if version is semver compliant
     */
    public static void checkVersionFormat(final String... versions)
                                                                    throws SemVerCompliantException {

        // Stops at the first invalid version. An empty argument list passes.
        for (String version: versions) {
            checkVersionFormat(version);
        }
    }

    /**
     * Checks if a version is valid using semantic version check
     *
     * @param version
     * @return true if the version is valid, or false otherwise
     */
    public static boolean isValid(final String version) {
        // Returns false for null or malformed input and never throws.
        try {
            //check if version is semver compliant
            Version.valueOf(version);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks if a string is a valid mayor.minor format
     *
     * @param release
     * @return true if the release is not null and is following the mayor.minor format
     */
    public static boolean isValidRelease(final String release) {
        return Optional
                .ofNullable(release)
                .map((r) -> RELEASE_PATTERN.matcher(r).matches())
                .orElse(false);
    }

    /**
     * Checks if version is included the release.
     *
     * @param release release to use
     * @param version version to check
     * @return true if the {@code version} is included in the release
     */
    public static boolean versionInRelease(String release, String version) {
        // A failed assertion throws IllegalArgumentException. Release "1.4" includes "1.4.0-rc1"
        // and "1.4.12" but not "1.5.0". Pre-release and build parts are ignored.
        Assert.isTrue(isValidRelease(release), "'release' must have the MAJOR.MINOR format");
        Assert.isTrue(isValid(version), "'version' must have semantic versioning format");

        // Appending ".0" makes the already-validated MAJOR.MINOR string a parseable semver.
        Version releaseBaseVersion = Version.valueOf(release+".0");
        Version parsedVersion = Version.valueOf(version);

        return releaseBaseVersion.getMajorVersion() == parsedVersion.getMajorVersion() &&
                       releaseBaseVersion.getMinorVersion() == parsedVersion.getMinorVersion();
    }

    /**
     * The patch, pre-release and build parts are dropped, so "2.3.7-beta" gives "2.3".
     */
    public static String toRelease(String version) {
        Assert.isTrue(isValid(version), "'version' must have semantic versioning format");

        Version semver = Version.valueOf(version);

        return semver.getMajorVersion() + "." + semver.getMinorVersion();
    }

    public static String toRelease(Version version) {
        Assert.notNull(version, "'version' must not be null");

        return version.getMajorVersion() + "." + version.getMinorVersion();
    }

    /**
     * "1.4" gives 1.4.0, the lowest plain version of that release.
     */
    public static Version releaseToVersion(String release) {
        Assert.isTrue(isValidRelease(release), "'release' must have the MAJOR.MINOR format");

        return Version.valueOf(release+".0");
    }
}
