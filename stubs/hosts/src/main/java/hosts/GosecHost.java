/*
 * Keeps services, policies, users and groups in memory maps and answers each route from them.
 * Services sit in a static map guarded by its own lock, so the static tenantOf can read it without
 * a host instance. The other maps are per instance and guarded by the host's monitor. tenants()
 * takes both locks to gather tenant ids from services and from the tids arrays of users and
 * groups.
 */
package hosts;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stands in for the Gosec Services DaaS and the Gosec Identities DaaS (port 18086): services
 * registered per tenant (/services), their policies (/policies), tenants, users and groups
 * (/identities/tenants, /users, /groups). Stores what it is sent and answers from it.
 */
final class GosecHost extends Host {

    private static final Map<String, ObjectNode> SERVICES = new LinkedHashMap<>();
    private final Map<String, ObjectNode> policies = new LinkedHashMap<>();
    private final Map<String, ObjectNode> users = new LinkedHashMap<>();
    private final Map<String, ObjectNode> groups = new LinkedHashMap<>();

    GosecHost() {
        super("gosec-services-identities", 18086);
        route("GET", "/services/id", req -> service(req.query.get("sid")));
        route("GET", "/services/?", req -> services(req.query.get("tid")));
        route("POST", "/services/?", req -> register(req.json()));
        route("DELETE", "/services/?", req -> unregister(req.query));
        route("GET", "/policies/?", req -> policies(req.query.get("tid")));
        route("POST", "/policies/?", req -> policy(null, req.json()));
        route("PUT", "/policies/([^/]+)", req -> policy(req.group(1), req.json()));
        route("GET", "/identities/tenants/?", req -> tenants());
        route("POST", "/users/?", req -> create(users, "uid", req.json()));
        route("GET", "/groups/([^/]+)", req -> get(groups, req.group(1)));
        route("POST", "/groups/?", req -> create(groups, "gid", req.json()));
        route("PATCH", "/groups(?:/([^/]+))?", req -> patchGroup(req.group(1), req.json()));
    }

    /** Tenant a service id is registered in ("/a/b" and "a/b" are the same service), "NONE" if none. */
    static String tenantOf(String sid) {
        synchronized (SERVICES) {
            ObjectNode s = SERVICES.get(sid.replaceFirst("^/+", ""));
            return s != null && s.hasNonNull("tid") ? s.get("tid").asText() : "NONE";
        }
    }

    private static String key(String sid) {
        return sid == null ? null : sid.replaceFirst("^/+", "");
    }

    private Res service(String sid) {
        synchronized (SERVICES) {
            ObjectNode s = SERVICES.get(key(sid));
            return s == null ? Res.json(404, Util.obj().put("message", "Service " + sid + " not found")) : Res.ok(s);
        }
    }

    private Res services(String tid) {
        synchronized (SERVICES) {
            ArrayNode out = Util.arr();
            SERVICES.values().stream().filter(s -> tid == null || tid.equals(Util.text(s, "tid"))).forEach(out::add);
            return Res.ok(out);
        }
    }

    /** A registration names the service by sid (or id/name) and its tenant by tid (or tenant). */
    private Res register(JsonNode body) {
        ObjectNode s = body.deepCopy();
        String sid = firstText(s, "sid", "id", "serviceId", "name");
        if (sid == null) {
            return Res.json(400, Util.obj().put("message", "sid is required"));
        }
        s.put("sid", sid);
        if (!s.hasNonNull("tid") && firstText(s, "tenant") != null) {
            s.put("tid", firstText(s, "tenant"));
        }
        synchronized (SERVICES) {
            if (SERVICES.containsKey(key(sid))) {
                return Res.json(409, Util.obj().put("message", "Service " + sid + " already exists"));
            }
            SERVICES.put(key(sid), s);
        }
        return Res.json(201, s);
    }

    private Res unregister(Map<String, String> query) {
        synchronized (SERVICES) {
            ObjectNode s = SERVICES.get(key(query.get("sid")));
            String tenant = query.get("tenant") != null ? query.get("tenant") : query.get("tid");
            if (s == null || (tenant != null && !tenant.equals(Util.text(s, "tid")))
                    || (query.get("serviceType") != null && !query.get("serviceType").equals(Util.text(s, "serviceType")))) {
                return Res.json(404, Util.obj().put("message", "Service " + query.get("sid") + " not found"));
            }
            SERVICES.remove(key(query.get("sid")));
            return Res.ok(s);
        }
    }

    private synchronized Res policies(String tid) {
        ArrayNode out = Util.arr();
        policies.values().stream().filter(p -> tid == null || tid.equals(Util.text(p, "tid"))).forEach(out::add);
        return Res.ok(out);
    }

    /** A policy is listed with its pid and a description, which is its name unless one is given. */
    private synchronized Res policy(String pid, JsonNode body) {
        if (pid != null && !policies.containsKey(pid)) {
            return Res.json(404, Util.obj().put("message", "Policy " + pid + " not found"));
        }
        ObjectNode p = body.deepCopy();
        p.put("pid", pid != null ? pid : UUID.randomUUID().toString());
        if (!p.hasNonNull("description")) {
            p.put("description", Util.text(p, "name"));
        }
        policies.put(p.get("pid").asText(), p);
        return Res.json(pid == null ? 201 : 200, p);
    }

    private synchronized Res tenants() {
        Set<String> all = new LinkedHashSet<>();
        synchronized (SERVICES) {
            SERVICES.values().forEach(s -> addText(all, s.get("tid")));
        }
        users.values().forEach(u -> u.path("tids").forEach(t -> addText(all, t)));
        groups.values().forEach(g -> g.path("tids").forEach(t -> addText(all, t)));
        ArrayNode out = Util.arr();
        all.forEach(t -> out.addObject().put("tid", t));
        return Res.ok(out);
    }

    private synchronized Res create(Map<String, ObjectNode> store, String idField, JsonNode body) {
        String id = firstText(body, idField);
        if (id == null) {
            return Res.json(400, Util.obj().put("message", idField + " is required"));
        }
        if (store.containsKey(id)) {
            return Res.json(409, Util.obj().put("message", id + " already exists"));
        }
        store.put(id, body.deepCopy());
        return Res.json(201, store.get(id));
    }

    private synchronized Res get(Map<String, ObjectNode> store, String id) {
        ObjectNode o = store.get(id);
        return o == null ? Res.json(404, Util.obj().put("message", id + " not found")) : Res.ok(o);
    }

    /** PATCH /groups (gid in the body) or /groups/{gid}: the given fields replace the stored ones. */
    private synchronized Res patchGroup(String gid, JsonNode body) {
        String id = gid != null ? gid : firstText(body, "gid");
        ObjectNode g = id == null ? null : groups.get(id);
        if (g == null) {
            return Res.json(404, Util.obj().put("message", id + " not found"));
        }
        g.setAll((ObjectNode) body.deepCopy());
        g.put("gid", id);
        return Res.status(204);
    }

    private static String firstText(JsonNode n, String... fields) {
        for (String f : fields) {
            String v = Util.text(n, f);
            if (v != null && !v.isEmpty()) {
                return v;
            }
        }
        return null;
    }

    private static void addText(Set<String> set, JsonNode n) {
        if (n != null && !n.isNull()) {
            set.add(n.asText());
        }
    }
}
