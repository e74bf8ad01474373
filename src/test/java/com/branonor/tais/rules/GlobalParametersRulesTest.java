/*
 * Runs globalParameters.drl in a default session of KnowledgeConfig. Two global parameters and two
 * descriptor parameters bound to them are memorized in one call, and the test checks that each
 * descriptor parameter took its global's enum values or default value.
 */
package com.branonor.tais.rules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.branonor.tais.StandInsContextTest;
import com.branonor.tais.config.KnowledgeConfig;
import com.branonor.tais.persistence.model.GlobalParameter;
import com.branonor.tais.persistence.model.ServiceConfigurationParameter;
import com.branonor.tais.repository.KnowledgeRepository;

import java.util.Arrays;

import org.junit.Test;
import org.kie.api.runtime.KieSession;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * globalParameters.drl in a session of KnowledgeConfig: descriptor parameters bound to global
 * parameters take their values from them.
 */
public class GlobalParametersRulesTest extends StandInsContextTest {

    @Autowired
    private KnowledgeConfig knowledgeConfig;

    @Autowired
    private KnowledgeRepository knowledgeRepository;

    @Test
    public void parametersTakeTheValuesOfTheirGlobals() {
        // get() fails the test if no default session is returned.
        KieSession session = knowledgeConfig.getDefaultSession().get();
        // This global has no default, only the enum values to be copied.
        GlobalParameter networks = new GlobalParameter("rules-test.network", null);
        networks.setEnumValues(new String[] {"net-a", "net-b"});
        // This global carries only a default value, "TEST.REALM".
        GlobalParameter realm = new GlobalParameter("rules-test.realm", "TEST.REALM");
        ServiceConfigurationParameter networkName = parameter("NETWORK_NAME", "rules-test.network");
        ServiceConfigurationParameter realmName = parameter("REALM", "rules-test.realm");

        // All four facts go in together, so the rules see each parameter with its global in the
        // same pass.
        knowledgeRepository.memorize(session, Arrays.asList(networks, realm, networkName, realmName));

        // NETWORK_NAME gets both enum values of rules-test.network, in the same order.
        assertArrayEquals(new String[] {"net-a", "net-b"}, networkName.getEnumValues());
        assertEquals("TEST.REALM", realmName.getDefaultValue());
        session.dispose();
    }

    /**
     * Builds a parameter whose second constructor argument is the lowercased internal name, binds
     * it to the named global and gives every parameter the same parent.
     */
    private ServiceConfigurationParameter parameter(String internalName, String global) {
        ServiceConfigurationParameter parameter = new ServiceConfigurationParameter(internalName, internalName.toLowerCase(), internalName);
        parameter.setGlobalParameter(global);
        parameter.setParent("sc-rules-test");
        return parameter;
    }
}
