/*
 * Replaces ${name} placeholders in strings and whole objects with values from a parameter map, and
 * swaps a configured cluster id to and from the ${CLUSTER_ID} placeholder. A placeholder whose
 * name starts with "__" is evaluated by the JavaScript engine instead, after
 * interpolateFunctionParameters has written the map's values into it as quoted string literals.
 * interpolateObject serializes an object to JSON with the shared mapper, replaces placeholders in
 * that text and reads it back. Unresolved placeholders and failed functions are collected as
 * ErrorConcept entries rather than thrown, and their placeholder text stays in the output. The
 * static methods depend on the cluster id and script engine that postConstruct copies from the
 * Spring bean, so that bean must be created before they are used.
 */
package com.branonor.tais.service.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.branonor.tais.config.ScriptingConfig;
import com.branonor.tais.persistence.model.Concept;
import com.branonor.tais.persistence.model.ErrorConcept;
import com.branonor.tais.persistence.model.GlobalParameter;
import com.branonor.tais.persistence.model.ServiceConfigurationParameter;
import com.branonor.tais.persistence.model.ServiceDeployment;
import com.branonor.tais.persistence.model.ServiceDeploymentParameter;
import com.branonor.tais.persistence.model.service.sso.SSOModel;
import com.branonor.tais.service.model.InterpolationResult;
import com.branonor.tais.service.model.mixins.UUIDRemovedMixin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.script.ScriptException;

import mesosphere.marathon.client.model.v2.Volume;
import mesosphere.marathon.client.model.v2.deserializer.MarathonAppVolumeDeserializer;

import org.kie.api.runtime.KieContext;
import org.kie.api.runtime.rule.QueryResults;
import org.kie.api.runtime.rule.QueryResultsRow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

@Component
@ConfigurationProperties(prefix = "spring.dcos")
public class InterpolationUtils {

    private static final Logger logger = LoggerFactory.getLogger(InterpolationUtils.class);

    /**
     * Shared by every interpolateObject call and configured once in the static block below.
     */
    private static ObjectMapper mapper = new ObjectMapper();

    /**
     * Group 1 is the text between "${" and the first "}" after it, and must be at least one
     * character long, so "${}" never matches and "${a}${b}" gives two matches.
     */
    public static Pattern INTERPOLATED_PATTERN = Pattern.compile("\\$\\{(.+?)\\}");

    /**
     * Placeholder names with this prefix are script expressions, not map keys.
     */
    private static final String FUNCTION_PREFIX = "__";

    @Value("${spring.dcos.cluster.id:}")
    private String dcosClusterId;

    @Autowired
    private ScriptingConfig.JavaScriptEngine scriptBean;

    /**
     * Static copies of the injected fields, set in postConstruct so that static methods can reach
     * them; they are null until then.
     */
    private static String dcosClusterIdValue;

    private static ScriptingConfig.JavaScriptEngine scriptEngine;

    static {
        // addDeserializer returns the module it was called on, so module and simpleModule are the
        // same object.
        SimpleModule module = new SimpleModule();
        SimpleModule simpleModule = module.addDeserializer(
                Volume.class, new MarathonAppVolumeDeserializer());
        // Null properties are left out of the JSON that interpolateObject scans.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.registerModule(simpleModule);
        mapper.addMixIn(Concept.class, UUIDRemovedMixin.class);
    }

    @PostConstruct
    public void postConstruct() {
        // A property with no value gives an empty id, and the cluster-id methods then return their
        // input unchanged.
        dcosClusterIdValue = dcosClusterId;
        scriptEngine = scriptBean;
    }

    /**
     * Turns a concrete value back into template form: with cluster id "c1", "svc-c1" becomes
     * "svc-${CLUSTER_ID}". The value is returned unchanged when either the value or the id has no
     * text.
     */
    public static String interpolateClusterIDToValue(String value) {
        return StringUtils.hasText(value) && StringUtils.hasText(dcosClusterIdValue) ?
                value.replace(dcosClusterIdValue, "${CLUSTER_ID}") : value;
    }

    /**
     * Only a non-null parameter whose type is exactly "string", compared case-sensitively, and
     * that has a default is changed. A default that is not a String fails the cast; the failure is
     * logged and the default is left as it was.
     */
    public static void interpolateParameterWithClusterIdValue(ServiceConfigurationParameter p) {
        if ((p != null) && ("string".equals(p.getType()))) {
            if (p.getDefaultValue() != null) {
                try {
                    p.setDefaultValue(interpolateValueToClusterID((String) p.getDefaultValue()));
                } catch (Exception e) {
                    logger.error("Error processing Name: {}, message:{} ", p.getName(), e.getMessage());
                    logger.debug("Error processing Name", e);
                }
            }
        }
    }

