package hosts;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZKUtil;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.NIOServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * A real ZooKeeper server run inside this program on 127.0.0.1:2181 (data under
 * /tmp/tais-stand-in-zookeeper; an already running one on that port is used instead), and the
 * client the DBaaS and Exhibitor stand-ins share to create, list and delete znodes in it.
 */
final class ZooKeeperNode {

    static final String CONNECT = "127.0.0.1:2181";

    private static ZooKeeper client;

    private ZooKeeperNode() {
    }

    static void start() throws Exception {
        System.setProperty("zookeeper.admin.enableServer", "false");
        File dir = new File(System.getProperty("java.io.tmpdir"), "tais-stand-in-zookeeper");
        try {
            ZooKeeperServer server = new ZooKeeperServer(new File(dir, "data"), new File(dir, "log"), 2000);
            NIOServerCnxnFactory factory = new NIOServerCnxnFactory();
            factory.configure(new InetSocketAddress("127.0.0.1", 2181), 200);
            factory.startup(server);
            System.out.println("stand-in zookeeper (real, embedded) on 127.0.0.1:2181, data in " + dir);
        } catch (java.net.BindException e) {
            System.out.println("zookeeper: 127.0.0.1:2181 is taken, using the server already there");
        } catch (Exception | LinkageError e) {
            // ZooKeeper's own uncaught-exception handler logs through SLF4J, which prints nothing here.
            e.printStackTrace();
            throw new IllegalStateException("ZooKeeper did not start", e);
        }
    }

    static synchronized ZooKeeper client() throws Exception {
        if (client == null || !client.getState().isAlive()) {
            CountDownLatch connected = new CountDownLatch(1);
            client = new ZooKeeper(CONNECT, 30000, event -> {
                if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
                    connected.countDown();
                }
            });
            if (!connected.await(10, TimeUnit.SECONDS)) {
                client.close();
                client = null;
                throw new IllegalStateException("ZooKeeper at " + CONNECT + " does not answer");
            }
        }
        return client;
    }

    /** Creates the znode and its missing parents; false when it already existed. */
    static boolean create(String path, byte[] data) throws Exception {
        ZooKeeper zk = client();
        if (zk.exists(path, false) != null) {
            return false;
        }
        StringBuilder at = new StringBuilder();
        String[] parts = path.substring(1).split("/");
        for (int i = 0; i < parts.length; i++) {
            at.append('/').append(parts[i]);
            try {
                zk.create(at.toString(), i == parts.length - 1 ? data : new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE,
                        CreateMode.PERSISTENT);
            } catch (KeeperException.NodeExistsException e) {
                // a parent that is already there
            }
        }
        return true;
    }

    /** Deletes the znode and everything under it; false when it did not exist. */
    static boolean delete(String path) throws Exception {
        ZooKeeper zk = client();
        if (zk.exists(path, false) == null) {
            return false;
        }
        ZKUtil.deleteRecursive(zk, path);
        return true;
    }

    /** Children of a znode, or null when it does not exist. */
    static List<String> children(String path) throws Exception {
        try {
            return client().getChildren(path, false);
        } catch (KeeperException.NoNodeException e) {
            return null;
        }
    }

    /** "/" + path without empty segments: "a//b/" gives "/a/b". */
    static String normalize(String path) {
        return Cluster.normalizeId(path == null ? "/" : path);
    }
}
