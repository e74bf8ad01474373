/*
 * Loads a fixed Mesos state into MesosService and stubs MarathonSense with the single app
 * /grp/app. It then checks what DeploymentsService.findDeployedApp returns. The task list holds
 * the app's live scheduler task from the "marathon" framework, then the tasks of the framework
 * app.grp, then the completed scheduler task. The health filter and paging work on that list, and
 * getTotalTasks counts the filtered tasks, not all of them. UniverseService is replaced so that no
 * descriptor model is found for the app.
 */
package com.branonor.tais.service;

import static org.junit.Assert.assertEquals;

import com.branonor.tais.controller.model.UniverseServiceModel;
import com.branonor.tais.controller.model.deployments.DeployedApp;
import com.branonor.tais.controller.model.deployments.DeployedTask;
import com.branonor.tais.senses.service.MarathonSense;
import com.branonor.tais.service.model.ServiceHealthFilterEnum;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import mesosphere.marathon.client.model.v2.VersionedApp;

import org.junit.Before;
import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * One deployment /grp/app, healthy in Marathon, whose tasks come from the Mesos cache: its
 * scheduler task on the "marathon" framework (running, healthy 1) and a killed one (healthy 0),
 * and the tasks of its own framework "app.grp" (healthy 2: one running, one staging).
 */
public class DeploymentsServiceTest {

    /**
     * The scheduler tasks are named app.grp, which ties them to /grp/app, while fw-a's tasks carry
     * their own names. Two tasks are running, one staging and one killed.
     */
    private static final String MESOS = "{\"frameworks\":["
            + "{\"id\":\"fw-m\",\"name\":\"marathon\","
            + "\"tasks\":[" + task("sched-1", "app.grp", "fw-m", "TASK_RUNNING") + "],"
            + "\"completed_tasks\":[" + task("sched-0", "app.grp", "fw-m", "TASK_KILLED") + "]},"
            + "{\"id\":\"fw-a\",\"name\":\"app.grp\",\"tasks\":["
            + task("node-0", "node-0", "fw-a", "TASK_RUNNING") + "," + task("node-1", "node-1", "fw-a", "TASK_STAGING")
            + "],\"completed_tasks\":[]}],"
            + "\"completed_frameworks\":[]}";

    private DeploymentsService service;

    /**
     * Each task gets 0.5 cpus, 64 mem, agent S0 and a single status equal to its state, so state
     * and last status never disagree.
     */
    private static String task(String id, String name, String framework, String state) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"framework_id\":\"" + framework
                + "\",\"slave_id\":\"S0\",\"state\":\"" + state + "\",\"resources\":{\"cpus\":0.5,\"mem\":64},"
                + "\"statuses\":[{\"state\":\"" + state + "\",\"timestamp\":1528891394.5}]}";
    }

    /**
     * Marathon reports the app as one instance running and healthy, with nothing staged or
     * unhealthy.
     */
    private static VersionedApp app(String id, Map<String, String> labels) {
        VersionedApp app = new VersionedApp();
        app.setId(id);
        app.setLabels(labels);
        app.setInstances(1);
        app.setTasksRunning(1);
        app.setTasksHealthy(1);
        app.setTasksStaged(0);
        app.setTasksUnhealthy(0);
        return app;
    }

    @Before
    public void setUp() throws Exception {
        Map<String, String> labels = new HashMap<>();
        // The labels give a service name, model and version for the descriptor lookup, which the
        // stub below answers with nothing.
        labels.put("BRANONOR_SERVICE", "svc");
        labels.put("BRANONOR_SERVICE_MODEL", "basic");
        labels.put("BRANONOR_SERVICE_VERSION", "1.0.0");
        List<VersionedApp> apps = Arrays.asList(app("/grp/app", labels));

        MesosService mesos = new MesosService();
        // Feeds the parsed state straight into the cache in place of a fetch from Mesos.
        mesos.updateMesosJson(new ObjectMapper().readTree(MESOS));

        service = new DeploymentsService();
        service.setMesos(mesos);
        service.setMarathonSense(new MarathonSense() {
            @Override
            public List<VersionedApp> getRunningApps() {
                return apps;
            }

            @Override
            public Optional<VersionedApp> getRunningApp(String appId) {
                return apps.stream().filter(a -> a.getId().equals(appId)).findFirst();
            }
        });
        // The field is set by reflection because it has no setter here. The stub returns no model
        // for any lookup.
        ReflectionTestUtils.setField(service, "universeService", new UniverseService() {
            @Override
            public Optional<UniverseServiceModel> getService(String serviceName, String model, String version) {
                return Optional.empty();
            }
        });
    }

    /**
     * The second argument is always false here. Pages are numbered from 1, as the paging test
     * below shows.
     */
    private List<String> ids(String instanceName, int page, int size, ServiceHealthFilterEnum filter) {
        return service.findDeployedApp(instanceName, false, page, size, filter).get().getTasks().stream()
                .map(DeployedTask::getId).collect(Collectors.toList());
    }

    @Test
    public void healthFilterKeepsHealthyOrRunningTasksAndCountsWhatItKeeps() {
        assertEquals(Arrays.asList("sched-1", "node-0", "node-1", "sched-0"), ids("/grp/app", 1, 10, ServiceHealthFilterEnum.ALL));
        // Running tasks pass the HEALTHY filter, and the staging node-1 and the killed sched-0 do
        // not.
        assertEquals(Arrays.asList("sched-1", "node-0"), ids("/grp/app", 1, 10, ServiceHealthFilterEnum.HEALTHY));
        assertEquals(Arrays.asList("node-1", "sched-0"), ids("/grp/app", 1, 10, ServiceHealthFilterEnum.UNHEALTHY));
        // Two tasks pass UNHEALTHY, so the total is 2, not the 4 tasks of the deployment.
        assertEquals(2, service.findDeployedApp("/grp/app", false, 1, 10, ServiceHealthFilterEnum.UNHEALTHY).get().getTotalTasks());
    }

    @Test
    public void pagesAreCutFromTheFilteredTasks() {
        // With size 3, page 2 skips the first three of four tasks and leaves only sched-0, so
        // pages start at 1. Below, page 2 of size 1 over the two unhealthy tasks is sched-0, still
        // with a total of 2.
        assertEquals(Arrays.asList("sched-0"), ids("/grp/app", 2, 3, ServiceHealthFilterEnum.ALL));
        DeployedApp secondUnhealthy = service.findDeployedApp("/grp/app", false, 2, 1, ServiceHealthFilterEnum.UNHEALTHY).get();
        assertEquals("sched-0", secondUnhealthy.getTasks().get(0).getId());
        assertEquals(2, secondUnhealthy.getTotalTasks());
        // An unknown app id gives an empty Optional rather than an exception.
        assertEquals(Optional.empty(), service.findDeployedApp("/grp/none", false, 1, 10, ServiceHealthFilterEnum.ALL));
    }
}
