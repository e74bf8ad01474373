/*
 * Issues certificates through a Vault PKI secrets engine and stores the results as key/value
 * entries at caller-given paths. The intermediate-CA flow tunes mount TTLs and mounts a new "pki_"
 * engine named after the encoded service id. It then generates an exported CSR and key, has the
 * root engine at /pki sign the CSR, imports the signed certificate, creates a "tais" role and
 * returns that role's issue path. The leaf flow can first create a per-organization role, then
 * requests a certificate, appends the CA bundle certificate, flattens line breaks and merges the
 * result into the existing secret. All Vault calls go through one injected VaultTemplate, and TTL
 * strings come from Spring properties set through the setters.
 */
package com.branonor.tais.senses.service;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branonor.tais.cns.exceptions.SecretCreationException;
import com.branonor.tais.cns.exceptions.SecretVerifyException;
import com.branonor.tais.persistence.model.secret.SecretInfo;
import com.branonor.tais.senses.model.VaultCertificateRequest;
import com.branonor.tais.senses.model.VaultRole;

import io.jsonwebtoken.lang.Assert;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.vault.core.VaultTemplate;
import org.springframework.vault.support.VaultResponse;

@Service
public class VaultCertificateService {

  private static final Logger log = LoggerFactory.getLogger(VaultCertificateService.class);

  /**
   * ROOT_CA_BUNDLE_PATH and ROOT_CA_BUNDLE_NAME are mutable statics read on every call of
   * getBundleCertificationAuthority, so a change affects later calls in every instance.
   */
  public static String ROOT_CA_BUNDLE_PATH = "/userland/passwords/command-center";

  /**
   * The bundle secret is read under its name without this suffix, but its certificate entry is
   * looked up with it: "ca_bundle" is read at ".../ca_bundle", and the entry used is
   * "ca_bundle_crt".
   */
  public static final String CRT = "_crt";
  public static final String DEFAULT_PKI = "pki";
  private static final String PKI_ENDPOINT_TAIS = "/pki/issue/tais";
  private static final String PKI_ENDPOINT_BASE = "/issue/";
  private final String DEFAULT_ROLE_NAME = "tais";
  private final String RELATIVE_PATH_ROLE = "roles/";

  public static String ROOT_CA_BUNDLE_NAME = "ca_bundle";

  private VaultTemplate vaultTemplate;

  private String defaultTtlOfCa = "17520h";
  private String maxTtlCa = "26280h";
  private String ttlCertWithCa = "8760h";

  @Value("${vault.ca-generation.cert.ttl:8760h}")
  public void setTtlCertWithCa(String ttlCertWithCa) {
    this.ttlCertWithCa = ttlCertWithCa;
  }

  @Value("${vault.ca-generation.ca.max-ttl:26280h}")
  public void setMaxTtlCa(String maxTtlCa) {
    this.maxTtlCa = maxTtlCa;
  }

  @Value("${vault.ca-generation.ca.default-ttl:17520h}")
  public void setDefaultTtlOfCa(String defaultTtlOfCa) {
    this.defaultTtlOfCa = defaultTtlOfCa;
  }

  @Autowired
  public void setVaultTemplate(VaultTemplate vaultTemplate) {
    this.vaultTemplate = vaultTemplate;
  }

  /**
   * Create an Intermediate Ca into VAULT. For more information, access to VAULT documentation. This
   * method create a endpoint inside VAULT and create a default role "tais".
   */
  public SecretInfo createCaIntermediateCertificate(String serviceId, String path,
      String secretName, String commonName, String uuidDeploy) throws SecretCreationException {

    log.info("create Intermediate Ca");
    // The path is built as "sys/mounts" + "/pki/" + "tune", which gives "sys/mounts/pki/tune"; the
    // same helper later gives "sys/mounts/pki_svc/tune" for the new engine.
    setTuneTtl("/pki/");

    // URL-encodes the id so it can be part of a mount path, for example "my svc" becomes "my+svc"
    // and the mount becomes "pki_my+svc".
    String formatServiceId = formatName(serviceId);
    String pkiIntermediateCa = mountNewPkiEndPoint(formatServiceId);
    setTuneTtl(pkiIntermediateCa);
    CertificateData caData = createIntermediateCa(formatServiceId, commonName);
    // The csr field is overwritten with the signed certificate, so the later set-signed import and
    // writeCertificate read the certificate from it. Each private step wraps its failure in
    // RuntimeException, and steps already done in Vault, such as the mount, stay in place.
    caData.csr = signIntermediateCa(caData.getCsr());
    setSignedIntermediateCa(formatServiceId, caData);
    String roleName = createDefaultRole(pkiIntermediateCa);
    // The boolean result is ignored, so an existing certificate entry at the path is kept and the
    // issue path is still returned.
    writeCertificate(path, secretName, caData);
    log.info("New PKI endpoint created: " + pkiIntermediateCa);

    // For example, "/pki_svc/" + "issue/" + "tais" gives "/pki_svc/issue/tais", a form that
    // createCertificateWithCa accepts as pathCa.
    String newPath = pkiIntermediateCa.concat("issue/").concat(roleName);
    return new SecretInfo(uuidDeploy, newPath, "ca_pki");
  }

