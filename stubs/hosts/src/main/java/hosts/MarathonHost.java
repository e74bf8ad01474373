/*
 * Serves Marathon's v2 app and deployment routes from the shared Cluster state, holding the
 * Cluster monitor for every read or change. create and update check the spec and fill its defaults
 * before handing it to Cluster. Cluster returns the Deployment whose id goes into the response
 * body and the Marathon-Deployment-Id header. An app with a running deployment refuses changes
 * unless force=true is given.
 */
package hosts;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Stands in for Marathon's REST API v2 (port 18080): apps created, read, updated or scaled,
 * restarted, destroyed and listed, with their tasks and deployments, kept in {@link Cluster}.
 * Tasks become running (and healthy when the app has health checks) when the deployment ends.
 */
final class MarathonHost extends Host {

    private static final Pattern SEGMENT =
            Pattern.compile("^(([a-z0-9]|[a-z0-9][a-z0-9\\-]*[a-z0-9])\\.)*([a-z0-9]|[a-z0-9][a-z0-9\\-]*[a-z0-9])$");

    private final Cluster c = Cluster.INSTANCE;

    MarathonHost() {
        super("marathon", 18080);
        route("GET", "/v2/apps/?", this::list);
        route("POST", "/v2/apps/?", req -> create(req.json()));
        route("GET", "/v2/apps/(.+)/tasks", req -> tasks(req.group(1)));
        route("POST", "/v2/apps/(.+)/restart", req -> restart(req.group(1), req));
        route("GET", "/v2/apps/(.+)", req -> get(req.group(1)));
        route("PUT", "/v2/apps(/.*)?", req -> update(req.group(1), req));
        route("DELETE", "/v2/apps/(.+)", req -> destroy(req.group(1)));
        route("GET", "/v2/deployments/?", req -> deployments());
    }

    private Res list(Req req) {
        boolean withTasks = req.query.getOrDefault("embed", "").contains("tasks");
        synchronized (c) {
            ArrayNode apps = Util.arr();
            c.apps.values().forEach(a -> apps.add(render(a, withTasks)));
            return Res.ok(Util.obj().set("apps", apps));
        }
    }

    private Res get(String id) {
        synchronized (c) {
            Cluster.App app = c.apps.get(Cluster.normalizeId(id));
            return app == null ? missing(id) : Res.ok(Util.obj().set("app", render(app, true)));
        }
    }

    private Res tasks(String id) {
        synchronized (c) {
            Cluster.App app = c.apps.get(Cluster.normalizeId(id));
            if (app == null) {
                return missing(id);
            }
            ArrayNode out = Util.arr();
            app.tasks.forEach(t -> out.add(task(app, t)));
            return Res.ok(Util.obj().set("tasks", out));
        }
    }

    private Res create(JsonNode body) {
        if (!body.isObject() || !body.hasNonNull("id")) {
            return invalid("/id", "is required");
        }
        ObjectNode spec = ((ObjectNode) body).deepCopy();
        spec.put("id", Cluster.normalizeId(spec.get("id").asText()));
        Res error = validate(spec);
        if (error != null) {
            return error;
        }
        synchronized (c) {
            if (c.apps.containsKey(spec.get("id").asText())) {
                return Res.json(409, Util.obj().put("message", "An app with id [" + spec.get("id").asText() + "] already exists."));
            }
            defaults(spec);
            Cluster.Deployment d = c.create(spec);
            Cluster.App app = c.apps.get(spec.get("id").asText());
            return Res.json(201, render(app, true).set("deployments", Util.arr().add(Util.obj().put("id", d.id))))
                    .header("Location", "/v2/apps" + app.id).header("Marathon-Deployment-Id", d.id);
        }
    }

    private Res update(String path, Req req) throws Exception {
        JsonNode body = req.json();
        String id = path != null && !path.equals("/") ? path : Util.text(body, "id");
        if (!body.isObject() || id == null) {
            return invalid("/id", "is required");
        }
        id = Cluster.normalizeId(id);
        ObjectNode changes = ((ObjectNode) body).deepCopy();
        changes.put("id", id);
        synchronized (c) {
            Cluster.App app = c.apps.get(id);
            if (app == null) {
                return create(changes);
            }
            Res locked = locked(app, req);
            if (locked != null) {
                return locked;
            }
            ObjectNode merged = app.spec.deepCopy();
            merged.setAll(changes);
            Res error = validate(merged);
            if (error != null) {
                return error;
            }
            return result(c.update(app, changes), app);
        }
    }