    /**
     * Inverse of interpolateClusterIDToValue: with id "c1", "svc-${CLUSTER_ID}" becomes "svc-c1".
     */
    public static String interpolateValueToClusterID(String value) {
        return StringUtils.hasText(value) && StringUtils.hasText(dcosClusterIdValue) ?
                value.replace("${CLUSTER_ID}", dcosClusterIdValue) : value;
    }

    /**
     * Here the type check ignores case. Every occurrence of serviceId in the default becomes
     * ${SERVICE_ID}, and the default is stored in its String form.
     */
    public static void interpolateServiceIdInDefault(final ServiceConfigurationParameter scp, final String serviceId) {
        if ((scp != null) && ("string".equals(scp.getType().toLowerCase()))) {
            if (scp.getDefaultValue() != null) {
                scp.setDefaultValue(String.valueOf(scp.getDefaultValue()).replace(serviceId, "${SERVICE_ID}"));
            }
        }
    }

    /**
     * Fills the deployment's SSOModel from the SSO section of its service configuration and
     * creates the model if it is absent. With no configuration or no SSO section, nothing changes
     * and the returned list is empty.
     */
    public static List<ErrorConcept> interpolateSsoParameters(ServiceDeployment serviceDeployment,
                                                              Map<String, Object> parametersAndValues) {
        List<ErrorConcept> errors = new ArrayList<>();

        if (serviceDeployment.getServiceConfiguration() != null &&
                serviceDeployment.getServiceConfiguration().getSso() != null) {
            if (serviceDeployment.getSsoModel() == null) {
                serviceDeployment.setSsoModel(new SSOModel());
            }
            serviceDeployment.getSsoModel().setServiceId((String) interpolateValue(serviceDeployment
                    .getServiceConfiguration().getSso().getServiceId(), parametersAndValues, errors));
            serviceDeployment.getSsoModel().setClientId((String) interpolateValue(serviceDeployment
                    .getServiceConfiguration().getSso().getClientId(), parametersAndValues, errors));
            // The secret path is set only when the configured one has text; otherwise the model
            // keeps whatever secret path it already had.
            if (StringUtils.hasText(serviceDeployment.getServiceConfiguration().getSso().getSecretPath())) {
                serviceDeployment.getSsoModel().setSecretPath((String) interpolateValue(serviceDeployment
                        .getServiceConfiguration().getSso().getSecretPath(), parametersAndValues, errors));
            }
        }
        return errors;
    }

    /**
     * Builds the placeholder map from three rule-engine queries. A later put wins on a shared key,
     * so deployment parameters override configuration parameters and global parameters override
     * both.
     */
    @Deprecated
    public static HashMap<String, Object> extractParametersForInterpolation(KieContext kieContext,
                                                                            ServiceDeployment deployment) {

        HashMap<String, Object> parametersAndValues = new HashMap<>();

        QueryResults results = kieContext.getKieRuntime()
                .getQueryResults("findServiceConfigurationParameters",
                        deployment.getServiceConfiguration().getUuid());

        for (QueryResultsRow row : results) {
            ServiceConfigurationParameter scp = (ServiceConfigurationParameter)
                    row.get("findServiceConfigurationParameters");
            // Each configuration parameter can be looked up by both its internal name and its
            // name, using its value or, when that is null, its default.
            parametersAndValues.put(scp.getInternalName(), scp.getValue() != null ?
                    scp.getValue() : scp.getDefaultValue());
            parametersAndValues.put(scp.getName(), scp.getValue() != null ?
                    scp.getValue() : scp.getDefaultValue());
        }
        QueryResults resultsDeploy = kieContext.getKieRuntime()
                .getQueryResults("deploymentParametersByParentUuid", deployment.getUuid());
        for (QueryResultsRow rowDeploy : resultsDeploy) {
            ServiceDeploymentParameter sdp = (ServiceDeploymentParameter)
                    rowDeploy.get("deploymentParametersByParentUuid");
            parametersAndValues.put(sdp.getName(), sdp.getValue());
        }

        QueryResults resultsGP = kieContext.getKieRuntime()
                .getQueryResults("globalParameters");

        for (QueryResultsRow rowGP : resultsGP) {
            GlobalParameter gp = (GlobalParameter) rowGP.get("globalParameters");
            // String.valueOf turns a null global value into the text "null", so that key still
            // resolves to something.
            parametersAndValues.put(gp.getName(), String.valueOf(gp.getValue()));
        }

        return parametersAndValues;
    }

