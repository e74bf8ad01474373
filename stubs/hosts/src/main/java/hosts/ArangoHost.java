/*
 * Holds the documents of the one database _system in memory only, so all of it is lost when the
 * process stops, whereas ArangoDB stores data on disk and serves many databases.
 */
package hosts;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for ArangoDB (port 8529): the HTTP API that tais' ArangoMemoryAdapter calls, on the database "_system"
 * (paths with or without /_db/_system): GET /_api/version, POST /_api/collection,
 * PUT /_api/collection/{name}/truncate, POST/DELETE /_api/document/{collection}[/{key}] and
 * POST /_api/cursor (+ PUT /_api/cursor/{id}) running AQL of the form
 * "FOR d IN coll RETURN d" over the documents in memory.
 * Basic auth is checked against the ArangoDB credentials seeded in the Vault stand-in (vault-seed.json).
 */
public class ArangoHost extends Host {

    private static final String DB = "(?:/_db/([^/]+))?";
    private static final Pattern KEY = Pattern.compile("[a-zA-Z0-9_\\-:.@()+,=;$!*'%]{1,254}");
    private static final Pattern AQL = Pattern.compile(
            "\\s*FOR\\s+(\\w+)\\s+IN\\s+(@@\\w+|\\w+)\\s+RETURN\\s+(\\w+)\\s*", Pattern.CASE_INSENSITIVE);

    /** collection name -> (key -> document), for the one database "_system". */
    private final Map<String, Map<String, ObjectNode>> collections = new ConcurrentHashMap<>();
    private final Map<String, String> collectionIds = new ConcurrentHashMap<>();
    private final Map<String, Cursor> cursors = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(1000);
    private final String authorization;

    public ArangoHost() throws Exception {
        super("ArangoDB", 8529);
        JsonNode credentials = VaultSeed.secret("userland/passwords/arango");
        authorization = "Basic " + Base64.getEncoder().encodeToString(
                (credentials.path("user").asText("root") + ":" + credentials.path("pass").asText()).getBytes(StandardCharsets.UTF_8));

        // The version is a fixed string, not that of any running ArangoDB server.
        route("GET", DB + "/_api/version", r -> checked(r, () -> Res.ok(Map.of("server", "arango", "version", "3.11.0", "license", "community"))));
        route("POST", DB + "/_api/collection", r -> checked(r, () -> {
            String name = r.json().path("name").asText("");
            if (!name.matches("[a-zA-Z][a-zA-Z0-9_\\-]{0,255}")) {
                return error(400, 1208, "illegal name");
            }
            if (collections.putIfAbsent(name, new ConcurrentHashMap<>()) != null) {
                return error(409, 1207, "duplicate name");
            }
            collectionIds.put(name, String.valueOf(ids.incrementAndGet()));
            return answer(200, info(name));
        }));
        route("PUT", DB + "/_api/collection/([^/]+)/truncate", r -> checked(r, () -> {
            Map<String, ObjectNode> docs = collections.get(r.group(2));
            if (docs == null) {
                return error(404, 1203, "collection or view not found");
            }
            docs.clear();
            return answer(200, info(r.group(2)));
        }));
        route("POST", DB + "/_api/document/([^/]+)", r -> checked(r, () -> insert(r)));
        route("DELETE", DB + "/_api/document/([^/]+)/([^/]+)", r -> checked(r, () -> {
            Map<String, ObjectNode> docs = collections.get(r.group(2));
            ObjectNode doc = docs == null ? null : docs.remove(r.group(3));
            return doc == null ? notFound(r.group(2)) : Res.json(202, meta(doc));
        }));
        route("POST", DB + "/_api/cursor", r -> checked(r, () -> query(r.json())));
        route("PUT", DB + "/_api/cursor/([^/]+)", r -> checked(r, () -> next(r.group(2))));
    }

    private Res checked(Req req, Action action) throws Exception {
        if (!authorization.equals(req.header("Authorization"))) {
            return error(401, 11, "not authorized to execute this request");
        }
        if (req.group(1) != null && !"_system".equals(req.group(1))) {
            return error(404, 1228, "database not found");
        }
        return action.run();
    }

    private interface Action {
        Res run() throws Exception;
    }

    /** The results of a query not yet handed out, in batches of batchSize. */
    private record Cursor(List<JsonNode> rest, int batch) {
    }

