package com.branonor.tais.repository.filter;

import com.github.zafarkhaja.semver.Version;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.kie.api.runtime.rule.AgendaFilter;
import org.kie.api.runtime.rule.Match;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Filter builder to select the rules that should be loaded
 * in the current configuration
 *      - When property with name "ignoreWhen" is present the rule is skipped
 *          When its value is contained in the ignore list
 *
 *      - When property with name "version" should be executed
 *          When in this parameter comes a number and tais
 *          version is the same
 *          OR when version is into range
 */
@Data
public class RulesFilterBuilder implements AgendaFilter {

    private final Logger log = LoggerFactory.getLogger(getClass());

    public static final String IGNORE_WHEN = "ignoreWhen";
    public static final String VERSION_TAG = "version";

    private List<String> ignoreList = new ArrayList<>();

    private String currentVersion;

    public RulesFilterBuilder addIgnore(String ignore) {
        ignoreList.add(ignore);
        return this;
    }

    @Override
    public boolean accept(Match activation) {
        // Rules without metadata have nothing to filter on, so they always run.
        Map<String, Object> metaData = activation.getRule().getMetaData();
        if (metaData == null || metaData.isEmpty())
            return true;

        // The ignore check comes before the version check, so an ignored rule is skipped even when
        // its version matches.
        if (isInIgnore(metaData)) {
            return false;
        }

        return checkVersion(metaData);
    }

    private boolean checkVersion(Map<String, Object> metaData) {
        if (!metaData.containsKey(VERSION_TAG))
            return true;
        // A rule that carries a version tag is rejected while no current version is set. Rules
        // without the tag still run.
        if (StringUtils.isEmpty(currentVersion))
            return false;
        return checkVersion(metaData.get(VERSION_TAG).toString());
    }

    private boolean checkVersion(String ruleVersion) {
        // An exact string match is accepted without parsing. Any other value is treated as a range
        // expression for Version.satisfies.
        if (currentVersion.equals(ruleVersion))
            return true;
        else {
            return checkRange(ruleVersion);
        }
    }

    private boolean checkRange(String ruleVersion) {
        try {
            Version v = Version.valueOf(currentVersion);
            return v.satisfies(ruleVersion);
        } catch (Exception e) {
            log.error("Error on check range: {}, current version: {}, message: {} ",
                    ruleVersion, currentVersion, e.getMessage());
            log.debug("Error on check range", e);
            return false;
        }

    }

    private boolean isInIgnore(Map<String, Object> metaData) {

        // The raw metadata value is compared by equals, so a value that is not a String never
        // matches an ignore entry.
        return metaData.containsKey(IGNORE_WHEN) && ignoreList.contains(metaData.get(IGNORE_WHEN));
    }
}
