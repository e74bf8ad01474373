package com.branonor.tais.persistence.model.secret;

import lombok.Data;
import org.springframework.util.StringUtils;

/**
 * Responsible of containing the request parameters to create PKI certificates.
 */
@Data
public class CertificateSecretRequest extends SecretRequest {

    /**
     * Suffix "crt" is used whenever no other suffix is given.
     */
    public static String DEFAULT_SUFIX_CRT = "crt";

    private String commonName;

    private String altName;

    private String organizationName;

    private String defaultSufixCrt = DEFAULT_SUFIX_CRT;

    /**
     * Constructor.
     *
     * @param path the path.
     * @param secretName the secret name.
     * @param commonName the common name.
     */
    public CertificateSecretRequest(final String path, final String secretName, final String commonName) {
        super(path, secretName);
        this.commonName = commonName;
    }

    /**
     * Constructor.
     *
     * @param path the path.
     * @param secretName the secret name.
     * @param commonName the common name.
     * @param altName  the alternative name.
     */
    public CertificateSecretRequest(final String path, final String secretName, final String commonName,
                                    final String altName) {
        super(path, secretName);
        this.commonName = commonName;
        this.altName = altName;
    }

    /**
     * Constructor.
     *
     * @param path the path.
     * @param secretName the secret name.
     * @param commonName the common name.
     * @param altName the alternative name.
     * @param organizationName the organization name.
     */
    public CertificateSecretRequest(final String path, final String secretName, final String commonName,
                                    final String altName,  final String organizationName) {
        super(path, secretName);
        this.commonName = commonName;
        this.altName = altName;
        this.organizationName = organizationName;
    }

    /**
     * Constructor.
     *
     * @param path the path.
     * @param secretName the secret name.
     * @param commonName the common name.
     * @param altName the alternative name.
     * @param organizationName the organization name.
     * @param defaultSufixCrt the certificate suffix; the default one is used when empty.
     */
    public CertificateSecretRequest(final String path, final String secretName, final String commonName,
                                    final String altName,  final String organizationName, final String defaultSufixCrt) {
        super(path, secretName);
        this.commonName = commonName;
        this.altName = altName;
        this.organizationName = organizationName;
        // Null or "" falls back to "crt", so this constructor never leaves the suffix empty. For
        // example, "" gives "crt" and "pem" stays "pem".
        this.defaultSufixCrt = StringUtils.isEmpty(defaultSufixCrt) ?
                DEFAULT_SUFIX_CRT :
                defaultSufixCrt;
    }

    public CertificateSecretRequest() {
        // Empty constructor
    }
}
