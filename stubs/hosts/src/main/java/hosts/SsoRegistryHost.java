package hosts;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the Gosec SSO service registry (port 18085): OAuth clients registered under their
 * clientId (PUT /registry/services/{clientId}), listed, read and removed. Each registration keeps
 * the id it was given first.
 */
final class SsoRegistryHost extends Host {

    private final Map<String, ObjectNode> services = new LinkedHashMap<>();

    SsoRegistryHost() {
        super("sso-registry", 18085);
        route("GET", "/registry/services/?", req -> list());
        route("GET", "/registry/services/([^/]+)", req -> get(req.group(1)));
        route("PUT", "/registry/services/([^/]+)", req -> put(req.group(1), (ObjectNode) req.json()));
        route("DELETE", "/registry/services/([^/]+)", req -> delete(req.group(1)));
    }

    private synchronized Res list() {
        ArrayNode out = Util.arr();
        services.values().forEach(out::add);
        return Res.ok(out);
    }

    private synchronized Res get(String clientId) {
        ObjectNode s = services.get(clientId);
        return s == null ? Res.json(404, Util.obj().put("message", "Service " + clientId + " not registered")) : Res.ok(s);
    }

    private synchronized Res put(String clientId, ObjectNode body) {
        ObjectNode old = services.get(clientId);
        ObjectNode s = body.deepCopy();
        s.put("clientId", clientId);
        s.put("id", old != null ? old.get("id").asText() : UUID.randomUUID().toString());
        services.put(clientId, s);
        return Res.json(old == null ? 201 : 200, s);
    }

    private synchronized Res delete(String clientId) {
        return services.remove(clientId) == null
                ? Res.json(404, Util.obj().put("message", "Service " + clientId + " not registered")) : Res.ok(Util.obj());
    }
}
