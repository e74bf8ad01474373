package hosts;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts every stand-in host of tais on 127.0.0.1 (ports in README). State is shared in memory
 * between the hosts that share it in a real cluster (Marathon apps feed marathon-services, Mesos and Mesos-DNS).
 */
public class Main {

    public static void main(String[] args) throws Exception {
        List<Host> hosts = new ArrayList<>();
        // hosts are added here by each stand-in
        ZooKeeperNode.start();
        hosts.add(new MarathonHost());
        hosts.add(new MarathonServicesHost());
        hosts.add(new MesosHost());
        hosts.add(new MesosDnsHost());
        hosts.add(new UniverseHost());
        hosts.add(new CentralConfigHost());
        hosts.add(new SsoHost());
        hosts.add(new SsoRegistryHost());
        hosts.add(new GosecHost());
        hosts.add(new DyplonHost());
        hosts.add(new DbaasHost());
        hosts.add(new ExhibitorHost());
        hosts.add(new VaultHost());
        hosts.add(new ArangoHost());
        for (Host host : hosts) {
            host.start();
        }
    }
}
