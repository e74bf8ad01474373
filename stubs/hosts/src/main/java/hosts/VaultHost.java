package hosts;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;

/**
 * Stand-in for HashiCorp Vault (port 8200, plain HTTP, token in X-Vault-Token), as tais' spring-vault VaultTemplate uses it:
 * KV (v1) read/write/list/delete on any path, sys/mounts (list, mount, unmount, tune), auth/token/create,
 * AppRole role listing (auth/approle/role/* is kept like KV), the "pki" secrets engines (intermediate generate,
 * root/sign-intermediate, intermediate/set-signed, roles, issue; real certificates from a root CA made at start)
 * and the kerberos database plugin (config and roles kept like KV, creds giving a keytab).
 * Seeded from vault-seed.json.
 */
public class VaultHost extends Host {

    private static final long DEFAULT_TTL = 2764800L;   // Vault's system default of 768h

    /** KV data: path without leading/trailing "/" -> secret data. */
    private final Map<String, Map<String, Object>> kv = new ConcurrentSkipListMap<>();
    /** mount path with trailing "/" -> mount entry as sys/mounts shows it. */
    private final Map<String, Map<String, Object>> mounts = new ConcurrentSkipListMap<>();
    /** pki mount path (no trailing "/") -> its CA. */
    private final Map<String, VaultPki> pkis = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final String realm;

    public VaultHost() throws Exception {
        super("Vault", 8200);
        JsonNode seed = VaultSeed.load();
        realm = seed.path("kerberos_realm").asText("TAIS.LOCAL");
        tokens.add(seed.path("token").asText());
        seed.path("mounts").fields().forEachRemaining(m -> mount(m.getKey(), m.getValue().asText(), null));
        seed.path("secrets").fields().forEachRemaining(s -> kv.put(clean(s.getKey()), toMap(s.getValue())));

        JsonNode root = seed.path("root_ca");
        pkis.get(root.path("mount").asText()).generateRoot(root.path("common_name").asText(), seconds(root.path("ttl").asText()));
        for (Iterator<Map.Entry<String, JsonNode>> it = seed.path("certificates").fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> c = it.next();
            JsonNode spec = c.getValue();
            Map<String, Object> issued = issue(spec.path("mount").asText(), spec.path("role").asText(), spec);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put(spec.path("name").asText() + "_crt", issued.get("certificate") + "\n" + issued.get("issuing_ca"));
            data.put(spec.path("name").asText() + "_key", issued.get("private_key"));
            kv.put(clean(c.getKey()), data);
        }
        for (Iterator<Map.Entry<String, JsonNode>> it = seed.path("ca_bundles").fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> b = it.next();
            Map<String, Object> data = new LinkedHashMap<>();
            data.put(b.getValue().path("name").asText(), pkis.get(b.getValue().path("mount").asText()).caPem());
            kv.put(clean(b.getKey()), data);
        }

        for (String method : List.of("GET", "PUT", "POST", "DELETE", "LIST")) {
            route(method, "/v1/(.*)", this::handle);
        }
    }

    private Res handle(Req req) throws Exception {
        if (req.header("X-Vault-Token") == null || !tokens.contains(req.header("X-Vault-Token"))) {
            return error(403, "permission denied");
        }
        String path = clean(req.group(1));
        String method = "GET".equals(req.method) && "true".equals(req.query.get("list")) ? "LIST" : req.method;
        boolean write = "POST".equals(method) || "PUT".equals(method);

        if (path.equals("auth/token/create") && write) {
            return createToken(req);
        }
        if (path.equals("sys/mounts") && "GET".equals(method)) {
            Map<String, Object> body = new LinkedHashMap<>(mounts);
            body.put("data", new LinkedHashMap<>(mounts));
            return Res.ok(body);
        }
        if (path.startsWith("sys/mounts/")) {
            return sysMount(path.substring("sys/mounts/".length()), method, req);
        }

        String mount = mountOf(path);
        String type = mount == null ? "kv" : String.valueOf(mounts.get(mount + "/").get("type"));
        String sub = mount == null ? path : path.substring(Math.min(path.length(), mount.length() + 1));
        if ("pki".equals(type) && write && !sub.startsWith("roles/")) {
            return pki(mount, sub, req);
        }
        if ("database".equals(type) && sub.startsWith("creds/") && "GET".equals(method)) {
            return creds(mount, sub.substring("creds/".length()));
        }
        return kv(path, method, req);
    }

