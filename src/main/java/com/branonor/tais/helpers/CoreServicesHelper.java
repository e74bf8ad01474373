/*
 * Keeps the core-service ids and the core-model regular expressions, both parsed from
 * comma-separated configuration properties. Blank items are dropped and the rest trimmed. Each
 * pattern is compiled once, at construction, so an invalid regex fails bean creation with
 * PatternSyntaxException. isCoreService tests exact, case-sensitive id membership. isCoreModel
 * accepts a model only when some pattern matches the whole string.
 */
package com.branonor.tais.helpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class CoreServicesHelper {

    private final List<String> coreServicesIds;
    private final List<Pattern> coreModelsPatterns;


    public CoreServicesHelper(
            @Value("${spring.core-services.ids}") String commaSeparatedCoreServicesIds,
            @Value("${spring.core-services.models-patterns}") String commaSeparatedCoreModelsPatterns
    ) {
        this.coreServicesIds = commaSeparatedToList(commaSeparatedCoreServicesIds);
        this.coreModelsPatterns = commaSeparatedToList(commaSeparatedCoreModelsPatterns).stream()
                .map(Pattern::compile)
                .collect(Collectors.toList());
    }

    public boolean isCoreService(String id){
        // No null entries are ever stored, so a null id gives false.
        return coreServicesIds.contains(id);
    }

    public boolean isCoreModel(String model){
        // matches() needs the whole string to match: pattern "core-.*" accepts "core-x" but
        // rejects "my-core-x".
        return model != null
                &&
                coreModelsPatterns.stream().anyMatch(pattern -> pattern.matcher(model).matches());
    }

    private static List<String> commaSeparatedToList(String input) {
        // Null input gives null here and so an empty list. Empty tokens are skipped, so " a, ,b "
        // becomes ["a", "b"].
        String[] array = StringUtils.split(input, ',');
        return array == null
                ? Collections.emptyList()
                : Arrays
                .stream(array)
                .map(StringUtils::trimToNull)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }
}
