package com.branonor.tais.senses.config.oauth;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Accepts the given host ("host" or "host:port") whatever name its certificate carries; other
 * hosts go through the default verification.
 */
public class NaiveHostnameVerifier implements HostnameVerifier {

    private final String host;

    public NaiveHostnameVerifier(String host) {
        this.host = hostOf(host);
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return host.equalsIgnoreCase(hostname)
                || HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }

    /**
     * "marathon.mesos:8080/path" gives "marathon.mesos".
     */
    static String hostOf(String hostAndPort) {
        String host = hostAndPort == null ? "" : hostAndPort;
        int end = host.indexOf('/');
        host = end < 0 ? host : host.substring(0, end);
        end = host.lastIndexOf(':');
        return end < 0 ? host : host.substring(0, end);
    }
}
