/*
 * Keeps apps, tasks, frameworks and reservations in memory only, so they are lost when the process
 * stops, while Marathon stores its apps in ZooKeeper.
 */
package hosts;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the state of a Mesos cluster run by Marathon: the Marathon apps with their tasks and
 * deployments, one Mesos agent on 127.0.0.1, the Mesos frameworks that framework apps register, and
 * the resources those frameworks reserve. Marathon, marathon-services, the Mesos master/agent and
 * Mesos-DNS stand-ins all read and change this one state. Deployments finish after a short delay
 * (system property hosts.deploy-delay-ms, default 1500 ms): tasks go STAGING, then RUNNING.
 */
final class Cluster {

    static final Cluster INSTANCE = new Cluster();

    /** The scheduler API of every framework app ("api" port) is the DBaaS stand-in. */
    static final int API_PORT = 18088;

    final String masterId = UUID.randomUUID().toString();
    final String agentId = masterId + "-S0";
    final String marathonFrameworkId = masterId + "-0000";
    final String hostname = "127.0.0.1";
    final long startedAt = System.currentTimeMillis();
    final Map<String, App> apps = new LinkedHashMap<>();
    final List<Deployment> deployments = new ArrayList<>();
    final List<Task> completedTasks = new ArrayList<>();
    final Map<String, Framework> frameworks = new LinkedHashMap<>();
    final List<Framework> completedFrameworks = new ArrayList<>();
    /** role -> reserved resources on the agent (Mesos Resource JSON objects). */
    final Map<String, List<ObjectNode>> reservations = new LinkedHashMap<>();

    private final long delay = Long.getLong("hosts.deploy-delay-ms", 1500L);
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private int nextPort = 31000;
    private int nextFramework = 1;

    static final class App {
        String id;
        ObjectNode spec;
        String version;
        String lastScalingAt;
        String lastConfigChangeAt;
        final List<Task> tasks = new ArrayList<>();
    }

    static final class Task {
        String id;
        String appId;
        String frameworkId;
        String role;
        String name;
        String version;
        String state;
        long stagedAt;
        long startedAt;
        String containerId = UUID.randomUUID().toString();
        final List<Integer> ports = new ArrayList<>();
        final List<String> portNames = new ArrayList<>();
        final List<ObjectNode> statuses = new ArrayList<>();
        double cpus;
        double mem;
        double disk;
        double gpus;
        boolean checked;
        final StringBuilder stdout = new StringBuilder();
        final StringBuilder stderr = new StringBuilder();
    }

    static final class Deployment {
        String id = UUID.randomUUID().toString();
        String version;
        final List<String> affectedApps = new ArrayList<>();
        final List<String> steps = new ArrayList<>();
        int currentStep = 1;
    }

    static final class Framework {
        String id;
        String name;
        String role;
        String principal;
        String user;
        String appId;
        long registered;
        long reregistered;
        long unregistered;
        boolean active = true;
        final List<Task> tasks = new ArrayList<>();
        final List<Task> completed = new ArrayList<>();
    }

    // ---------------------------------------------------------------------------------------------
    // Marathon operations (callers hold the lock of INSTANCE)
    // ---------------------------------------------------------------------------------------------

    /** Marathon path id: slash-rooted, no empty segments. "group//app/" gives "/group/app". */
    static String normalizeId(String id) {
        StringBuilder out = new StringBuilder();
        for (String part : id.split("/")) {
            if (!part.isEmpty()) {
                out.append('/').append(part);
            }
        }
        return out.length() == 0 ? "/" : out.toString();
    }

    /** Mesos task name Marathon gives an app: "/group/app" becomes "app.group". */
    static String taskName(String appId) {
        String[] parts = appId.substring(1).split("/");
        StringBuilder out = new StringBuilder();
        for (int i = parts.length - 1; i >= 0; i--) {
            out.append(parts[i]).append(i > 0 ? "." : "");
        }
        return out.toString();
    }

    Deployment deploymentOf(String appId) {
        return deployments.stream().filter(d -> d.affectedApps.contains(appId)).findFirst().orElse(null);
    }

    /** Creates the app and starts its tasks. */
    Deployment create(ObjectNode spec) {
        App app = new App();
        app.id = spec.get("id").asText();
        app.spec = spec;
        app.version = Util.iso(System.currentTimeMillis());
        app.lastScalingAt = app.version;
        app.lastConfigChangeAt = app.version;
        launch(app, instances(app));
        apps.put(app.id, app);
        Deployment d = deployment(app, "StartApplication", "ScaleApplication");
        finishLater(d, () -> runStaged(app));
        return d;
    }

