package hosts;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.IOException;

/**
 * Part of the Vault stand-in: reads vault-seed.json (in the stand-ins' data folder, see Util.dataDir),
 * the secrets that the Vault stand-in serves from its start and that the ArangoDB stand-in checks logins against.
 */
public final class VaultSeed {

    private static JsonNode seed;

    private VaultSeed() {
    }

    public static synchronized JsonNode load() throws IOException {
        if (seed == null) {
            seed = Host.JSON.readTree(new File(Util.dataDir(), "vault-seed.json"));
        }
        return seed;
    }

    /** The data of one seeded secret, e.g. secret("userland/passwords/arango").get("pass"). */
    public static JsonNode secret(String path) throws IOException {
        return load().path("secrets").path(path);
    }
}
