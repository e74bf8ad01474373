package hosts;

/**
 * Stands in for the central configuration service (port 18083): GET /central/config answers the
 * global parameters [{name, type, value, title}] and GET /network/all the Calico networks
 * [{networkName, ipPool}] of the data file central-config.json beside this program, read again at
 * every request.
 */
final class CentralConfigHost extends Host {

    CentralConfigHost() {
        super("central-config", 18083);
        route("GET", "/central/config/?", req -> Res.ok(Util.readJson("central-config.json").path("config")));
        route("GET", "/network/all/?", req -> Res.ok(Util.readJson("central-config.json").path("networks")));
    }
}
