package hosts;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the marathon-services API (port 18081): the services deployed in the Marathon
 * stand-in, indexed from their apps, labels (BRANONOR_SERVICE, BRANONOR_SERVICE_MODEL,
 * BRANONOR_SERVICE_VERSION, BRANONOR_DISCOVERY_*, DCOS_PACKAGE_*) and tasks. GET /v1/services
 * answers a HATEOAS Resources body in both shapes (HAL "_embedded" and plain "content"), filtered by
 * q, healthy, saas, tenant, service, model, version and service_label, and cut to "fields".
 * The tenant of a service is the one the Gosec Services stand-in holds for it ("NONE" otherwise).
 */
final class MarathonServicesHost extends Host {

    private final Cluster c = Cluster.INSTANCE;

    MarathonServicesHost() {
        super("marathon-services", 18081);
        route("GET", "/v1/services/?", this::list);
        route("GET", "/v1/services/(.+)", this::one);
    }

    private Res list(Req req) {
        List<ObjectNode> all = new ArrayList<>();
        synchronized (c) {
            c.apps.values().forEach(a -> all.add(service(a)));
        }
        ArrayNode content = Util.arr();
        all.stream().filter(s -> matches(s, req.query)).forEach(s -> content.add(project(s, req.query.get("fields"))));
        ObjectNode out = Util.obj();
        out.putObject("_embedded").set("deployedServices", content);
        out.putObject("_links").putObject("self").put("href", "http://127.0.0.1:18081/v1/services");
        out.set("content", content.deepCopy());
        out.putArray("links").addObject().put("rel", "self").put("href", "http://127.0.0.1:18081/v1/services");
        return Res.ok(out);
    }

    private Res one(Req req) {
        String id = Cluster.normalizeId(req.group(1));
        synchronized (c) {
            Cluster.App app = c.apps.get(id);
            return app == null ? Res.json(404, Util.obj().put("message", "Service " + id + " not found"))
                    : Res.ok(project(service(app), req.query.get("fields")));
        }
    }

    /** One deployed service as indexed from its Marathon app. */
    private ObjectNode service(Cluster.App app) {
        ObjectNode s = Util.obj().put("id", app.id);
        s.put("service", Cluster.label(app, "BRANONOR_SERVICE"));
        s.put("model", Cluster.label(app, "BRANONOR_SERVICE_MODEL"));
        s.put("version", Cluster.label(app, "BRANONOR_SERVICE_VERSION"));
        // The release is the MAJOR.MINOR of the version, as the cluster-ready schema's APP checks name it.
        s.put("release", release(Cluster.label(app, "BRANONOR_SERVICE_VERSION")));
        s.put("serviceLabel", Cluster.isFramework(app) ? Cluster.frameworkName(app) : Cluster.taskName(app.id));
        s.put("tenant", GosecHost.tenantOf(app.id));
        s.put("instances", app.spec.path("instances").asInt());
        int running = 0;
        int healthy = 0;
        int staged = 0;
        ArrayNode tasks = Util.arr();
        for (Cluster.Task t : app.tasks) {
            boolean isRunning = t.state.equals("TASK_RUNNING");
            running += isRunning ? 1 : 0;
            staged += t.state.equals("TASK_STAGING") ? 1 : 0;
            healthy += isRunning && t.checked ? 1 : 0;
            ObjectNode task = tasks.addObject().put("id", t.id).put("name", t.name).put("host", c.hostname)
                    .put("status", t.state.replace("TASK_", "")).put("state", t.state)
                    .put("healthiness", isRunning && t.checked ? "HEALTHY" : "UNKNOWN")
                    .put("timestamp", Math.max(t.stagedAt, t.startedAt));
            ArrayNode ports = task.putArray("ports");
            t.ports.forEach(ports::add);
            task.putObject("resources").put("cpus", t.cpus).put("mem", t.mem).put("disk", t.disk).put("gpus", t.gpus);
        }
        int instances = app.spec.path("instances").asInt();
        s.put("healthiness", healthy > 0 && healthy == running ? "HEALTHY" : "UNKNOWN");
        String status;
        if (c.deploymentOf(app.id) != null) {
            status = "DEPLOYING";
        } else if (running == 0 && instances == 0 && staged == 0) {
            status = "SUSPENDED";
        } else if (running > 0) {
            status = "RUNNING";
        } else {
            status = "WAITING";
        }
        s.put("status", status);
        s.set("tasks", tasks);
        s.set("env", app.spec.path("env").deepCopy());
        String pattern = Cluster.label(app, "BRANONOR_DISCOVERY_PATTERN");
        if (pattern != null) {
            ObjectNode exposition = s.putObject("exposition").put("pattern", pattern);
            String port = Cluster.label(app, "BRANONOR_DISCOVERY_PORT");
            if (port != null) {
                exposition.put("port", Integer.parseInt(port));
            }
            ArrayNode tags = exposition.putArray("tags");
            String list = Cluster.label(app, "BRANONOR_DISCOVERY_TAGS");
            if (list != null && !list.isEmpty()) {
                Arrays.stream(list.split(",")).forEach(tags::add);
            }
        }
        ArrayNode networks = s.putArray("networks");
        app.spec.path("networks").forEach(n -> {
            if (n.hasNonNull("name")) {
                networks.addObject().put("name", n.get("name").asText());
            }
        });
        String ipNetwork = Util.text(app.spec.path("ipAddress"), "networkName");
        if (ipNetwork != null && networks.size() == 0) {
            networks.addObject().put("name", ipNetwork);
        }
        return s;
    }

