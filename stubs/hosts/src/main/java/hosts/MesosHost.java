package hosts;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the Mesos master (port 5050) and its one agent, reached as through the admin
 * router (/agent/{id}/...): frameworks, slaves, teardown, unreserve, the
 * agent state and the sandbox files of each task. Everything is derived from the Marathon
 * stand-in's apps and tasks in {@link Cluster}: the "marathon" framework runs every app task, and
 * each framework app registers a framework of its own.
 */
final class MesosHost extends Host {

    private static final String MASTER = "(?:/master)?";

    private final Cluster c = Cluster.INSTANCE;

    MesosHost() {
        super("mesos", 5050);
        route("GET", MASTER + "/frameworks(?:\\.json)?", req -> frameworks());
        route("GET", MASTER + "/slaves(?:\\.json)?", req -> slaves());
        route("POST", MASTER + "/teardown", this::teardown);
        route("POST", MASTER + "/unreserve", this::unreserve);
        route("GET", "(?:/agent/[^/]+)?(?:/slave\\(1\\))?/state(?:\\.json)?", req -> agentState());
        route("GET", "(?:/agent/[^/]+)?/files/(browse|read|download)(?:\\.json)?", this::files);
    }

    // ---------------------------------------------------------------------------------------------
    // Master
    // ---------------------------------------------------------------------------------------------

    private Res frameworks() {
        synchronized (c) {
            return Res.ok(frameworksNode());
        }
    }

    private Res slaves() {
        synchronized (c) {
            return Res.ok(Util.obj().<ObjectNode>set("slaves", slavesArray()).set("recovered_slaves", Util.arr()));
        }
    }

    private Res teardown(Req req) throws Exception {
        String id = Util.form(req).get("frameworkId");
        synchronized (c) {
            return id != null && c.teardown(id) ? Res.status(200)
                    : Res.text(400, "text/plain", "No framework found with specified ID".getBytes());
        }
    }

    private Res unreserve(Req req) throws Exception {
        Map<String, String> form = Util.form(req);
        if (!c.agentId.equals(form.get("slaveId")) || form.get("resources") == null) {
            return Res.text(400, "text/plain", ("No agent found with specified ID " + form.get("slaveId")).getBytes());
        }
        JsonNode resources = JSON.readTree(form.get("resources"));
        synchronized (c) {
            return c.unreserve(resources) ? Res.status(202)
                    : Res.text(409, "text/plain", "Invalid UNRESERVE Operation: resources are not reserved".getBytes());
        }
    }

    private ObjectNode frameworksNode() {
        ObjectNode out = Util.obj();
        ArrayNode active = out.putArray("frameworks");
        active.add(marathonFramework());
        c.frameworks.values().forEach(f -> active.add(framework(f)));
        ArrayNode completed = out.putArray("completed_frameworks");
        c.completedFrameworks.forEach(f -> completed.add(framework(f)));
        out.putArray("unregistered_frameworks");
        return out;
    }

    private ObjectNode marathonFramework() {
        Cluster.Framework m = new Cluster.Framework();
        m.id = c.marathonFrameworkId;
        m.name = "marathon";
        m.role = "slave_public";
        m.principal = "dcos_marathon";
        m.user = "root";
        m.registered = c.startedAt;
        m.reregistered = c.startedAt;
        ObjectNode n = framework(m);
        ArrayNode tasks = n.putArray("tasks");
        double[] used = new double[4];
        c.apps.values().forEach(a -> a.tasks.forEach(t -> {
            tasks.add(task(t, a));
            used[0] += t.cpus;
            used[1] += t.mem;
            used[2] += t.disk;
            used[3] += t.gpus;
        }));
        ArrayNode completed = n.putArray("completed_tasks");
        c.completedTasks.forEach(t -> completed.add(task(t, null)));
        n.set("resources", scalars(used[0], used[1], used[2], used[3]));
        n.set("used_resources", scalars(used[0], used[1], used[2], used[3]));
        return n;
    }

    private ObjectNode framework(Cluster.Framework f) {
        // Several fields are fixed here: the scheduler pid, webui_url, failover_timeout,
        // checkpoint and an empty capabilities list. The Mesos master instead reports the values
        // each framework registered with.
        ObjectNode n = Util.obj().put("id", f.id).put("name", f.name).put("pid", "scheduler-" + f.id + "@127.0.0.1:15101")
                .put("user", f.user).put("role", f.role).put("principal", f.principal).put("hostname", c.hostname)
                .put("webui_url", "").put("active", f.active).put("connected", f.active).put("recovered", false)
                .put("checkpoint", true).put("failover_timeout", 604800)
                .put("registered_time", Util.seconds(f.registered)).put("reregistered_time", Util.seconds(f.reregistered));
        if (f.unregistered > 0) {
            n.put("unregistered_time", Util.seconds(f.unregistered));
        }
        n.putArray("roles").add(f.role);
        n.putArray("capabilities");
        ArrayNode tasks = n.putArray("tasks");
        double[] used = new double[4];
        // Only cpus, mem and disk of framework tasks are summed, so framework resources always
        // show zero gpus. Mesos totals every scalar resource, gpus included.
        f.tasks.forEach(t -> {
            tasks.add(task(t, null));
            used[0] += t.cpus;
            used[1] += t.mem;
            used[2] += t.disk;
        });
        n.set("resources", scalars(used[0], used[1], used[2], 0));
        n.set("used_resources", scalars(used[0], used[1], used[2], 0));
        // No offers are made here, so offered_resources is always zero and offers stays empty. A
        // running Mesos master lists its outstanding offers in these fields.
        n.set("offered_resources", scalars(0, 0, 0, 0));
        n.putArray("unreachable_tasks");
        ArrayNode completed = n.putArray("completed_tasks");
        f.completed.forEach(t -> completed.add(task(t, null)));
        n.putArray("offers");
        n.putArray("executors");
        return n;
    }

