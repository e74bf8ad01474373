package com.branonor.tais.senses;

import lombok.Data;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.vault.authentication.TokenAuthentication;
import org.springframework.vault.client.VaultEndpoint;
import org.springframework.vault.core.VaultTemplate;

/**
 * Vault settings (spring.vault.*) and the VaultTemplate every Vault user injects. The template
 * talks to scheme://host:port (scheme defaults to https, the address the kerberos plugin is given)
 * and authenticates with spring.vault.token.
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "spring.vault")
public class VaultSenseConfiguration {

    /**
     * Defaults are spring-vault's own (VaultEndpoint): https://localhost:8200.
     */
    private String scheme = "https";
    private String host = "localhost";
    private Integer port = 8200;
    private String token;

    private String kerberosHost;
    private Integer kerberosPort;
    private String adminUser;
    private String adminKeytab;

    @Value("${spring.vault.generate-certificates:true}")
    private Boolean generateCertificates;

    @Value("${spring.vault.generate-passwords:true}")
    private Boolean generatePasswords;

    @Value("${spring.vault.generate-keytabs:true}")
    private Boolean generateKeyTabs;

    @Value("${spring.dcos.cluster.id:}")
    private String clusterId;

    @Value("${spring.dcos.cluster.prefix:}")
    private String clusterPrefix;

    /**
     * Token created on demand for the kerberos plugin when no spring.vault.token is set.
     */
    private String dynamicAuthVaultToken;

    @Bean
    public VaultTemplate vaultTemplate() {
        VaultEndpoint endpoint = VaultEndpoint.create(host, port);
        endpoint.setScheme(scheme);
        return new VaultTemplate(endpoint, new TokenAuthentication(token));
    }
}
