/*
 * Binds configuration keys under the spring prefix into one Spring bean whose fields mirror the
 * key tree: each nested static class holds one sub-tree, so spring.service.ssl-port lands in
 * service.sslPort. Lombok @Data generates the getters and setters that the binder calls, and other
 * beans read the values through the same getters after startup.
 */
package com.branonor.tais.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "spring")
@Data
public class BrainProperties {

    /**
     * Sub-objects without an initializer stay null when none of their keys are present, so callers
     * must check before chaining getters.
     */
    private ServiceProperties service;
    private VaultProperties vault;
    private TaisProperties tais;
    private ArangoProperties arango;
    private SsoProperties sso;
    /**
     * Relaxed binding maps this field to keys under spring.central-config or spring.centralConfig.
     */
    private CentralizedConfigurationProperties centralConfig;
    private MesosProperties mesos;
    private GosecProperties gosec;
    private SDL sdl;
    /**
     * Created eagerly, unlike the fields above, so getSecrets().getPaths() is non-null even with
     * no spring.secrets keys configured.
     */
    private SecretsProperties secrets = new SecretsProperties();

    @Data
    public static class ServiceProperties {
        /**
         * Primitives fall back to false and 0 when unset, while the boxed fields in the other
         * classes stay null.
         */
        private boolean security;            //Security flag
        private int sslPort;                 //SSL port
        private String keystorePath;         //KeyStore path
        private String truststorePath;       //TrustStore path
        private String keystorePassword;        //KeyStore password
        private String truststorePassword;      //TrustStore password
        private String certificatesPath;        //Certificates path
        private String keystorePasswordPath;    //KeyStore password path
        private String truststorePasswordPath;  //TrustStore password path
        private String certificateCrtName;      //Certificate CRT file name
        private String certificateKeyName;      //Certificate KEY file name
        private String keystoreSecretName;      //KeyStore secret name
        private String truststoreSecretName;    //TrustStore secret name
        private String rootBundlePath;
        private String rootBundleName;
        private String rootBundleSuffix;
        private String authorized;
        private String fullAuthorized;
        /**
         * These initial values are defaults; a matching key such as
         * spring.service.cluster-admin-tenant replaces them.
         */
        private String clusterAdminTenant = "NONE";
        private String networkConfigParameter = "networkName";
        private String vaultRolesConfigParameter = "approlename";
        private String jwtSecretPath = "/dcs/passwords/oauth/jwtsecret" ;
    }

    @Data
    public static class VaultProperties {
        private String token;
        private String host;
        private Integer port;
        private Boolean generateSecrets;
        private String caPath;
        private String caName;
    }

    @Data
    public static class TaisProperties {
        private String memoryType;
    }

    @Data
    public static class ArangoProperties {
        private String url;
        private String credentialPath;
    }

    @Data
    public static class SsoProperties {
        private String url;
        private Boolean multitenant;
        private Boolean active;
    }

    @Data
    public static class CentralizedConfigurationProperties {
        private String url;
        private Boolean security;
        private String refresh;
    }

    @Data
    public static class MesosProperties {
        private Boolean security;
    }

    @Data
    public static class GosecProperties {
        private String url;
        private Boolean security;
        /**
         * Integer rather than int, so an absent value is null instead of 0.
         */
        private Integer ttlCache;

        @Data
        public static class GosecServicesProperties {
            private String url;
            private Boolean enabled;
        }

        @Data
        public static class GosecIdentitiesProperties {
            private String url;
            private Boolean enabled;
        }

        /**
         * Bound from spring.gosec.services.* and spring.gosec.identities.*; the nested class
         * declarations above only define their shape.
         */
        private GosecServicesProperties services;
        private GosecIdentitiesProperties identities;
    }

    @Data
    public static class SDL {
        private String scan;
    }

    @Data
    public static class SecretsProperties {
        @Data
        public static class SecretsPathsProperties {
            private String includes;
            private String excludes;
        }

        private SecretsPathsProperties paths = new SecretsPathsProperties();

    }
}
