package hosts;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stands in for Dyplon, the HTTP plugin registry (port 18087): a plugin instance registers with
 * POST/PUT /register/service/{service}/{version}/{instance}; GET on the same path answers "true"
 * while it is registered and "false" otherwise; DELETE removes it.
 */
final class DyplonHost extends Host {

    private static final String PLUGIN = "/register/service/([^/]+)/([^/]+)/([^/]+)";

    private final Set<String> plugins = new LinkedHashSet<>();

    DyplonHost() {
        super("dyplon", 18087);
        route("GET", PLUGIN, req -> answer(has(key(req))));
        route("POST", PLUGIN, req -> answer(add(key(req))));
        route("PUT", PLUGIN, req -> answer(add(key(req))));
        route("DELETE", PLUGIN, req -> answer(remove(key(req))));
    }

    private static String key(Req req) {
        return req.group(1) + "/" + req.group(2) + "/" + req.group(3);
    }

    private synchronized boolean has(String key) {
        return plugins.contains(key);
    }

    private synchronized boolean add(String key) {
        plugins.add(key);
        return true;
    }

    private synchronized boolean remove(String key) {
        return plugins.remove(key);
    }

    private static Res answer(boolean value) {
        return Res.text(200, "application/json", String.valueOf(value).getBytes());
    }
}
