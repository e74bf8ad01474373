package com.branonor.tais.security;

import com.branonor.tais.config.BrainProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Turns the PEM certificates and keys kept in Vault into the key and trust stores that
 * RestBuilder presents (spring.service.keystore-path / truststore-path). PEM blocks may come with
 * or without line breaks, as Vault secrets store them either way; several certificates may follow
 * each other in one string. Keys may be PKCS#8 ("PRIVATE KEY") or PKCS#1 RSA ("RSA PRIVATE KEY").
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class VaultBuilder {

    /**
     * Alias of the service's key entry in the key store.
     */
    public static final String KEY_ALIAS = "deploy-api";

    private static final Pattern PEM_BLOCK =
            Pattern.compile("-----BEGIN ([A-Z0-9 ]+)-----(.*?)-----END \\1-----", Pattern.DOTALL);

    /**
     * DER prefix of a PKCS#8 PrivateKeyInfo for rsaEncryption: version 0 and the algorithm
     * identifier (OID 1.2.840.113549.1.1.1, NULL).
     */
    private static final byte[] RSA_PKCS8_HEADER = {0x02, 0x01, 0x00, 0x30, 0x0D, 0x06, 0x09, 0x2A, (byte) 0x86,
            0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x01, 0x05, 0x00};

    private final BrainProperties properties;

    public String getKeystorePassowrd() {
        return properties.getService().getKeystorePassword();
    }

    public String getTruststorePassowrd() {
        return properties.getService().getTruststorePassword();
    }

    /**
     * Builds a key store holding the private key with its certificate chain and writes it to
     * spring.service.keystore-path.
     */
    public KeyStore buildKeystore(String certificates, String privateKey, String password)
            throws GeneralSecurityException, IOException {
        List<Certificate> chain = readCertificates(certificates);
        KeyStore keystore = newStore();
        keystore.setKeyEntry(KEY_ALIAS, readPrivateKey(privateKey), password.toCharArray(),
                chain.toArray(new Certificate[0]));
        write(keystore, properties.getService().getKeystorePath(), password);
        log.info("Keystore written with {} certificate(s)", chain.size());
        return keystore;
    }

    /**
     * Builds a trust store holding every certificate of the chain and writes it to
     * spring.service.truststore-path.
     */
    public KeyStore buildTruststore(String certificates, String password) throws GeneralSecurityException, IOException {
        List<Certificate> chain = readCertificates(certificates);
        KeyStore truststore = newStore();
        for (int i = 0; i < chain.size(); i++) {
            truststore.setCertificateEntry("ca-" + i, chain.get(i));
        }
        write(truststore, properties.getService().getTruststorePath(), password);
        log.info("Truststore written with {} certificate(s)", chain.size());
        return truststore;
    }

    private List<Certificate> readCertificates(String pem) throws GeneralSecurityException {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        List<Certificate> certificates = new ArrayList<>();
        Matcher block = PEM_BLOCK.matcher(pem);
        while (block.find()) {
            if ("CERTIFICATE".equals(block.group(1))) {
                certificates.add(factory.generateCertificate(new ByteArrayInputStream(decode(block.group(2)))));
            }
        }
        if (certificates.isEmpty()) {
            throw new GeneralSecurityException("No PEM certificate found");
        }
        return certificates;
    }

    private PrivateKey readPrivateKey(String pem) throws GeneralSecurityException, IOException {
        Matcher block = PEM_BLOCK.matcher(pem);
        if (!block.find()) {
            throw new InvalidKeySpecException("No PEM private key found");
        }
        byte[] der = decode(block.group(2));
        switch (block.group(1)) {
            case "RSA PRIVATE KEY":
                return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(rsaToPkcs8(der)));
            case "PRIVATE KEY":
                return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
            default:
                throw new InvalidKeySpecException("Unsupported private key type " + block.group(1));
        }
    }

    /**
     * Wraps a PKCS#1 RSAPrivateKey into a PKCS#8 PrivateKeyInfo, the form the JDK key factory reads.
     */
    private byte[] rsaToPkcs8(byte[] pkcs1) throws IOException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        content.write(RSA_PKCS8_HEADER);
        content.write(0x04);
        content.write(derLength(pkcs1.length));
        content.write(pkcs1);
        ByteArrayOutputStream sequence = new ByteArrayOutputStream();
        sequence.write(0x30);
        sequence.write(derLength(content.size()));
        sequence.write(content.toByteArray());
        return sequence.toByteArray();
    }

    private byte[] derLength(int length) {
        if (length < 0x80) {
            return new byte[]{(byte) length};
        }
        int bytes = length > 0xFFFF ? 3 : length > 0xFF ? 2 : 1;
        byte[] encoded = new byte[bytes + 1];
        encoded[0] = (byte) (0x80 | bytes);
        for (int i = bytes; i > 0; i--) {
            encoded[i] = (byte) (length & 0xFF);
            length >>= 8;
        }
        return encoded;
    }

    private byte[] decode(String base64) {
        return Base64.getDecoder().decode(base64.replaceAll("\\s", ""));
    }

    private KeyStore newStore() throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        return store;
    }

    private void write(KeyStore store, String path, String password) throws GeneralSecurityException, IOException {
        if (path == null) {
            throw new IllegalStateException("spring.service key/trust store path is not set");
        }
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, password.toCharArray());
        }
    }
}