    private Res restart(String id, Req req) {
        synchronized (c) {
            Cluster.App app = c.apps.get(Cluster.normalizeId(id));
            if (app == null) {
                return missing(id);
            }
            Res locked = locked(app, req);
            return locked != null ? locked : result(c.restart(app, false), app);
        }
    }

    private Res destroy(String id) {
        synchronized (c) {
            Cluster.App app = c.apps.get(Cluster.normalizeId(id));
            if (app == null) {
                return missing(id);
            }
            return result(c.destroy(app), app);
        }
    }

    private Res deployments() {
        synchronized (c) {
            ArrayNode out = Util.arr();
            for (Cluster.Deployment d : c.deployments) {
                ObjectNode n = out.addObject().put("id", d.id).put("version", d.version);
                ArrayNode affected = n.putArray("affectedApps");
                d.affectedApps.forEach(affected::add);
                ArrayNode steps = n.putArray("steps");
                for (String step : d.steps) {
                    ArrayNode actions = steps.addObject().putArray("actions");
                    d.affectedApps.forEach(a -> actions.addObject().put("action", step).put("type", step).put("app", a));
                }
                ArrayNode current = n.putArray("currentActions");
                String step = d.steps.get(d.currentStep - 1);
                d.affectedApps.forEach(a -> current.addObject().put("action", step).put("type", step).put("app", a)
                        .putArray("readinessCheckResults"));
                n.put("currentStep", d.currentStep).put("totalSteps", d.steps.size());
            }
            return Res.ok(out);
        }
    }

    // ---------------------------------------------------------------------------------------------

    private Res locked(Cluster.App app, Req req) {
        Cluster.Deployment running = c.deploymentOf(app.id);
        if (running == null || "true".equals(req.query.get("force"))) {
            if (running != null) {
                // With force=true the running deployment is only dropped from the list here,
                // unlike Marathon, which starts a new deployment that cancels the conflicting one.
                c.deployments.remove(running);
            }
            return null;
        }
        ObjectNode body = Util.obj().put("message", "App is locked by one or more deployments. Override with the option '?force=true'. "
                + "View details at '/v2/deployments/<DEPLOYMENT_ID>'.");
        body.putArray("deployments").addObject().put("id", running.id);
        return Res.json(409, body);
    }

    private static Res result(Cluster.Deployment d, Cluster.App app) {
        return Res.ok(Util.obj().put("version", app.version).put("deploymentId", d.id)).header("Marathon-Deployment-Id", d.id);
    }

    private static Res missing(String id) {
        return Res.json(404, Util.obj().put("message", "App '" + Cluster.normalizeId(id) + "' does not exist"));
    }

    private static Res invalid(String path, String error) {
        ObjectNode body = Util.obj().put("message", "Object is not valid");
        body.putArray("details").addObject().put("path", path).putArray("errors").add(error);
        return Res.json(422, body);
    }

    private static Res validate(ObjectNode spec) {
        List<String[]> errors = new ArrayList<>();
        for (String part : spec.get("id").asText().substring(1).split("/")) {
            if (!SEGMENT.matcher(part).matches()) {
                errors.add(new String[]{"/id", "'" + part + "' must fully match the regular expression " + SEGMENT.pattern()});
            }
        }
        // Only id segments, these five numbers and cmd/args/container are checked here, unlike
        // Marathon, whose validation covers many more fields. Some specs Marathon rejects with 422
        // are therefore accepted by this stub.
        for (String field : new String[]{"cpus", "mem", "disk", "gpus", "instances"}) {
            if (spec.has(field) && !spec.get(field).isNull() && (!spec.get(field).isNumber() || spec.get(field).asDouble() < 0)) {
                errors.add(new String[]{"/" + field, "must be a number greater than or equal to 0"});
            }
        }
        if (!spec.hasNonNull("cmd") && !spec.hasNonNull("args") && !spec.hasNonNull("container")) {
            errors.add(new String[]{"/", "AppDefinition must either contain one of 'cmd' or 'args', and/or a 'container'."});
        }
        if (errors.isEmpty()) {
            return null;
        }
        ObjectNode body = Util.obj().put("message", "Object is not valid");
        ArrayNode details = body.putArray("details");
        errors.forEach(e -> details.addObject().put("path", e[0]).putArray("errors").add(e[1]));
        return Res.json(422, body);
    }