    @Deprecated
    public static HashMap<String, Object> extractParametersForInterpolation(ServiceDeployment deployment) {
        return deployment.extractParametersForInterpolation();
    }

    public static Object interpolateValue(Object value, Map<String, Object> environment) {
        // Same as the three-argument overload, but the collected errors are discarded.
        return interpolateValue(value, environment, new ArrayList<>());
    }

    public static Object interpolateValue(Object value, Map<String, Object> environment, List<ErrorConcept> errors) {
        // Null comes back as null. A value with no resolvable placeholder comes back as the same
        // object; once any placeholder is replaced, the result is a String.
        if (value != null) {
            Matcher matcher = INTERPOLATED_PATTERN.matcher(value.toString());
            // Keyed by the full placeholder text, so a placeholder that appears twice is resolved
            // once and replaced everywhere it occurs.
            HashMap<String, Object> placeholderMap = new HashMap<>();
            while (matcher.find()) {
                if (!isFunction(matcher.group(1))) {
                    placeholderMap.put(matcher.group(0),
                            interpolateValue(environment.get(matcher.group(1)), environment));
                } else {
                    Optional<Object> eval = evalFunction(interpolateFunctionParameters(matcher.group(1), environment));
                    if (eval.isPresent()) {
                        placeholderMap.put(matcher.group(0), eval.get());
                    } else {
                        errors.add(new ErrorConcept(ErrorConcept.GENERAL_ERROR,
                                "Function " + matcher.group(1) + " could not be applied"));
                    }
                }
            }
            // Replacement happens after the scan so the matcher keeps working on the original
            // text. A null resolution leaves its placeholder in place and records an error.
            for (Map.Entry<String, Object> item : placeholderMap.entrySet()) {
                if (item.getValue() != null) {
                    logger.debug("replace key:{}, value:{}", item.getKey(), item.getValue());
                    value = String.valueOf(value).replace(item.getKey(), String.valueOf(item.getValue()));
                } else {
                    logger.warn("cannot interpolate key:{}", item.getKey());
                    errors.add(new ErrorConcept(ErrorConcept.GENERAL_ERROR, "cannot interpolate " + item.getKey()));
                }
            }
        }

        return value;
    }

    /**
     * Serializes the object to JSON, replaces placeholders in the JSON text, and reads the text
     * back into a new object stored in result. The input object itself is not modified.
     */
    public static <T> InterpolationResult<T> interpolateObject(T toInterpolate, Map<String, Object> environment) {
        InterpolationResult<T> result = new InterpolationResult<>();

        try {
            String json = mapper.writeValueAsString(toInterpolate);
            Matcher matcher = INTERPOLATED_PATTERN.matcher(json);
            while (matcher.find()) {
                // For any match of the pattern this equals group 1, with the "${" and "}" markers
                // stripped.
                String variable = matcher.group(0).replace("${", "").replace("}", "");
                if (!isFunction(variable)) {
                    // A key mapped to null counts as missing: the placeholder stays and matching
                    // continues after it.
                    if (environment.containsKey(variable) && environment.get(variable) != null) {
                        logger.debug("replace key:{}, value:{}", variable, environment.get(variable));
                        json = json.replace("${" + variable + "}", String.valueOf(environment.get(variable)));
                        // Matching restarts on the rewritten text, because the old matcher still
                        // refers to the previous string. It restarts where the placeholder began,
                        // so placeholders before it that could not be resolved are not met again.
                        matcher = INTERPOLATED_PATTERN.matcher(json).region(matcher.start(), json.length());
                    } else {
                        logger.warn("cannot interpolate key:{}", variable);
                        result.addError(new ErrorConcept(ErrorConcept.GENERAL_ERROR, "cannot interpolate " + variable));
                    }
                } else {
                    Optional<Object> eval = evalFunction(interpolateFunctionParameters(variable, environment));

                    if (eval.isPresent()) {
                        logger.debug("replace key:{}, value:{}", variable, eval.get());
                        json = json.replace("${" + variable + "}", String.valueOf(eval.get()));
                        // As for plain names, matching restarts where the placeholder began, so
                        // any placeholders inside the inserted result are also found and resolved.
                        matcher = INTERPOLATED_PATTERN.matcher(json).region(matcher.start(), json.length());
                    } else {
                        logger.warn("cannot interpolate key:{}", variable);
                        result.addError(new ErrorConcept(ErrorConcept.GENERAL_ERROR, "cannot interpolate " + variable));
                    }

                }
            }

            boolean continueSearching = true;

            // Jackson writes newlines inside strings as escapes, so a raw newline here can only
            // come from an inserted value; escaping it keeps the JSON string parseable.
            json = json.replace("\n", "\\n");

            // Tries the runtime class first, then each superclass up to Object, and keeps the
            // first class Jackson can read the text into. If none fits, no interpolated object is
            // set and no error is added.
            Class currentClass = toInterpolate.getClass();
            while (continueSearching && currentClass != java.lang.Object.class) {
                try {
                    Object interpolated = mapper.readValue(json, currentClass);
                    result.setInterpolated((T) interpolated);
                    continueSearching = false;
                } catch (Exception e) {
                    currentClass = currentClass.getSuperclass();
                }
            }

        } catch (JsonProcessingException e) {
            // Only serializing the input can raise this exception here, because read failures are
            // caught inside the loop.
            logger.error("Unable to process json for interpolation due to {}", e.getMessage());
            logger.debug("interpolateObject", e);
            result.addError(new ErrorConcept(ErrorConcept.GENERAL_ERROR,
                    "Interpolation failed due to unrecognized json"));
        }

        return result;
    }