    /** Applies a partial app definition: a change of instances alone scales, anything else restarts. */
    Deployment update(App app, ObjectNode changes) {
        boolean scaleOnly = true;
        Iterator<Map.Entry<String, JsonNode>> it = changes.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            if (!e.getKey().equals("id") && !e.getKey().equals("instances") && !e.getValue().equals(app.spec.get(e.getKey()))) {
                scaleOnly = false;
            }
            if (!e.getKey().equals("id")) {
                app.spec.set(e.getKey(), e.getValue());
            }
        }
        app.version = Util.iso(System.currentTimeMillis());
        if (!scaleOnly) {
            return restart(app, true);
        }
        app.lastScalingAt = app.version;
        Deployment d = deployment(app, "ScaleApplication");
        int alive = (int) app.tasks.stream().filter(t -> !t.state.equals("TASK_KILLING")).count();
        int wanted = instances(app);
        if (wanted > alive) {
            launch(app, wanted - alive);
        } else {
            // Always kills from the newest task back, which matches Marathon's default
            // killSelection YOUNGEST_FIRST but ignores an app that asks for OLDEST_FIRST.
            for (int i = app.tasks.size() - 1; i >= 0 && alive > wanted; i--) {
                if (!app.tasks.get(i).state.equals("TASK_KILLING")) {
                    setState(app.tasks.get(i), "TASK_KILLING");
                    alive--;
                }
            }
        }
        finishLater(d, () -> {
            runStaged(app);
            reapKilled(app);
        });
        return d;
    }

    /** Replaces every task of the app by a new one of the current version. */
    Deployment restart(App app, boolean configChanged) {
        if (configChanged) {
            app.lastConfigChangeAt = app.version;
        } else {
            app.version = Util.iso(System.currentTimeMillis());
        }
        Deployment d = deployment(app, "RestartApplication");
        List<Task> old = new ArrayList<>(app.tasks);
        launch(app, instances(app));
        finishLater(d, () -> {
            old.forEach(t -> setState(t, "TASK_KILLING"));
            runStaged(app);
            reapKilled(app);
        });
        return d;
    }

    /** Removes the app at once; its tasks are killed by the StopApplication deployment. */
    Deployment destroy(App app) {
        apps.remove(app.id);
        app.version = Util.iso(System.currentTimeMillis());
        deployments.removeIf(x -> x.affectedApps.contains(app.id));
        Deployment d = deployment(app, "StopApplication");
        app.tasks.forEach(t -> setState(t, "TASK_KILLING"));
        finishLater(d, () -> {
            reapKilled(app);
            frameworks.values().stream().filter(f -> app.id.equals(f.appId)).forEach(f -> f.active = false);
        });
        return d;
    }

    private int instances(App app) {
        return app.spec.path("instances").asInt(1);
    }

    private Deployment deployment(App app, String... steps) {
        Deployment d = new Deployment();
        d.version = app.version;
        d.affectedApps.add(app.id);
        d.steps.addAll(List.of(steps));
        deployments.add(d);
        return d;
    }

    /** Completes the deployment after the delay, unless it was replaced (force) in between. */
    private void finishLater(Deployment d, Runnable work) {
        timer.schedule(() -> {
            synchronized (this) {
                if (deployments.contains(d)) {
                    work.run();
                    deployments.remove(d);
                }
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    private void launch(App app, int count) {
        for (int i = 0; i < count; i++) {
            Task t = new Task();
            t.appId = app.id;
            t.frameworkId = marathonFrameworkId;
            // Every app task gets this role whatever acceptedResourceRoles the app defines,
            // whereas Marathon uses those roles to choose which resources to launch on.
            t.role = "slave_public";
            t.name = taskName(app.id);
            t.id = t.name + "." + UUID.randomUUID();
            t.version = app.version;
            t.stagedAt = System.currentTimeMillis();
            t.cpus = app.spec.path("cpus").asDouble(1);
            t.mem = app.spec.path("mem").asDouble(128);
            t.disk = app.spec.path("disk").asDouble(0);
            t.gpus = app.spec.path("gpus").asDouble(0);
            // The flag is only recorded: tasks go RUNNING and the deployment finishes after the
            // fixed delay whether or not health checks are defined, while Marathon waits for them
            // to pass.
            t.checked = app.spec.path("healthChecks").size() > 0;
            assignPorts(app, t);
            String what = app.spec.hasNonNull("cmd") ? "sh -c '" + app.spec.get("cmd").asText() + "'"
                    : "docker image " + app.spec.path("container").path("docker").path("image").asText("-");
            t.stdout.append("Received SUBSCRIBED event\nReceived LAUNCH event\nStarting task ").append(t.id)
                    .append("\nRunning ").append(what).append('\n');
            setState(t, "TASK_STAGING");
            app.tasks.add(t);
        }
    }

    /** Host ports: fixed ones when requirePorts, the DBaaS port for a port named "api", else 31000 up. */
    private void assignPorts(App app, Task t) {
        JsonNode defs = app.spec.path("portDefinitions");
        JsonNode mappings = app.spec.path("container").has("portMappings") ? app.spec.path("container").path("portMappings")
                : app.spec.path("container").path("docker").path("portMappings");
        boolean require = app.spec.path("requirePorts").asBoolean(false);
        JsonNode list = defs.size() > 0 ? defs : mappings;
        for (JsonNode p : list) {
            String name = Util.text(p, "name");
            int fixed = p.has("hostPort") ? p.path("hostPort").asInt(0) : p.path("port").asInt(0);
            int port;
            if ("api".equals(name)) {
                port = API_PORT;
            } else if (fixed != 0 && (require || p.has("hostPort"))) {
                port = fixed;
            } else {
                port = nextPort;
                // The counter wraps from 32000 back to 31000 without checking which ports live
                // tasks still hold, so two tasks can share a port, which Mesos, offering only
                // unused agent ports, does not allow.
                nextPort = nextPort >= 32000 ? 31000 : nextPort + 1;
            }
            t.ports.add(port);
            t.portNames.add(name);
        }
    }

    void setState(Task t, String state) {
        t.state = state;
        long now = System.currentTimeMillis();
        if (state.equals("TASK_RUNNING")) {
            t.startedAt = now;
        }
        ObjectNode status = Util.obj().put("state", state).put("timestamp", Util.seconds(now));
        status.putObject("container_status").putArray("network_infos").addObject().putArray("ip_addresses")
                .addObject().put("ip_address", hostname);
        t.statuses.add(status);
        t.stderr.append(Util.iso(now)).append(" task ").append(t.id).append(" is ").append(state).append('\n');
    }

    private void runStaged(App app) {
        app.tasks.stream().filter(t -> t.state.equals("TASK_STAGING")).forEach(t -> setState(t, "TASK_RUNNING"));
        if (isFramework(app) && app.tasks.stream().anyMatch(t -> t.state.equals("TASK_RUNNING"))) {
            register(app);
        }
    }

    private void reapKilled(App app) {
        app.tasks.removeIf(t -> {
            if (t.state.equals("TASK_KILLING")) {
                setState(t, "TASK_KILLED");
                t.stdout.append("Received KILL for task ").append(t.id).append('\n');
                completedTasks.add(t);
                if (completedTasks.size() > 200) {
                    completedTasks.remove(0);
                }
                return true;
            }
            return false;
        });
    }

    // ---------------------------------------------------------------------------------------------
    // Mesos frameworks and reservations
    // ---------------------------------------------------------------------------------------------

    static String label(App app, String name) {
        return Util.text(app.spec.path("labels"), name);
    }

    private static String env(App app, String... names) {
        for (String n : names) {
            String v = Util.text(app.spec.path("env"), n);
            if (v != null && !v.isEmpty()) {
                return v;
            }
        }
        return null;
    }

    /** An app is a framework when labelled DCOS_PACKAGE_IS_FRAMEWORK=true (or only named as one). */
    static boolean isFramework(App app) {
        String is = label(app, "DCOS_PACKAGE_IS_FRAMEWORK");
        return is != null ? "true".equalsIgnoreCase(is) : label(app, "DCOS_PACKAGE_FRAMEWORK_NAME") != null;
    }

    static String frameworkName(App app) {
        String name = label(app, "DCOS_PACKAGE_FRAMEWORK_NAME");
        return name != null && !name.isEmpty() ? name : taskName(app.id);
    }

    /** The scheduler of a framework app registers (or re-registers) with the master. */
    private void register(App app) {
        String name = frameworkName(app);
        Framework f = frameworks.values().stream().filter(x -> x.name.equals(name)).findFirst().orElse(null);
        long now = System.currentTimeMillis();
        if (f != null) {
            f.reregistered = now;
            f.active = true;
            f.appId = app.id;
            return;
        }
        f = new Framework();
        f.id = String.format("%s-%04d", masterId, nextFramework++);
        f.name = name;
        f.appId = app.id;
        String principal = env(app, "FRAMEWORK_PRINCIPAL", "MESOS_PRINCIPAL", "PRINCIPAL");
        String role = env(app, "FRAMEWORK_ROLE", "MESOS_ROLE", "ROLE");
        String user = env(app, "FRAMEWORK_USER");
        f.principal = principal != null ? principal : name;
        f.role = role != null ? role : name + "-role";
        f.user = user != null ? user : app.spec.path("user").asText("root");
        f.registered = now;
        f.reregistered = now;
        frameworks.put(f.id, f);
        if (!reservations.containsKey(f.role)) {
            // The scheduler reserves, for its role, the resources of its instances on the agent.
            int n = instances(app);
            List<ObjectNode> res = new ArrayList<>();
            res.add(resource("cpus", app.spec.path("cpus").asDouble(1) * n, f.role, f.principal));
            res.add(resource("mem", app.spec.path("mem").asDouble(128) * n, f.role, f.principal));
            if (app.spec.path("disk").asDouble(0) > 0) {
                res.add(resource("disk", app.spec.path("disk").asDouble() * n, f.role, f.principal));
            }
            reservations.put(f.role, res);
        }
        // On those resources the scheduler runs its node task, named under the framework in Mesos-DNS.
        Task node = new Task();
        node.frameworkId = f.id;
        node.role = f.role;
        node.name = "node-0";
        node.id = "node-0__" + UUID.randomUUID();
        node.version = app.version;
        node.stagedAt = now;
        for (ObjectNode r : reservations.get(f.role)) {
            double v = r.path("scalar").path("value").asDouble();
            switch (r.path("name").asText()) {
                case "cpus": node.cpus = v; break;
                case "mem": node.mem = v; break;
                case "disk": node.disk = v; break;
                default: break;
            }
        }
        node.ports.add(nextPort);
        node.portNames.add("node");
        nextPort = nextPort >= 32000 ? 31000 : nextPort + 1;
        node.stdout.append("Received LAUNCH event from framework ").append(f.name).append("\nStarting task ").append(node.id).append('\n');
        setState(node, "TASK_STAGING");
        setState(node, "TASK_RUNNING");
        f.tasks.add(node);
    }

    /** Every task Mesos knows: app tasks, framework tasks, completed ones. */
    List<Task> everyTask() {
        List<Task> all = new ArrayList<>(completedTasks);
        apps.values().forEach(a -> all.addAll(a.tasks));
        frameworks.values().forEach(f -> {
            all.addAll(f.tasks);
            all.addAll(f.completed);
        });
        completedFrameworks.forEach(f -> all.addAll(f.completed));
        return all;
    }

    static ObjectNode resource(String name, double value, String role, String principal) {
        ObjectNode r = Util.obj().put("name", name).put("type", "SCALAR");
        r.putObject("scalar").put("value", value);
        r.put("role", role);
        r.putObject("reservation").put("principal", principal);
        r.putArray("reservations").addObject().put("type", "DYNAMIC").put("role", role).put("principal", principal);
        return r;
    }

    /** Framework teardown: it leaves the active list; its reservations stay until unreserved. */
    boolean teardown(String frameworkId) {
        Framework f = frameworks.remove(frameworkId);
        if (f == null) {
            return false;
        }
        f.active = false;
        f.unregistered = System.currentTimeMillis();
        f.tasks.forEach(t -> {
            setState(t, "TASK_KILLED");
            f.completed.add(t);
        });
        f.tasks.clear();
        completedFrameworks.add(f);
        return true;
    }

    /** Removes the given reserved resources from the agent; false when one of them is not reserved. */
    boolean unreserve(JsonNode resources) {
        List<Runnable> changes = new ArrayList<>();
        for (JsonNode r : resources.isArray() ? resources : Util.arr().add(resources)) {
            String role = Util.text(r, "role");
            if (role == null && r.path("reservations").size() > 0) {
                JsonNode last = r.path("reservations").get(r.path("reservations").size() - 1);
                role = Util.text(last, "role");
            }
            String name = Util.text(r, "name");
            double value = r.path("scalar").path("value").asDouble();
            List<ObjectNode> held = reservations.get(role);
            ObjectNode match = held == null ? null : held.stream()
                    .filter(h -> h.path("name").asText().equals(name) && h.path("scalar").path("value").asDouble() >= value - 1e-9)
                    .findFirst().orElse(null);
            if (match == null) {
                return false;
            }
            changes.add(() -> {
                double left = match.path("scalar").path("value").asDouble() - value;
                if (left <= 1e-9) {
                    held.remove(match);
                } else {
                    ((ObjectNode) match.get("scalar")).put("value", left);
                }
            });
        }
        changes.forEach(Runnable::run);
        reservations.values().removeIf(List::isEmpty);
        return true;
    }
}
