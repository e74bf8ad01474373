/*
 * Runs deployment.drl in a KIE session on a deployment whose service has no descriptor. It checks
 * that the deployment ends in the errors state with exactly one descriptor error. setUp first
 * waits until the descriptors have loaded, and each test disposes its session afterwards.
 */
package com.branonor.tais.rules;

import static org.junit.Assert.assertEquals;

import com.branonor.tais.StandInsContextTest;
import com.branonor.tais.config.KnowledgeConfig;
import com.branonor.tais.persistence.model.Concept;
import com.branonor.tais.persistence.model.ErrorConcept;
import com.branonor.tais.persistence.model.ServiceDeployment;
import com.branonor.tais.persistence.model.secret.SecretInfo;
import com.branonor.tais.repository.KnowledgeRepository;
import com.branonor.tais.repository.filter.RulesFilterBuilder;
import com.branonor.tais.service.DeployService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.kie.api.runtime.KieSession;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * deployment.drl in a deploy session of KnowledgeConfig, memorized as DeployService does it (a
 * filtered pass, then an unfiltered one).
 */
public class DeploymentRulesTest extends StandInsContextTest {

    @Autowired
    private KnowledgeConfig knowledgeConfig;

    @Autowired
    private KnowledgeRepository knowledgeRepository;

    @Autowired
    private DeployService deployService;

    /**
     * The timestamp keeps the service id different on every run, so facts from earlier runs do not
     * collide with this one.
     */
    private final String serviceId = "/rules-test/web-" + System.currentTimeMillis();

    private KieSession session;

    @Before
    public void setUp() throws Exception {
        // The descriptors arrive with the first Universe poll, right after start.
        for (int i = 0; i < 60 && !deployService.getServiceConfiguration("hello-web", "basic", "1.0.0").isPresent(); i++) {
            // Polls once a second up to 60 times, about a minute; if the descriptor is still
            // missing, setUp goes on anyway.
            Thread.sleep(1000);
        }
        // get() fails setUp if no session is returned for SecretInfo.class.
        session = knowledgeConfig.getDefaultSession(SecretInfo.class).get();
    }

    @After
    public void tearDown() {
        // Disposing after each test keeps facts from leaking into the next one.
        session.dispose();
    }

    @Test
    public void aDeploymentWithoutDescriptorEndsWithAnError() {
        ServiceDeployment deployment = new ServiceDeployment(serviceId);
        deployment.setServiceName("no-such-service");
        deployment.setModel("basic");
        deployment.setVersion("1.0.0");
        deployment.setDeploymentState(ServiceDeployment.INITIAL_STATE);

        // The rules named "execution" are left out of the first pass.
        memorize(deployment, "execution");

        assertEquals(ServiceDeployment.STATE_WITHERRORS, deployment.getDeploymentState());
        List<ErrorConcept> errors = knowledgeRepository.findErrors(session);
        assertEquals(1, errors.size());
        assertEquals(ErrorConcept.DESCRIPTOR_ERROR, errors.get(0).getCode());
    }

    private void memorize(ServiceDeployment deployment, String ignored) {
        // The deployment's parameters go in first, followed by the deployment itself.
        List<Concept> concepts = new ArrayList<>(deployment.getDeploymentParameters());
        concepts.add(deployment);
        // The first pass skips the ignored rules, and the second pass runs them all over the same
        // facts.
        knowledgeRepository.memorize(session, concepts, new RulesFilterBuilder().addIgnore(ignored));
        knowledgeRepository.memorize(session, concepts);
    }
}
