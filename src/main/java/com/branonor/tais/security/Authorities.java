package com.branonor.tais.security;

/**
 * Used for store spring authorities operations names.
 */
public class Authorities {

    /**
     * Role for Tais users.
     */
    public static final String ROLE_USER = "ROLE_USER";

    /**
     * Role for cluster admins.
     */
    public static final String ROLE_CLUSTER_ADMIN = "ROLE_CLUSTER_ADMIN";

    /**
     * Utils class.
     */
    private Authorities() {}
}