    private ArrayNode slavesArray() {
        ObjectNode s = Util.arr().addObject();
        // The agent's total resources and version string are fixed: 8 cpus, 32768 MB mem, 102400
        // MB disk and ports 31000-32000. A Mesos agent reports the resources it detected or was
        // configured with, and its own version.
        s.put("id", c.agentId).put("pid", "slave(1)@127.0.0.1:5051").put("hostname", c.hostname).put("port", 5051)
                .put("registered_time", Util.seconds(c.startedAt)).put("active", true).put("version", "1.11.0");
        ObjectNode total = scalars(8, 32768, 102400, 0).put("ports", "[31000-32000]");
        s.set("resources", total);
        double[] used = new double[4];
        c.everyTask().stream().filter(t -> !t.state.equals("TASK_KILLED")).forEach(t -> {
            used[0] += t.cpus;
            used[1] += t.mem;
            used[2] += t.disk;
            used[3] += t.gpus;
        });
        s.set("used_resources", scalars(used[0], used[1], used[2], used[3]));
        s.set("offered_resources", scalars(0, 0, 0, 0));
        ObjectNode reserved = s.putObject("reserved_resources");
        ObjectNode reservedFull = s.putObject("reserved_resources_full");
        double[] inRoles = new double[3];
        c.reservations.forEach((role, list) -> {
            ArrayNode full = reservedFull.putArray(role);
            ObjectNode sums = reserved.putObject(role);
            for (ObjectNode r : list) {
                full.add(r);
                String name = r.path("name").asText();
                double v = r.path("scalar").path("value").asDouble();
                sums.put(name, sums.path(name).asDouble(0) + v);
                inRoles[name.equals("cpus") ? 0 : name.equals("mem") ? 1 : 2] += name.equals("cpus") || name.equals("mem")
                        || name.equals("disk") ? v : 0;
            }
        });
        // Unreserved amounts are the fixed totals minus reserved cpus, mem and disk only. Reserved
        // ports or other resources are not taken off here, and gpus are always zero.
        s.set("unreserved_resources", scalars(8 - inRoles[0], 32768 - inRoles[1], 102400 - inRoles[2], 0)
                .put("ports", "[31000-32000]"));
        s.putArray("unreserved_resources_full");
        s.putObject("attributes");
        s.putArray("capabilities");
        ArrayNode out = Util.arr();
        out.add(s);
        return out;
    }

    private static ObjectNode scalars(double cpus, double mem, double disk, double gpus) {
        return Util.obj().put("cpus", cpus).put("mem", mem).put("disk", disk).put("gpus", gpus);
    }

    /** A task as the Mesos master shows it (app is null for framework tasks and completed tasks). */
    private ObjectNode task(Cluster.Task t, Cluster.App app) {
        ObjectNode n = Util.obj().put("id", t.id).put("name", t.name).put("framework_id", t.frameworkId)
                .put("executor_id", "").put("slave_id", c.agentId).put("agent_id", c.agentId).put("state", t.state)
                .put("role", t.role);
        ObjectNode res = scalars(t.cpus, t.mem, t.disk, t.gpus);
        if (!t.ports.isEmpty()) {
            List<String> ranges = new ArrayList<>();
            t.ports.forEach(p -> ranges.add(p + "-" + p));
            res.put("ports", "[" + String.join(", ", ranges) + "]");
        }
        n.set("resources", res);
        ArrayNode statuses = n.putArray("statuses");
        t.statuses.forEach(statuses::add);
        ObjectNode discovery = n.putObject("discovery").put("visibility", "FRAMEWORK").put("name", t.name);
        ArrayNode ports = discovery.putObject("ports").putArray("ports");
        for (int i = 0; i < t.ports.size(); i++) {
            ObjectNode p = ports.addObject().put("number", t.ports.get(i)).put("protocol", "tcp");
            if (t.portNames.get(i) != null) {
                p.put("name", t.portNames.get(i));
            }
        }
        ArrayNode labels = n.putArray("labels");
        if (app != null) {
            app.spec.path("labels").fields().forEachRemaining(e -> labels.addObject().put("key", e.getKey())
                    .put("value", e.getValue().asText()));
            String image = app.spec.path("container").path("docker").path("image").asText(null);
            if (image != null) {
                n.putObject("container").put("type", "DOCKER").putObject("docker").put("image", image);
            }
        }
        return n;
    }

