package hosts;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the Vault stand-in: the certificate authority of one mounted "pki" secrets engine
 * (its CA key and certificate, the chain above it, and the key of a pending intermediate CSR).
 * Makes real X.509 certificates with BouncyCastle.
 */
public class VaultPki {

    private static final SecureRandom RANDOM = new SecureRandom();

    private KeyPair caKeys;
    private X509Certificate caCert;
    private final List<X509Certificate> chain = new ArrayList<>();
    private KeyPair pending;

    public boolean hasCa() {
        return caCert != null;
    }

    public String caPem() throws Exception {
        return pem(caCert);
    }

    /** Self-signed root CA, made at the stand-in's start. */
    public void generateRoot(String commonName, long ttlSeconds) throws Exception {
        KeyPair keys = rsa();
        X500Name name = cn(commonName, null);
        Date from = new Date(System.currentTimeMillis() - 60_000);
        Date to = new Date(System.currentTimeMillis() + ttlSeconds * 1000);
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, serial(), from, to, name, keys.getPublic());
        caExtensions(b, keys.getPublic(), keys.getPublic());
        caCert = sign(b, keys);
        caKeys = keys;
        chain.clear();
    }

    /** POST {mount}/intermediate/generate/{internal|exported}: a new key and a CSR for it. */
    public Map<String, Object> generateIntermediate(String commonName, boolean exported) throws Exception {
        pending = rsa();
        PKCS10CertificationRequest csr = new JcaPKCS10CertificationRequestBuilder(cn(commonName, null), pending.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pending.getPrivate()));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("csr", pem(csr));
        if (exported) {
            data.put("private_key", pem(pending.getPrivate()));
            data.put("private_key_type", "rsa");
        }
        return data;
    }

    /** POST {mount}/root/sign-intermediate: this CA signs the CSR as a CA certificate. */
    public Map<String, Object> signIntermediate(String csrPem, String commonName, long ttlSeconds, String format) throws Exception {
        requireCa();
        PKCS10CertificationRequest csr;
        try (PEMParser parser = new PEMParser(new StringReader(csrPem))) {
            csr = (PKCS10CertificationRequest) parser.readObject();
        }
        if (csr == null || !csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
            throw new IllegalArgumentException("csr is not a valid certificate request");
        }
        PublicKey key = new org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter().getPublicKey(csr.getSubjectPublicKeyInfo());
        X500Name subject = commonName == null || commonName.isEmpty() ? csr.getSubject() : cn(commonName, null);
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer(), serial(), new Date(System.currentTimeMillis() - 60_000),
                notAfter(ttlSeconds), subject, key);
        caExtensions(b, key, caCert.getPublicKey());
        X509Certificate cert = sign(b, caKeys);
        return certificateData(cert, "pem_bundle".equals(format));
    }

    /** POST {mount}/intermediate/set-signed: the signed certificate of the pending key (plus the chain above it). */
    public void setSigned(String pemBundle) throws Exception {
        List<X509Certificate> certs = parseCertificates(pemBundle);
        if (certs.isEmpty()) {
            throw new IllegalArgumentException("no certificate found in the given data");
        }
        if (pending == null || !certs.get(0).getPublicKey().equals(pending.getPublic())) {
            throw new IllegalArgumentException("the certificate does not match the key of the pending intermediate CSR");
        }
        caKeys = pending;
        caCert = certs.get(0);
        chain.clear();
        chain.addAll(certs.subList(1, certs.size()));
        pending = null;
    }

    /** POST {mount}/issue/{role}: a new key and a leaf certificate signed by this CA. */
    public Map<String, Object> issue(String commonName, List<String> dnsNames, List<String> ips, String organization,
                                     long ttlSeconds) throws Exception {
        requireCa();
        KeyPair keys = rsa();
        List<GeneralName> sans = new ArrayList<>();
        dnsNames.forEach(n -> sans.add(new GeneralName(n.contains("@") ? GeneralName.rfc822Name : GeneralName.dNSName, n)));
        ips.forEach(ip -> sans.add(new GeneralName(GeneralName.iPAddress, ip)));
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer(), serial(), new Date(System.currentTimeMillis() - 60_000),
                notAfter(ttlSeconds), cn(commonName, organization), keys.getPublic());
        JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment | KeyUsage.keyAgreement));
        b.addExtension(Extension.extendedKeyUsage, false,
                new ExtendedKeyUsage(new KeyPurposeId[]{KeyPurposeId.id_kp_serverAuth, KeyPurposeId.id_kp_clientAuth}));
        b.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(keys.getPublic()));
        b.addExtension(Extension.authorityKeyIdentifier, false, ext.createAuthorityKeyIdentifier(caCert.getPublicKey()));
        if (!sans.isEmpty()) {
            b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(sans.toArray(new GeneralName[0])));
        }
        X509Certificate cert = sign(b, caKeys);
        Map<String, Object> data = certificateData(cert, false);
        data.put("private_key", pem(keys.getPrivate()));
        data.put("private_key_type", "rsa");
        return data;
    }

    private Map<String, Object> certificateData(X509Certificate cert, boolean bundle) throws Exception {
        List<String> caChain = new ArrayList<>();
        caChain.add(pem(caCert));
        for (X509Certificate c : chain) {
            caChain.add(pem(c));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("certificate", bundle ? pem(cert) + "\n" + String.join("\n", caChain) : pem(cert));
        data.put("issuing_ca", pem(caCert));
        data.put("ca_chain", caChain);
        data.put("serial_number", serialText(cert.getSerialNumber()));
        data.put("expiration", cert.getNotAfter().getTime() / 1000);
        return data;
    }

    private void requireCa() {
        if (caCert == null) {
            throw new IllegalStateException("no default issuer currently configured");
        }
    }

    private X500Name issuer() {
        return X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded());
    }

    /** The TTL, but never past the CA's own end of validity. */
    private Date notAfter(long ttlSeconds) {
        long end = System.currentTimeMillis() + ttlSeconds * 1000;
        return new Date(Math.min(end, caCert.getNotAfter().getTime()));
    }

    private static void caExtensions(JcaX509v3CertificateBuilder b, PublicKey subject, PublicKey issuer) throws Exception {
        JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature));
        b.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(subject));
        b.addExtension(Extension.authorityKeyIdentifier, false, ext.createAuthorityKeyIdentifier(issuer));
    }

    private static X509Certificate sign(JcaX509v3CertificateBuilder b, KeyPair signer) throws Exception {
        ContentSigner s = new JcaContentSignerBuilder("SHA256withRSA").build(signer.getPrivate());
        X509CertificateHolder holder = b.build(s);
        return new JcaX509CertificateConverter().getCertificate(holder);
    }

    private static X500Name cn(String commonName, String organization) {
        X500NameBuilder n = new X500NameBuilder(BCStyle.INSTANCE);
        if (organization != null && !organization.isEmpty()) {
            n.addRDN(BCStyle.O, organization);
        }
        n.addRDN(BCStyle.CN, commonName);
        return n.build();
    }

    private static KeyPair rsa() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        // Every key made here is 2048-bit RSA, for the root, intermediates and issued leaves
        // alike, whereas Vault follows the requested key_type and key_bits (EC and ed25519 among
        // them).
        g.initialize(2048, RANDOM);
        return g.generateKeyPair();
    }

    private static BigInteger serial() {
        return new BigInteger(159, RANDOM).add(BigInteger.ONE);
    }

    private static String serialText(BigInteger serial) {
        String hex = serial.toString(16);
        if (hex.length() % 2 == 1) {
            hex = "0" + hex;
        }
        return hex.replaceAll("(..)(?!$)", "$1:");
    }

    static List<X509Certificate> parseCertificates(String pem) throws Exception {
        List<X509Certificate> certs = new ArrayList<>();
        try (PEMParser parser = new PEMParser(new StringReader(pem))) {
            for (Object o = parser.readObject(); o != null; o = parser.readObject()) {
                if (o instanceof X509CertificateHolder) {
                    certs.add(new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) o));
                }
            }
        }
        return certs;
    }

    static String pem(Object o) throws Exception {
        StringWriter out = new StringWriter();
        try (JcaPEMWriter w = new JcaPEMWriter(out)) {
            w.writeObject(o);
        }
        return out.toString().trim();
    }
}
