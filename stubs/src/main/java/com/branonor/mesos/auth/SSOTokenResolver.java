/*
 * Stand-in for the maker's Mesos client library class com.branonor.mesos.auth.SSOTokenResolver
 * (no registry serves that library): logs in at the SSO login form with a user and password and
 * keeps the dcos-acs-auth-cookie token the SSO sets.
 */
package com.branonor.mesos.auth;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class SSOTokenResolver {

    public static final String TOKEN_COOKIE = "dcos-acs-auth-cookie";

    private final String tenant;
    private final String loginUrl;
    private final String user;
    private final String password;
    private final OkHttpClient client;
    private final List<Cookie> cookies = new ArrayList<>();

    private String token;

    public SSOTokenResolver(String tenant, String loginUrl, String user, String password, long connTimeout,
                            long readTimeout) {
        this.tenant = tenant;
        this.loginUrl = loginUrl;
        this.user = user;
        this.password = password;
        this.client = new OkHttpClient.Builder()
                .connectTimeout(connTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .cookieJar(new CookieJar() {
                    @Override
                    public void saveFromResponse(HttpUrl url, List<Cookie> received) {
                        synchronized (cookies) {
                            received.forEach(cookie -> {
                                cookies.removeIf(c -> c.name().equals(cookie.name()));
                                cookies.add(cookie);
                            });
                        }
                    }

                    @Override
                    public List<Cookie> loadForRequest(HttpUrl url) {
                        synchronized (cookies) {
                            return cookies.stream().filter(c -> c.matches(url)).collect(Collectors.toList());
                        }
                    }
                })
                .build();
    }

    /**
     * GET the login page (following redirects), then POST its form to where the page was served
     * from: username, password, tenant, the form's hidden lt and execution values, _eventId=submit
     * and submit=LOGIN. The token is the dcos-acs-auth-cookie set along the way.
     */
    public void authenticate() throws IOException {
        HttpUrl formUrl;
        Document form;
        try (Response page = client.newCall(new Request.Builder().url(loginUrl).get().build()).execute()) {
            formUrl = page.request().url();
            form = Jsoup.parse(page.body() == null ? "" : page.body().string());
        }
        FormBody login = new FormBody.Builder()
                .add("username", user)
                .add("password", password)
                .add("tenant", tenant)
                .add("lt", form.select("[name=lt]").attr("value"))
                .add("execution", form.select("[name=execution]").attr("value"))
                .add("_eventId", "submit")
                .add("submit", "LOGIN")
                .build();
        int code;
        try (Response response = client.newCall(new Request.Builder().url(formUrl).post(login).build()).execute()) {
            code = response.code();
        }
        synchronized (cookies) {
            token = cookies.stream().filter(c -> TOKEN_COOKIE.equals(c.name())).map(Cookie::value).findFirst()
                    .orElseThrow(() -> new IOException("SSO login at " + formUrl + " answered " + code
                            + " without a " + TOKEN_COOKIE + " cookie"));
        }
    }

    public String getToken() {
        return token;
    }
}