    // ---------------------------------------------------------------------------------------------
    // Agent
    // ---------------------------------------------------------------------------------------------

    private String sandbox(Cluster.Task t) {
        return "/var/lib/mesos/slave/slaves/" + c.agentId + "/frameworks/" + t.frameworkId + "/executors/"
                + t.id + "/runs/" + t.containerId;
    }

    private Res agentState() {
        synchronized (c) {
            ObjectNode out = Util.obj().put("id", c.agentId).put("pid", "slave(1)@127.0.0.1:5051").put("hostname", c.hostname)
                    .put("version", "1.11.0").put("master_hostname", c.hostname).put("start_time", Util.seconds(c.startedAt));
            out.set("resources", scalars(8, 32768, 102400, 0).put("ports", "[31000-32000]"));
            ArrayNode frameworks = out.putArray("frameworks");
            ObjectNode fw = frameworks.addObject().put("id", c.marathonFrameworkId).put("name", "marathon")
                    .put("user", "root").put("role", "slave_public").put("hostname", c.hostname);
            ArrayNode executors = fw.putArray("executors");
            ArrayNode done = fw.putArray("completed_executors");
            c.apps.values().forEach(a -> a.tasks.forEach(t -> executors.add(executor(t, a))));
            c.completedTasks.forEach(t -> done.add(executor(t, null)));
            for (Cluster.Framework f : c.frameworks.values()) {
                ObjectNode n = frameworks.addObject().put("id", f.id).put("name", f.name).put("user", f.user)
                        .put("role", f.role).put("hostname", c.hostname);
                ArrayNode running = n.putArray("executors");
                ArrayNode finished = n.putArray("completed_executors");
                f.tasks.forEach(t -> running.add(executor(t, null)));
                f.completed.forEach(t -> finished.add(executor(t, null)));
            }
            ArrayNode gone = out.putArray("completed_frameworks");
            for (Cluster.Framework f : c.completedFrameworks) {
                ArrayNode finished = gone.addObject().put("id", f.id).put("name", f.name).putArray("completed_executors");
                f.completed.forEach(t -> finished.add(executor(t, null)));
            }
            return Res.ok(out);
        }
    }

    private ObjectNode executor(Cluster.Task t, Cluster.App app) {
        ObjectNode e = Util.obj().put("id", t.id).put("name", "Command Executor (Task: " + t.id + ")")
                .put("source", t.id).put("container", t.containerId).put("directory", sandbox(t));
        e.set("resources", scalars(t.cpus, t.mem, t.disk, t.gpus));
        ArrayNode running = e.putArray("tasks");
        ArrayNode completed = e.putArray("completed_tasks");
        (t.state.equals("TASK_KILLED") ? completed : running).add(task(t, app));
        e.putArray("queued_tasks");
        return e;
    }

    /** Sandbox browsing: a task directory holds its stdout and stderr. */
    private Res files(Req req) {
        String action = req.group(1);
        String path = req.query.getOrDefault("path", "");
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        synchronized (c) {
            for (Cluster.Task t : c.everyTask()) {
                String dir = sandbox(t);
                // Browsing a sandbox lists only stdout and stderr, with sizes taken from the
                // task's buffers. Mesos lists whatever the sandbox directory really holds.
                if (action.equals("browse") && path.equals(dir)) {
                    ArrayNode out = Util.arr();
                    out.add(fileEntry(dir + "/stderr", t.stderr.length(), t));
                    out.add(fileEntry(dir + "/stdout", t.stdout.length(), t));
                    return Res.ok(out);
                }
                for (String name : new String[]{"stdout", "stderr"}) {
                    if (path.equals(dir + "/" + name)) {
                        byte[] data = (name.equals("stdout") ? t.stdout : t.stderr).toString().getBytes(StandardCharsets.UTF_8);
                        return action.equals("download") ? Res.text(200, "application/octet-stream", data)
                                .header("Content-Disposition", "attachment; filename=" + name) : read(req, data);
                    }
                }
            }
        }
        return Res.text(404, "text/plain", ("No such file or directory: " + path).getBytes());
    }

    private static ObjectNode fileEntry(String path, int size, Cluster.Task t) {
        // Mode, link count and owner are fixed, and mtime comes from the task's staged or started
        // time. Mesos reports each file's real metadata.
        return Util.obj().put("path", path).put("size", size).put("mode", "-rw-r--r--").put("nlink", 1)
                .put("uid", "root").put("gid", "root").put("mtime", Util.seconds(Math.max(t.stagedAt, t.startedAt)));
    }

    private static Res read(Req req, byte[] data) {
        long offset = Long.parseLong(req.query.getOrDefault("offset", "0"));
        if (offset < 0) {
            return Res.ok(Util.obj().put("data", "").put("offset", data.length));
        }
        int from = (int) Math.min(offset, data.length);
        int length = (int) Math.min(Long.parseLong(req.query.getOrDefault("length", String.valueOf(data.length))),
                data.length - from);
        return Res.ok(Util.obj().put("data", new String(data, from, length, StandardCharsets.UTF_8)).put("offset", from));
    }
}
