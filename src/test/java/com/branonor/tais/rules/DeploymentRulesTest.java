package com.branonor.tais.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branonor.tais.StandInsContextTest;
import com.branonor.tais.config.KnowledgeConfig;
import com.branonor.tais.persistence.model.Concept;
import com.branonor.tais.persistence.model.ErrorConcept;
import com.branonor.tais.persistence.model.ServiceDeployment;
import com.branonor.tais.persistence.model.secret.SecretInfo;
import com.branonor.tais.repository.KnowledgeRepository;
import com.branonor.tais.repository.filter.RulesFilterBuilder;
import com.branonor.tais.senses.service.MarathonSense;
import com.branonor.tais.service.DeployService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import mesosphere.marathon.client.model.v2.VersionedApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.kie.api.runtime.KieSession;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * deployment.drl and resources.drl in a deploy session of KnowledgeConfig, memorized as DeployService
 * does it (a filtered pass, then an unfiltered one), with the hello-web descriptor of the Universe
 * stand-in and the Marathon stand-in.
 */
public class DeploymentRulesTest extends StandInsContextTest {

    @Autowired
    private KnowledgeConfig knowledgeConfig;

    @Autowired
    private KnowledgeRepository knowledgeRepository;

    @Autowired
    private DeployService deployService;

    @Autowired
    private MarathonSense marathonSense;

    @Value("${spring.marathon.url}")
    private String marathonUrl;

    private final String serviceId = "/rules-test/web-" + System.currentTimeMillis();

    private KieSession session;

    @Before
    public void setUp() throws Exception {
        // The descriptors arrive with the first Universe poll, right after start.
        for (int i = 0; i < 60 && !deployService.getServiceConfiguration("hello-web", "basic", "1.0.0").isPresent(); i++) {
            Thread.sleep(1000);
        }
        session = knowledgeConfig.getDefaultSession(SecretInfo.class).get();
    }

    @After
    public void tearDown() {
        session.dispose();
        try {
            new RestTemplate().delete(marathonUrl + "/v2/apps" + serviceId);
        } catch (RestClientException notDeployed) {
            // nothing to remove
        }
    }

    @Test
    public void aDeploymentReachesMarathon() throws Exception {
        ServiceDeployment deployment = helloWeb();

        memorize(deployment, "execution");

        assertEquals(ServiceDeployment.STATE_DEPLOYED, deployment.getDeploymentState());
        assertTrue(knowledgeRepository.findErrors(session).isEmpty());
        VersionedApp app = marathonSense.getRunningApp(serviceId).get();
        assertEquals(0.2, app.getCpus(), 0);
        assertEquals("hi from " + deployment.getServiceId(true), app.getEnv().get("GREETING"));
        assertEquals("hello-web", app.getLabels().get(DeployService.BRANONOR_SERVICE));
    }

    @Test
    public void aDryRunBuildsTheAppAndDeploysNothing() throws Exception {
        ServiceDeployment deployment = helloWeb();

        memorize(deployment, "simulated");

        assertEquals(ServiceDeployment.STATE_EXECUTING_PREREQUISITES, deployment.getDeploymentState());
        assertEquals(serviceId, deployment.getDeployment().getId());
        assertEquals(Double.valueOf(0.2), deployment.getDeployment().getCpus());
        assertFalse(marathonSense.getRunningApp(serviceId).isPresent());
    }

    @Test
    public void aDeploymentWithoutDescriptorEndsWithAnError() {
        ServiceDeployment deployment = new ServiceDeployment(serviceId);
        deployment.setServiceName("no-such-service");
        deployment.setModel("basic");
        deployment.setVersion("1.0.0");
        deployment.setDeploymentState(ServiceDeployment.INITIAL_STATE);

        memorize(deployment, "execution");

        assertEquals(ServiceDeployment.STATE_WITHERRORS, deployment.getDeploymentState());
        List<ErrorConcept> errors = knowledgeRepository.findErrors(session);
        assertEquals(1, errors.size());
        assertEquals(ErrorConcept.DESCRIPTOR_ERROR, errors.get(0).getCode());
    }

    private ServiceDeployment helloWeb() throws Exception {
        return deployService.buildServiceDeployment("hello-web", "basic", "1.0.0", "NONE", serviceId,
                new ObjectMapper().readTree("{\"general\":{\"serviceId\":\"" + serviceId + "\",\"CPUs\":0.2},"
                        + "\"environment\":{\"GREETING\":\"hi from ${SERVICE_ID}\"}}"));
    }

    private void memorize(ServiceDeployment deployment, String ignored) {
        List<Concept> concepts = new ArrayList<>(deployment.getDeploymentParameters());
        concepts.add(deployment);
        knowledgeRepository.memorize(session, concepts, new RulesFilterBuilder().addIgnore(ignored));
        knowledgeRepository.memorize(session, concepts);
    }
}