    // ---- KV (v1) ----

    private Res kv(String path, String method, Req req) throws Exception {
        switch (method) {
            case "GET": {
                Map<String, Object> data = kv.get(path);
                return data == null ? error(404) : Res.ok(envelope(data));
            }
            case "LIST": {
                String prefix = path.isEmpty() ? "" : path + "/";
                Set<String> keys = new TreeSet<>();
                for (String k : kv.keySet()) {
                    if (k.startsWith(prefix)) {
                        String rest = k.substring(prefix.length());
                        int slash = rest.indexOf('/');
                        keys.add(slash < 0 ? rest : rest.substring(0, slash + 1));
                    }
                }
                return keys.isEmpty() ? error(404) : Res.ok(envelope(Map.of("keys", new ArrayList<>(keys))));
            }
            case "PUT":
            case "POST": {
                JsonNode body = body(req);
                if (!body.isObject()) {
                    return error(400, "the request body must be a JSON object");
                }
                kv.put(path, toMap(body));
                return Res.status(204);
            }
            case "DELETE":
                kv.remove(path);
                return Res.status(204);
            default:
                return error(405, "unsupported operation");
        }
    }

    // ---- sys/mounts ----

    private Res sysMount(String rest, String method, Req req) throws Exception {
        boolean tune = rest.endsWith("/tune");
        String path = clean(tune ? rest.substring(0, rest.length() - "/tune".length()) : rest);
        Map<String, Object> entry = mounts.get(path + "/");
        if (tune) {
            if (entry == null) {
                return error(400, "cannot tune '" + path + "/' because no mount exists");
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> config = (Map<String, Object>) entry.get("config");
            JsonNode body = body(req);
            for (String key : List.of("default_lease_ttl", "max_lease_ttl")) {
                if (body.hasNonNull(key)) {
                    config.put(key, seconds(body.get(key).asText()));
                }
            }
            return Res.status(204);
        }
        switch (method) {
            case "POST":
            case "PUT": {
                if (entry != null) {
                    return error(400, "path is already in use at " + path + "/");
                }
                JsonNode body = body(req);
                if (!body.hasNonNull("type")) {
                    return error(400, "backend type must be specified as a string");
                }
                mount(path, body.get("type").asText(), body);
                return Res.status(204);
            }
            case "DELETE":
                mounts.remove(path + "/");
                pkis.remove(path);
                kv.keySet().removeIf(k -> k.startsWith(path + "/"));
                return Res.status(204);
            default:
                return error(405, "unsupported operation");
        }
    }

    private void mount(String path, String type, JsonNode body) {
        String p = clean(path);
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("default_lease_ttl", DEFAULT_TTL);
        config.put("max_lease_ttl", DEFAULT_TTL);
        config.put("force_no_cache", false);
        if (body != null) {
            for (String key : List.of("default_lease_ttl", "max_lease_ttl")) {
                if (body.path("config").hasNonNull(key)) {
                    config.put(key, seconds(body.path("config").get(key).asText()));
                }
            }
        }
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("type", type);
        entry.put("description", body == null ? "" : body.path("description").asText(""));
        entry.put("accessor", type + "_" + UUID.randomUUID().toString().substring(0, 8));
        entry.put("config", config);
        entry.put("options", body == null || !body.has("options") ? null : toMap(body.get("options")));
        entry.put("local", false);
        entry.put("seal_wrap", false);
        mounts.put(p + "/", entry);
        if ("pki".equals(type)) {
            pkis.put(p, new VaultPki());
        }
    }

    /** The longest mount that the path lies in, without trailing "/"; null when none. */
    private String mountOf(String path) {
        String best = null;
        for (String m : mounts.keySet()) {
            if ((path + "/").startsWith(m) && (best == null || m.length() > best.length() + 1)) {
                best = m.substring(0, m.length() - 1);
            }
        }
        return best;
    }

    // ---- auth/token ----

    private Res createToken(Req req) throws Exception {
        JsonNode body = body(req);
        List<String> policies = new ArrayList<>();
        body.path("policies").forEach(p -> policies.add(p.asText()));
        if (policies.isEmpty()) {
            policies.add("root");
        }
        long ttl = body.hasNonNull("ttl") ? seconds(body.get("ttl").asText()) : 0;
        String id = body.hasNonNull("id") ? body.get("id").asText() : UUID.randomUUID().toString();
        tokens.add(id);
        Map<String, Object> auth = new LinkedHashMap<>();
        auth.put("client_token", id);
        auth.put("accessor", UUID.randomUUID().toString());
        auth.put("policies", policies);
        auth.put("token_policies", policies);
        auth.put("metadata", body.has("meta") ? toMap(body.get("meta")) : null);
        auth.put("lease_duration", ttl);
        auth.put("renewable", ttl > 0 && body.path("renewable").asBoolean(true));
        Map<String, Object> res = envelope(null);
        res.put("auth", auth);
        return Res.ok(res);
    }

    // ---- pki ----

    private Res pki(String mount, String sub, Req req) throws Exception {
        VaultPki pki = pkis.get(mount);
        JsonNode body = body(req);
        try {
            if (sub.equals("intermediate/generate/exported") || sub.equals("intermediate/generate/internal")) {
                if (!body.hasNonNull("common_name")) {
                    return error(400, "the common_name field is required");
                }
                return Res.ok(envelope(pki.generateIntermediate(body.get("common_name").asText(), sub.endsWith("exported"))));
            }
            if (sub.equals("root/sign-intermediate")) {
                if (!body.hasNonNull("csr")) {
                    return error(400, "the csr field is required");
                }
                return Res.ok(envelope(pki.signIntermediate(body.get("csr").asText(), body.path("common_name").asText(null),
                        ttl(body.path("ttl").asText(null), mount), body.path("format").asText("pem"))));
            }
            if (sub.equals("intermediate/set-signed")) {
                if (!body.hasNonNull("certificate")) {
                    return error(400, "the certificate field is required");
                }
                pki.setSigned(body.get("certificate").asText());
                return Res.status(204);
            }
            if (sub.startsWith("issue/")) {
                return Res.ok(envelope(issue(mount, sub.substring("issue/".length()), body)));
            }
        } catch (IllegalArgumentException | IllegalStateException e) {
            return error(400, e.getMessage());
        }
        return error(404, "unsupported path");
    }

    /** Issues from the role's settings and the request (snake_case as Vault names them, or camelCase). */
    private Map<String, Object> issue(String mount, String roleName, JsonNode request) throws Exception {
        Map<String, Object> role = kv.get(mount + "/roles/" + roleName);
        if (role == null) {
            throw new IllegalArgumentException("unknown role: " + roleName);
        }
        String cn = text(request, "common_name", "commonName");
        if (cn == null || cn.isEmpty()) {
            throw new IllegalArgumentException("the common_name field is required");
        }
        List<String> dns = new ArrayList<>();
        if (!Boolean.parseBoolean(text(request, "exclude_cn_from_sans", "excludeCnFromSans"))) {
            dns.add(cn);
        }
        dns.addAll(split(text(request, "alt_names", "altNames")));
        List<String> ips = split(text(request, "ip_sans", "ipSans"));
        Object organization = role.get("organization");
        if (organization instanceof List) {
            organization = ((List<?>) organization).stream().map(String::valueOf).collect(Collectors.joining(","));
        }
        String ttl = text(request, "ttl", "ttl");
        if (ttl == null && role.get("ttl") != null) {
            ttl = String.valueOf(role.get("ttl"));
        }
        return pkis.get(mount).issue(cn, dns, ips, organization == null ? null : String.valueOf(organization), ttl(ttl, mount));
    }

    // ---- kerberos database plugin ----

    private Res creds(String mount, String roleName) throws Exception {
        Map<String, Object> role = kv.get(mount + "/roles/" + roleName);
        if (role == null) {
            return error(400, "unknown role: " + roleName);
        }
        Map<String, Object> config = kv.get(mount + "/config/" + role.get("db_name"));
        if (config == null) {
            return error(500, "could not find database config " + role.get("db_name"));
        }
        List<String> allowed = config.get("allowed_roles") instanceof List
                ? ((List<?>) config.get("allowed_roles")).stream().map(String::valueOf).collect(Collectors.toList())
                : split(String.valueOf(config.get("allowed_roles")));
        if (!allowed.contains("*") && !allowed.contains(roleName)) {
            return error(500, "\"" + roleName + "\" is not an allowed role");
        }
        String principal = String.valueOf(config.get("principal"));
        if (!principal.contains("@")) {
            principal = principal + "@" + realm;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("username", principal);
        data.put("password", Base64.getEncoder().encodeToString(VaultKeytab.build(principal, 1)));
        Map<String, Object> res = envelope(data);
        res.put("lease_id", mount + "/creds/" + roleName + "/" + UUID.randomUUID());
        res.put("renewable", true);
        res.put("lease_duration", role.get("default_ttl") != null ? seconds(String.valueOf(role.get("default_ttl"))) : defaultTtl(mount));
        return Res.ok(res);
    }

    // ---- helpers ----

    private long ttl(String given, String mount) {
        return given == null || given.isEmpty() ? defaultTtl(mount) : seconds(given);
    }

    private long defaultTtl(String mount) {
        Map<String, Object> entry = mounts.get(mount + "/");
        return entry == null ? DEFAULT_TTL : ((Number) ((Map<?, ?>) entry.get("config")).get("default_lease_ttl")).longValue();
    }

    /** "8760h", "30m", "15s", "2d" or plain seconds. */
    static long seconds(String ttl) {
        String t = ttl.trim();
        char unit = t.isEmpty() ? 's' : t.charAt(t.length() - 1);
        if (Character.isDigit(unit)) {
            return Long.parseLong(t);
        }
        long n = Long.parseLong(t.substring(0, t.length() - 1));
        switch (unit) {
            case 'd': return n * 86400;
            case 'h': return n * 3600;
            case 'm': return n * 60;
            default: return n;
        }
    }

    private static String text(JsonNode node, String snake, String camel) {
        JsonNode v = node.hasNonNull(snake) ? node.get(snake) : node.get(camel);
        return v == null || v.isNull() ? null : v.asText();
    }

    private static List<String> split(String list) {
        if (list == null || list.isEmpty() || "null".equals(list)) {
            return new ArrayList<>();
        }
        return Arrays.stream(list.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    /** The body as JSON; spring-vault sends some bodies as JSON text in a String. */
    private static JsonNode body(Req req) throws Exception {
        JsonNode body = req.json();
        return body.isTextual() ? JSON.readTree(body.asText()) : body;
    }

    private static String clean(String path) {
        return Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).collect(Collectors.joining("/"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> toMap(JsonNode node) {
        return JSON.convertValue(node, LinkedHashMap.class);
    }

    private static Map<String, Object> envelope(Map<String, Object> data) {
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("request_id", UUID.randomUUID().toString());
        res.put("lease_id", "");
        res.put("renewable", false);
        res.put("lease_duration", 0);
        res.put("data", data);
        res.put("wrap_info", null);
        res.put("warnings", null);
        res.put("auth", null);
        return res;
    }

    private static Res error(int status, String... messages) {
        return Res.json(status, Map.of("errors", List.of(messages)));
    }
}
