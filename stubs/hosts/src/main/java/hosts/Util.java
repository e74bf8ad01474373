package hosts;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

/** Small helpers shared by the stand-in hosts: form bodies, cookies, data files, timestamps. */
final class Util {

    private Util() {
    }

    /** Folder of the stand-in data files (descriptors/, central-config.json, vault-seed.json). */
    static File dataDir() {
        String dir = System.getProperty("hosts.dir");
        if (dir != null) {
            return new File(dir);
        }
        try {
            // target/stand-in-hosts.jar or target/classes -> the project folder stubs/hosts
            File code = new File(Util.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return code.getParentFile().getParentFile();
        } catch (Exception e) {
            return new File("stubs/hosts");
        }
    }

    static JsonNode readJson(String name) throws Exception {
        File f = new File(dataDir(), name);
        return f.isFile() ? Host.JSON.readTree(Files.readAllBytes(f.toPath())) : Host.JSON.createObjectNode();
    }

    /** application/x-www-form-urlencoded body as a map; a JSON object body is read as well. */
    static Map<String, String> form(Host.Req req) throws Exception {
        Map<String, String> out = new LinkedHashMap<>();
        String body = req.body().trim();
        if (body.startsWith("{")) {
            req.json().fields().forEachRemaining(e -> out.put(e.getKey(), e.getValue().isTextual()
                    ? e.getValue().asText() : e.getValue().toString()));
            return out;
        }
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int i = pair.indexOf('=');
            out.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    /** Value of one cookie of the request, or null. */
    static String cookie(Host.Req req, String name) {
        for (Map.Entry<String, java.util.List<String>> h : req.headers.entrySet()) {
            if (!"cookie".equalsIgnoreCase(h.getKey())) {
                continue;
            }
            for (String line : h.getValue()) {
                for (String part : line.split(";")) {
                    int i = part.indexOf('=');
                    if (i > 0 && part.substring(0, i).trim().equals(name)) {
                        return part.substring(i + 1).trim();
                    }
                }
            }
        }
        return null;
    }

    static String iso(long millis) {
        return Instant.ofEpochMilli(millis).toString();
    }

    /** Mesos timestamps: seconds since the epoch with a fraction. */
    static double seconds(long millis) {
        return millis / 1000.0;
    }

    static ObjectNode obj() {
        return Host.JSON.createObjectNode();
    }

    static ArrayNode arr() {
        return Host.JSON.createArrayNode();
    }

    static String text(JsonNode node, String field) {
        JsonNode v = node == null ? null : node.get(field);
        return v == null || v.isNull() ? null : v.asText();
    }
}
