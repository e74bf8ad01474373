package com.branonor.tais.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.branonor.tais.StandInsContextTest;
import com.branonor.tais.config.KnowledgeConfig;
import com.branonor.tais.persistence.model.ServiceDeployment;
import com.branonor.tais.persistence.model.secret.SecretInfo;
import com.branonor.tais.repository.KnowledgeRepository;
import com.branonor.tais.senses.VaultSenseConfiguration;
import com.branonor.tais.senses.service.VaultCertificateService;
import com.branonor.tais.senses.service.VaultSecretService;
import com.branonor.tais.senses.service.VaultSense;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.kie.api.runtime.KieSession;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.vault.VaultException;
import org.springframework.vault.authentication.TokenAuthentication;
import org.springframework.vault.client.VaultEndpoint;
import org.springframework.vault.core.VaultTemplate;
import org.springframework.vault.support.VaultResponse;

/**
 * The /secrets jobs and the Kerberos plugin check against the Vault stand-in, under paths of their own
 * (spring.secrets.paths of application.yml allows /userland/** but not /userland/passwords/command-center/**).
 */
public class SecretsJobsTest extends StandInsContextTest {

    private static final String COMMAND_CENTER = "/userland/passwords/command-center";

    private final String name = "secrets-test-" + System.currentTimeMillis();

    private final String passwords = "/userland/passwords/" + name;

    private List<String> kerberosConfigs;

    private List<String> kerberosRoles;

    @Autowired
    private VaultTemplate vaultTemplate;

    @Autowired
    private KnowledgeConfig knowledgeConfig;

    @Autowired
    private KnowledgeRepository knowledgeRepository;

    @Autowired
    private VaultSenseConfiguration vaultConfiguration;

    @Autowired
    private VaultSecretService vaultSecretService;

    @Autowired
    private VaultCertificateService vaultCertificateService;

    @Autowired
    private VaultSense vaultSense;

    @Test
    public void readsASecretAndListsADirectory() {
        ResponseEntity<Map> sso = rest.getForEntity("/secrets?path={p}", Map.class, COMMAND_CENTER + "/sso");
        assertEquals(HttpStatus.OK, sso.getStatusCode());
        assertEquals(vaultTemplate.read(COMMAND_CENTER + "/sso").getData(), sso.getBody());
        ResponseEntity<List> directory = rest.getForEntity("/secrets/directory?path={p}", List.class, COMMAND_CENTER);
        assertEquals(HttpStatus.OK, directory.getStatusCode());
        assertTrue(directory.getBody().containsAll(Arrays.asList("sso", "ca_bundle")));

        assertEquals(HttpStatus.NOT_FOUND, rest.getForEntity("/secrets?path={p}", String.class, passwords).getStatusCode());
        assertEquals(HttpStatus.NOT_FOUND, rest.getForEntity("/secrets/directory?path={p}", String.class, passwords).getStatusCode());
        assertEquals(HttpStatus.BAD_REQUEST, rest.getForEntity("/secrets?path={p}", String.class, passwords + " x").getStatusCode());
        assertEquals(HttpStatus.BAD_REQUEST, rest.getForEntity("/secrets?path=", String.class).getStatusCode());
    }

