/*
 * Calls the static methods of UpgradeUtils directly, with no Spring context. Each test builds
 * parameters through parameter() and a map of deployed values keyed by internal name. It also uses
 * the globals map from globals(), which sets globals.logLevel to WARN. The assertions show which
 * value each method picked: the global, the deployed one or the parameter's own default.
 */
package com.branonor.tais.service;

import static org.junit.Assert.assertEquals;

import com.branonor.tais.persistence.model.GlobalParameter;
import com.branonor.tais.persistence.model.ServiceConfigurationParameter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The values the upgrade and migrate forms take from the running app, the global parameters and
 * the descriptors.
 */
public class UpgradeUtilsTest {

    /**
     * Sets the internal name, which is the key the deployed values are looked up by; the display
     * name can differ, as with SERVICE_ID and serviceId, and the third test interpolates by that
     * display name.
     */
    private static ServiceConfigurationParameter parameter(String internalName, String name, String type, Object defaultValue) {
        ServiceConfigurationParameter parameter = new ServiceConfigurationParameter(name, name, "", type, false, false, false,
                defaultValue);
        parameter.setInternalName(internalName);
        return parameter;
    }

    /**
     * A new map on each call keeps any change a method makes to it out of the next call.
     */
    private static Map<String, Object> globals() {
        Map<String, Object> globals = new HashMap<>();
        globals.put("globals.logLevel", new GlobalParameter("globals.logLevel", "WARN"));
        return globals;
    }

    @Test
    public void aTargetParameterTakesTheGlobalTheDeployedOrItsOwnValue() throws Exception {
        Map<String, Object> deployed = new HashMap<>();
        deployed.put("SERVICE_ID", "/web");
        deployed.put("MEM", "96");
        deployed.put("LOG_LEVEL", "DEBUG");
        deployed.put("LEVEL", "DEBUG");
        deployed.put("PORT", "81");
        ServiceConfigurationParameter serviceId = parameter("SERVICE_ID", "serviceId", "string", "web");
        serviceId.setReadOnly(true);
        ServiceConfigurationParameter mem = parameter("MEM", "MEM", "number", 128);
        ServiceConfigurationParameter global = parameter("LOG_LEVEL", "LOG_LEVEL", "string", "INFO");
        global.setGlobalParameter("globals.logLevel");
        ServiceConfigurationParameter globalWithEnum = parameter("LEVEL", "LEVEL", "string", "INFO");
        globalWithEnum.setGlobalParameter("globals.logLevel");
        globalWithEnum.setEnumValues(new String[] {"DEBUG", "INFO", "WARN"});
        ServiceConfigurationParameter readOnly = parameter("PORT", "PORT", "number", 80);
        readOnly.setReadOnly(true);
        ServiceConfigurationParameter added = parameter("ACCESS_LOG", "ACCESS_LOG", "boolean", true);

        // The method changes each parameter in place, so the asserts below read the same objects.
        for (ServiceConfigurationParameter p : Arrays.asList(serviceId, mem, global, globalWithEnum, readOnly, added)) {
            UpgradeUtils.upgradeParameterValueForTargetSchema(p, deployed, globals());
        }

        // Read-only SERVICE_ID still takes the deployed /web, while read-only PORT keeps 80
        // despite the deployed 81; the deployed "96" of a number parameter becomes the Integer 96.
        assertEquals("/web", serviceId.getDefaultValue());
        assertEquals(96, mem.getDefaultValue());
        // A global parameter takes WARN from globals over the deployed DEBUG, but with enum values
        // set the deployed DEBUG wins; ACCESS_LOG, absent from the deployed map, keeps true.
        assertEquals("WARN", global.getDefaultValue());
        assertEquals("DEBUG", globalWithEnum.getDefaultValue());
        assertEquals(80, readOnly.getDefaultValue());
        assertEquals(true, added.getDefaultValue());
    }

    @Test
    public void aSourceParameterIsACopyWithTheDeployedValueAndItsPlaceholdersResolved() throws Exception {
        Map<String, Object> deployed = new HashMap<>();
        deployed.put("SERVICE_ID", "/web");
        deployed.put("MEM", "96");
        ServiceConfigurationParameter mem = parameter("MEM", "MEM", "number", 64);
        ServiceConfigurationParameter greeting = parameter("GREETING", "GREETING", "string", "hello from ${SERVICE_ID}");
        ServiceConfigurationParameter global = parameter("LOG_LEVEL", "LOG_LEVEL", "string", "INFO");
        global.setGlobalParameter("globals.logLevel");

        // Returns new parameters: the copy shows the deployed 96 while mem keeps 64, and
        // ${SERVICE_ID} resolves by internal name to /web.
        List<ServiceConfigurationParameter> source = UpgradeUtils.upgradeParameterValueForSourceSchema(
                Arrays.asList(mem, greeting, global), deployed, globals());

        assertEquals(96, source.get(0).getDefaultValue());
        assertEquals(64, mem.getDefaultValue());
        assertEquals("hello from /web", source.get(1).getDefaultValue());
        assertEquals("WARN", source.get(2).getDefaultValue());
    }

    @Test
    public void targetDefaultsAreResolvedAgainstTheOtherDefaultsThenOverriddenByTheDeployedValues() {
        Map<String, Object> deployed = new HashMap<>();
        deployed.put("SERVICE_ID", "/web");
        deployed.put("PORT", "81");
        List<ServiceConfigurationParameter> target = UpgradeUtils.interpolateAndUpdateValuesInTargetSchema(deployed,
                Arrays.asList(parameter("SERVICE_ID", "serviceId", "string", "web"),
                        parameter("PORT", "port", "number", 80),
                        parameter("URL", "url", "string", "http://${serviceId}:${port}")),
                Collections.emptyMap());

        assertEquals("/web", target.get(0).getDefaultValue());
        assertEquals(81, target.get(1).getDefaultValue());
        assertEquals("http://web:80", target.get(2).getDefaultValue());
    }
}
