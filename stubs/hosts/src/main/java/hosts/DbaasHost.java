package hosts;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Stands in for the DBaaS scheduler API (port 18088) that framework services expose as their "api"
 * port (found through Mesos, see {@link Cluster#API_PORT}): POST /v1/dbaas/create/database/{name}
 * creates the database in the real PostgreSQL (settings hosts.pg.url, hosts.pg.user,
 * hosts.pg.password; default jdbc:postgresql://127.0.0.1:5432/postgres as postgres) and
 * POST /v1/dbaas/create/znode?path={path} the znode in the real ZooKeeper. 200 when created, 304
 * when it was already there.
 */
final class DbaasHost extends Host {

    DbaasHost() {
        super("dbaas", Cluster.API_PORT);
        route("POST", "/v1/dbaas/create/database/([^/]+)", req -> database(req.group(1)));
        route("POST", "/v1/dbaas/create/znode", req -> znode(req.query.get("path")));
    }

    private static Connection connect() throws Exception {
        return DriverManager.getConnection(System.getProperty("hosts.pg.url", "jdbc:postgresql://127.0.0.1:5432/postgres"),
                System.getProperty("hosts.pg.user", "postgres"), System.getProperty("hosts.pg.password", ""));
    }

    private Res database(String name) throws Exception {
        try (Connection db = connect()) {
            try (PreparedStatement exists = db.prepareStatement("SELECT 1 FROM pg_database WHERE datname = ?")) {
                exists.setString(1, name);
                try (ResultSet rs = exists.executeQuery()) {
                    if (rs.next()) {
                        return Res.status(304);
                    }
                }
            }
            try (Statement create = db.createStatement()) {
                create.execute("CREATE DATABASE \"" + name.replace("\"", "\"\"") + "\"");
            }
        }
        return Res.ok(Util.obj().put("database", name).put("created", true));
    }

    private Res znode(String path) throws Exception {
        if (path == null || path.isBlank()) {
            return Res.json(400, Util.obj().put("message", "path is required"));
        }
        String znode = ZooKeeperNode.normalize(path);
        return ZooKeeperNode.create(znode, new byte[0]) ? Res.ok(Util.obj().put("znode", znode).put("created", true))
                : Res.status(304);
    }
}
