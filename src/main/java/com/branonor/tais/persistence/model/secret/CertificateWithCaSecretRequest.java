package com.branonor.tais.persistence.model.secret;

import lombok.Data;

/**
 * Responsible of containing the request parameters to create PKI certificates.
 */
@Data
public class CertificateWithCaSecretRequest extends CertificateSecretRequest {

    /**
     * CA path, held apart from the certificate path kept in the parent.
     */
    private String pathCa;

    /**
     * IP subject alternative names, held as one string.
     */
    private String ipSans;

    /**
     * Constructor.
     *
     * @param pathCa the path ca.
     * @param path the path.
     * @param secretName the secret name.
     * @param commonName the common name.
     * @param altName the alternative name.
     * @param ipSans the IP subject alternative names.
     * @param organizationName the organization name.
     */
    public CertificateWithCaSecretRequest(final String pathCa, final String path, final String secretName,
                                          final String commonName, final String altName, final String ipSans,
                                          final String organizationName) {
        // ipSans sits between altName and organizationName in this signature but is not passed up.
        // The suffix stays "crt" here.
        super(path, secretName, commonName, altName, organizationName);
        this.pathCa = pathCa;
        this.ipSans = ipSans;
    }

    /**
     * Constructor.
     *
     * @param pathCa the path ca.
     * @param path the path.
     * @param secretName the secret name.
     * @param commonName the common name.
     * @param altName a alternative name.
     * @param ipSans the IP subject alternative names.
     * @param organizationName the organization name.
     * @param defaultSufixCrt the certificate suffix; the default one is used when empty.
     */
    public CertificateWithCaSecretRequest(final String pathCa, final String path, final String secretName,
                                          final String commonName, final String altName, final String ipSans,
                                          final String organizationName, final String defaultSufixCrt) {
        // An empty or null suffix becomes "crt" in the parent constructor.
        super(path, secretName, commonName, altName, organizationName, defaultSufixCrt);
        this.pathCa = pathCa;
        this.ipSans = ipSans;
    }

    public CertificateWithCaSecretRequest() {
        // Empty constructor
    }
}