    /**
     * False for null; otherwise true when toString() contains at least one ${...} with a non-empty
     * name.
     */
    public static boolean hasInterpolations(Object input) {
        return Optional.ofNullable(input)
                .map(v -> INTERPOLATED_PATTERN.matcher(input.toString()).find())
                .orElse(false);
    }

    /**
     * Assert throws IllegalArgumentException when key has no text; otherwise the input must
     * contain exactly "${key}".
     */
    public static boolean hasInterpolation(Object input, String key) {
        Assert.hasText(key, "'key' must not be empty");

        return hasInterpolations(input)
                && org.apache.commons.lang3.StringUtils.contains(input.toString(), "${" + key + "}");
    }

    /**
     * Null is not a function; any other name is one only if it starts with "__".
     */
    private static boolean isFunction(String expression) {
        return expression != null ? expression.startsWith(FUNCTION_PREFIX) : false;
    }

    /**
     * A ScriptException or a script without a value becomes an empty result.
     */
    private static Optional<Object> evalFunction(String expression) {
        try {
            return Optional.ofNullable(scriptEngine.eval(expression));
        } catch (ScriptException e) {
            logger.error("Error evaluating function for expression {} due to {}", expression, e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Each environment key found anywhere in the expression is replaced by its quoted value,
     * unless the key also appears in single quotes there. Matching is by plain substring, not by
     * identifier, in one pass over the expression that tries the longest keys first, so a value
     * already put in is not searched again. With x = "a'b", "__f(x)" becomes "__f('a\'b')".
     */
    private static String interpolateFunctionParameters(String expression, Map<String, Object> environment) {
        List<String> keys = new ArrayList<>();

        for (Map.Entry<String, Object> entry : environment.entrySet()) {
            String notInterpolable = "'" + entry.getKey() + "'";
            if (expression.contains(entry.getKey()) && !expression.contains(notInterpolable)) {
                keys.add(entry.getKey());
            }
        }
        // Without this return, an empty key list would compile to an empty pattern that matches at
        // every position.
        if (keys.isEmpty()) {
            return expression;
        }

        keys.sort(Comparator.comparingInt(String::length).reversed());
        Matcher matcher = Pattern.compile(keys.stream().map(Pattern::quote).collect(Collectors.joining("|"))).matcher(expression);
        StringBuffer interpolated = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(interpolated,
                    Matcher.quoteReplacement(toScriptStringLiteral(environment.get(matcher.group()))));
        }
        matcher.appendTail(interpolated);

        return interpolated.toString();
    }

    private static String toScriptStringLiteral(Object value) {
        String text = String.valueOf(value);
        StringBuilder literal = new StringBuilder(text.length() + 2).append('\'');
        for (char c : text.toCharArray()) {
            if (c == '\'' || c == '\\') {
                literal.append('\\').append(c);
            } else if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                literal.append(String.format("\\u%04x", (int) c));
            } else {
                literal.append(c);
            }
        }
        return literal.append('\'').toString();
    }
}