    @Test
    public void createsTwoSecretsOfEachKindAndReadsThemBack() throws Exception {
        String certificates = "/userland/certificates/" + name;
        String keytabs = "/userland/kerberos/" + name;
        X509Certificate ca = certificates(read(COMMAND_CENTER + "/ca_bundle").get("ca_bundle_crt").asText()).get(0);
        try {
            for (int i = 1; i <= 2; i++) {
                assertEquals(HttpStatus.OK, post("/secrets/password?path={p}&name={n}&user={u}&password={w}", null,
                        passwords, "db" + i, "user" + i, "pass" + i));
                JsonNode password = read(passwords + "/db" + i);
                assertEquals("user" + i, password.get("user").asText());
                assertEquals("pass" + i, password.get("pass").asText());

                Map<String, Object> custom = Collections.singletonMap("key", "value" + i);
                assertEquals(HttpStatus.OK, post("/secrets/custom?path={p}", custom, passwords + "/custom" + i));
                assertEquals(HttpStatus.NOT_MODIFIED, post("/secrets/custom?path={p}", custom, passwords + "/custom" + i));
                assertEquals("value" + i, read(passwords + "/custom" + i).get("key").asText());

                String cn = name + "-web" + i + ".local";
                assertEquals(HttpStatus.OK, post("/secrets/certificate?path={p}&name={n}&cn={c}&alt=localhost", null,
                        certificates, "web" + i, cn));
                List<X509Certificate> chain = certificates(read(certificates).get("web" + i + "_crt").asText());
                assertEquals(Arrays.asList(chain.get(0), ca), chain);
                chain.get(0).verify(ca.getPublicKey());
                assertTrue(chain.get(0).getSubjectX500Principal().getName().contains("CN=" + cn));
                assertTrue(read(certificates).get("web" + i + "_key").asText().startsWith("-----BEGIN RSA PRIVATE KEY-----"));

                assertEquals(HttpStatus.OK, post("/secrets/keytab?path={p}&name={n}&principal={r}&realm=TAIS.LOCAL", null,
                        keytabs, "kt" + i, name + "-kt" + i));
                assertEquals(name + "-kt" + i + "@TAIS.LOCAL", read(keytabs).get("kt" + i + "_principal").asText());
                // A keytab file starts with its format version, 0x0502.
                byte[] keytab = Base64.getDecoder().decode(read(keytabs).get("kt" + i + "_keytab").asText());
                assertEquals(0x05, keytab[0]);
                assertEquals(0x02, keytab[1]);
            }

            assertEquals(HttpStatus.FORBIDDEN, post("/secrets/password?path={p}&name={n}&user=u&password=p", null,
                    COMMAND_CENTER, name));
            assertEquals(HttpStatus.FORBIDDEN, post("/secrets/custom?path={p}", Collections.singletonMap("k", "v"),
                    "/gosec/passwords/" + name));
            assertNull(vaultTemplate.read(COMMAND_CENTER + "/" + name));
            assertNull(vaultTemplate.read("/gosec/passwords/" + name));
            assertEquals(HttpStatus.BAD_REQUEST, post("/secrets/keytab?path=&name=n&principal=p&realm=R", null));
        } finally {
            for (String path : Arrays.asList(passwords + "/db1", passwords + "/db2", passwords + "/custom1",
                    passwords + "/custom2", certificates, keytabs)) {
                vaultTemplate.delete(path);
            }
        }
    }

    @Test
    public void aSecretThatVaultFailsToReadIsNotWrittenOver() {
        // Vault answers the reads of these paths with an error (as when it is briefly unavailable) but takes writes.
        String custom = passwords + "/custom";
        String certificates = "/userland/certificates/" + name;
        String keytabs = "/userland/kerberos/" + name;
        vaultTemplate.write(custom, Collections.singletonMap("key", "value"));
        vaultTemplate.write(certificates, Collections.singletonMap("other_crt", "kept"));
        vaultTemplate.write(keytabs, Collections.singletonMap("other_principal", "kept"));
        VaultEndpoint endpoint = VaultEndpoint.create(vaultConfiguration.getHost(), vaultConfiguration.getPort());
        endpoint.setScheme(vaultConfiguration.getScheme());
        VaultTemplate failingReads = new VaultTemplate(endpoint, new TokenAuthentication(vaultConfiguration.getToken())) {
            @Override
            public VaultResponse read(String path) {
                if (Arrays.asList(custom, certificates, keytabs).contains(path)) {
                    throw new VaultException("Status 503 Service Unavailable");
                }
                return super.read(path);
            }
        };
        try {
            useVaultTemplate(failingReads);
            try {
                assertEquals(HttpStatus.NOT_MODIFIED, post("/secrets/custom?path={p}", Collections.singletonMap("key", "other"), custom));
                post("/secrets/certificate?path={p}&name=web&cn={c}", null, certificates, name + "-web.local");
                post("/secrets/keytab?path={p}&name=kt&principal={r}&realm=TAIS.LOCAL", null, keytabs, name + "-kt");
            } finally {
                useVaultTemplate(vaultTemplate);
            }
            assertEquals(Collections.singletonMap("key", "value"), vaultTemplate.read(custom).getData());
            assertEquals(Collections.singletonMap("other_crt", "kept"), vaultTemplate.read(certificates).getData());
            assertEquals(Collections.singletonMap("other_principal", "kept"), vaultTemplate.read(keytabs).getData());
        } finally {
            Arrays.asList(custom, certificates, keytabs).forEach(vaultTemplate::delete);
        }
    }