    private static String release(String version) {
        return version == null ? null : version.replaceFirst("^(\\d+\\.\\d+)\\..*$", "$1");
    }

    private static boolean matches(ObjectNode s, Map<String, String> query) {
        String healthy = query.get("healthy");
        if (healthy != null && !(Boolean.parseBoolean(healthy) ? "HEALTHY" : "UNHEALTHY").equals(s.path("healthiness").asText())) {
            return false;
        }
        String saas = query.get("saas");
        boolean inSaas = s.hasNonNull("service") && s.hasNonNull("model");
        if (saas != null && Boolean.parseBoolean(saas) != inSaas) {
            return false;
        }
        String[][] equal = {{"tenant", "tenant"}, {"service", "service"}, {"model", "model"}, {"version", "version"},
                {"service_label", "serviceLabel"}};
        for (String[] e : equal) {
            String wanted = query.get(e[0]);
            if (wanted != null && !wanted.isEmpty() && !wanted.equals(Util.text(s, e[1]))) {
                return false;
            }
        }
        String q = query.get("q");
        if (q != null && !q.isBlank()) {
            for (String term : q.split(" AND ")) {
                if (!term(s, term.trim())) {
                    return false;
                }
            }
        }
        return true;
    }

    /** One query term: "field.path:value", "field.path:*" (present) or "-field.path" (absent). */
    private static boolean term(ObjectNode s, String term) {
        boolean negate = term.startsWith("-");
        String body = negate ? term.substring(1) : term;
        int i = body.indexOf(':');
        String path = i < 0 ? body : body.substring(0, i);
        String value = i < 0 ? "*" : body.substring(i + 1);
        JsonNode node = s.at("/" + path.replace('.', '/'));
        boolean present = !node.isMissingNode() && !node.isNull();
        boolean hit;
        if (!present) {
            hit = false;
        } else if (value.equals("*")) {
            hit = true;
        } else if (node.isArray()) {
            hit = false;
            for (JsonNode e : node) {
                hit |= e.asText().equals(value);
            }
        } else {
            hit = node.asText().equals(value);
        }
        return negate != hit;
    }

    private static ObjectNode project(ObjectNode s, String fields) {
        if (fields == null || fields.isBlank()) {
            return s;
        }
        ObjectNode out = Util.obj();
        for (String f : fields.split(",")) {
            if (s.has(f.trim())) {
                out.set(f.trim(), s.get(f.trim()));
            }
        }
        return out;
    }
}