    private static void defaults(ObjectNode spec) {
        for (Map.Entry<String, Double> e : Map.of("cpus", 1.0, "mem", 128.0, "disk", 0.0, "gpus", 0.0).entrySet()) {
            if (!spec.hasNonNull(e.getKey())) {
                spec.put(e.getKey(), e.getValue());
            }
        }
        if (!spec.hasNonNull("instances")) {
            spec.put("instances", 1);
        }
        for (String map : new String[]{"env", "labels"}) {
            if (!spec.hasNonNull(map)) {
                spec.putObject(map);
            }
        }
        if (!spec.hasNonNull("requirePorts")) {
            spec.put("requirePorts", false);
        }
        JsonNode container = spec.path("container");
        boolean mapped = container.has("portMappings") || container.path("docker").has("portMappings");
        if (!spec.has("portDefinitions") && !mapped) {
            spec.putArray("portDefinitions").addObject().put("port", 0).put("protocol", "tcp");
        }
    }

    /** The app as Marathon shows it: its definition plus version, task counters, deployments, tasks. */
    private ObjectNode render(Cluster.App app, boolean withTasks) {
        ObjectNode out = app.spec.deepCopy();
        out.put("version", app.version);
        out.putObject("versionInfo").put("lastScalingAt", app.lastScalingAt).put("lastConfigChangeAt", app.lastConfigChangeAt);
        int staged = 0;
        int running = 0;
        int healthy = 0;
        for (Cluster.Task t : app.tasks) {
            if (t.state.equals("TASK_STAGING")) {
                staged++;
            } else if (t.state.equals("TASK_RUNNING")) {
                running++;
                healthy += t.checked ? 1 : 0;
            }
        }
        // tasksUnhealthy is fixed at 0 here, and every running task marked checked counts as
        // healthy. Marathon instead counts tasks from their actual health check results.
        out.put("tasksStaged", staged).put("tasksRunning", running).put("tasksHealthy", healthy).put("tasksUnhealthy", 0);
        ArrayNode deployments = out.putArray("deployments");
        c.deployments.stream().filter(d -> d.affectedApps.contains(app.id)).forEach(d -> deployments.addObject().put("id", d.id));
        if (withTasks) {
            ArrayNode tasks = out.putArray("tasks");
            app.tasks.forEach(t -> tasks.add(task(app, t)));
        }
        out.putNull("lastTaskFailure");
        return out;
    }

    private ObjectNode task(Cluster.App app, Cluster.Task t) {
        ObjectNode n = Util.obj().put("id", t.id).put("appId", app.id).put("host", c.hostname)
                .put("agentId", c.agentId).put("slaveId", c.agentId).put("state", t.state)
                .put("stagedAt", Util.iso(t.stagedAt)).put("version", t.version);
        if (t.startedAt > 0) {
            n.put("startedAt", Util.iso(t.startedAt));
        }
        ArrayNode ports = n.putArray("ports");
        t.ports.forEach(ports::add);
        // servicePorts is always an empty array here, unlike Marathon, which fills it with the
        // service ports assigned to the app.
        n.putArray("servicePorts");
        n.putArray("ipAddresses").addObject().put("ipAddress", c.hostname).put("protocol", "IPv4");
        ArrayNode checks = n.putArray("healthCheckResults");
        if (t.checked && t.state.equals("TASK_RUNNING")) {
            for (int i = 0; i < app.spec.path("healthChecks").size(); i++) {
                // Each health check reports alive with no failures here, unlike Marathon, which
                // reports the real outcome of each check.
                checks.addObject().put("alive", true).put("consecutiveFailures", 0)
                        .put("firstSuccess", Util.iso(t.startedAt)).put("lastSuccess", Util.iso(System.currentTimeMillis()))
                        .putNull("lastFailure").putNull("lastFailureCause").put("taskId", t.id).put("instanceId", t.id);
            }
        }
        return n;
    }
}
