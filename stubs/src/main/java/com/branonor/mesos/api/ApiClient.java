/*
 * Stand-in for the maker's Mesos client library (no registry serves it): the HTTP plumbing shared
 * by MesosApi, MarathonApi and ExhibitorApi - a base URL, an OkHttp client (with basic
 * credentials when ApiBuilder was given some) and JSON reading.
 */
package com.branonor.mesos.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;

import java.io.IOException;
import java.io.UncheckedIOException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ApiClient {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpUrl baseUrl;

    private final OkHttpClient client;

    public ApiClient(String baseUrl, OkHttpClient client) {
        this.baseUrl = HttpUrl.get(baseUrl);
        this.client = client;
    }

    /**
     * Base URL plus the given path ("v2/apps/group/app"); each segment is encoded.
     */
    HttpUrl.Builder url(String path) {
        return baseUrl.newBuilder().addPathSegments(path.replaceFirst("^/+", ""));
    }

    Request.Builder request(HttpUrl url) {
        return new Request.Builder().url(url);
    }

    /**
     * Status code and parsed JSON body (a missing node when the body is empty or not JSON).
     */
    Reply call(Request request) {
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            String text = body == null ? "" : body.string();
            JsonNode json;
            try {
                json = text.isEmpty() ? MissingNode.getInstance() : MAPPER.readTree(text);
            } catch (IOException e) {
                json = MissingNode.getInstance();
            }
            return new Reply(response.code(), json);
        } catch (IOException e) {
            throw new UncheckedIOException("Request " + request.method() + " " + request.url() + " failed", e);
        }
    }

    /**
     * GET that must succeed.
     */
    JsonNode getJson(String path) {
        Reply reply = call(request(url(path).build()).get().build());
        if (!reply.isSuccessful()) {
            throw new IllegalStateException("GET " + path + " returned " + reply.code);
        }
        return reply.json;
    }

    <T> T convert(JsonNode json, Class<T> type) {
        return MAPPER.convertValue(json, type);
    }

    static class Reply {
        final int code;
        final JsonNode json;

        Reply(int code, JsonNode json) {
            this.code = code;
            this.json = json;
        }

        boolean isSuccessful() {
            return code >= 200 && code < 300;
        }
    }
}
