/*
 * Stand-in for the maker's Mesos client library class com.branonor.mesos.api.MarathonApi (no
 * registry serves that library): destroys a Marathon app through Marathon's REST API v2.
 */
package com.branonor.mesos.api;

public class MarathonApi {

    private final ApiClient api;

    public MarathonApi(ApiClient api) {
        this.api = api;
    }

    /**
     * DELETE /v2/apps/{appId}?force=true; true when Marathon accepts it (2xx).
     */
    public boolean destroy(String appId) {
        return api.call(api.request(api.url("v2/apps/" + appId.replaceFirst("^/+", ""))
                .addQueryParameter("force", "true").build()).delete().build()).isSuccessful();
    }
}
