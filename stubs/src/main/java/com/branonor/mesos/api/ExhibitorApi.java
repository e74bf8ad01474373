/*
 * Stand-in for the maker's Mesos client library class com.branonor.mesos.api.ExhibitorApi (no
 * registry serves that library): deletes a ZooKeeper znode through Exhibitor's explorer REST API.
 */
package com.branonor.mesos.api;

public class ExhibitorApi {

    private final ApiClient api;

    public ExhibitorApi(ApiClient api) {
        this.api = api;
    }

    /**
     * DELETE /exhibitor/v1/explorer/znode/{path} with Exhibitor's audit headers. True when the
     * znode is gone: Exhibitor answers 2xx and does not report {"succeeded": false}, or answers 404
     * (no such znode). The Exhibitors of one ensemble share the znodes, so after the first one
     * deleted it the others find it gone.
     */
    public boolean delete(String path) {
        ApiClient.Reply reply = api.call(api.request(
                api.url("exhibitor/v1/explorer/znode/" + path.replaceFirst("^/+", "")).build())
                .header("netflix-user-name", "tais")
                .header("netflix-ticket-number", "0")
                .header("netflix-reason", "uninstall")
                .delete().build());
        return reply.code == 404 || reply.isSuccessful() && reply.json.path("succeeded").asBoolean(true);
    }
}
