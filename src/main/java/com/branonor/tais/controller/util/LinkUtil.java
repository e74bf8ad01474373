package com.branonor.tais.controller.util;

/**
 * Builds the entries of an HTTP "Link" header (RFC 5988).
 */
public final class LinkUtil {

    private LinkUtil() {
    }

    /**
     * For example ("/deployments/service?p=2&amp;s=20", "next") gives
     * {@code </deployments/service?p=2&s=20>; rel="next"}.
     */
    public static String createLinkHeader(String uri, String rel) {
        return "<" + uri + ">; rel=\"" + rel + "\"";
    }
}
