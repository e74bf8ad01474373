/*
 * Recomputes default values of service configuration parameters during an upgrade, drawing on a
 * deploy value map, global parameters and placeholder interpolation. The source-schema path copies
 * each parameter, then either takes its global parameter value or merges deploy and global values,
 * interpolates and resolves the cluster id. The target-schema path builds a map of parameter names
 * to defaults plus globals, interpolates each copy, lets upgradeParameterValueForTargetSchema
 * override it with a global or deploy value, then resolves the cluster id. Both list methods work
 * on copies made with BeanUtils.copyProperties, so the input parameters are not given new
 * defaults.
 */
package com.branonor.tais.service;

import com.branonor.tais.persistence.model.ErrorConcept;
import com.branonor.tais.persistence.model.GlobalParameter;
import com.branonor.tais.persistence.model.Parameter;
import com.branonor.tais.persistence.model.ServiceConfigurationParameter;
import com.branonor.tais.service.util.InterpolationUtils;
import com.branonor.tais.service.util.TypeInferenceUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.util.StringUtils;

/**
 * Util methods for upgrades module.
 */
public class UpgradeUtils {

    private static final Logger logger = LoggerFactory.getLogger(UpgradeUtils.class);

    /** Update service configuration parameters for target schema using deploy.json or global parameters default values.
     * @param  p p
     * @param  deployMap deployMap
     * @param  globalsMap globalsMap
     * @throws IOException IOException
     */
    public static void upgradeParameterValueForTargetSchema(ServiceConfigurationParameter p, Map<String, Object> deployMap, Map<String, Object> globalsMap) throws IOException {
        if (p != null) {
            if (!"SERVICE_ID".equals(p.getInternalName())) {
                // A global wins only when the name has text, globalsMap holds a non-null entry for
                // it and the parameter has no enum values; parameters with enum values fall
                // through to the deploy map.
                if (StringUtils.hasText(p.getGlobalParameter()) && globalsMap != null && globalsMap.get(p.getGlobalParameter()) != null && (p.getEnumValues() == null || p.getEnumValues().length == 0)) {
                    GlobalParameter gp = (GlobalParameter) globalsMap.get(p.getGlobalParameter());
                    p.setDefaultValue((gp != null) ? gp.getValue() : TypeInferenceUtils.getObjectValue(p));
                } else if (deployMap.containsKey(p.getInternalName()) && !p.getReadOnly()) {
                    // Deploy values apply only to parameters not marked read-only and only when
                    // the key is present, even if its value is null.
                    p.setDefaultValue(TypeInferenceUtils.getObjectValue(p.getType(), deployMap.get(p.getInternalName())));
                }
            } else {
                // SERVICE_ID ignores globals and the read-only flag and always takes its value
                // from deployMap, converted to the parameter's type.
                p.setDefaultValue(TypeInferenceUtils.getObjectValue(p.getType(), deployMap.get(p.getInternalName())));
            }
        }

    }

    /**Update service configuration parameters list for source schema using deploy.json.
     * @param  deployMap deployMap
     * @param  parameterList parameterList
     * @param  globalsMap globalsMap
     * @return List List
     * @throws IOException IOException
     */
    public static List<ServiceConfigurationParameter> upgradeParameterValueForSourceSchema(List<ServiceConfigurationParameter> parameterList, Map<String, Object> deployMap, Map<String, Object> globalsMap) throws IOException {
        List<ServiceConfigurationParameter> parameters = new ArrayList<>();
        if (parameterList != null) {
            // A parameter whose update throws IOException is logged and left out, so the result
            // can be shorter than parameterList; a null list gives an empty list.
            parameterList.stream().forEach(p -> {
                try {
                    parameters.add(updateAndInterpolateDefaultValueForSourceSchema(deployMap, globalsMap, p));
                } catch (IOException e) {
                    logger.error("Error updating parameters for target schema for source, message:{}", e.getMessage());
                    logger.debug("Error updating parameters for target schema for source", e);
                }
            });
        }
        return parameters;
    }

