/*
 * Checks that Jackson binds descriptor JSON to the right model subtypes for prerequisites, health
 * checks, actions and container runners. It also checks that writing those subtypes and reading
 * them back gives equal objects. The list TypeReferences carry the element base type into both
 * reading and writing.
 */
package com.branonor.tais.persistence.model;

import com.branonor.tais.persistence.model.service.action.Action;
import com.branonor.tais.persistence.model.service.action.RestAction;
import com.branonor.tais.persistence.model.service.action.SchedulerAction;
import com.branonor.tais.persistence.model.service.container.DockerRunner;
import com.branonor.tais.persistence.model.service.container.ServiceContainer;
import com.branonor.tais.persistence.model.service.healthCheck.HealthCheckCommand;
import com.branonor.tais.persistence.model.service.healthCheck.HealthCheckHTTP;
import com.branonor.tais.persistence.model.service.healthCheck.ServiceHealthCheck;
import com.branonor.tais.persistence.model.service.prerequisites.Prerequisite;
import com.branonor.tais.persistence.model.service.prerequisites.PrerequisiteDiscovery;
import com.branonor.tais.persistence.model.service.prerequisites.PrerequisiteInfo;
import com.branonor.tais.persistence.model.service.prerequisites.PrerequisiteRest;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.Test;
import org.springframework.http.HttpMethod;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Descriptor fragments name their subtypes by "type" (or "typeClass" for runners).
 */
public class DescriptorJsonTest {

    /**
     * The anonymous subclass keeps the generic element type at runtime; reading with a plain List
     * class would lose it and give maps instead of Prerequisite objects.
     */
    private static final TypeReference<List<Prerequisite>> PREREQUISITES = new TypeReference<List<Prerequisite>>() { };
    private static final TypeReference<List<Action>> ACTIONS = new TypeReference<List<Action>>() { };

    /**
     * A plain ObjectMapper with no modules or settings, so choosing the subtype rests on the model
     * classes alone.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    public void descriptorFragmentsBindToTheirSubtypes() throws Exception {
        // The second element has no "type" and still comes back as a PrerequisiteInfo, so that is
        // the type used when none is named.
        List<Prerequisite> prerequisites = mapper.readValue("["
                + "{\"type\":\"prerequisiteDiscovery\",\"serviceName\":\"zookeeper\",\"tags\":[\"zk\"]},"
                + "{\"title\":\"Read this first\"},"
                + "{\"type\":\"prerequisiteRest\",\"verb\":\"GET\",\"path\":\"http://host/ready\",\"expect\":[200]}]",
                PREREQUISITES);
        assertEquals(Arrays.asList(PrerequisiteDiscovery.class, PrerequisiteInfo.class, PrerequisiteRest.class),
                Arrays.asList(prerequisites.get(0).getClass(), prerequisites.get(1).getClass(),
                        prerequisites.get(2).getClass()));
        assertEquals(Arrays.asList("zk"), ((PrerequisiteDiscovery) prerequisites.get(0)).getTags());
        // The string "GET" binds to the HttpMethod enum constant.
        assertEquals(HttpMethod.GET, ((PrerequisiteRest) prerequisites.get(2)).getVerb());

        // ServiceHealthCheck is an object holding the subtyped checks under "healthChecks", not a
        // bare list.
        ServiceHealthCheck healthChecks = mapper.readValue("{\"healthChecks\":["
                + "{\"type\":\"healthCheckHTTP\",\"path\":\"/health\",\"portIndex\":0},"
                + "{\"type\":\"healthCheckCommand\",\"value\":\"exit 0\"}]}", ServiceHealthCheck.class);
        assertEquals("/health", ((HealthCheckHTTP) healthChecks.getHealthChecks().get(0)).getPath());
        assertTrue(healthChecks.getHealthChecks().get(1) instanceof HealthCheckCommand);
        // toMarathonHealthCheck keeps the list order, and the command check at index 1 maps to
        // protocol "COMMAND".
        assertEquals("COMMAND", healthChecks.toMarathonHealthCheck().get(1).getProtocol());

        // "evaluate" is kept as the plain string "true", not turned into a boolean.
        List<Action> actions = mapper.readValue("["
                + "{\"type\":\"restAction\",\"verb\":\"POST\",\"path\":\"http://host/init\",\"expect\":[201],"
                + "\"evaluate\":\"true\"},"
                + "{\"type\":\"schedulerAction\",\"verb\":\"POST\",\"path\":\"/v1/init\"}]", ACTIONS);
        assertEquals(RestAction.class, actions.get(0).getClass());
        assertEquals("true", ((RestAction) actions.get(0)).getEvaluate());
        assertEquals(SchedulerAction.class, actions.get(1).getClass());

        // Runners are chosen by their fully qualified class name under "typeClass", not by a short
        // name under "type".
        ServiceContainer container = mapper.readValue("{\"runners\":[{\"typeClass\":"
                + "\"com.branonor.tais.persistence.model.service.container.DockerRunner\",\"image\":\"nginx\"}]}",
                ServiceContainer.class);
        assertEquals("nginx", ((DockerRunner) container.getRunners().get(0)).getImage());
    }

    @Test
    public void writtenSubtypesReadBackAsTheSameSubtypes() throws Exception {
        PrerequisiteDiscovery discovery = new PrerequisiteDiscovery();
        discovery.setServiceName("zookeeper");
        List<Prerequisite> prerequisites = Arrays.asList(discovery, new PrerequisiteInfo("Read", "this"));
        // writerFor with the list type writes the type id into each element; a plain
        // writeValueAsString sees only the erased List and may leave them out.
        String json = mapper.writerFor(PREREQUISITES).writeValueAsString(prerequisites);
        // Equality here depends on each subtype's equals over the fields that were written.
        assertEquals(prerequisites, mapper.readValue(json, PREREQUISITES));

        HealthCheckHTTP http = new HealthCheckHTTP();
        http.setPath("/health");
        ServiceHealthCheck healthChecks = new ServiceHealthCheck();
        healthChecks.addHealthCheck(http);
        // ServiceHealthCheck is not a generic root, so a plain write keeps the element type ids.
        assertEquals(healthChecks,
                mapper.readValue(mapper.writeValueAsString(healthChecks), ServiceHealthCheck.class));

        List<Action> actions = Arrays.asList(new RestAction(HttpMethod.PUT, "http://host/x", 204));
        assertEquals(actions, mapper.readValue(mapper.writerFor(ACTIONS).writeValueAsString(actions), ACTIONS));
    }
}