  private void setTuneTtl(String pkiIntermediateCa) {
    try {
      // TuneTtl is an inner class, so it copies the current TTL fields when built, and Jackson
      // writes them under their @JsonProperty names.
      String jsonInput = new ObjectMapper().writeValueAsString(new TuneTtl());
      vaultTemplate.write("sys/mounts".concat(pkiIntermediateCa).concat("tune"), jsonInput);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private String createDefaultRole(String pkiIntermediateCa) {
    String roleName = DEFAULT_ROLE_NAME;
    VaultRole newRole =
        VaultRole.builder().name(roleName).enforceHostnames(false).ttl(ttlCertWithCa)
            .allowAnyName(true).build();
    // pkiIntermediateCa already ends with "/", which gives for example "/pki_svc/roles/tais".
    String pathNewRole = pkiIntermediateCa.concat(RELATIVE_PATH_ROLE).concat(newRole.getName());
    vaultTemplate.write(pathNewRole, newRole);
    return roleName;
  }

  private void setSignedIntermediateCa(String formatServiceId, CertificateData signedCa) {
    try {
      String jsonInput = new ObjectMapper().writeValueAsString(new ImportIntermediateCa(signedCa));
      vaultTemplate.write("/pki_".concat(formatServiceId).concat("/intermediate/set-signed"),
          jsonInput);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private String signIntermediateCa(String csrIntermediateCa) {
    try {
      String jsonInput = new ObjectMapper().writeValueAsString(new SignCert(csrIntermediateCa));
      VaultResponse response = vaultTemplate.write("/pki/root/sign-intermediate", jsonInput);
      // The root's sign-intermediate response must carry "certificate"; if it does not, the
      // NullPointerException is wrapped in RuntimeException.
      return response.getData().get("certificate").toString();

    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private CertificateData createIntermediateCa(String formatServiceId, String commonName) {
    try {
      String jsonInput = new ObjectMapper().writeValueAsString(new CreateCa(commonName));
      // The "exported" variant makes Vault return the private key with the CSR, and that key is
      // kept only in CertificateData until writeCertificate stores it.
      VaultResponse response = vaultTemplate.write(
          "/pki_".concat(formatServiceId).concat("/intermediate/generate/exported"), jsonInput);
      CertificateData data = new CertificateData();
      data.setCsr(response.getData().get("csr").toString());
      data.setPrivatekey(response.getData().get("private_key").toString());
      return data;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private String mountNewPkiEndPoint(String formatServiceId) {
    try {
      String pathMountPki = "sys/mounts/pki_".concat(formatServiceId);
      String jsonInput = new ObjectMapper().writeValueAsString(new EnablePki());
      vaultTemplate.write(pathMountPki, jsonInput);
      // The trailing slash lets callers append "tune", "roles/..." or "issue/..." directly.
      return "/pki_".concat(formatServiceId).concat("/");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Create a Certificate into VAULT. For more information, access to VAULT documentation.
   */
  public boolean createCertificateWithCa(String pathCa, String path, String secretName,
      String commonName, String altName, String ipSans, String organizationName,
      String defaultSufixCrt) throws SecretCreationException {
    // With no organization the certificate is issued at pathCa as given; otherwise a fresh role
    // carrying the organization is created in the same engine and issued through.
    if (StringUtils.isEmpty(organizationName)) {
      return createCertificateInPkiEndPoint(path, secretName, pathCa,
          createCertificateRequest(commonName, altName, ipSans, false), defaultSufixCrt);
    } else {
      String pkiEngine = extractPkiEngine(pathCa);
      VaultRole role = createRoleForOrganization(pkiEngine, organizationName);
      String pkiEndPoint = createPkiEndPoint(pkiEngine, role);
      return createCertificateInPkiEndPoint(path, secretName, pkiEndPoint,
          createCertificateRequest(commonName, altName, ipSans, false), defaultSufixCrt);
    }
  }

  // Get first token in path. If token = "/pki_knox/issue/tais" then token is "pki_knox"
  private String extractPkiEngine(String pathCa) {
    // pathCa must contain a slash after the engine name, or indexOf returns -1 and substring
    // throws.
    Assert.notNull(pathCa);
    String path = pathCa.startsWith("/") ? pathCa.replaceFirst("/", "") : pathCa;
    return path.substring(0, path.indexOf("/"));
  }

  private String formatName(String serviceId) {
    try {
      return URLEncoder.encode(serviceId, "UTF-8");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Create a Certificate into VAULT. For more information, access to VAULT documentation.
   */
  public boolean createCertificate(String path, String secretName, String commonName,
      String altName, String organizationName, String defaultSufixCrt)
      throws SecretCreationException {
    // Without an organization this uses the fixed "/pki/issue/tais" endpoint; the organization
    // branch creates its role on the root "pki" engine.
    if (StringUtils.isEmpty(organizationName)) {
      return createCertificateInPkiEndPoint(path, secretName, PKI_ENDPOINT_TAIS,
          createCertificateRequest(commonName, altName, false), defaultSufixCrt);
    } else {
      VaultRole role = createRoleForOrganization(DEFAULT_PKI, organizationName);
      String pkiEndPoint = createPkiEndPoint(DEFAULT_PKI, role);
      return createCertificateInPkiEndPoint(path, secretName, pkiEndPoint,
          createCertificateRequest(commonName, altName, false), defaultSufixCrt);
    }
  }

  private boolean createCertificateInPkiEndPoint(String path, String secretName,
      String pkiEndPointPath, VaultCertificateRequest vaultCertificateRequest,
      String defaultSufixCrt) throws SecretCreationException {

    // For secretName "db" and suffix "crt" the entries are "db_crt" and "db_key"; an empty name
    // gives "crt" and "key".
    final String certPropertyName =
        StringUtils.isEmpty(secretName) ? defaultSufixCrt : secretName + "_" + defaultSufixCrt;
    final String keyPropertyName =
        StringUtils.isEmpty(secretName) ? "key" : secretName + "_" + "key";

    VaultResponse response = null;
    try {
      // Only an absent secret (null) is built from scratch. A failed read throws, so the entries
      // already at the path are not written over.
      response = vaultTemplate.read(path);
    } catch (Exception e) {
      log.error("Unable to read certificate {}, message: {}", path, e.getMessage());
      throw new SecretCreationException(e);
    }

    Map<String, Object> certMap;
    if (response == null) {
      certMap = new HashMap<>();
    } else {
      certMap = response.getData();
    }

    // An existing certificate entry returns false before any certificate is requested, so nothing
    // is issued.
    if (response != null && response.getData().containsKey(certPropertyName))
      return false;

    try {
      VaultResponse write =
          vaultTemplate.write(pkiEndPointPath,
              new ObjectMapper().writeValueAsString(vaultCertificateRequest));

      // The bundle is read after issuing; if it is missing, the SecretVerifyException is rethrown
      // below as SecretCreationException and the issued certificate is not stored.
      Map<String, Object> caData = getBundleCertificationAuthority();

      Map<String, Object> pkiData = write.getData();

      String certificate = String.valueOf(pkiData.get("certificate"));
      String issuingCa =
          String.valueOf(caData.get(ROOT_CA_BUNDLE_NAME.endsWith(CRT) ? ROOT_CA_BUNDLE_NAME
              : ROOT_CA_BUNDLE_NAME.concat(CRT)));
      // Line breaks are removed so the PEM text is stored as a single line.
      String privateKey = replaceNandR(String.valueOf(pkiData.get("private_key")));

      // The leaf certificate comes first, followed by the bundle's CA certificate, and the chain
      // is flattened as a whole.
      String identity_crt = replaceNandR(certificate.concat(issuingCa));

      certMap.put(certPropertyName, identity_crt);
      certMap.put(keyPropertyName, privateKey);

      // The whole merged map is written back, so entries already stored at the path are kept
      // alongside the new pair.
      vaultTemplate.write(path, certMap);
    } catch (Exception e) {
      log.error("Unable to write certificate in path: {}, secretname:{}, message: {}", path,
          secretName, e.getMessage());
      log.debug("Unable to write certificate", e);
      throw new SecretCreationException(e);
    }
    return true;
  }

  private boolean writeCertificate(String path, String secretName, CertificateData data) {

    VaultResponse response = null;
    // Unlike createCertificateInPkiEndPoint, the certificate suffix is fixed to "crt" here.
    final String certPropertyName = StringUtils.isEmpty(secretName) ? "crt" : secretName + "_crt";
    final String keyPropertyName = StringUtils.isEmpty(secretName) ? "key" : secretName + "_key";
    try {
      response = vaultTemplate.read(path);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    if (response != null && response.getData().containsKey(certPropertyName))
      return false;
    Map<String, Object> certMap = response != null ? response.getData() : new HashMap<>();
    // data.csr holds the signed intermediate certificate at this point, not the request.
    certMap.put(certPropertyName, replaceNandR(data.csr));
    certMap.put(keyPropertyName, replaceNandR(data.privatekey));
    vaultTemplate.write(path, certMap);
    return true;

  }

  private String replaceNandR(String pem) {
    // Removes every line break, including the ones after the BEGIN line and before the END line.
    return pem.replace("\n", "").replace("\r", "");
  }

  public Map<String, Object> getBundleCertificationAuthority() throws SecretVerifyException {
    try {
      // For example "/userland/passwords/command-center" + "/" + "ca_bundle" is read; a trailing
      // "_crt" on the name is stripped first.
      VaultResponse bundleCa =
          vaultTemplate
              .read((ROOT_CA_BUNDLE_PATH.endsWith("/") ? ROOT_CA_BUNDLE_PATH : ROOT_CA_BUNDLE_PATH
                  .concat("/")).concat(
                  ROOT_CA_BUNDLE_NAME.endsWith(CRT) ? ROOT_CA_BUNDLE_NAME.replace(CRT, "")
                      : ROOT_CA_BUNDLE_NAME));
      return bundleCa.getData();
    } catch (Exception e) {
      // Any failure, including a null response, is reported as a missing bundle.
      throw new SecretVerifyException("ca_bundle must exists in " + ROOT_CA_BUNDLE_PATH
          + " with name " + ROOT_CA_BUNDLE_NAME);
    }
  }

  public String getCertificationAuthorityChain() throws SecretVerifyException {
    StringBuffer caChain = new StringBuffer();
    // Appends every non-null value of the bundle secret in the map's iteration order, with no
    // separator.
    getBundleCertificationAuthority().values().stream().filter(ca -> ca != null)
        .forEach(ca -> caChain.append(ca));
    return caChain.toString();
  }

  private VaultCertificateRequest createCertificateRequest(String commonName, String altName,
      boolean excludeCnFromSans) {
    // A null ipSans leaves the IP SANs unset.
    return createCertificateRequest(commonName, altName, null, excludeCnFromSans);
  }

  private VaultCertificateRequest createCertificateRequest(String commonName, String altName,
      String ipSans, boolean excludeCnFromSans) {
    VaultCertificateRequest vaultCertificateRequest = new VaultCertificateRequest(commonName);
    if (altName != null) {
      vaultCertificateRequest.setAltNames(altName);
    }
    if (ipSans != null) {
      vaultCertificateRequest.setIpSans(ipSans);
    }
    // Both callers pass false.
    vaultCertificateRequest.setExcludeCnFromSans(excludeCnFromSans);
    return vaultCertificateRequest;
  }

  private String createPkiEndPoint(String pkiEngine, VaultRole role) {
    // For example, "pki" and role "organization_ab12..." give "/pki/issue/organization_ab12...".
    return "/".concat(pkiEngine).concat("/issue/").concat(role.getName());
  }

  private String generateRandomName() {
    // A random UUID without hyphens is 32 hex characters.
    return UUID.randomUUID().toString().replace("-", "");
  }

  private VaultRole createRoleForOrganization(String pkiEngine, String organizationName) {
    Assert.notNull(pkiEngine);

    // Each call creates a new role, so each certificate requested with an organization gets its
    // own role in Vault.
    String roleName = "organization_".concat(generateRandomName());
    VaultRole newRole =
        VaultRole.builder().name(roleName).enforceHostnames(false).organization(organizationName)
            .ttl(ttlCertWithCa).allowAnyName(true).build();
    String pathNewRole =
        "/".concat(pkiEngine).concat("/").concat(RELATIVE_PATH_ROLE).concat(newRole.getName());
    vaultTemplate.write(pathNewRole, newRole);
    return newRole;
  }

  @Data
  public class CertificateData {

    private String csr;
    @JsonProperty("private_key")
    private String privatekey;

  }

  @Data
  public class SignCert {
    SignCert(String csr) {
      this.csr = csr;
    }

    private SignCert() {}

    private String csr;
    /**
     * pem_bundle asks Vault to return the signed certificate in PEM form.
     */
    private String format = "pem_bundle";
    private String ttl = defaultTtlOfCa;
  }

  @Data
  public class ImportIntermediateCa {
    ImportIntermediateCa(CertificateData signedCa) {
      // The certificate is read from csr, which signIntermediateCa has already replaced with the
      // signed certificate.
      certificate = signedCa.csr;
    }

    private ImportIntermediateCa() {}

    private String certificate;
  }

  @Data
  public class TuneTtl {
    @JsonProperty("default-lease-ttl")
    private String defaultLeaseTtl = defaultTtlOfCa;
    @JsonProperty("max_lease_ttl")
    private String maxLeaseTtl = maxTtlCa;
  }

  @Data
  public class CreateCa {
    CreateCa(String common) {
      commonName = common;
    }

    private CreateCa() {}

    @JsonProperty("common_name")
    private String commonName;
    private String ttl = defaultTtlOfCa;
  }

  @Data
  public class EnablePki {
    /**
     * Sent as the body to sys/mounts/pki_<id> so that Vault mounts a PKI engine there.
     */
    private String type = "pki";
  }

}
