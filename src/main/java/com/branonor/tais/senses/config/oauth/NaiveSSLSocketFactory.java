/*
 * Chooses a TLS socket factory for each connection by target host name. The host given at
 * construction gets a factory built over a trust manager that accepts every certificate chain;
 * every other host gets the JVM default factory. The constructor strips any port and path through
 * NaiveHostnameVerifier.hostOf and builds the accepting context once. Each createSocket override
 * asks factoryFor, then passes its arguments on unchanged.
 */
package com.branonor.tais.senses.config.oauth;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Socket factory that accepts any certificate from the given host ("host" or "host:port", as the
 * callers pass the Marathon/SSO URL without protocol); connections to other hosts keep the default
 * certificate checks.
 */
public class NaiveSSLSocketFactory extends SSLSocketFactory {

    private final String host;

    private final SSLSocketFactory naiveFactory;

    /**
     * Taken once per instance, so other hosts get the JVM's default trust checks.
     */
    private final SSLSocketFactory defaultFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();

    public NaiveSSLSocketFactory(String host) throws NoSuchAlgorithmException, KeyManagementException {
        this.host = NaiveHostnameVerifier.hostOf(host);
        SSLContext context = SSLContext.getInstance("TLS");
        // Only the trust manager is replaced here; key managers are left null.
        context.init(null, new TrustManager[]{new TrustAllManager()}, new SecureRandom());
        this.naiveFactory = context.getSocketFactory();
    }

    private SSLSocketFactory factoryFor(String targetHost) {
        // The match is an exact, case-insensitive name comparison. For host "marathon.mesos",
        // "Marathon.Mesos" picks the accepting factory, but "marathon.mesos:8080", an IP address
        // or null picks the default one.
        return host.equalsIgnoreCase(targetHost) ? naiveFactory : defaultFactory;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // The cipher suite lists come from the accepting factory, whichever host is later
        // connected to.
        return naiveFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return naiveFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket socket, String targetHost, int port, boolean autoClose) throws IOException {
        return factoryFor(targetHost).createSocket(socket, targetHost, port, autoClose);
    }

    @Override
    public Socket createSocket(String targetHost, int port) throws IOException {
        return factoryFor(targetHost).createSocket(targetHost, port);
    }

    @Override
    public Socket createSocket(String targetHost, int port, InetAddress localHost, int localPort) throws IOException {
        return factoryFor(targetHost).createSocket(targetHost, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        // getHostName may do a reverse lookup for an address built from an IP, so the choice
        // depends on the name that lookup resolves.
        return factoryFor(address.getHostName()).createSocket(address, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return factoryFor(address.getHostName()).createSocket(address, port, localAddress, localPort);
    }

    /**
     * Returns from both checks without throwing, so every chain passes, and names no accepted
     * issuers.
     */
    private static class TrustAllManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
