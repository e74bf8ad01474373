/*
 * Stand-in for the maker's Mesos client library class com.branonor.mesos.api.ApiBuilder (no
 * registry serves that library): builds a MesosApi, MarathonApi or ExhibitorApi for a base URL,
 * optionally sending basic credentials with every request.
 */
package com.branonor.mesos.api;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;

public class ApiBuilder {

    private ApiBuilder() {
    }

    public static <T> T build(String url, Class<T> api) {
        return build(null, null, url, api);
    }

    public static <T> T build(String user, String password, String url, Class<T> api) {
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        if (user != null) {
            String authorization = Credentials.basic(user, password == null ? "" : password);
            client.addInterceptor(chain -> chain.proceed(
                    chain.request().newBuilder().header("Authorization", authorization).build()));
        }
        try {
            return api.getConstructor(ApiClient.class).newInstance(new ApiClient(url, client.build()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No client of type " + api.getName(), e);
        }
    }
}