    private Res insert(Req req) throws Exception {
        Map<String, ObjectNode> docs = collections.get(req.group(2));
        if (docs == null) {
            return notFound(req.group(2));
        }
        JsonNode body = req.json();
        // A JSON array body is refused here, whereas ArangoDB inserts each element of an array as
        // its own document.
        if (!body.isObject()) {
            return error(400, 1227, "invalid document type");
        }
        ObjectNode doc = (ObjectNode) body;
        String key = doc.hasNonNull("_key") ? doc.get("_key").asText() : String.valueOf(ids.incrementAndGet());
        if (!KEY.matcher(key).matches()) {
            return error(400, 1221, "illegal document key");
        }
        doc.put("_key", key);
        doc.put("_id", req.group(2) + "/" + key);
        doc.put("_rev", Long.toString(ids.incrementAndGet(), 36));
        ObjectNode old;
        synchronized (docs) {
            old = docs.get(key);
            if (old != null && !"true".equals(req.query.get("overwrite"))) {
                return error(409, 1210, "unique constraint violated - in index primary of type primary over '_key'; conflicting key: " + key);
            }
            docs.put(key, doc);
        }
        ObjectNode res = meta(doc);
        if (old != null) {
            res.put("_oldRev", old.get("_rev").asText());
        }
        // Always answers 202 and ignores waitForSync, which in ArangoDB turns the answer into 201.
        return Res.json(202, res);
    }

    /** Runs the AQL over the stored documents; results beyond batchSize wait in a cursor. */
    private Res query(JsonNode request) throws Exception {
        Matcher m = AQL.matcher(request.path("query").asText());
        if (!m.matches()) {
            return error(400, 1501, "syntax error: the stand-in knows FOR .. IN .. RETURN ..");
        }
        JsonNode bind = request.path("bindVars");
        String var = m.group(1);
        String collection = m.group(2).startsWith("@@") ? bind.path(m.group(2).substring(1)).asText() : m.group(2);
        Map<String, ObjectNode> docs = collections.get(collection);
        if (docs == null) {
            return error(404, 1203, "AQL: collection or view not found: " + collection);
        }
        // A RETURN variable other than the loop variable gives an empty result here, where
        // ArangoDB rejects the query for using an undefined variable.
        List<JsonNode> result = m.group(3).equals(var) ? new ArrayList<JsonNode>(docs.values()) : new ArrayList<JsonNode>();
        int batch = request.path("batchSize").asInt(1000);
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("result", new ArrayList<>(result.subList(0, Math.min(batch, result.size()))));
        if (request.path("count").asBoolean(false)) {
            res.put("count", result.size());
        }
        res.put("hasMore", result.size() > batch);
        if (result.size() > batch) {
            String id = String.valueOf(ids.incrementAndGet());
            cursors.put(id, new Cursor(new ArrayList<>(result.subList(batch, result.size())), batch));
            res.put("id", id);
        }
        res.put("cached", false);
        return answer(201, res);
    }

    /**
     * Cursors stay here until read to the end and the ttl of the request is ignored, whereas
     * ArangoDB drops a cursor left unread past its ttl.
     */
    private Res next(String id) {
        Cursor cursor = cursors.get(id);
        if (cursor == null) {
            return error(404, 1600, "cursor not found");
        }
        List<JsonNode> rest = cursor.rest();
        int batch = cursor.batch();
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("result", new ArrayList<>(rest.subList(0, Math.min(batch, rest.size()))));
        res.put("hasMore", rest.size() > batch);
        if (rest.size() > batch) {
            cursors.put(id, new Cursor(new ArrayList<>(rest.subList(batch, rest.size())), batch));
            res.put("id", id);
        } else {
            cursors.remove(id);
        }
        res.put("cached", false);
        return answer(200, res);
    }

    private Res notFound(String collection) {
        return collections.containsKey(collection)
                ? error(404, 1202, "document not found")
                : error(404, 1203, "collection or view not found");
    }

    private static ObjectNode meta(ObjectNode doc) {
        ObjectNode meta = JSON.createObjectNode();
        meta.set("_id", doc.get("_id"));
        meta.set("_key", doc.get("_key"));
        meta.set("_rev", doc.get("_rev"));
        return meta;
    }

    private Map<String, Object> info(String name) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("id", collectionIds.get(name));
        info.put("name", name);
        info.put("status", 3);
        // Every collection reports type 2 (document) whatever type was requested, so edge
        // collections are not imitated.
        info.put("type", 2);
        info.put("isSystem", false);
        info.put("globallyUniqueId", "h" + collectionIds.get(name));
        return info;
    }

    private static Res answer(int code, Map<String, Object> body) {
        Map<String, Object> res = new LinkedHashMap<>(body);
        res.put("error", false);
        res.put("code", code);
        return Res.json(code, res);
    }

    private static Res error(int code, int errorNum, String message) {
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("error", true);
        res.put("code", code);
        res.put("errorNum", errorNum);
        res.put("errorMessage", message);
        return Res.json(code, res);
    }
}
