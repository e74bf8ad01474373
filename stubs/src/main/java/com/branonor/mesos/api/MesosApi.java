/*
 * Stand-in for the maker's Mesos client library class com.branonor.mesos.api.MesosApi (no
 * registry serves that library): reads the Mesos master's state (/frameworks, /slaves) and calls
 * its operator endpoints (/teardown, /unreserve).
 */
package com.branonor.mesos.api;

import com.branonor.mesos.api.framework.MesosFramework;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import okhttp3.FormBody;

public class MesosApi {

    private static final String[] FRAMEWORK_LISTS = {"frameworks", "completed_frameworks"};

    private static final String[] TASK_LISTS = {"tasks", "completed_tasks", "unreachable_tasks"};

    private final ApiClient api;

    public MesosApi(ApiClient api) {
        this.api = api;
    }

    /**
     * The framework of that name among the active frameworks, or among the completed ones: there a
     * name reinstalled several times has several, and the one that unregistered last is taken.
     */
    public Optional<MesosFramework> findFrameworkByName(String name, boolean completed) {
        return elements(api.getJson("frameworks").path(completed ? "completed_frameworks" : "frameworks"))
                .filter(framework -> name.equals(framework.path("name").asText()))
                .reduce((first, later) -> later.path("unregistered_time").asDouble()
                        >= first.path("unregistered_time").asDouble() ? later : first)
                .map(framework -> api.convert(framework, MesosFramework.class));
    }

    /**
     * POST /teardown (form frameworkId); true when the master accepts it.
     */
    public boolean teardown(String frameworkId) {
        return api.call(api.request(api.url("teardown").build())
                .post(new FormBody.Builder().add("frameworkId", frameworkId).build())
                .build()).isSuccessful();
    }

    /**
     * Agents that ran tasks of the framework (active, completed or unreachable ones). Empty when no
     * framework, active or completed, has that id.
     */
    public Optional<String[]> findSlavesForFramework(String frameworkId) {
        JsonNode frameworks = api.getJson("frameworks");
        return Stream.of(FRAMEWORK_LISTS)
                .flatMap(list -> elements(frameworks.path(list)))
                .filter(framework -> frameworkId.equals(framework.path("id").asText()))
                .findFirst()
                .map(framework -> Stream.of(TASK_LISTS)
                        .flatMap(list -> elements(framework.path(list)))
                        .map(task -> task.path("slave_id").asText())
                        .filter(slaveId -> !slaveId.isEmpty())
                        .distinct()
                        .toArray(String[]::new));
    }

    /**
     * The resources reserved for the role on the agent (its reserved_resources_full), each as the
     * JSON that /unreserve takes.
     */
    public String[] findResourcesFor(String role, String slaveId) {
        return elements(api.getJson("slaves").path("slaves"))
                .filter(slave -> slaveId.equals(slave.path("id").asText()))
                .flatMap(slave -> elements(slave.path("reserved_resources_full").path(role)))
                .map(JsonNode::toString)
                .toArray(String[]::new);
    }

    /**
     * POST /unreserve (form slaveId, resources=[resource]); the HTTP status code.
     */
    public int unreserveResourceFor(String slaveId, String resource) {
        return api.call(api.request(api.url("unreserve").build())
                .post(new FormBody.Builder()
                        .add("slaveId", slaveId)
                        .add("resources", "[" + resource + "]")
                        .build())
                .build()).code;
    }

    /**
     * http://{agent hostname}:{port} of the running task with that name whose discovery info names
     * a port portName.
     */
    public Optional<String> findApiEndpoint(String taskName, String portName) {
        Optional<JsonNode[]> taskAndPort = elements(api.getJson("frameworks").path("frameworks"))
                .flatMap(framework -> elements(framework.path("tasks")))
                .filter(task -> taskName.equals(task.path("name").asText()))
                .filter(task -> "TASK_RUNNING".equals(task.path("state").asText()))
                .flatMap(task -> elements(task.path("discovery").path("ports").path("ports"))
                        .filter(port -> portName.equals(port.path("name").asText()))
                        .map(port -> new JsonNode[]{task, port}))
                .findFirst();
        if (!taskAndPort.isPresent()) {
            return Optional.empty();
        }
        String slaveId = taskAndPort.get()[0].path("slave_id").asText();
        int port = taskAndPort.get()[1].path("number").asInt();
        return elements(api.getJson("slaves").path("slaves"))
                .filter(slave -> slaveId.equals(slave.path("id").asText()))
                .map(slave -> "http://" + slave.path("hostname").asText() + ":" + port)
                .findFirst();
    }

    private static Stream<JsonNode> elements(JsonNode array) {
        List<JsonNode> nodes = new ArrayList<>();
        array.elements().forEachRemaining(nodes::add);
        return nodes.stream();
    }
}