    @Test
    public void deletesASecretByItsPath() {
        vaultTemplate.write(passwords, Collections.singletonMap("key", "value"));

        assertEquals(HttpStatus.OK, delete("/secrets?path={p}", passwords));
        assertNull(vaultTemplate.read(passwords));
        assertEquals(HttpStatus.NOT_FOUND, delete("/secrets?path={p}", passwords));
        assertEquals(HttpStatus.FORBIDDEN, delete("/secrets?path={p}", COMMAND_CENTER + "/sso"));
        assertNotNull(vaultTemplate.read(COMMAND_CENTER + "/sso"));
        assertEquals(HttpStatus.BAD_REQUEST, delete("/secrets?path="));
    }

    @Test
    public void deletesTheSecretsRecordedForADeployment() {
        // As the deployment rules record them: a SecretInfo per secret, with the deployment's uuid.
        String deploymentUuid = new ServiceDeployment("/" + name + "/app").getUuid();
        String keytabs = "/userland/kerberos/" + name;
        vaultTemplate.write(passwords, Collections.singletonMap("pass", "secret"));
        vaultTemplate.write(keytabs, Collections.singletonMap("app_principal", "app@TAIS.LOCAL"));
        KieSession session = knowledgeConfig.universeSession().get();
        knowledgeRepository.memorize(session, Arrays.asList(new SecretInfo(deploymentUuid, passwords, SecretInfo.PASSWORD_TYPE),
                new SecretInfo(deploymentUuid, keytabs, SecretInfo.KEYTAB_TYPE)));

        assertEquals(HttpStatus.OK, delete("/secrets/instance?instance={i}", name + "/app"));

        assertNull(vaultTemplate.read(passwords));
        assertNull(vaultTemplate.read(keytabs));
        assertTrue(knowledgeRepository.query(session, "findSecretInfo", deploymentUuid).isEmpty());
        String stored = rest.getForObject("/diagnostic/arango/" + SecretInfo.class.getName(), String.class);
        assertFalse(stored, stored.contains(name));
    }

    @Test
    public void verifiesTheKerberosPluginByWritingAKeytab() {
        assertEquals(HttpStatus.OK, rest.getForEntity("/installer/pki", String.class).getStatusCode());
        assertTrue(kerberos("roles").stream().anyMatch(role -> role.startsWith("health_") && !kerberosRoles.contains(role)));
    }

    /** The keytab jobs leave plugin configurations and roles in Vault: those made by a test are removed after it. */
    @Before
    public void listKerberosPluginEntries() {
        kerberosConfigs = kerberos("config");
        kerberosRoles = kerberos("roles");
    }

    @After
    public void removeNewKerberosPluginEntries() {
        kerberos("roles").stream().filter(role -> !kerberosRoles.contains(role)).forEach(role -> vaultTemplate.delete("kerberos/roles/" + role));
        kerberos("config").stream().filter(config -> !kerberosConfigs.contains(config))
                .forEach(config -> vaultTemplate.delete("kerberos/config/" + config));
    }

    private void useVaultTemplate(VaultTemplate template) {
        vaultSecretService.setVaultTemplate(template);
        vaultCertificateService.setVaultTemplate(template);
        vaultSense.setVaultTemplate(template);
    }

    private List<String> kerberos(String kind) {
        List<String> entries = vaultTemplate.list("kerberos/" + kind);
        return entries == null ? new ArrayList<>() : entries;
    }

    private JsonNode read(String path) {
        ResponseEntity<JsonNode> secret = rest.getForEntity("/secrets?path={p}", JsonNode.class, path);
        assertEquals(HttpStatus.OK, secret.getStatusCode());
        return secret.getBody();
    }

    private HttpStatus post(String url, Object body, Object... variables) {
        return rest.exchange(url, HttpMethod.POST, new HttpEntity<>(body), String.class, variables).getStatusCode();
    }

    private HttpStatus delete(String url, Object... variables) {
        return rest.exchange(url, HttpMethod.DELETE, null, String.class, variables).getStatusCode();
    }

    /** The certificates of a PEM text, also as Vault keeps them here: all on one line. */
    private static List<X509Certificate> certificates(String pem) throws Exception {
        List<X509Certificate> certificates = new ArrayList<>();
        Matcher matcher = Pattern.compile("-----BEGIN CERTIFICATE-----(.*?)-----END CERTIFICATE-----", Pattern.DOTALL).matcher(pem);
        while (matcher.find()) {
            certificates.add((X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(matcher.group(1)))));
        }
        return certificates;
    }
}
