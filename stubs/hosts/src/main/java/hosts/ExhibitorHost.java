package hosts;

import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.List;

/**
 * Stands in for Exhibitor's REST API (port 8181; zk-1.zk, zk-2.zk and zk-3.zk all name this one)
 * over the real ZooKeeper of this program: DELETE /exhibitor/v1/explorer/znode/{path} removes the
 * znode and what is under it, PUT on the same path creates it with the body as data, and
 * GET /exhibitor/v1/explorer/node?key={path} lists its children.
 */
final class ExhibitorHost extends Host {

    ExhibitorHost() {
        super("exhibitor", 8181);
        route("DELETE", "/exhibitor/v1/explorer/znode(/.*)", req -> delete(req.group(1)));
        route("PUT", "/exhibitor/v1/explorer/znode(/.*)", req -> create(req.group(1), req.body));
        route("GET", "/exhibitor/v1/explorer/node", req -> children(req.query.get("key")));
    }

    private static Res result(int status, boolean succeeded, String message) {
        return Res.json(status, Util.obj().put("succeeded", succeeded).put("message", message));
    }

    private Res delete(String path) throws Exception {
        String znode = ZooKeeperNode.normalize(path);
        return ZooKeeperNode.delete(znode) ? result(200, true, "OK") : result(404, false, "No node " + znode);
    }

    private Res create(String path, byte[] data) throws Exception {
        String znode = ZooKeeperNode.normalize(path);
        return ZooKeeperNode.create(znode, data) ? result(200, true, "OK") : result(409, false, "Node " + znode + " exists");
    }

    private Res children(String key) throws Exception {
        String znode = ZooKeeperNode.normalize(key);
        List<String> children = ZooKeeperNode.children(znode);
        if (children == null) {
            return result(404, false, "No node " + znode);
        }
        ArrayNode out = Util.arr();
        children.stream().sorted().forEach(c -> out.addObject().put("title", c)
                .put("key", (znode.equals("/") ? "" : znode) + "/" + c).put("isLazy", true));
        return Res.ok(out);
    }
}