    private static ServiceConfigurationParameter updateAndInterpolateDefaultValueForSourceSchema(Map<String, Object> dm, Map<String, Object> gm, ServiceConfigurationParameter p) throws IOException {
        ServiceConfigurationParameter up = new ServiceConfigurationParameter();
        BeanUtils.copyProperties(p, up);
        if (org.springframework.util.StringUtils.hasText(up.getGlobalParameter()) && gm != null && gm.get(up.getGlobalParameter()) != null && (up.getEnumValues() == null || up.getEnumValues().length == 0)) {
            GlobalParameter gp = (GlobalParameter) gm.get(up.getGlobalParameter());
            up.setDefaultValue((gp != null) ? gp.getValue() : TypeInferenceUtils.getObjectValue(up));
        } else {
            // Deploy values go in first and globals are put after them, so a global with the same
            // key overrides the deploy entry.
            Map<String, Object> interpolationValuesMap = new HashMap<>();
            interpolationValuesMap.putAll(dm);
            //Global params is optional
            if (gm != null) {
                gm.entrySet().stream()
                        .forEach(e -> interpolationValuesMap.put(e.getKey(), ((GlobalParameter) e.getValue()).getValue()));
            }

            // A non-null deploy value under the internal name replaces the copied default before
            // interpolation, so placeholders inside deploy values are resolved too.
            if (dm.get(up.getInternalName()) != null) {
                up.setDefaultValue(TypeInferenceUtils.getObjectValue(up.getType(), dm.get(up.getInternalName())));
            }

            if (up.getDefaultValue() != null) {
                // The matcher scans the default as it stood before the loop, so interpolation
                // reruns once per placeholder found there, each pass feeding the previous result
                // back in; errors from each pass go to a fresh list that is not kept.
                Matcher matcher = InterpolationUtils.INTERPOLATED_PATTERN.matcher(up.getDefaultValue().toString());
                while (matcher.find()) {
                    up.setDefaultValue(InterpolationUtils.interpolateValue(up.getDefaultValue(), interpolationValuesMap, new ArrayList<>()));
                }
            }

            InterpolationUtils.interpolateParameterWithClusterIdValue(up);
        }
        return up;
    }

    /**interpolateAndUpdateValuesInTargetSchema
     * @param  deployParameterMap deployParameterMap
     * @param  serviceParameterList serviceParameterList
     * @param  globalParamsMap globalParamsMap
     * @return List List
     */
    public static List<ServiceConfigurationParameter> interpolateAndUpdateValuesInTargetSchema(Map<String, Object> deployParameterMap,
            List<ServiceConfigurationParameter> serviceParameterList, Map<String, Object> globalParamsMap) {
        List<ServiceConfigurationParameter> interpolatedList = new ArrayList<>();
        List<ErrorConcept> errors = new ArrayList<>();
        // Only parameters with a non-blank name and a default whose string form is non-empty are
        // mapped; two such parameters sharing a name make Collectors.toMap throw
        // IllegalStateException.
        Map<String, Object> interpolationValueMap = serviceParameterList.stream()
                .filter(p -> StringUtils.hasText(p.getName()))
                .filter(p -> Objects.nonNull(p.getDefaultValue()))
                .filter(p -> !String.valueOf(p.getDefaultValue()).isEmpty())
                .collect(Collectors.toMap(Parameter::getName, ServiceConfigurationParameter::getDefaultValue));

        //Global params is optional
        if (globalParamsMap != null) {
            // Globals are put after parameter defaults, so a global of the same name overrides
            // that default.
            globalParamsMap.entrySet().stream()
                    .forEach(e -> interpolationValueMap.put(e.getKey(), ((GlobalParameter) e.getValue()).getValue()));
        }

        //interpolate values
        //update with deploy values if interpolation remains
        //interpolate clusterId value
        serviceParameterList.stream().forEach(p -> {
            // Interpolation comes first, then global or deploy overrides, then the cluster id, so
            // a global or deploy value replaces whatever interpolation produced.
            ServiceConfigurationParameter cloned = interpolateDefaultValueForTargetUpgradeSchema(deployParameterMap, errors, interpolationValueMap, p);
            //apply global or deploy values
            try {
                upgradeParameterValueForTargetSchema(cloned, deployParameterMap, globalParamsMap);
            } catch (IOException e) {
                logger.error("Error processing parameter " + p.getName() + " on upgrade target schema, message: {}", e.getMessage());
                logger.debug("Error processing parameter " + p.getName() + " on upgrade target schema", e);
                // Unlike the source-schema path, an IOException here aborts the whole call instead
                // of dropping one parameter.
                throw new UncheckedIOException(e);
            }
            //Interpolation of cluster id
            InterpolationUtils.interpolateParameterWithClusterIdValue(cloned);
            interpolatedList.add(cloned);
        });
        return interpolatedList;
    }

    private static ServiceConfigurationParameter interpolateDefaultValueForTargetUpgradeSchema(Map<String, Object> deployParameterMap, List<ErrorConcept> errors, Map<String, Object> interpolationValueMap, ServiceConfigurationParameter p) {
        Object value = p.getDefaultValue();

        ServiceConfigurationParameter cloned = new ServiceConfigurationParameter();
        BeanUtils.copyProperties(p, cloned);
        cloned.setDefaultValue(InterpolationUtils.interpolateValue(value, interpolationValueMap, errors));
        // String.valueOf turns a null default into the text "null", so the pattern test does not
        // fail on null.
        Matcher matcher = InterpolationUtils.INTERPOLATED_PATTERN.matcher(String.valueOf(cloned.getDefaultValue()));
        while (matcher.find()) {
            // When a placeholder survives, a non-null deploy value stored under the parameter's
            // name, not its internal name, replaces the default; repeating per match assigns the
            // same value, so the effect is one replacement.
            Object deployValue = deployParameterMap.get(p.getName());
            if (deployValue != null) {
                cloned.setDefaultValue(deployValue);
            }
        }
        return cloned;
    }

}
