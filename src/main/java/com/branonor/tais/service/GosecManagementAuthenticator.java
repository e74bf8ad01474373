/*
 * Logs into an SSO login page by scraping its hidden form tokens and posting credentials, then
 * requests a management path on the same host and returns the cookies gathered along the way.
 * authenticate drives three requests in a fixed order: a GET of ssoHost plus "/login" that follows
 * redirects, a POST of the scraped form to the last redirect location, and a GET of ssoHost plus
 * managementPath. All three share one HttpClientContext and one cookie map, so cookies set by
 * earlier responses are sent on later requests, and executeClientHttp copies the cookie store into
 * the map after each call. Any exception along the way becomes an empty Optional.
 */
package com.branonor.tais.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;

import lombok.AccessLevel;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class GosecManagementAuthenticator {

    private static final Logger log = LoggerFactory.getLogger(GosecManagementAuthenticator.class);

    /**
     * Base URL with scheme; "/login" and managementPath are appended to it as plain strings, and
     * its host becomes the domain of the injected auth cookie.
     */
    private String ssoHost;
    private String userName;
    private String password;

    public GosecManagementAuthenticator(String ssoHost, String userName, String password) {
        this.ssoHost = ssoHost;
        this.userName = userName;
        this.password = password;
    }

    /**
     * The result maps cookie names to values from every request in the sequence; when a name
     * repeats, the value read last wins.
     */
    public Optional<Map<String, String>> authenticate(String managementPath) {
        try {
            log.info("Starting authentication with Gosec Management");
            HttpUriRequest httpRequest;
            Map<String, String> cookies = new HashMap<>();
            SSLContext sslContext = inicializeSslContext();
            HttpClientContext context = HttpClientContext.create();
            HttpClient client = createHttpClient(sslContext);

            String loginUrl = ssoHost + "/login";
            httpRequest = new HttpGet(loginUrl);

            //First request to retrieve SSO Cookies and the login form tokens
            HttpResponse firstResponse = executeClientHttp(httpRequest, context, client, cookies, "SSO");

            // The POST target is the last URL the login GET was redirected to; if that GET was not
            // redirected, this lookup throws and authenticate returns empty.
            URI redirect = context.getRedirectLocations().get(context.getRedirectLocations().size() - 1);

            httpRequest = getHttpPostRedirect(firstResponse, redirect);

            //Do Login
            log.info("Posting SSO login form on url={}", redirect);
            // The response is not inspected here; what matters is the cookies the login adds to
            // the shared context and map.
            executeClientHttp(httpRequest, context, client, cookies, "SSO");

            //Get Gosec Management
            httpRequest = getGoSecManagementHttpGet(managementPath, context, cookies);

            // This request is made for the cookies it sets, which executeClientHttp merges into
            // the map returned below.
            executeClientHttp(httpRequest, context, client, cookies, "Gosec");

            return Optional.of(cookies);
        } catch (Exception e) {
            // Only the message is logged at error level; the stack trace goes to debug.
            log.error("Unable to authenticate with gosec management, message: {}", e.getMessage());
            log.debug("Unable to authenticate with gosec management", e);
            return Optional.empty();
        }
    }

    /**
     * Uses the shared context so the cookie store and redirect list carry across calls, then
     * merges the store into the map; name only labels the log lines.
     */
    private HttpResponse executeClientHttp(HttpUriRequest httpRequest, HttpClientContext context, HttpClient client, Map<String, String> cookies, String name) throws IOException {
        log.info("Execute {}, url={}", name, httpRequest.getURI());
        HttpResponse response = client.execute(httpRequest, context);
        log.debug("******* {} Login Redirections ***********", name);
        printRedirections(context);
        log.debug("******************");
        log.debug("******* {} Login COOKIES ***********", name);
        log.debug("Cookie Origin= " + context.getCookieOrigin());
        setCookiesFromContext(context, cookies);
        log.debug("******************");
        return response;
    }

    /**
     * Jsoup's attr on a selection returns the value of the first matching element, or "" when
     * nothing matches, so missing lt or execution inputs post as empty fields. tenant is optional
     * and defaults to "".
     */
    private HttpPost getHttpPostRedirect(HttpResponse firstResponse, URI redirect) throws IOException {
        Document doc = Jsoup.parse(getStringFromIS(firstResponse.getEntity().getContent()));

        Elements code = doc.select("[name=lt]");
        String loginCode = code.attr("value");

        String executionCode = doc.select("[name=execution]").attr("value");

        String tenant = "";
        if (!doc.select("[name=tenant]").isEmpty()) {
            tenant = doc.select("[name=tenant]").get(0).attr("value");
        }

        List<NameValuePair> params = getNameValuePairs(loginCode, executionCode, tenant);

        // The form is sent URL-encoded to the final URL the login page was served from.
        HttpPost httpPost = new HttpPost(redirect);
        httpPost.setEntity(new UrlEncodedFormEntity(params));
        return httpPost;
    }

    /**
     * Reads the dcos-acs-auth-cookie value collected during login and adds it to the context's
     * cookie store so the management GET carries it; when absent, a cookie with an empty value is
     * still added.
     */
    private HttpGet getGoSecManagementHttpGet(String managementPath, HttpClientContext context, Map<String, String> cookies) {
        String gosecManagementUrl = ssoHost + managementPath;
        HttpGet httpRequest;
        httpRequest = new HttpGet(gosecManagementUrl);
        String dcosToken = cookies.getOrDefault("dcos-acs-auth-cookie", "");
        log.debug("Setting DCOS Auth Token to request, dcos-acs-auth-cookie present={}", !dcosToken.isEmpty());
        log.info("Accessing Gosec Management on url={}", gosecManagementUrl);
        BasicClientCookie cookie = createBasicClientCookie(dcosToken);
        context.getCookieStore().addCookie(cookie);
        return httpRequest;
    }

    private BasicClientCookie createBasicClientCookie(String dcosToken) {
        BasicClientCookie cookie = new BasicClientCookie("dcos-acs-auth-cookie", dcosToken);
        // The domain must match the SSO host, or the cookie store would not attach this cookie to
        // the management request.
        cookie.setDomain(extractDomain(ssoHost));
        cookie.setPath("/");
        return cookie;
    }

    /**
     * Returns only the host part of the URL, without scheme, port or path.
     */
    private String extractDomain(String ssoHost) {
        return URI.create(ssoHost).getHost();
    }

    private void printRedirections(HttpClientContext context) {
        // Skips walking the redirect list when debug output would be discarded anyway.
        if (!log.isDebugEnabled()) {
            return;
        }
        // No redirect list exists in the context until a request has been redirected.
        if (context.getRedirectLocations() != null) {
            for (URI uri : context.getRedirectLocations()) {
                log.debug("Redirection={}", uri);
            }
        }
    }

    /**
     * Builds the login form body: two fixed submit fields, the credentials, and the scraped lt,
     * execution and tenant values.
     */
    private List<NameValuePair> getNameValuePairs(String loginCode, String executionCode, String tenant) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("_eventId", "submit"));
        params.add(new BasicNameValuePair("submit", "LOGIN"));
        params.add(new BasicNameValuePair("username", userName));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("lt", loginCode));
        params.add(new BasicNameValuePair("execution", executionCode));
        params.add(new BasicNameValuePair("tenant", tenant));
        return params;
    }

    /**
     * The cookie store keeps cookies across requests, so each call re-copies earlier cookies as
     * well; a later cookie with the same name overwrites the map entry.
     */
    private void setCookiesFromContext(HttpClientContext context, Map<String, String> cookies) {
        if (context.getCookieStore() != null && context.getCookieStore().getCookies() != null) {
            for (Cookie oneCookie : context.getCookieStore().getCookies()) {
                cookies.put(oneCookie.getName(), oneCookie.getValue());
                log.debug("Response Cookie {}", oneCookie.getName());
            }
        }
    }

    /**
     * LaxRedirectStrategy follows redirects after POST as well as GET, so the login POST ends
     * wherever the SSO sends it; circular redirects are allowed so a chain that revisits a URL is
     * not rejected.
     */
    private HttpClient createHttpClient(SSLContext sslContext) {
        return HttpClientBuilder.create()
                .setSSLContext(sslContext)
                .setRedirectStrategy(new LaxRedirectStrategy())
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setCircularRedirectsAllowed(true)
                        .setCookieSpec(CookieSpecs.STANDARD)
                        .build()).build();
    }

    /**
     * Passing null key and trust managers to init makes JSSE use the JVM's default ones.
     */
    private SSLContext inicializeSslContext() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sslContext = SSLContext.getInstance("SSL");

        sslContext.init(null, null, new SecureRandom());
        return sslContext;
    }


    /**
     * Reads the whole body into one string with lines joined by "\n"; on an IOException it returns
     * "", so the form tokens later parse as empty values.
     */
    private String getStringFromIS(InputStream stream) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {

            return reader.lines().collect(Collectors.joining("\n"));
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }


}
