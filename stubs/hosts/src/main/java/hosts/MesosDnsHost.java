package hosts;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Stands in for Mesos-DNS's HTTP API (port 8123): GET /v1/enumerate lists, per framework, the
 * running tasks with their A and SRV records, derived from the Marathon tasks and frameworks in
 * {@link Cluster} ("app.group.marathon.mesos", SRV host "name-slug.marathon.mesos.:port"; a
 * framework's own tasks as "node-0.framework.mesos").
 */
final class MesosDnsHost extends Host {

    private final Cluster c = Cluster.INSTANCE;

    MesosDnsHost() {
        super("mesos-dns", 8123);
        route("GET", "/v1/enumerate", req -> enumerate());
    }

    private Res enumerate() {
        synchronized (c) {
            ObjectNode out = Util.obj();
            ArrayNode frameworks = out.putArray("frameworks");
            ObjectNode marathon = frameworks.addObject().put("name", "marathon");
            ArrayNode tasks = marathon.putArray("tasks");
            c.apps.values().forEach(a -> a.tasks.stream().filter(t -> t.state.equals("TASK_RUNNING")).forEach(t -> {
                ObjectNode task = tasks.addObject().put("name", t.name).put("id", t.id);
                ArrayNode records = task.putArray("records");
                String slug = t.name + "-" + t.id.substring(t.id.length() - 5);
                // A records carry the cluster hostname in their host field, whereas Mesos-DNS puts
                // the task's IP address there.
                records.addObject().put("name", t.name + ".marathon.mesos.").put("host", c.hostname).put("rtype", "A");
                records.addObject().put("name", slug + ".marathon.mesos.").put("host", c.hostname).put("rtype", "A");
                for (int i = 0; i < t.ports.size(); i++) {
                    String target = slug + ".marathon.mesos.:" + t.ports.get(i);
                    records.addObject().put("name", "_" + t.name + "._tcp.marathon.mesos.").put("host", target).put("rtype", "SRV");
                    if (t.portNames.get(i) != null) {
                        records.addObject().put("name", "_" + t.portNames.get(i) + "._" + t.name + "._tcp.marathon.mesos.")
                                .put("host", target).put("rtype", "SRV");
                    }
                }
            }));
            // The tasks frameworks launch are named under the framework: "node-0.<framework>.mesos".
            c.frameworks.values().stream().filter(f -> !f.tasks.isEmpty()).forEach(f -> {
                ArrayNode own = frameworks.addObject().put("name", f.name).putArray("tasks");
                f.tasks.stream().filter(t -> t.state.equals("TASK_RUNNING")).forEach(t -> {
                    String domain = f.name + ".mesos.";
                    ArrayNode records = own.addObject().put("name", t.name).put("id", t.id).putArray("records");
                    records.addObject().put("name", t.name + "." + domain).put("host", c.hostname).put("rtype", "A");
                    t.ports.forEach(p -> records.addObject().put("name", "_" + t.name + "._tcp." + domain)
                            .put("host", t.name + "." + domain + ":" + p).put("rtype", "SRV"));
                });
            });
            return Res.ok(out);
        }
    }
}
