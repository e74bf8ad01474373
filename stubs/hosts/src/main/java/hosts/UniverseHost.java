package hosts;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.File;
import java.util.Arrays;

/**
 * Stands in for the Universe package repository (port 18082): GET /v1/descriptors answers
 * {"content":[descriptor, ...]} with the descriptor JSON files of the folder descriptors/ beside
 * this program (stubs/hosts/descriptors/*.json, one descriptor or an array of them per file), read
 * again at every request so that a file added or changed shows at the next sync.
 */
final class UniverseHost extends Host {

    UniverseHost() {
        super("universe", 18082);
        route("GET", "/v1/descriptors/?", req -> descriptors());
    }

    private Res descriptors() throws Exception {
        ArrayNode content = Util.arr();
        File[] files = new File(Util.dataDir(), "descriptors").listFiles((dir, name) -> name.endsWith(".json"));
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                JsonNode d = JSON.readTree(f);
                if (d.isArray()) {
                    content.addAll((ArrayNode) d);
                } else {
                    content.add(d);
                }
            }
        }
        return Res.ok(Util.obj().set("content", content));
    }
}
